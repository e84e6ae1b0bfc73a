/*
 * Scans a QR code holding a URL and opens the document it names, either on a public HTTPS host or,
 * when the phone is on a recognised Wi-Fi network, on an FTP host in that local network. onCreate
 * checks runtime permissions and GPS before attaching the two scan triggers. onActivityResult
 * takes the scan, parses it as a URL, reads the current SSID and hands both to fetchUrl. fetchUrl
 * picks the host from the SSID, records it in intranetHost and flag, then rebuilds the path under
 * /prod and starts a view intent.
 */
package com.example.qrcodescanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    ImageView qricon;
    //instantiate the objects
    private IntentIntegrator qrScan;
    /**
     * Holds the file name, the last path segment of the scanned URL as written (empty when it has
     * none), which is appended after the rewritten directory.
     */
    private String fileName;
    /**
     * Starts as the public host name set in onCreate and is overwritten by a matching SSID case;
     * it is read only in the FTP branch of fetchUrl, right after such a case has set it.
     */
    private String intranetHost;

    /**
     * Reset to 0 at the start of every fetchUrl call, so a match from an earlier scan never
     * carries over; 1 selects the FTP branch.
     */
    int flag = 0; // Check if the SSID belongs to a known branch network

    //Button for starting the scan
    Button scanBtn;
    //User permissions
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    //Instantiate the TAG for debugging
    private String TAG = " MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        //init var
        intranetHost = "erp.school.example";

        // When this returns false a permission request has just been sent and the rest is skipped,
        // so the scan triggers get no listeners during this onCreate.
        if (checkAndRequestPermission()) {
            Toast.makeText(this, "Make sure the GPS is ON", Toast.LENGTH_LONG).show();
            // qrScan is created only when GPS is on; if it is off, the dialog is shown and no
            // listener that uses qrScan is attached.
            if (locationServiceEnabled()) {
                //instantiating the qrscan object
                qrScan = new IntentIntegrator(this);
                qricon = findViewById(R.id.qrimg);
                scanBtn = findViewById(R.id.btn_scan);
                //Listener for QR image button
                qricon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the scanner activity; its answer comes back through
                        // onActivityResult.
                        qrScan.initiateScan();
                    }
                });

                //Listener for QR button
                scanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        qrScan.initiateScan();
                    }
                });
            } else {
                showLocationDialog();
            }
        }
    }

    private void showLocationDialog() {
        //Show the dialog
        //Build Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //Set Title
        builder.setTitle("Enable GPS...");
        //Set the Message
        builder.setMessage("To continue, turn on device location, " +
                "which uses Google's location service.");
        //Set the Buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                //Opens the location settings
                enableLocation();
                // The check runs as soon as the settings screen has been launched, so it sees the
                // location state of that moment; the dialog stays open unless GPS was already on.
                if (locationServiceEnabled())
                    di.cancel();
            }
        });

        builder.setNegativeButton("NO, Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.cancel();
                // Declining location ends the whole process rather than just this screen.
                System.exit(0);
            }
        });

        //Show the dialog
        builder.show();


    }

    /**
     * Only the GPS provider is checked, not network location, and any exception from the lookup
     * counts as disabled.
     */
    public boolean locationServiceEnabled() {
        //Check if the GPS is enabled
        LocationManager lm = (LocationManager)
                getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean GPSEnabled = false;

        try {
            GPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        return GPSEnabled;
    }


    private void enableLocation() {
        //Open the location settings so the user can enable GPS
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed because the activity is started from the application context, which is not an
        // activity and so has no task of its own.
        gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(gpsOptionsIntent);

    }


    /**
     * Collects each of the three permissions not yet granted and requests just those under request
     * code 1; returns true only when none are missing.
     */
    private boolean checkAndRequestPermission() {
        //Check and request permission requested
        List<String> requiredPermissions = new ArrayList<>();
        for (String eachPermission : permissions)
            if (ContextCompat.checkSelfPermission(this, eachPermission) != PackageManager.PERMISSION_GRANTED)
                requiredPermissions.add(eachPermission);

        if (!requiredPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    requiredPermissions.toArray(new String[requiredPermissions.size()]), 1);
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null when the result did not come from the scanner, in which case the superclass
        // handles it.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents means the scan was cancelled or produced nothing, and then nothing
            // happens.
            if (result.getContents() != null) {
                String path = result.getContents();
                URL newUrl = null;
                try {
                    // The scanned text must be a full URL; plain text such as "hello" throws here,
                    // is logged, and the scan is dropped with no message to the user.
                    newUrl = new URL(path);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }

                // The SSID is read when the result arrives, so the network at that moment decides
                // public or FTP access.
                fetchUrl(fetchNetworkSSID(), path, newUrl);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    private String fetchNetworkSSID() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo reports a UTF-8 network name wrapped in double quotes, which fetchUrl strips
        // before matching.
        return wifiInfo.getSSID();
    }


    private void fetchUrl(String uSSID, String pdfPath, URL scannedUrl) {
        Log.d(TAG, "fetchUrl: SSID -- " + uSSID);

        flag = 0;
        //Selecting branches by SSID
        switch (uSSID.substring(1, uSSID.length() - 1)) {
            case "OISJ":
                flag = 1;
                // Every matching case sets flag and an address with port 21, which becomes the
                // host part of the ftp link.
                intranetHost = "192.168.1.10:21";
                break;
            case "OISV":
                flag = 1;
                intranetHost = "192.168.1.2:21";
                break;
            case "OISM":
                flag = 1;
                intranetHost = "192.168.0.70:21";
                break;
            case "OISJP":
                flag = 1;
                intranetHost = "192.168.0.134:21";
                break;
            case "OISS":
                flag = 1;
                intranetHost = "192.168.1.36:21";
                break;
            case "OISPANAT":
                flag = 1;
                intranetHost = "192.168.3.40:21";
                break;
            case "OISB":
                flag = 1;
                intranetHost = "192.168.100.5:21";
                break;
            case "OISVN":
                flag = 1;
                intranetHost = "192.168.0.25:21";
                break;
            case "OISML":
                flag = 1;
                intranetHost = "192.168.0.30:21";
                break;
            case "OISCV":
                flag = 1;
                intranetHost = "192.168.2.20:21";
                break;
            case "OISN":
                flag = 1;
                intranetHost = "192.168.0.132:21";
                break;
            case "OISK":
                flag = 1;
                intranetHost = "192.168.10.11:21";
                break;
            case "OISMLD":
                flag = 1;
                intranetHost = "192.168.0.10:21";
                break;
            case "OISP":
                flag = 1;
                intranetHost = "192.168.1.11:21";
                break;
            case "OISKK":
                flag = 1;
                intranetHost = "192.168.1.132:21";
                break;
            case "OIST":
                flag = 1;
                intranetHost = "192.168.9.10:21";
                break;
            case "OISVKH":
                flag = 1;
                intranetHost = "192.168.0.14:21";
                break;
            case "OISBV":
                flag = 1;
                intranetHost = "192.168.0.15:21";
                break;
            case "OISVA":
                flag = 1;
                intranetHost = "192.168.12.8:21";
                break;
            case "OISA":
                flag = 1;
                intranetHost = "192.168.1.18:21";
                break;
            case "OISU":
                flag = 1;
                intranetHost = "192.168.0.20:21";
                break;
            // An unknown network leaves flag at 0, so the public HTTPS link is used.
            default:
                break;
        }

        if (flag == 0) {
            Toast.makeText(getApplicationContext(), pdfPath, Toast.LENGTH_LONG).show();
            // Opens the PDFUrl from the internet
            fileName = new File(scannedUrl.getPath()).getName();
            // Strips the file name from the path and lowercases what is left, e.g.
            // /Reports/Term1.pdf gives /reports/ while fileName keeps Term1.pdf in its own case.
            String publicPath = scannedUrl.getPath().replace(fileName, "").toLowerCase();
            Log.d(TAG, "fetchUrl: PATH before adding 'prod'" + publicPath);
            // The path was lowercased first, so a scanned /Prod/x/ already passes this test and is
            // not prefixed twice; /reports/ becomes /prod/reports/.
            if (!publicPath.startsWith("/prod"))
                publicPath = "/prod" + publicPath;
            Log.d(TAG, "fetchUrl: PATH after adding 'prod'" + publicPath);
            Toast.makeText(getApplicationContext(), "Path -- https://files.school.example" + publicPath + fileName, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("https://files.school.example" + publicPath + fileName));
            startActivity(intent);
        } else {
            //Opens the file from the intranet FTP server
            fileName = new File(scannedUrl.getPath()).getName();
            // replace removes every occurrence of the name in the path, not only the final
            // segment, before the rest is lowercased.
            String intranetPath = scannedUrl.getPath().replace(fileName, "").toLowerCase();
            Log.d(TAG, "fetchUrl: PATH before adding 'prod'" + intranetPath);
            if (!intranetPath.startsWith("/prod"))
                intranetPath = "/prod" + intranetPath;
            Log.d(TAG, "fetchUrl: PATH after adding 'prod'" + intranetPath);
            String finalLink = "ftp://" + intranetHost + intranetPath + fileName;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(finalLink));
            Toast.makeText(getApplicationContext(), finalLink, Toast.LENGTH_LONG).show();
            // Unlike the HTTPS branch, this start is guarded, because a device may have no app
            // registered for ftp links; the user then gets a toast instead of a crash.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "No app can open " + finalLink, Toast.LENGTH_LONG).show();
            }
        }

    }
}
