package cz.peltetix.android.T650;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings; with a root key (the units screen) it shows that sub-screen.
 */
public class MySettingsFragment extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.preferences, rootKey);
	}
}
