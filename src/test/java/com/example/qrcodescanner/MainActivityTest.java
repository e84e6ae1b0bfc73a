/*
 * Robolectric tests launch MainActivity through its real lifecycle, then fake its inputs: the
 * granted permissions, GPS state, connected Wi-Fi SSID and the result the scanner sends back.
 * Permissions and GPS must be set before the activity is built, because the toast, dialog and
 * permission request appear during launch. The Wi-Fi SSID can be changed afterwards, since each
 * scan picks the link for the current network. Each test then checks the intents the activity
 * started, its toasts or its dialog.
 */
package com.example.qrcodescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Starts MainActivity as Android would and plays the user, the GPS, the Wi-Fi and the scanner. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application under test, refreshed before every test; the helpers read its permissions,
     * location and Wi-Fi services from it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Grants the camera and both location permissions so no request is made, and sets the GPS
     * provider before setup() runs create, start and resume, where the GPS check shows its toast
     * or dialog.
     */
    private MainActivity launchGranted(boolean gpsOn) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sets the SSID that later scans see; setting it after launch still changes the next scan's
     * link, as linkRules shows.
     */
    private void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Taps the Scan button and answers the scanner's request with the given contents. */
    private Intent scan(MainActivity activity, String contents) {
        // The click queues the scanner intent, which must be taken from the queue first; the
        // second poll then returns only the intent the activity started in answer to the result,
        // or null if it started none.
        activity.findViewById(R.id.btn_scan).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent scanIntent = shadow.getNextStartedActivity();
        Intent result = new Intent();
        // A null contents acts as a user backing out: RESULT_CANCELED and no SCAN_RESULT extra.
        if (contents != null)
            result.putExtra("SCAN_RESULT", contents);
        shadow.receiveResult(scanIntent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void launchAsksForMissingPermissions() {
        // Only the camera is granted, so the request carries request code 1 and just the two
        // location permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Clears anything started during launch, so a null on the next poll proves the click
        // started nothing while location is missing.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.btn_scan).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buttonAndQrImageStartTheScanner() {
        MainActivity activity = launchGranted(true);

        // With GPS on, launch still shows this reminder toast.
        assertEquals("Make sure the GPS is ON", ShadowToast.getTextOfLatestToast());
        // Both the button and the QR image start the capture activity with IntentIntegrator's
        // request code, so its result reaches the same handler.
        for (int id : new int[]{R.id.btn_scan, R.id.qrimg}) {
            activity.findViewById(id).performClick();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("com.journeyapps.barcodescanner.CaptureActivity",
                    started.intent.getComponent().getClassName());
            assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        }
    }

    @Test
    public void gpsOffShowsTheDialogWhoseOkOpensLocationSettings() {
        launchGranted(false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable GPS...", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's follow-up work is posted to the main looper, so the looper is idled before
        // checking; the settings intent is read from the application's queue, not the activity's.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void scanOffTheBranchNetworksOpensTheHttpsLink() {
        MainActivity activity = launchGranted(true);

        // Off a branch network the host becomes files.school.example, /prod is put first, and the
        // folder is lowercased ("Reports/Term1" to "reports/term1") while "Marks.pdf" keeps its
        // case; the toast shows the scanned text, not the new link.
        Intent opened = scan(activity, "https://erp.school.example/Reports/Term1/Marks.pdf");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://files.school.example/prod/reports/term1/Marks.pdf", opened.getDataString());
        assertTrue(ShadowToast.showedToast("https://erp.school.example/Reports/Term1/Marks.pdf"));
    }

    @Test
    public void scanOnABranchWifiOpensItsFtpLink() {
        MainActivity activity = launchGranted(true);
        joinWifi("OISJ");

        Intent opened = scan(activity, "https://erp.school.example/Reports/Marks.pdf");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("ftp://192.168.1.10:21/prod/reports/Marks.pdf", opened.getDataString());
        assertTrue(ShadowToast.showedToast("ftp://192.168.1.10:21/prod/reports/Marks.pdf"));
        // With no app for ftp links the link is toasted as unopened, not a crash
        shadowOf(app).checkActivities(true);
        assertNull(scan(activity, "https://erp.school.example/Reports/Marks.pdf"));
        assertEquals("No app can open ftp://192.168.1.10:21/prod/reports/Marks.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backedOutScanAndOtherResultsOpenNothing() {
        MainActivity activity = launchGranted(true);

        assertNull(scan(activity, null));
        assertNull(scan(activity, "Not a link"));
        Intent other = new Intent().putExtra("SCAN_RESULT", "https://erp.school.example/a.pdf");
        // Only IntentIntegrator's request code is handled; a valid link under any other code
        // starts nothing.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE + 1, Activity.RESULT_OK, other);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkRules() {
        MainActivity activity = launchGranted(true);

        // A path already under /prod gets no second /prod
        assertEquals("https://files.school.example/prod/reports/Marks.pdf",
                scan(activity, "https://erp.school.example/prod/Reports/Marks.pdf").getDataString());
        // An encoded file name, and a link with no file name
        assertEquals("https://files.school.example/prod/reports/Term%201.pdf",
                scan(activity, "https://erp.school.example/Reports/Term%201.pdf").getDataString());
        assertEquals("https://files.school.example/prod", scan(activity, "https://erp.school.example").getDataString());
        // After a branch, a scan on another network goes back to the https link
        joinWifi("OISV");
        assertEquals("ftp://192.168.1.2:21/prod/reports/Marks.pdf",
                scan(activity, "https://erp.school.example/Reports/Marks.pdf").getDataString());
        assertEquals("ftp://192.168.1.2:21/prod/", scan(activity, "https://erp.school.example/").getDataString());
        // An SSID that names no branch returns the scan to the https link.
        joinWifi("HomeWifi");
        assertEquals("https://files.school.example/prod/reports/Marks.pdf",
                scan(activity, "https://erp.school.example/Reports/Marks.pdf").getDataString());
    }
}
