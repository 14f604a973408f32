/*
 * Shows the server log file in a text view. The file is read on a background thread while a
 * cancelable progress dialog is shown, and it is read again on creation, on each resume and from
 * the menu. loadLogFile starts the read, and readFileToString produces the text. The result is
 * posted back to the UI thread, which fills textLogFile and dismisses the dialog. The options menu
 * offers a reload and a confirmed delete of the log, and the delete item is shown only when the
 * loaded text is nonempty.
 */
package de.fentelix.android.pawserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.yaowan.fhcq2.baidu.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogFileActivity extends Activity
{
	private final static String SERVER_LOG_FILE = PawServerActivity.INSTALL_DIR+"/logs/server.log";
	private TextView textLogFile;
	private Activity activity;

	private void loadLogFile()
	{
		// Cancelling the progress dialog finishes the whole activity; the reading thread is not
		// stopped and still posts its result.
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				activity.finish();
			}
		};
		
		final File logFile = new File(SERVER_LOG_FILE);
		final ProgressDialog progressDialog = ProgressDialog.show
										(activity, "", getResources().getString(R.string.dk_gamesdk_white), true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(onCancel);
		progressDialog.show();
		
		// The file is read off the UI thread so a large log does not block the interface, and the
		// result goes back through runOnUiThread because views may only be touched from the UI
		// thread.
		Thread readFileThread = new Thread()
		{
			@Override
			public void run()
			{
				final String fileContent = readFileToString(logFile);
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						textLogFile.setText(fileContent);
						progressDialog.dismiss();
					}
				});
			}
			
		};
		readFileThread.start();
	}

	/**
	 * Returns each line followed by "\n", so a file with lines "a" and "b" gives "a\nb\n". On a
	 * read error the text read so far is returned, so a missing file yields the empty string.
	 */
	private String readFileToString(File file)
	{
		StringBuffer sb = new StringBuffer();
		FileReader fileReader = null;
		try
		{
			fileReader = new FileReader(file);
			BufferedReader reader = new BufferedReader(fileReader);
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			// Closing the underlying FileReader releases the file that the BufferedReader wraps,
			// and errors on close are ignored.
			if(fileReader != null)
			try
			{
				fileReader.close();
			}
			catch (IOException e)
			{
			}
		}
		return sb.toString();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;
        
        int sdk = Integer.parseInt(Build.VERSION.SDK);
        // requestWindowFeature must run before setContentView, or Android throws.
        if(sdk < 11)
        { // The following should prevent that the title is shown
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(com.lorrafen.game.R.layout.activity_splash);
        
        textLogFile = (TextView) findViewById(org.xwalk.core.R.id.autofill_keyboard_accessory_item_sublabel);
        loadLogFile();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(org.xwalk.core.R.menu.link_preview_overlay_radius, menu);
        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
			case org.xwalk.core.R.id.dropdown_label:
				loadLogFile();
				break;
			// Deletion asks for confirmation first; the positive button deletes the log and
			// reloads it, which leaves the view empty.
			case org.xwalk.core.R.id.dropdown_sublabel:
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder
					.setMessage(R.string.dk_transparent)
					.setCancelable(false)
					.setPositiveButton(R.string.bdp_color_000000,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog,int id)
											{
												File f = new File(SERVER_LOG_FILE);
												f.delete();
												loadLogFile();
											}
										}
					  				 )
					.setNegativeButton(R.string.bdp_color_orangeyellow,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog,int id)
											{
												dialog.cancel();
											}
										}
									  );
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.setTitle(R.string.bdp_red);
				alertDialog.setIcon(org.xwalk.core.R.drawable.autofill_chip_inset);
				// show it
				alertDialog.show();
				break;
			default:
				result = super.onOptionsItemSelected(item);
        }
        return result;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem menuDelete = menu.findItem(org.xwalk.core.R.id.dropdown_sublabel);
		// Hides the delete item while no text is loaded, for example after the log was deleted or
		// when it does not exist.
		menuDelete.setVisible(textLogFile.getText().length() >0);
		return true;
	}

	/**
	 * Reloads on every resume, so a fresh start reads the file once from onCreate and once from
	 * here.
	 */
	protected void onResume()
	{
		super.onResume();
		loadLogFile();
	}

}
