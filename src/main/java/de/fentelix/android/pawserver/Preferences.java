/*
 * Preference screen for the app; it stores its values in the "PawServer" shared preferences file
 * that the service reads.
 */
package de.fentelix.android.pawserver;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.xwalk.core.R;

/**
 * Class for PawServerActivity preferences.
 *
 */
public class Preferences extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before the resource is added, so the edits go to "PawServer" and not to
		// the default file.
		getPreferenceManager().setSharedPreferencesName("PawServer");
		addPreferencesFromResource(R.xml.empty);
	}
}
