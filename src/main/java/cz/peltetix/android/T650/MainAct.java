/*
 * Runs the app's main menu screen. On creation it shows the app version and blocks use with a
 * non-cancelable privacy-policy dialog until the user's agreement is saved in the "preferences"
 * store. Each menu button except the quick-records one first checks Bluetooth and location
 * permissions, choosing them by Android release. If they are missing, it requests them with a
 * CONTINUE_WITH_* code and stops. onRequestPermissionsResult later opens the chosen screen. Every
 * launch logs an analytics event and starts the child activity for a result, and returning from
 * settings calls updateUI.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainAct  extends Activity
{
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	public static final int MESSAGE_READ_EXTRA = 200;

	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on MESSAGE_GO_SETTINGS.
	 */
	public static final int MESSAGE_GO_MEASURE = 10;
	public static final int MESSAGE_GO_PROJECTS = 11;
	public static final int MESSAGE_GO_RECORDS = 12;
	public static final int MESSAGE_GO_SETTINGS = 13;
	public static final int MESSAGE_GO_CALCULATIONS = 15;

	private static final int MESSAGE_GO_QUICK_RECORDS_DATABASE = 17;

	/**
	 * Passed as permission request codes, so onRequestPermissionsResult can tell which screen to
	 * open once access is granted; each value must stay distinct.
	 */
	public static final int CONTINUE_WITH_PROJECTS = 1001;
	public static final int CONTINUE_WITH_RECORDS = 1003;
	public static final int CONTINUE_WITH_MEASURE = 1005;
	public static final int CONTINUE_WITH_CALCULATIONS = 1007;
	public static final int CONTINUE_WITH_DB_QUICK_RECORDS = 1009;

	public static final String DEVICE_NAME = "devname";
	public static final String TOAST = "toast";

	// layout variables
	private TextView textVersion;
	/**
	 * In-memory copy of the persisted "AGREE_WITH_POLICY" flag.
	 */
	private boolean agreeWithPolicy = false;
	public static final String POLICY_WEB = "https://www.policy-site.example/index.php?id=136&L=1";

	FirebaseAnalytics firebaseAnalytics = null;



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// initUI binds textVersion, so it must run before the version text below is written.
		initUI();
		updateUI();

		// Name, version
		PackageManager pm = this.getPackageManager();
		PackageInfo pckinfo = null;
		try
		{
			pckinfo = pm.getPackageInfo(getPackageName(), 0);

			// Produces the version label, a space and versionName; if the package lookup fails,
			// the layout's default text stays.
			textVersion.setText(R.string.version);
			textVersion.append(" ");
			textVersion.append(pckinfo.versionName);
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
		}

		SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// Defaults to false, so the dialog appears on every start until Agree has been saved once.
		agreeWithPolicy = settings.getBoolean("AGREE_WITH_POLICY", false);
		if (!agreeWithPolicy)
			showPrivacyPolicyDialog();
	}

	public void cmPrivacy(View v)
	{
		// Opens the policy page in whatever app handles ACTION_VIEW for the URL.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(POLICY_WEB)));
	}

	private void showPrivacyPolicyDialog()
	{
		// Create an alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(MainAct.this);

		// Inflate the custom layout
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with a null root because the dialog supplies its own container.
		View dialogView = inflater.inflate(R.layout.dialog_privacy_policy, null);
		builder.setView(dialogView);

		// Set the dialog non-cancelable
		builder.setCancelable(false);

		// Get references to the dialog views
		Button buttonAgree = dialogView.findViewById(R.id.buttonAgree);
		Button buttonDisagree = dialogView.findViewById(R.id.buttonDisagree);

		// Create the AlertDialog
		AlertDialog dialog = builder.create();

		// Show the dialog
		dialog.show();

		// Set click listener for the privacy policy link
		TextView textView = dialogView.findViewById(R.id.textViewPrivacyPolicyLink);
		// The underline only makes the text look like a link; the click listener below does the
		// actual opening.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// Set a click listener on the TextView
		textView.setOnClickListener(v -> {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(POLICY_WEB));
			startActivity(browserIntent);
		});

		// Set click listener for the "Agree" button
		buttonAgree.setOnClickListener(v -> {
			// Handle agreement action
			agreeWithPolicy = true;

			// Save the agreement status to SharedPreferences
			SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
			// apply writes asynchronously, and the next onCreate reads the stored true and skips
			// the dialog.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("AGREE_WITH_POLICY", true); // Set to true since the user agreed
			editor.apply();

			// Dismiss the dialog
			dialog.dismiss();
		});

		// Set click listener for the "Disagree" button
		buttonDisagree.setOnClickListener(v -> {
			// Handle disagreement action
			agreeWithPolicy = false;
			// Nothing is saved, so the activity closes and the dialog returns on the next start.
			finish();
		});
	}


	/**
	 * Returns true only when every permission needed for the running release is already granted.
	 * Otherwise it starts a request using message as the request code and returns false, so the
	 * caller stops and the answer arrives in onRequestPermissionsResult.
	 */
	boolean checkAccessLocationPermission(int message)
	{
		// Keeps the leading major.minor part of the release string: "8.1.0" becomes "8.1", which
		// gives 8.1. A dotless release such as "11" stays unchanged and gives 11.0.
		double os_version_float = Double.parseDouble(Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)","$1"));
		// Below 10, only coarse location is needed.
		if(os_version_float < 10.0)
		{
			if(!(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, message);

				return false;
			}

			return true;
		}
		else if(os_version_float < 12.0)
		{
			// From 10 up to below 12, both the legacy BLUETOOTH permission and fine location are
			// required.
			if((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) &&
					(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				return true;

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.BLUETOOTH, android.Manifest.permission.ACCESS_FINE_LOCATION}, message);
			return false;
		}

		// 12 and above, for example "12" giving 12.0, needs the runtime Bluetooth scan and connect
		// permissions instead of location.
		if((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)  == PackageManager.PERMISSION_GRANTED))
			return true;

		// No explanation needed, we can request the permission.
		ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}, message);

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// If any permission is denied, nothing opens and the user must tap the button again.
		if(verifyPermission(grantResults))
		{
			// The check is repeated so the screen opens only when the full set for this release is
			// granted; if it is still incomplete, a new request is issued with the same code.
			boolean locationPermissionOk = checkAccessLocationPermission(requestCode);

			if(locationPermissionOk)
			{
				switch (requestCode)
				{
					case CONTINUE_WITH_PROJECTS:
						startProjectsActivity();
						break;
					case CONTINUE_WITH_RECORDS:
						startRecordsActivity();
						break;
					case CONTINUE_WITH_MEASURE:
						startMeasureActivity();
						break;
					case CONTINUE_WITH_CALCULATIONS:
						startCalculationsActivity();
						break;
					case CONTINUE_WITH_DB_QUICK_RECORDS:
						startDBRecordsQuickActivity();
						break;
					default:
						// Request codes not listed here go to the default handling.
						super.onRequestPermissionsResult(requestCode, permissions, grantResults);
						break;
				}
			}
		}
	}

	/**
	 * An empty results array passes, because the loop never runs.
	 */
	boolean verifyPermission(int[] grantResults)
	{
		// Verify that each required permission has been granted, otherwise return false.
		for(int result : grantResults)
			if(result != PackageManager.PERMISSION_GRANTED)
			{
				// A permission was denied by the user.
				return false;
			}

		// All permissions have been granted.
		return true;
	}

	void startProjectsActivity()
	{
		// Null check guards the analytics call; the same pattern is used in each start method
		// below.
		if(firebaseAnalytics!=null)
			firebaseAnalytics.logEvent("projects_start", null);

		Intent i = new Intent(this, ProjectsAct.class);
		// The result comes back to onActivityResult with MESSAGE_GO_PROJECTS, which is not acted
		// on there.
		this.startActivityForResult(i, MESSAGE_GO_PROJECTS);
	}


	void startRecordsActivity()
	{
		if(firebaseAnalytics!=null)
			firebaseAnalytics.logEvent("records_start", null);

		Intent i = new Intent(this, RecordsAct.class);
		this.startActivityForResult(i, MESSAGE_GO_RECORDS);
	}

	void startMeasureActivity()
	{
		if(firebaseAnalytics!=null)
			firebaseAnalytics.logEvent("measure_start", null);

		Intent i = new Intent(this, MeasureAct.class);

		this.startActivityForResult(i, MESSAGE_GO_MEASURE);
	}

	void startDBRecordsQuickActivity()
	{
		if(firebaseAnalytics!=null)
			firebaseAnalytics.logEvent("quick_records_database_start", null);

		Intent i = new Intent(this, QuickRecordsDatabaseAct.class);
		// Uses a private request code; like the other screens, its result is ignored.
		this.startActivityForResult(i, MESSAGE_GO_QUICK_RECORDS_DATABASE);
	}

	void startCalculationsActivity()
	{
		if(firebaseAnalytics!=null)
			firebaseAnalytics.logEvent("calculations_start", null);

		Intent i = new Intent(this, CalculationsAct.class);
		this.startActivityForResult(i, MESSAGE_GO_CALCULATIONS);
	}

	void initUI()
	{
		this.textVersion = findViewById(R.id.textVersion);
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results from every other child screen are ignored.
		if(requestCode == MESSAGE_GO_SETTINGS)
		{
			this.updateUI();
		}
	}

	// --------------------------------------------------------------------------------------------
	public void cmProjects(View v)
	{
		// When this is false, a permission request is pending and the screen is opened later from
		// onRequestPermissionsResult.
		boolean locationPermissionOk = checkAccessLocationPermission(CONTINUE_WITH_PROJECTS);
		if(!locationPermissionOk)
			return;

		startProjectsActivity();
	}

	public void cmRecords(View v)
	{
		boolean locationPermissionOk = checkAccessLocationPermission(CONTINUE_WITH_RECORDS);
		if(!locationPermissionOk)
			return;

		startRecordsActivity();
	}

	public void cmMeasure(View v)
	{
		boolean locationPermissionOk = checkAccessLocationPermission(CONTINUE_WITH_MEASURE);
		if(!locationPermissionOk)
			return;

		startMeasureActivity();
	}

	public void cmCalculations(View v)
	{
		boolean locationPermissionOk = checkAccessLocationPermission(CONTINUE_WITH_CALCULATIONS);
		if(!locationPermissionOk)
			return;

		startCalculationsActivity();
	}

	public void cmDatabaseOfQuickRecords(View v)
	{
		// Opens directly, with no permission check.
		startDBRecordsQuickActivity();
	}


	public void cmSettings(View v)
	{
		Intent i = new Intent(this, PreferenceAct.class);
		// The MESSAGE_GO_SETTINGS request code makes onActivityResult refresh the UI when settings
		// close.
		this.startActivityForResult(i, MESSAGE_GO_SETTINGS);
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	// --------------------------------------------------------------------------------------------
	void updateUI()
	{
	}

}
