/*
 * Dialog preference that, when confirmed, clears every "PawServer" shared preference and deletes
 * conf/server.xml and conf/handler.xml under PawServerActivity.INSTALL_DIR.
 */
package de.fentelix.android.pawserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.io.File;

public class ResetConfigurationPreference extends DialogPreference {

    /**
     * Both constructors exist so the preference can be inflated from XML, with or without a style.
     */
    public ResetConfigurationPreference(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public ResetConfigurationPreference(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    
    
    @Override
	protected void onDialogClosed(boolean positiveResult) {
    	// Cancelling the dialog changes nothing.
    	if (positiveResult) {
        	SharedPreferences pref = getContext().getSharedPreferences("PawServer", Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = pref.edit();
        	editor.clear();
        	// commit writes synchronously, so the preferences are empty before the files are
        	// deleted.
        	editor.commit();
    		// The result of delete is ignored, so a file that is already gone causes no error.
    		new File(PawServerActivity.INSTALL_DIR + "/conf/server.xml").delete();
    		new File(PawServerActivity.INSTALL_DIR + "/conf/handler.xml").delete();
    	}
		super.onDialogClosed(positiveResult);
	}
}
