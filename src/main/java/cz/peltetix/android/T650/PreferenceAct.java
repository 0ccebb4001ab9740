/*
 * Hosts the settings screen. The root settings fragment is added only on first creation, because
 * after recreation the fragment manager restores it. When a preference names a sub-screen
 * fragment, that fragment is created with the preference's extras and replaces the container on
 * the back stack, so Back returns to the previous screen.
 */
package cz.peltetix.android.T650;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class PreferenceAct extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.setReorderingAllowed(true)
					.add(R.id.settings_container, MySettingsFragment.class, null)
					.commit();
		}
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
		// Instantiate the new Fragment
		Bundle args = pref.getExtras();
		// The fragment class comes from the preference's fragment attribute and is built through
		// the fragment factory with the app class loader.
		Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
				getClassLoader(),
				pref.getFragment());
		fragment.setArguments(args);
		fragment.setTargetFragment(caller, 0);
		// Replace the existing Fragment with the new Fragment
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.settings_container, fragment)
				.addToBackStack(null)
				.commit();
		// Returning true tells the caller the navigation was handled.
		return true;
	}
}
