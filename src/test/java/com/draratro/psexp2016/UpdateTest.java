/*
 * Starts a separate server process that serves the files written to a temporary folder, and each
 * test changes what it offers by rewriting those files. By default it offers content version 491
 * and deck version 117, which the tests treat as already installed, so no update is offered. The
 * tests cover a content update, a failed download, and a deck update with its errors and its
 * survival across starts. They also cover the JSON request helpers of AppController.
 */
package com.draratro.psexp2016;

import static com.draratro.psexp2016.AppRunner.call;
import static com.draratro.psexp2016.AppRunner.launch;
import static com.draratro.psexp2016.AppRunner.loadedUrl;
import static com.draratro.psexp2016.AppRunner.read;
import static com.draratro.psexp2016.AppRunner.request;
import static com.draratro.psexp2016.AppRunner.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The jobs that ask the update server, answered by its stand-in in a process of its own. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String UPDATES = "https://updates.example/multieventapp/";
    private static final String CDN = "https://cdn.example/multieventapp/";
    private static File folder;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        folder = Files.createTempDirectory("update-server").toFile();
        new File(folder, "multieventapp").mkdir();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/UpdateServer.java", folder.getPath()).redirectErrorStream(true).start();
        assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor blocks until the destroyed process has exited.
        server.destroy();
        server.waitFor();
    }

    /** The server offers the bundled content and deck: nothing newer. */
    @Before
    public void serveBundledVersions() throws Exception {
        serve("version.json", "{'version': '491', 'url': '" + UPDATES + "app.zip'}");
        serve("deck-version.json", "{'version': '117', 'url': '" + CDN + "deck.zip'}");
    }

    /**
     * Turns single quotes into double quotes before writing, so {'version': '491'} is written as
     * {"version": "491"}.
     */
    private static void serve(String name, String json) throws Exception {
        serve(name, json.replace('\'', '"').getBytes("UTF-8"));
    }

    private static void serve(String name, byte[] content) throws Exception {
        Files.write(new File(folder, "multieventapp/" + name).toPath(), content);
    }

    /**
     * Arguments alternate entry name and text, so an odd count fails on the missing text. A name
     * ending in / with empty text makes a directory entry.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Waits for a showing AlertDialog other than the given one, so a second dialog can be told
     * apart from the first; pass null when none was shown before.
     */
    private static AlertDialog shownDialog(Dialog before) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Offering version 500 shows a dialog. Yes downloads the zip, unpacks it over tmp, reloads the
     * page at #/onboarding and sets the content version to 500.
     */
    @Test
    public void newerContentIsDownloadedUnpackedAndLoadedOnYes() throws Exception {
        serve("app-500.zip", zip("multieventapp1/", "", "multieventapp1/index.html", "<p>Updated</p>"));
        serve("version.json", "{'version': '500', 'url': '" + UPDATES + "app-500.zip'}");
        MainActivity activity = launch().get();
        AlertDialog offer = shownDialog(null);
        // Loading about:blank first makes the wait below see the reload rather than the earlier
        // load.
        activity.webView.loadUrl("about:blank");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File index = new File(activity.getFilesDir(), "tmp/multieventapp1/index.html");
        waitFor(() -> loadedUrl(activity).equals(index.toURI() + "#/onboarding"));
        assertEquals("<p>Updated</p>", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
        assertEquals(500, activity.getAssetsVersion());

        // The next launch must offer nothing: the latest dialog stays the same through a second of
        // looper polling.
        Dialog last = ShadowDialog.getLatestDialog();
        launch();
        long checked = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > checked);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /**
     * When the offered zip is not on the server, Yes leads to an update_failed dialog and the
     * content version stays 491.
     */
    @Test
    public void aBadDownloadShowsUpdateFailed() throws Exception {
        serve("version.json", "{'version': '600', 'url': '" + UPDATES + "missing.zip'}");
        MainActivity activity = launch().get();
        AlertDialog offer = shownDialog(null);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog failed = shownDialog(offer);
        assertEquals(activity.getString(R.string.update_failed),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        assertEquals(491, activity.getAssetsVersion());
    }

    /**
     * Version 118 replaces the deck: three cards, images found by deck and id, and 118 stored in
     * default preferences as deck-version. A version file without a version reports Invalid update
     * file, and a missing one reports Could not check for update. The next launch still serves the
     * 118 deck, so neither error undid it.
     */
    @Test
    public void aNewerDeckIsDownloadedAndLoadedAndTheNextStartKeepsIt() throws Exception {
        MainActivity activity = launch().get();
        waitFor(() -> CardDeck.getInstance().status().equals("Version: 117"));

        serve("deck-118.zip", zip("xyz_001_star.jpg", "star", "abc_003_moon.jpg", "moon", "004_sun.jpg", "sun"));
        serve("deck-version.json", "{'version': '118', 'url': '" + CDN + "deck-118.zip'}");
        call(activity, "deckupdate");
        waitFor(() -> "Version: 118".equals(call(activity, "deckstatus")));
        assertEquals(3, new JSONArray(call(activity, "cards")).length());
        assertArrayEquals("star".getBytes("UTF-8"), read(request(activity, "deck/image/xyz/1").getData()));
        assertEquals(118, PreferenceManager.getDefaultSharedPreferences(activity).getInt("deck-version", 0));

        serve("deck-version.json", "{'url': '" + CDN + "deck-118.zip'}");
        call(activity, "deckupdate");
        waitFor(() -> "Error: Invalid update file".equals(call(activity, "deckstatus")));
        new File(folder, "multieventapp/deck-version.json").delete();
        call(activity, "deckupdate");
        waitFor(() -> "Error: Could not check for update".equals(call(activity, "deckstatus")));

        MainActivity next = launch().get();
        waitFor(() -> !CardDeck.getInstance().status().equals("Initializing"));
        assertArrayEquals("sun".getBytes("UTF-8"), read(request(next, "deck/image/4").getData()));
    }

    /**
     * Both helpers pass the parsed JSON to the success callback, and a missing file reaches the
     * error callback as a VolleyError. Results are held in AtomicReferences and polled by waitFor
     * while the main looper runs.
     */
    @Test
    public void requestsHandTheServersJsonOrTheErrorToTheCallback() throws Exception {
        serve("list.json", "[{'id': 1}, {'id': 2}]");
        launch();
        AtomicReference<Object> object = new AtomicReference<>();
        AtomicReference<Object> array = new AtomicReference<>();
        AppController.getInstance().makeJSONObjReq(UPDATES + "version.json", new AppController.ParseJSONResponseInterface() {
            public void serverError(VolleyError error) { object.set(error); }
            public void parseJSONResponse(JSONObject response) { object.set(response); }
        });
        AppController.getInstance().makeJSONArrayReq(CDN + "list.json", new AppController.ParseJSONArrayResponseInterface() {
            public void arrayServerError(VolleyError error) { array.set(error); }
            public void parseJSONArrayResponse(JSONArray response) { array.set(response); }
        });
        waitFor(() -> object.get() != null && array.get() != null);
        assertEquals("491", ((JSONObject) object.get()).getString("version"));
        assertEquals(2, ((JSONArray) array.get()).length());

        // Cleared so the wait below sees only this request's callback.
        object.set(null);
        AppController.getInstance().makeJSONObjReq(UPDATES + "missing.json", new AppController.ParseJSONResponseInterface() {
            public void serverError(VolleyError error) { object.set(error); }
            public void parseJSONResponse(JSONObject response) { object.set(response); }
        });
        waitFor(() -> object.get() != null);
        assertTrue(object.get() instanceof VolleyError);
    }
}
