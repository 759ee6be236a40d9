/*
 * Hosts a WebView whose page is served by a local web server thread, with navigation state kept in
 * static fields of CpNvApp that this activity fills in. onCreate picks a data directory, sets
 * language and device fields, reopens or re-copies two bundled databases and opens the trip
 * database, then starts the server and blocks until CpNvApp.running is true. Only after that is
 * the page loaded, either at once or after the location permission dialog returns. GPS fixes flow
 * from the location listener into CpNvApp and the trip record, and location updates follow pause,
 * resume and destroy according to CpNvApp.satMode. An in-app billing service is bound at startup,
 * and purchase results are handed to the page's JavaScript.
 */
package com.pritevik.classic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity for app
 */
public class MainActivity extends Activity {

    /**
     * Assigned from the layout in onCreate; copyRawRes reads resources through it, so it must be
     * set before any database copy runs.
     */
    CpMyWebView myWebView;
    CpNvApp theApp;
    CpWebServer webserver;

    /**
     * Request code for the location permission; onRequestPermissionsResult does not compare
     * against it.
     */
    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Shows a dialog whose single neutral button only dismisses it; used here for the purchase
     * parse failure.
     */
    void alert(String title, String message)
        {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            }
        });
        dialog.show();
        }

    @Override
    public void onBackPressed()
        {
        // The positive button closes the activity, and the negative button does nothing beyond the
        // dialog's own dismissal.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    }
                }
            };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The button text follows CpNvApp.alang; any value other than "de" or "fr" gets English.
        // onCreate itself only ever sets "de" or "en".
        if (CpNvApp.alang.contentEquals("de")) {
            builder.setMessage("App schließen?").setPositiveButton("Ja", dialogClickListener)
                .setNegativeButton("Nein", dialogClickListener).show();
            }
        else if (CpNvApp.alang.contentEquals("fr")) {
            builder.setMessage("Fermer l'application?").setPositiveButton("Qui", dialogClickListener)
                .setNegativeButton("Rejeter", dialogClickListener).show();
            }
        else {
            builder.setMessage("Close App?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
            }
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
        {
        super.onConfigurationChanged(newConfig);
        }

    /**
     * Copies a raw resource into CpNvApp.fileDir in 64 KiB chunks. Errors are logged and not
     * rethrown, so callers learn of a failure only when they next open the file.
     */
    private  void copyRawRes(int rid, String name)
        {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = myWebView.getResources().openRawResource(rid);
            out = new FileOutputStream(new File(CpNvApp.fileDir, name));
            byte[] intbuffer = new byte[65536];
            int readed;
            // The loop ends when read returns 0 or -1 (end of stream).
            while ((readed = in.read(intbuffer)) > 0)
                out.write(intbuffer, 0, readed);
            in.close();
            out.close();
            }
        catch (Exception e) {
            Log.d("pritevik", e.toString());
            // Either stream may still be null if the failure came before it was assigned; the
            // resulting exception is swallowed by these empty catches.
            try { in.close(); } catch (Exception e1) { }
            try { out.close(); } catch (Exception e1) { }
            new File(CpNvApp.fileDir, name).delete(); // no partial database is left to open
            }
        }

    /**
     * Of the listener's callbacks, only onLocationChanged acts; the status and provider callbacks
     * are ignored.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) { newLocation(location); }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override
        public void onProviderEnabled(String provider) { }
        @Override
        public void onProviderDisabled(String provider) { }
        };

    /**
     * Writes one fix into the shared CpNvApp fields and appends it to the trip through
     * userdata.recordTrack. loctime is wall-clock seconds, so 12,345,678 ms gives 12,345. fix
     * holds the negated, truncated accuracy: 7.9 m becomes -7. lastfix equals loctime after every
     * fix.
     */
    public  void newLocation(Location location)
        {
        CpNvApp.latY = location.getLatitude();
        CpNvApp.lonX = location.getLongitude();
        CpNvApp.sog = location.getSpeed();
        CpNvApp.cog = location.getBearing();
        CpNvApp.hdg = 511.0;
        CpNvApp.accuracy = location.getAccuracy();
        CpNvApp.loctime = new Date().getTime() / 1000L;
        CpNvApp.lastfix = CpNvApp.loctime;
        CpNvApp.fix = 0 - (int) location.getAccuracy();
        CpNvApp.userdata.recordTrack();
        }

    /*
     * Gps on/off
     */
    public  void setSatMode(int mode)
        {
        if (CpNvApp.satMode == mode)
            return ;
        CpNvApp.satMode = mode;
        setSatMode2(mode);
        }
    public  void setSatMode2(int mode)
        {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Mode 0 removes updates. Any other value asks for GPS fixes with no minimum time or
            // distance, delivered on the main looper so newLocation runs on the UI thread.
            if (mode == 0)
                locationManager.removeUpdates(locationListener);
            else
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener,
                    Looper.getMainLooper());
            }
        catch (Exception e) {
            Log.d("pritevik", e.toString());
            }
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        try {
            System.setProperty("http.nonProxyHosts", "127.0.0.1");
            }
        catch (Exception e) {
            Log.d("http.nonProxyHosts", e.getMessage());
            }
        // Loaded before any database is opened below.
        System.loadLibrary("sqliteX");
        setContentView(R.layout.main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        myWebView = findViewById(R.id.webview);
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.setWebViewClient(new CpWebViewClient());
        myWebView.requestFocus(163);
        myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        myWebView.setOnTouchListener(new View.OnTouchListener()
            {
            // Regains focus on touch down or up. Returning false leaves the event to the WebView's
            // normal handling.
            public boolean onTouch(View v, MotionEvent evt)
                {
                int action = evt.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
                    {
                    if (!v.hasFocus())
                        v.requestFocus();
                    }
                return false;
                }
            });
        myWebView.requestFocus();

		/*
		 * Basic Initialisation
		 */
        try {
            // Builds "A|serial|sdk|manufacturer model|brand", with null Build fields as empty
            // text; for example "A|XYZ|28|Maker Model|Brand".
            CpNvApp.device = "A|" + ((android.os.Build.SERIAL == null) ? "" : android.os.Build.SERIAL) +
                "|" + Integer.toString(android.os.Build.VERSION.SDK_INT) + "|" +
                ((android.os.Build.MANUFACTURER == null) ? "" : android.os.Build.MANUFACTURER) + " " +
                ((android.os.Build.MODEL == null) ? "" : android.os.Build.MODEL) + "|" + ((android.os.Build.BRAND == null) ? "" :
                android.os.Build.BRAND);
            // Defaults only; alang is replaced from the device locale further down.
            CpNvApp.alang = "de";
            CpNvApp.mlang = "de";
            CpNvApp.skin = "Navy Blue";
            // Data stays in internal storage if a trip database already exists there; otherwise
            // the app's external files directory is used. The trailing "/" lets later code append
            // file names directly.
            File navipack = new File(getFilesDir() + "/navipack.trip");
            if (navipack.exists())
                CpNvApp.fileDir = getFilesDir() + "/";
            else
                CpNvApp.fileDir = getExternalFilesDir(null) + "/";
            CpNvApp.theApp = this;
            CpNvApp.hostversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            CpNvApp.versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            CpNvApp.config = CpNvApp.fileDir + "navipack.cfg";
            CpNvApp.appname = getString(R.string.app_name);

            // The NMEA log sits in the public Documents folder and is opened in append mode, so
            // earlier contents are kept. On older SDKs or on failure the log is not opened here,
            // and later flush and close calls are wrapped in try blocks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                try {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    if (!dir.exists())
                        dir.mkdirs();
                    File file = new File(dir, "nmealog.txt");
                    if (!file.exists())
                        file.createNewFile();
                    CpNvApp.nmealog = new FileWriter(file, true);
                    }
                catch (Exception e) {
                    Log.e("pritevik", e.toString());
                    }

            // Only a German locale maps to "de"; every other language becomes "en".
            String ll = getResources().getConfiguration().locale.getLanguage();
            if (ll.toLowerCase().compareTo("de") == 0)
                CpNvApp.alang = "de";
            else
                CpNvApp.alang = "en";
            }
        catch (Exception e) {
            // An exception anywhere in this block skips its remaining steps, such as the config
            // path or language, but startup continues.
            Log.d("pritevik", e.toString());
            }
		/*
		 * test if upgrade of sample database nav/user necessary
		 */
        int cfg = CpNvApp.readConfig();
        if (cfg != CpNvApp.versionCode) {
            (new File(CpNvApp.fileDir + "a000001.navipack")).delete();
            (new File(CpNvApp.fileDir + "a000002.navipack")).delete();
            CpNvApp.writeConfig();
            }
		/*
		 * create/update navipack database
		 */
        try {
            // Opening is tried first. If the constructor throws, the raw resource is copied and
            // the open is retried once. A second failure is only logged, which leaves appdata
            // unassigned by this code.
            CpNvApp.appdata = new CpDatabase(CpNvApp.fileDir + "a000001.navipack", true);
            }
        catch (Exception e) {
            try {
                copyRawRes(R.raw.a000001, "/a000001.navipack");
                CpNvApp.appdata = new CpDatabase(CpNvApp.fileDir + "a000001.navipack", true);
                }
            catch (Exception e1) {
                Log.d("pritevik", e1.toString());
                }
            }
		/*
		 * create/update mapdata database
		 */
        try {
            // Uses the same copy-and-retry-once pattern as appdata, applied to the map database.
            CpNvApp.mapdata = new CpDatabase(CpNvApp.fileDir + "a000002.navipack", true);
            }
        catch (Exception e) {
            try {
                copyRawRes(R.raw.a000002, "/a000002.navipack");
                CpNvApp.mapdata = new CpDatabase(CpNvApp.fileDir + "a000002.navipack", true);
                }
            catch (Exception e1) {
                Log.d("pritevik", e1.toString());
                }
            }
		/*
		 * create/update trip database
		 */
        try {
            // The trip database has no bundled copy to fall back on; createTrip runs right after
            // it opens.
            CpNvApp.userdata = new CpDatabase(CpNvApp.fileDir + "navipack.trip", false);
            CpNvApp.userdata.createTrip();
            }
        catch (Exception e) {
            Log.d("pritevik", e.toString());
            }

        Log.d("pritevik", Environment.getExternalStorageDirectory().toString());
        Log.d("pritevik", Long.toString(CpDownload.getAvailableExternalStorage()));
        Log.d("pritevik", Long.toString(CpDownload.getAvailableInternalStorage()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        // The server runs on its own thread. This loop blocks the UI thread, checking every 500
        // ms, until CpNvApp.running becomes true, so the page is never loaded from a server that
        // is not yet running.
        webserver = new CpWebServer();
        Thread cpWebServer = new Thread(webserver);
        cpWebServer.start();
        /*
         * wait until the web server is up
         */
        do {
            try {
                Thread.sleep(500);
                }
            catch (InterruptedException exception) {
                }
            }
        while (!CpNvApp.running);
        // Without fine location permission, the page load waits for onRequestPermissionsResult;
        // with it, the page is loaded at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            Log.d("pritevik", "gps");
            }
        else {
            myWebView.loadUrl("http://" + CpNvApp.hostname + "/app/navipack.html");
            }
        // The binding result arrives through mServiceConn, which sets or clears CpNvApp.mService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        // Loads the page whatever the request code or grant result, so the app opens even when
        // location is denied.
        myWebView.loadUrl("http://" + CpNvApp.hostname + "/app/navipack.html");
        }

    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);
        Log.d("pritevik", "onSaveInstanceState");
        // WebView history and state are saved here and restored in onRestoreInstanceState.
        myWebView.saveState(outState);
        }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("pritevik", "onRestoreInstanceState");
        myWebView.restoreState(savedInstanceState);
        }

    @Override
    public void onStart()
        {
        super.onStart();
        // The same wait as in onCreate; once onCreate has returned the flag is normally set, so
        // this returns without sleeping.
        while (!CpNvApp.running)
            {
            try {
                Thread.sleep(500);
                }
            catch (InterruptedException exception) {
                }
            }
        Log.d("pritevik", "onStart");
        }

    @Override
    public void onPause()
        {
        Log.d("pritevik", "onPause");
        // GPS is stopped without changing satMode, so onResume can restart it when satMode is
        // still 1.
        if (CpNvApp.satMode == 1)
            setSatMode2(0);
        try {
            // Pushes buffered NMEA lines to disk on every pause; a missing log or write error is
            // ignored.
            CpNvApp.nmealog.flush();
            }
        catch (Exception e) { }
        super.onPause();
        }

    @Override
    public void onResume()
        {
        Log.d("pritevik", "onResume");
        super.onResume();
        if (CpNvApp.satMode == 1)
            setSatMode2(1);
        }

    @Override
    public void onRestart()
        {
        Log.d("pritevik", "onRestart");
        super.onRestart();
        }

    @Override
    public void onStop()
        {
        Log.d("pritevik", "onStop");
        super.onStop();
        }

    @Override
    public void onDestroy()
        {
        Log.d("pritevik", "onDestroy");
        // Sets satMode to 0 and removes location updates unless the mode was already 0. The server
        // is then stopped before the databases are closed.
        setSatMode(0);
        webserver.stop();
        CpNvApp.userdata.close();
        CpNvApp.mapdata.close();
        CpNvApp.appdata.close();
        try {
            CpNvApp.nmealog.flush();
            CpNvApp.nmealog.close();
            }
        catch (Exception e) { }
        // Unbinds only while connected; after onServiceDisconnected, mService is null and the
        // unbind is skipped.
        if (CpNvApp.mService != null)
            unbindService(mServiceConn);
        super.onDestroy();
        }

    /**
     * Keeps the billing interface in CpNvApp.mService while the service is connected, and clears
     * it on disconnect.
     */
    ServiceConnection mServiceConn = new ServiceConnection()
        {
        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            CpNvApp.mService = null;
            }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
            {
            CpNvApp.mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // Only results with request code 0x2712 are handled; all other results are ignored.
        if (requestCode == 0x2712) {
            /*
             * back from purchase
             */
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // On RESULT_OK, productId is read from the purchase JSON and passed to the page.
            // JSONObject.quote turns a product id of abc into "abc", so the call becomes
            // javascript:cpApp.inAppPurchaseDone("abc").
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    myWebView.loadUrl("javascript:cpApp.inAppPurchaseDone(" + JSONObject.quote(sku) + ")");
                    }
                catch (JSONException e) {
                    // Reached when the purchase data is not valid JSON or has no productId.
                    alert("InAppPurchase", "Failed to parse purchase data.");
                    e.printStackTrace();
                    }
                }
            }
        }

    }
