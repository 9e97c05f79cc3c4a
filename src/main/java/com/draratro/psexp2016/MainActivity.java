/*
 * Hosts a WebView that runs an HTML app unpacked from a zip into app storage, and answers that
 * page's requests to "/native/..." URLs with text, JSON or image responses built from preferences,
 * the card deck, the barcode scanner and scheduled alarms. On create it loads preferences, reads
 * the installed asset version and either loads index.html at once or first unpacks the bundled zip
 * through unzipAssets, whose completion loads the page and asks the server for a newer version. A
 * newer server version prompts the user, then downloadZippedAssets saves the zip in the cache dir
 * and hands it to unzipAssets. Scanning is asynchronous: a scan request launches
 * BarcodeCaptureActivity, onActivityResult records the outcome in scanState and scancode, and the
 * page polls /native/scanstatus to collect it.
 */
package com.draratro.psexp2016;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.draratro.psexp2016.barcode.BarcodeCaptureActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PSExpJSInterface methods here are mostly empty; the page talks to native code through the
 * intercepted "/native/..." URLs and the AndroidJavaBridge object registered in onCreate.
 */
public class MainActivity extends AppCompatActivity implements PSExpJSInterface {

    /**
     * Idle until a scan is requested; Scanning stops a second scanner launch; onActivityResult
     * sets Scanned, Canceled or Error. Only Scanned goes back to Idle when the page reads it, so
     * Canceled and Error keep being reported until the next scan request.
     */
    public enum ScanState { Idle, Scanning, Scanned, Canceled, Error }

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private static final int BARCODE_READER_REQUEST_CODE = 1;
    static {
        // Runs once when the class is initialised, before any instance exists; if either library
        // cannot be loaded, an UnsatisfiedLinkError is thrown and the activity cannot start.
        System.loadLibrary("featuredetector");
        System.loadLibrary("iconv");
    }

    /**
     * Static, so code without a reference to the activity can check it; onResume sets it and
     * onPause clears it.
     */
    public static boolean isInForeground = false;

    WebView webView;
    /**
     * 0 means no readable installed assets, which makes useCurrentAssets unpack the bundled zip.
     */
    int assetsVsn = 0;
    /**
     * useCurrentAssets unpacks the bundled zip whenever the installed version is below this value.
     */
    int bundledVsn = 491;
    /**
     * The version that unpackZip writes to the version file; unzipAssets sets it to bundledVsn for
     * the bundled zip, and the update dialog sets it to the server version before downloading.
     */
    int zipVsn = bundledVsn;
    /**
     * Read only in onCreate; the /native/onboardingcomplete handler updates preferences but not
     * this field, so the "#/onboarding" fragment keeps being appended until the activity is
     * created again.
     */
    Boolean onboardingComplete = false;
    /**
     * Holds the most recent update dialog; each prompt, "updating" or error dialog replaces it,
     * and unzipAssets.onPostExecute cancels it if it is still showing.
     */
    AlertDialog statusDlg;
    String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load UI
        setContentView(R.layout.activity_main);

