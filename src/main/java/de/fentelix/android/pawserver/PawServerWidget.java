/*
 * Home-screen widget with a single image button that starts or stops PawServerService. A click
 * sends WIDGET_INTENT_CLICKED, and onReceive then starts or stops the service based on
 * PawServerService.isRunning. Every other action, including the service's own WIDGET_INTENT_UPDATE
 * after a start or stop, redraws all widget instances with the running or stopped image.
 */
package de.fentelix.android.pawserver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.xwalk.core.R;

/**
 * Provides widget with single button to start/stop service
 * 
 */
public class PawServerWidget extends AppWidgetProvider {

	/**
	 * Action carried by the button's PendingIntent.
	 */
	public static final String WIDGET_INTENT_CLICKED = "de.fentelix.android.pawserver.widget.intent.clicked";
	/**
	 * Sent by the service after a start and after a stop.
	 */
	public static final String WIDGET_INTENT_UPDATE = "de.fentelix.android.pawserver.widget.intent.update";
	
	/**
	 * Create instance of RemoteViews = view to be shown by widget
	 * 
	 * @param context
	 * @param isRunning
	 * @return
	 */
	
	private RemoteViews createRemoteViews(Context context, boolean isRunning) {
    	RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.color_picker_dialog_content);
    	// Picks the stopped image by default and switches to the running one only when isRunning
    	// is true.
    	int imageId = com.yaowan.fhcq2.baidu.R.drawable.bd_wallet_add_card;
        if (isRunning)
        	imageId = com.yaowan.fhcq2.baidu.R.drawable.bd_wallet_cashback_logo;
        remoteViews.setImageViewResource(R.id.dropdown_label_wrapper, imageId);
        Intent buttonIntent = new Intent(WIDGET_INTENT_CLICKED);
    	// FLAG_UPDATE_CURRENT reuses one PendingIntent for every widget instance.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1,
                buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.dropdown_label_wrapper, pendingIntent);
        return remoteViews;
	}

	/**
	 * Show widget view on specified appWdigetManager 
	 * 
	 * @param context 
	 * @param appWidgetManager
	 * @param appWidgetIds
	 * @param isRunning
	 */
    private void showWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean isRunning)
    {
    	// The same views are applied to every widget ID.
    	appWidgetManager.updateAppWidget(appWidgetIds, createRemoteViews(context, isRunning));
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, PawServerWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
    	// A click only starts or stops the service; the redraw comes later through the service's
    	// update broadcast.
    	if (intent.getAction().equals(WIDGET_INTENT_CLICKED)) {
            Intent startIntent = new Intent(context, PawServerService.class);
    		if (!PawServerService.isRunning()) {
    			// not running
    			context.startService(startIntent);
    		} else {
        		context.stopService(startIntent);
    		} 
    	} else
    		showWidget(context, appWidgetManager, appWidgetIds, PawServerService.isRunning());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    	// Periodic or first-time updates redraw using the current running flag.
    	showWidget(context, appWidgetManager, appWidgetIds, PawServerService.isRunning());
    }
}
