/*
 * Robolectric tests of the start screen MainAct. A first start shows a privacy-policy dialog whose
 * link opens a view intent. Agree closes the dialog and stores AGREE_WITH_POLICY, so a later start
 * shows no dialog; Disagree finishes the activity and stores nothing. Measure first asks for the
 * two Bluetooth permissions and opens MeasureAct after they are granted, while the quick-record
 * database and the settings open without any permission request.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    /**
     * Reads the agreement flag from the private preferences file named preferences; false when it
     * is absent.
     */
    static boolean agreed() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("AGREE_WITH_POLICY", false);
    }

    @Test
    public void policyDialogAgreeIsRemembered() {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.textVersion)).getText().toString());
        // On a fresh start the policy dialog is already showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.textViewPrivacyPolicyLink).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(MainAct.POLICY_WEB, web.getData().toString());

        dialog.findViewById(R.id.buttonAgree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(agreed());

        // Counting shown dialogs before a second start proves that no new dialog appears once
        // agreement is stored.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainAct.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void disagreeClosesTheAppAndStoresNothing() {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDisagree).performClick();
        assertTrue(main.isFinishing());
        assertFalse(agreed());
    }

    @Test
    public void measureAsksForBluetoothAndContinuesAfterTheGrant() {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        main.findViewById(R.id.buttonMeasure).performClick();
        // The first intent started has no component, so it is not MeasureAct; the measure screen
        // waits for the permission result.
        assertNull(shadowOf(main).getNextStartedActivity().getComponent());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code CONTINUE_WITH_MEASURE routes the later result back to starting the measure
        // screen.
        assertEquals(MainAct.CONTINUE_WITH_MEASURE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);

        // The grant is recorded and then the callback is called by hand with two granted results.
        shadowOf(main).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MeasureAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickRecordsAndSettingsOpenWithoutAsking() {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        main.findViewById(R.id.buttonDatabaseOfQuickRecords).performClick();
        assertEquals(QuickRecordsDatabaseAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.buttonSettings).performClick();
        assertEquals(PreferenceAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Neither button caused a permission request.
        assertNull(shadowOf(main).getLastRequestedPermission());
    }
}
