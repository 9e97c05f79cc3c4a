/*
 * Drives MainActivity through its WebView the way the page and Android would, and checks what
 * comes back. It covers the native/ URLs the page fetches (uuid, vibrate, cards and card images),
 * the client's rewriting and overriding of links, and new windows. It also covers back navigation,
 * state kept across recreation, the JavaScript bridge and the connection check. Every test starts
 * from launch(), which resets the CardDeck singleton and waits for the first page load, so no test
 * sees another's deck. Calls to native/ go through call and request, which run the client's
 * interception on a separate looper thread.
 */
package com.draratro.psexp2016;

import static com.draratro.psexp2016.AppRunner.call;
import static com.draratro.psexp2016.AppRunner.launch;
import static com.draratro.psexp2016.AppRunner.loadedUrl;
import static com.draratro.psexp2016.AppRunner.onWebViewThread;
import static com.draratro.psexp2016.AppRunner.read;
import static com.draratro.psexp2016.AppRunner.request;
import static com.draratro.psexp2016.AppRunner.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Base64;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * The first launch creates an ID of 32 uppercase hex digits, and a second launch returns the
     * same one. Sending data= sets a new ID, but the call still answers the old one, and only the
     * next launch reports GIVEN-UUID.
     */
    @Test
    public void uuidIsKeptAndAGivenOneIsUsedFromTheNextStart() throws Exception {
        MainActivity activity = launch().get();
        String uuid = call(activity, "uuid");
        assertTrue(uuid.matches("[0-9A-F]{32}"));
        assertEquals(uuid, call(launch().get(), "uuid"));

        // NO_WRAP keeps the Base64 on one line, and Uri.encode escapes its +, / and = so they
        // survive as a query value.
        String given = Uri.encode(Base64.encodeToString("GIVEN-UUID".getBytes("UTF-8"), Base64.NO_WRAP));
        assertEquals(uuid, call(activity, "uuid?data=" + given));
        assertEquals("GIVEN-UUID", call(launch().get(), "uuid"));
    }

    /**
     * vibrate answers with empty text and runs the vibrator for 250 ms.
     */
    @Test
    public void vibrateVibratesFor250Milliseconds() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("", call(activity, "vibrate"));
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(250, vibrator.getMilliseconds());
    }

    /**
     * The deck loads asynchronously, so the test waits until it is operational before listing.
     * Each listed card's imageurl must be native/deck/image/DECK/ID.
     */
    @Test
    public void cardsAreListedWithImageUrlsThatGiveTheirJpegs() throws Exception {
        MainActivity activity = launch().get();
        waitFor(() -> CardDeck.getInstance().operational());
        JSONArray cards = new JSONArray(call(activity, "cards"));
        assertEquals(4, cards.length());
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            assertEquals("native/deck/image/" + card.getString("deck") + "/" + card.getInt("id"), card.getString("imageurl"));
        }

        // A deck name and ID map to the zip entry named deck_ID, with the ID padded to three
        // digits: abc/2 gives abc_002_yellow.jpg. Without a deck, 1 gives 001_red.jpg. An ID with
        // no entry, such as 9, gets a null response, which leaves the request to the WebView.
        assertEquals("image/jpeg", request(activity, "deck/image/abc/2").getMimeType());
        assertArrayEquals(bundledCard("abc_002_yellow.jpg"), read(request(activity, "deck/image/abc/2").getData()));
        assertArrayEquals(bundledCard("001_red.jpg"), read(request(activity, "deck/image/1").getData()));
        assertNull(request(activity, "deck/image/abc/9"));
    }

    /**
     * Reads the named entry of the bundled deck.zip asset by scanning its entries in order; a
     * missing name fails the test with that name.
     */
    private static byte[] bundledCard(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("deck.zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    // read stops at the end of the current entry, because ZipInputStream reports
                    // the end of each entry as the end of the stream.
                    return read(zip);
                }
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void linksAreRewrittenBetweenFileAndHttpsUrlsAndMapsOpenAsGeoIntents() throws Exception {
        MainActivity activity = launch().get();
        WebView view = activity.webView;
        String files = "file://" + activity.getFilesDir();
        String data = "https://data/data/com.draratro.psexp2016";

        assertTrue(override(view, "https://pay.example/start?callback_url=" + files + "/tmp/done.html"));
        assertEquals("https://pay.example/start?callback_url=" + data + "/tmp/done.html", loadedUrl(activity));
        // The files path is encoded twice inside the query here, and the rewritten URL must keep
        // the same double encoding around the replaced path.
        override(view, "https://pay.example/start?" + Uri.encode("callback_url=" + Uri.encode(files)) + "%2Fdone");
        assertEquals("https://pay.example/start?" + Uri.encode("callback_url=" + Uri.encode(data)) + "%2Fdone", loadedUrl(activity));
        override(view, data + "/tmp/multieventapp1/index.html");
        assertEquals(files + "/tmp/multieventapp1/index.html", loadedUrl(activity));

        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Harbour"));
        // A handler for the geo intent is registered before the map link is tried, so an activity
        // exists that can resolve it.
        installHandler(activity, geo);
        assertTrue(override(view, "http://maps.google.com/?q=Harbour"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(geo.getData(), started.getData());
    }

    /**
     * Asks the WebView client directly whether it takes over loading the URL; true means the
     * client handled it.
     */
    private static boolean override(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * Registers a made-up activity as a handler for the intent, so the package manager's
     * resolution finds one.
     */
    private static void installHandler(Context context, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.viewer";
        info.activityInfo.name = "org.example.viewer.ViewActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * A window opened by the page, not as a dialog and from a user gesture, gets a WebView through
     * the transport. A link loaded in that WebView is handed to a browsable view intent.
     */
    @Test
    public void aNewWindowOpensItsLinkInTheBrowser() throws Exception {
        MainActivity activity = launch().get();
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/info"));
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        installHandler(activity, browser);

        // onCreateWindow fills the transport carried by the message with the new WebView, which
        // the test then reads back.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onCreateWindow(activity.webView, false, true, message));
        assertTrue(override(transport.getWebView(), "https://www.example.org/info"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(browser.getData(), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * Back steps back one history entry. When the entry before the current one carries
     * consumer_token, back leaves an empty history instead.
     */
    @Test
    public void backGoesBackInHistoryAndConsumerTokenPagesLeaveNone() throws Exception {
        MainActivity activity = launch().get();
        WebView view = activity.webView;
        ShadowWebView page = shadowOf(view);
        page.pushEntryToHistory("https://www.example.org/a");
        page.pushEntryToHistory("https://www.example.org/b");
        activity.onBackPressed();
        assertEquals("https://www.example.org/a", view.getUrl());

        view.clearHistory();
        page.pushEntryToHistory("https://pay.example/?consumer_token=1");
        page.pushEntryToHistory("https://www.example.org/b");
        activity.onBackPressed();
        assertEquals(0, view.copyBackForwardList().getSize());

        page.pushEntryToHistory("https://www.example.org/b");
        // A finished load of a consumer_token URL empties the history too, even though the entry
        // pushed last is a different page.
        page.getWebViewClient().onPageFinished(view, "https://pay.example/?consumer_token=2");
        assertEquals(0, view.copyBackForwardList().getSize());
    }

    /**
     * Recreating the activity must bring back the WebView's history through saved state.
     */
    @Test
    public void theWebViewsStateSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> controller = launch();
        shadowOf(controller.get().webView).pushEntryToHistory("https://www.example.org/kept");
        controller.recreate();
        WebBackForwardList history = controller.get().webView.copyBackForwardList();
        assertEquals("https://www.example.org/kept", history.getItemAtIndex(0).getUrl());
    }

    /**
     * The bridge registered as androidBridge is called on its own looper thread. showMessage
     * toasts its text, sendJSONToAndroid takes JSON text, and getTextFromAndroid answers empty
     * text.
     */
    @Test
    public void thePageBridgeToastsMessagesTakesJsonTextAndGivesEmptyText() throws Exception {
        MainActivity activity = launch().get();
        AndroidJavaBridge bridge = (AndroidJavaBridge) shadowOf(activity.webView).getJavascriptInterface("androidBridge");
        onWebViewThread(() -> {
            bridge.showMessage("Seats are free");
            bridge.sendJSONToAndroid("{\"seat\": 12}");
            return null;
        });
        assertEquals("Seats are free", ShadowToast.getTextOfLatestToast());
        assertEquals("", onWebViewThread(bridge::getTextFromAndroid));
    }

    @Test
    public void theConnectionCheckToastsDisconnectedWithoutANetwork() throws Exception {
        MainActivity activity = launch().get();
        // With no active network the check toasts a message starting "Disconnected: ". It runs
        // asynchronously, so the test waits for the toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new CheckInternet(activity).execute("https://updates.example/");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Disconnected: "));
    }
}