        // Get persistent preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default is evaluated on every launch, but it is used only when nothing is stored
        // yet: a random UUID with its dashes removed, giving 32 uppercase hex characters.
        uuid = prefs.getString("uuid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        onboardingComplete = prefs.getBoolean("onboardingcomplete4", false);
        // Writing both values back makes the generated uuid persist, so later launches read the
        // same id; apply writes asynchronously.
        SharedPreferences.Editor pe = prefs.edit();
        pe.putBoolean("onboardingcomplete4", onboardingComplete);
        pe.putString("uuid", uuid);
        pe.apply();

        // Setup access to deck assets
        CardDeck.startup(this);

        // Setup notification channels
        initNotifications();

        // Setup webView
        webView = findViewById(R.id.webFrame);
        final WebSettings wset = webView.getSettings();
        // Page features need JavaScript and DOM storage; universal access lets the page loaded
        // from a file URL issue requests to other origins, such as the "/native/..." URLs handled
        // below.
        wset.setJavaScriptEnabled(true);
        wset.setAllowUniversalAccessFromFileURLs(true);
        wset.setDomStorageEnabled(true);
        // Without multiple-window support the WebView never calls onCreateWindow, and window.open
        // calls would not reach the chrome client below.
        wset.setSupportMultipleWindows(true);

        // Exposed to page scripts as window.androidBridge.
        webView.addJavascriptInterface(new AndroidJavaBridge(this), "androidBridge");

        final String filesUrl = "file://" + getFilesDir();
        webView.setWebViewClient(new WebViewClient() {

            // Rewrites callback_url parameters that point at the local files dir to the fixed
            // https pseudo-URL, so an external page can redirect back, and maps that pseudo-URL
            // back to the file URL when it is loaded. Only the first matching case is applied, the
            // raw form checked before the encoded form, and every URL except maps links is loaded
            // in this same view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //  Convert our internal https URLs to file URLs and return
                String cbURL = "callback_url=" + filesUrl;
                // Matches the form where the file URL is encoded once as the parameter value and
                // the whole "callback_url=..." pair is encoded again, as when it appears inside
                // another URL's query; the replacement is encoded the same way.
                String cbURLenc = Uri.encode("callback_url=" + Uri.encode(filesUrl));
                if (url.contains(cbURL)) {
                    url = url.replace(cbURL, "callback_url=https://data/data/com.draratro.psexp2016");
                } else if (url.contains(cbURLenc)) {
                    url = url.replace(cbURLenc, Uri.encode("callback_url=" + Uri.encode("https://data/data/com.draratro.psexp2016")));
                } else if (url.startsWith("https://data/data/com.draratro.psexp2016")) {
                    url = url.replace("https://data/data/com.draratro.psexp2016", filesUrl);
                } else if (url.startsWith("http://maps.google.com/")) {
                    // Attempt to bring up native Google Maps app when a google map URL is clicked
                    Uri gmmIntentUri = Uri.parse(url.replace("http://maps.google.com/", "geo:0,0"));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    mapIntent.setData(gmmIntentUri);
                    // With no activity for the geo intent the link is dropped, because true is
                    // returned either way.
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                    return true;
                }
                // Loading the rewritten URL here and returning true keeps navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.contains("/native/scanstatus")) {
                    // Empty for Idle and Scanning, which tells the polling page that no result is
                    // ready yet.
                    String response = "";
                    if (scanState == ScanState.Error) {
                        response = "error";
                    } else if (scanState == ScanState.Canceled) {
                        response = "cancel";
                    } else if (scanState == ScanState.Scanned) {
                        response = scancode;
                        // Reset so the same code is returned only once: a second poll after a
                        // successful scan gets an empty reply.
                        scanState = ScanState.Idle;
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/scanprivate")) {
                    // The guard keeps a poll-driven repeat from opening a second scanner while one
                    // is already open.
                    if (scanState != ScanState.Scanning) {
                        scancode = "";
                        startScanning(true);
                        scanState = ScanState.Scanning;
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/scan")) {
                    if (scanState != ScanState.Scanning) {
                        scancode = "";
                        startScanning(false);
                        scanState = ScanState.Scanning;
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/uuid")) {
                    // A base64 "data" parameter replaces the stored uuid, but the reply is the
                    // uuid field read in onCreate, so the new value is returned only after the
                    // activity is created again; a missing or malformed parameter throws inside
                    // the try and is ignored.
                    Uri uri = Uri.parse(url);
                    try {
                        byte[] decodedBytes = Base64.decode(uri.getQueryParameter("data"), Base64.DEFAULT);
                        String decodedString = new String(decodedBytes, "UTF-8");
                        SharedPreferences.Editor pe2 = prefs.edit();
                        pe2.putString("uuid", decodedString);
                        pe2.apply();
                    } catch (Exception e) {
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(MainActivity.this.uuid.getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/onboardingcomplete")) {
                    // Persists completion only; the in-memory onboardingComplete flag keeps its
                    // value.
                    SharedPreferences.Editor pe2 = prefs.edit();
                    pe2.putBoolean("onboardingcomplete4", true);
                    pe2.apply();
                    ByteArrayInputStream bais = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/pushtoken")) {
                    String response = "";
                    // This lock only coordinates with the other blocks in this method that lock
                    // the same prefs object.
                    synchronized (prefs) {
                        response = prefs.getString("pushtoken", "");
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/notification")) {
                    // Pops one queued notification per request. The stored value is a set, so
                    // which entry comes "first" is arbitrary; e.g. with two stored entries one is
                    // returned and the other is written back, and with none the reply is empty and
                    // there is no vibration.
                    String response = "";
                    Set<String> notifications = null;
                    synchronized (prefs) {
                        notifications = prefs.getStringSet("notifications", null);
                    }
                    if (notifications != null) {
                        List<String> notifList = new ArrayList<String>();
                        notifList.addAll(notifications);
                        if (notifList.size() > 0) {
                            response = notifList.get(0);
                            notifList.remove(0);
                            // A new set is written rather than the one returned by getStringSet,
                            // whose contents must not be modified in place; commit writes
                            // synchronously before the reply.
                            Set<String> nset2 = new HashSet<String>();
                            nset2.addAll(notifList);
                            synchronized (prefs) {
                                SharedPreferences.Editor pe2 = prefs.edit();
                                pe2.putStringSet("notifications", nset2);
                                pe2.commit();
                            }
                            try {
                                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator.hasVibrator()) {
                                    vibrator.vibrate(250);
                                }
                            } catch (Exception e) {
                                //nop
                            }
                        }
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/vibrate")) {
                    try {
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator.hasVibrator()) {
                            vibrator.vibrate(250);
                        }
                    } catch (Exception e) {
                        //nop
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/deckupdate")) {
                    // Starts the deck's update check, then replies with the deck's status string.
                    CardDeck.getInstance().checkForUpdatedContent();
                    ByteArrayInputStream bais = new ByteArrayInputStream(CardDeck.getInstance().status().getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/deckstatus")) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(CardDeck.getInstance().status().getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/plain", "UTF-8", bais);

                } else if (url.contains("/native/cards")) {
                    JSONArray jsonArray = CardDeck.getInstance().cardInfos();
                    ByteArrayInputStream bais = new ByteArrayInputStream(jsonArray.toString().getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("application/json", "UTF-8", bais);

                } else if (url.contains("/native/deck/image/")) {
                    // The segment before the id selects the card type unless it is "image". For
                    // ".../native/deck/image/Hero/42" the type is "hero" and the id 42; for
                    // ".../native/deck/image/42" the type stays "na".
                    Uri uri = Uri.parse(url);
                    List<String> paths = uri.getPathSegments();
                    String cardType = "na";
                    if (paths.size() > 2 && !"image".equals(paths.get(paths.size() - 2))) {
                        cardType = paths.get(paths.size() - 2).toLowerCase();
                    }
                    Integer cardID = Integer.valueOf(uri.getLastPathSegment());
                    ByteArrayOutputStream baos = CardDeck.getInstance().cardImageForID(cardID, cardType);
                    // With no image for the id, null lets the WebView handle the request normally.
                    if (baos == null) {
                        return null;
                    }
                    InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
                    return new WebResourceResponse("image/jpeg", "identity", inputStream);

                } else if (url.contains("/native/reminders")) {
                    // With a base64 JSON "data" parameter holding an "id", removes the stored
                    // reminder with that id and cancels its alarm, then stores and schedules the
                    // new one if it has title, body and datetime, replying "ok" or "error".
                    // Without such a parameter it replies with every stored reminder, e.g. two
                    // entries give "[{...},{...}]" in arbitrary set order.
                    try {
                        Set<String> reminders = null;
                        synchronized (prefs) {
                            reminders = prefs.getStringSet("reminders", null);
                        }
                        if (reminders == null) {
                            reminders = new HashSet<String>();
                        }
                        List<String> remList = new ArrayList<String>();
                        remList.addAll(reminders);
                        try {
                            // Decode data query param, if present, assume this is an existing event reminder
                            byte[] decodedBytes = Base64.decode(Uri.parse(url).getQueryParameter("data"), Base64.DEFAULT);
                            String decodedString = new String(decodedBytes, "UTF-8");
                            JSONObject remObj = new JSONObject(decodedString);
                            if (remObj.has("id")) {
                                String id = remObj.getString("id");
                                // Entries that are not valid JSON are skipped; the break right
                                // after remove ends the loop before the iterator is used again,
                                // which would otherwise throw a ConcurrentModificationException.
                                for (String r : remList) {
                                    try {
                                        JSONObject jsr = new JSONObject(r);
                                        String thisId = jsr.getString("id");
                                        if (thisId.equals(id)) {
                                            removeLocalNotification(jsr);
                                            remList.remove(r);
                                            break;
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                                // A request that carries only an id therefore deletes the reminder
                                // without adding a new one.
                                if (remObj.has("title") && remObj.has("body") && remObj.has("datetime")) {
                                    if (addLocalNotification(remObj)) {
                                        remList.add(decodedString);
                                    } else {
                                        // When scheduling fails, the reminders set in preferences
                                        // is left unchanged.
                                        ByteArrayInputStream bais2 = new ByteArrayInputStream("error".getBytes(StandardCharsets.UTF_8));
                                        return new WebResourceResponse("text/plain", "UTF-8", bais2);
                                    }
                                }
                                Set<String> rset2 = new HashSet<String>();
                                rset2.addAll(remList);
                                synchronized (prefs) {
                                    SharedPreferences.Editor pe3 = prefs.edit();
                                    pe3.putStringSet("reminders", rset2);
                                    pe3.commit();
                                }
                                ByteArrayInputStream bais = new ByteArrayInputStream("ok".getBytes(StandardCharsets.UTF_8));
                                return new WebResourceResponse("text/plain", "UTF-8", bais);
                            }
                        } catch (Exception e) {
                            // nop
                        }
                        // Reached when there is no data parameter, it does not decode to JSON, or
                        // the JSON has no id.
                        String join = "[" + TextUtils.join(",", remList) + "]";
                        ByteArrayInputStream bais = new ByteArrayInputStream(join.getBytes(StandardCharsets.UTF_8));
                        return new WebResourceResponse("text/plain", "UTF-8", bais);

                    } catch (Exception e) {
                        ByteArrayInputStream bais = new ByteArrayInputStream("error".getBytes(StandardCharsets.UTF_8));
                        return new WebResourceResponse("text/plain", "UTF-8", bais);
                    }
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clears the back/forward list once a page whose URL contains consumer_token
                // finishes, so back navigation cannot return to the pages before it.
                if (url.contains("consumer_token")) {
                    view.clearHistory();
                }
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView tempWebView = new WebView(MainActivity.this);
                tempWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        if (browserIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(browserIntent);
                        }
                        return true;
                    }
                });
                // Passing the new view back through the transport message and sending it completes
                // the window creation for the opener.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(tempWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // In case webview gets destroyed default config is preserved
        if (savedInstanceState != null) {
            // Runs after both clients are installed so restored pages use them; useCurrentAssets
            // below may still load the start page over the restored one.
            webView.restoreState(savedInstanceState);
        }

        // Determine current assets version
        assetsVsn = getAssetsVersion();

        // Load existing downloaded assets if they are ready
        if (useCurrentAssets()) {
            // When useCurrentAssets starts an unzip it returns false, and the server check is
            // instead made by unzipAssets after a successful unpack, so it runs once either way.
            checkServerForUpdates();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back only moves through WebView history and
        // never closes the activity.
        WebBackForwardList list = webView.copyBackForwardList();
        // If the oldest entry is a consumer_token page, the history is cleared first so going back
        // cannot reach it.
        if (list.getSize() >= 2 && list.getItemAtIndex(0).getUrl().contains("consumer_token")) {
            webView.clearHistory();
        }
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /**
     * Written by onActivityResult on the UI thread and read by shouldInterceptRequest on a WebView
     * thread; volatile makes each write visible to the other thread.
     */
    volatile String scancode = "";
    volatile ScanState scanState = ScanState.Idle;
    // On Barcode Scan result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BARCODE_READER_REQUEST_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // A "Card" extra takes precedence; the "Barcode" extra is read only when it is
                    // absent.
                    String cardCode = data.getStringExtra("Card");
                    if (cardCode != null) {
                        // Card code
                        scancode = cardCode;
                    } else {
                        // Barcode
                        String rawCode = data.getStringExtra("Barcode");
                        boolean privateOnly = data.getBooleanExtra("privateOnly", false);
                        scancode = rawCode;
                        // Private-only scans accept codes starting with PRV or RSVP in any letter
                        // case: "prv123" passes unchanged, while "ABC123" is replaced by the
                        // "INVALID*CODE*0" marker that the page receives instead.
                        String test = rawCode.toUpperCase();
                        if (privateOnly && !test.startsWith("PRV") && !test.startsWith("RSVP")) {
                            // Private-only scan with a non-private code
                            scancode = "INVALID*CODE*0";
                        }
                    }
                    scanState = ScanState.Scanned;
                    Log.i(LOG_TAG, scancode);

                    try {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(250);
                    } catch (Exception e) {
                        //NOP
                    }
                } else {
                    // A successful result with no data is reported as a cancel.
                    scanState = ScanState.Canceled;
                }
            } else {
                // Any result code other than SUCCESS is reported to the page as "error".
                scanState = ScanState.Error;
                Log.e(LOG_TAG, String.format(getString(R.string.barcode_error_format), CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Start the barcode scanner
    public void startScanning(boolean privateOnly) {
        // Launched from the WebView request thread; any exception is swallowed, and the caller
        // still marks the state Scanning afterwards.
        try {
            Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
            intent.putExtra("privateOnly", privateOnly);
            startActivityForResult(intent, BARCODE_READER_REQUEST_CODE);
        } catch(Exception e) {
            // NOP, ignore failure
        }
    }


    /**
     * Channel ids registered by initNotifications.
     */
    public static final String REMINDER_NOTIFICATION_CHANNEL_ID = "psexp_reminders";
    public static final String NOTIFICATION_CHANNEL_ID = "psexp_notifications";
    /**
     * Channels exist only on API 26 and later, so older versions skip this; calling
     * createNotificationChannel again with an existing id does not create a duplicate, so running
     * this on every onCreate is harmless.
     */
    public void initNotifications() {
        try {
            // Create notification channels for Android Oreo or later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                String description = "Event Reminders";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel remchan = new NotificationChannel(REMINDER_NOTIFICATION_CHANNEL_ID, description, importance);
                notificationManager.createNotificationChannel(remchan);
                description = "Event Notifications";
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notchan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, description, importance);
                notificationManager.createNotificationChannel(notchan);
            }
        } catch (Exception e) {
            //NOP
        }
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isInForeground = true;
        super.onResume();
    }

    /**
     * title and body are read only so that a missing key throws and returns false. datetime must
     * be "yyyyMMdd HHmmss" and is read as UTC by appending " UTC". The request code is
     * Integer.parseInt(id), so the id must be numeric; the same id with the same intent yields the
     * same PendingIntent, so scheduling again replaces the earlier alarm and
     * removeLocalNotification can rebuild the matching one.
     */
    protected boolean addLocalNotification(JSONObject jo) {
        try {
            jo.getString("title");
            jo.getString("body");
            String datetime = jo.getString("datetime");
            String id = jo.getString("id");
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss z", Locale.ENGLISH);
            calendar.setTime(sdf.parse(datetime + " UTC"));
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, Alarm.class);
            intent.putExtra("notificationID", id);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, Integer.parseInt(id), intent, 0);
            // RTC_WAKEUP fires at the given wall-clock time even if the device is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cancels the alarm whose PendingIntent matches the request code built from the numeric id and
     * the Alarm intent; intent extras play no part in that match. Any exception, including a
     * datetime that does not parse, returns false without cancelling.
     */
    protected boolean removeLocalNotification(JSONObject jo) {
        try {
            String datetime = jo.getString("datetime");
            String id = jo.getString("id");
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMDD HHmmss", Locale.ENGLISH);
            calendar.setTime(sdf.parse(datetime));
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, Alarm.class);
            intent.putExtra("notificationID", id);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, Integer.parseInt(id), intent, 0);
            alarmManager.cancel(pendingIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void sendText(String s) {

    }

    @Override
    public void sendJSONObject(JSONObject jo) {

    }

    @Override
    public String getText() {
        return "";
    }

    /**
     * Uses the application context so the toast does not hold a reference to the activity.
     */
    @Override
    public void displayToastMessage(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the first line of the version file under Const.assetPath and parses it with
     * Integer.decode, so "491" or "0x1EB" both give 491. A missing dir or file, an empty file or
     * an unparsable line gives 0, which forces unpacking the bundled zip.
     */
    int getAssetsVersion() {
        int vsn = 0;
        File dir = new File(getFilesDir(), Const.assetPath);
        if (dir.exists()) {
            File file = new File(dir, Const.vsnFileName);
            if (file.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line = br.readLine();
                    if (line != null) {
                        try {
                            vsn = Integer.decode(line);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return vsn;
    }

    /**
     * Writes the version in decimal plus a newline; mkdir creates only the last directory level,
     * and IO errors are logged, leaving getAssetsVersion to return 0.
     */
    void setAssetsVersion(int vsn) {
        try {
            File dir = new File(getFilesDir(), Const.assetPath);
            dir.mkdir();
            File file = new File(dir, Const.vsnFileName);
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(Integer.toString(vsn));
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Unzip default assets from resource to file system
    void initializeDefaultAssets() {
        // The "default" argument makes unzipAssets read the zip bundled in the app's assets.
        unzipAssets unzipTask = new unzipAssets();
        unzipTask.execute("default");
    }


    // Request the zip version from the server
    void checkServerForUpdates() {
        // The request is asynchronous; a JSON reply goes to parseServerZipResponse, and errors go
        // to handleServerError, which does nothing, so a failed check stays silent.
        AppController.getInstance().makeJSONObjReq("https://updates.example/multieventapp/version.json", new AppController.ParseJSONResponseInterface() {
            @Override
            public void parseJSONResponse(JSONObject response) {
                parseServerZipResponse(response);
            }

            @Override
            public void serverError(VolleyError err) {
                handleServerError(err);
            }
        });
    }



    // Parse and unpack a zip stream to the target dir
    private void unpackZip(ZipInputStream zis, String target) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            // create target dir
            File dir = new File(this.getFilesDir(), target);
            if (dir.exists())
                deleteRecursive(dir);
            assetsVsn = 0;
            dir.mkdir();
            String outputDir = dir.getPath();

            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                if (!isInsideDir(dir, new File(outputDir + "/" + fileName))) {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }
                if ( ze.isDirectory() ) {
                    new File(dir, fileName).mkdirs();
                } else {
                    String newFileName = outputDir + "/" + fileName;
                    // A file entry is written straight to its path, so its parent directory must
                    // already exist.
                    FileOutputStream fos = new FileOutputStream(newFileName);
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    zis.closeEntry();
                }
                ze = zis.getNextEntry();
            }
            zis.close();
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        }
        setAssetsVersion(zipVsn);
        // Check the assets version
        int vsn = getAssetsVersion();
        if (vsn == 0) {
            assetsVsn = 100;
        } else {
            assetsVsn = vsn;
        }
    }



    // Check that a file resolves to a location within the given directory
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator stops a sibling such as "assets2" matching base "assets"; an
        // entry like "../x" canonicalises outside the base and returns false.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    // Load html content from asset dir
    boolean useCurrentAssets() {
        // Below the bundled version, the bundled zip is unpacked and its task loads the page;
        // otherwise the page is loaded now from the files dir.
        if (assetsVsn < bundledVsn) {
            initializeDefaultAssets();
            // Will reload asset dir once unzipped.
            return false;
        } else {
            // If we are here the content directory exists and is ready to load from.. so load using a file URL
            String url = new File(getFilesDir(), "tmp/multieventapp1/index.html").toURI().toString();
            if (onboardingComplete == false) {
                // If onboarding has not been completed for the current installation, load an onboarding view
                url += "#/onboarding";
            }
            webView.loadUrl(url);
            webView.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /*
     *  Parse the server level request (check code and url for the update)
     *  response = { "version" = 1;
     *               "url" = "https://...zip";
     }
     */
    void parseServerZipResponse(JSONObject response) {
        // "version" is read as a string, which org.json also returns for a numeric value, and
        // parsed with Integer.decode. Only a version strictly greater than assetsVsn prompts: a
        // server version of 492 against 491 prompts, 491 does not.
        try {
            if (response.isNull("version") == false) {
                String newVersion = response.getString("version");
                final String newURL = response.getString("url");
                final int newVsn = Integer.decode(newVersion);
                // Compare new version to current version
                final int currentVsn = assetsVsn;
                if (newVsn > currentVsn) {
                    // Ask user if they want to update
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogModal);
                    builder.setTitle(R.string.update);
                    builder.setMessage(getString(R.string.new_content_available) + "\n" + getString(R.string.update_now));
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set before the download so that unpackZip records the server
                                    // version once the new zip is extracted.
                                    zipVsn = newVsn;
                                    new downloadZippedAssets().execute(newURL);
                                }
                            });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // nop
                        }
                    });
                    statusDlg = builder.create();
                    statusDlg.show();
                }
            }
        } catch (JSONException e) {
            // Only JSON errors reach this toast.
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Handler for server error
    void handleServerError(VolleyError err) {
    }

    // Helper method to delete a directory including all its contents
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete fails on a non-empty directory.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }


    // Asset unzip async task
    class unzipAssets extends AsyncTask<String, Integer, Boolean> {

        File newZip;

        @Override
        protected Boolean doInBackground(String... params) {
            AssetManager assetManager = getAssets();
            boolean success = true;
            try {
                ZipInputStream zis;
                if (params[0].contains("default")) {
                    // Resets zipVsn so the bundled zip records bundledVsn even after an earlier
                    // update had set a server version.
                    zipVsn = bundledVsn;
                    zis = new ZipInputStream(assetManager.open(Const.assetZipName));
                } else {
                    newZip = new File(getCacheDir(), Const.assetZipName);
                    zis = new ZipInputStream(new FileInputStream(newZip));
                    // A downloaded zip always returns false, so onPostExecute deletes the cached
                    // zip and skips a further server check.
                    success = false;
                }
                unpackZip(zis, Const.assetPath);
            } catch (IOException e) {
                System.out.println(e.toString());
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Clear history and cache
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);

            // Now that the unzip is complete, load the html asset now extracted to the file system
            String url = new File(getFilesDir(), "tmp/multieventapp1/index.html").toURI().toString();
            if (onboardingComplete == false) {
                // If onboarding has not been completed for the current installation, load an onboarding view
                url += "#/onboarding";
            }
            webView.loadUrl(url);
            webView.setVisibility(View.VISIBLE);

            if (statusDlg != null && statusDlg.isShowing()) {
                statusDlg.cancel();
            }

            // If success check on server for update
            if (success == true) {
                // Only after the bundled zip unpacks does this check the server, which is the
                // first update check when onCreate had to unpack.
                checkServerForUpdates();
            } else {
                // Delete the bad unzip try
                if (newZip != null) {
                    newZip.delete();
                }
            }
        }
    }

    // Asset download zip task
    class downloadZippedAssets extends AsyncTask<String, String, String> {

        int fileLength;

        private ProgressDialog progDlg;

        @Override
        protected String doInBackground(String... params) {
            try {
                DataInputStream input;
                URI uri = new URI(params[0]);
                URL url = uri.toURL();
                URLConnection connection = url.openConnection();

                // -1 when the server sends no length; the check after the loop then sets it to the
                // bytes read.
                fileLength = connection.getContentLength();
                total = 0;

                input = new DataInputStream(uri.toURL().openStream());
                FileOutputStream fos = new FileOutputStream(new File(getCacheDir(), Const.assetZipName));

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) > 0) {
                    total += count;
                    // The percentage is total*100/fileLength; e.g. 512 bytes of 2048 publishes
                    // "25", which onProgressUpdate parses as the bar position.
                    publishProgress(""+(total*100)/fileLength);
                    fos.write(data, 0, count);
                }
                if (fileLength < 0) {
                    // The server gave no length: the whole stream was read
                    fileLength = total;
                }
                fos.flush();
                fos.close();
                input.close();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Bytes read in this run, compared with fileLength in onPostExecute to accept the file.
         */
        int total;

        @Override
        protected void onProgressUpdate(String... values) {
            // Update progress dialog
            progDlg.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Runs on the UI thread. A cached file whose byte count equals the expected length is
         * unpacked under a non-cancellable "updating" dialog, which unzipAssets cancels when done;
         * otherwise any partial file is deleted and the thrown IOException routes to the error
         * dialog.
         */
        @Override
        protected void onPostExecute(String s) {
            progDlg.cancel();
            try {
                File newZip = new File(getCacheDir(), Const.assetZipName);
                if (newZip.exists() && total == fileLength) {
                    // Unpack the new assets
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogModal);
                    builder.setMessage(getString(R.string.updating));
                    builder.setCancelable(false);
                    statusDlg = builder.create();
                    statusDlg.show();
                    unzipAssets task = new unzipAssets();
                    task.execute(newZip.getPath());
                } else {
                    // Delete bad file if failed
                    if (newZip.exists()) {
                        newZip.delete();
                    }
                    throw new IOException();
                }
            } catch (IOException e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogModal);
                builder.setTitle("ERROR");
                builder.setMessage(getString(R.string.update_failed));
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                statusDlg = builder.create();
                statusDlg.show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Show progress dialog
            progDlg = new ProgressDialog(MainActivity.this);
            progDlg.setMessage(getString(R.string.downloading));
            progDlg.setIndeterminate(false);
            progDlg.setMax(100);
            progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progDlg.setCancelable(false);
            progDlg.show();
        }
    }

}
