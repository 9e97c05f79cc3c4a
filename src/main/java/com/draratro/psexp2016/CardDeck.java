/*
 * Loads a deck of card images from a zip archive into memory and feeds each image to native code
 * that builds descriptors for detection. At start the downloaded archive in the files folder is
 * used if its stored version is at least the bundled one; otherwise the archive in the app assets
 * is used. The app then asks a server for a newer version, downloads it, reloads it and rebuilds
 * the descriptors. The card map, deck list, status text and two volatile flags are shared between
 * these background tasks, and the deck list's order sets the tracking IDs.
 */
package com.draratro.psexp2016;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardDeck {
    /**
     * Only the field setup runs on the caller's thread; initDeck loads the archive on the thread
     * pool. Field initializers run before this body, so bundledVsn already holds 117 here.
     */
    protected CardDeck(Context context) {
        zipVsn = bundledVsn;
        this.context = context;
        this.currentVersion = bundledVsn;
        this.deckInfo = new Hashtable<String,CardEntry>();
        this.processingFeatures = false;
        this.cancelFeatures = false;
        this.deckStatus = "Initializing";
        this.deckPath = "";
        this.initializing = true;

        this.decks = new ArrayList<>();

        new initDeck().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates the single instance on the first call only; later calls ignore their context.
     * getInstance returns null until this has run.
     */
    public static void startup(Context context) {
        if (sInstance == null) {
            sInstance = new CardDeck(context);
        }
    }

    public static CardDeck getInstance() {
        return sInstance;
    }

    /**
     * True only once at least one card is loaded and no descriptor pass is running, so it turns
     * false again while an updated deck is processed.
     */
    public boolean operational() {
        return this.deckInfo.size() > 0 && !this.processingFeatures;
    }

    /**
     * Reports "Initializing" until the first descriptor pass ends, whatever deckStatus holds
     * meanwhile.
     */
    public String status() {
        return this.initializing ? "Initializing" : this.deckStatus;
    }

    public JSONArray cardInfos() {
        JSONArray result = new JSONArray();
        // Iterates over a copy of the map's values, so a reload that clears the map cannot change
        // the loop. For card 7 of deck "na" the URL is "native/deck/image/na/7".
        for (CardEntry card : new ArrayList<>(this.deckInfo.values())) {
            String imageurl = "native/deck/image/" + card.deck + "/" + String.valueOf(card.cardid);
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", card.cardid);
                obj.put("deck", card.deck);
                obj.put("imageurl", imageurl);
                result.put(obj);
            } catch (JSONException exc) { }
        }
        return result;
    }

    public ByteArrayOutputStream cardImageForID(int cardid, String deck) {
        // Same key format as loadDeck, for example "na*7"; returns null for an unknown card.
        String key = deck + "*" + String.valueOf(cardid);
        CardEntry entry = this.deckInfo.get(key);
        return entry != null ? entry.image : null;
    }

    static private CardDeck sInstance = null;

    private class CardEntry {
        String name;
        String deck;
        int cardid;
        ByteArrayOutputStream image;
    }

    /**
     * Volatile so the feature task sees a cancel request or another run's end without locking;
     * other threads poll or set them.
     */
    private volatile Boolean cancelFeatures;
    private volatile Boolean processingFeatures;
    private Context context;
    /**
     * Version used for the asset archive, and the default when no downloaded version has been
     * stored.
     */
    private int bundledVsn = 117;
    /**
     * Version of the download in progress; it becomes currentVersion only after the file has been
     * copied to the files folder.
     */
    private int zipVsn;
    private int currentVersion;
    private String deckStatus;
    private String deckPath;
    private Boolean initializing;
    private Hashtable<String, CardEntry> deckInfo;

    /**
     * Fills deck and id from a file name and returns whether it names a card. Hidden files and any
     * extension but jpg (in any case) are refused, and at least one underscore is needed, so
     * "012.jpg" fails. "012_x.jpg" gives deck "na", id 12; "Alpha_034_x.jpg" gives deck "alpha",
     * id 34.
     */
    private boolean cardInfo(String filename, CardEntry entry) {
        if (filename.charAt(0) == '.') {
            return false;
        }
        String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length()).toLowerCase();
        if (!extension.equals("jpg")) {
            return false;
        }
        String[] parts = filename.split("_");
        if (parts.length < 2) {
            return false;
        }
        String first = parts[0];
        String second = parts[1];

        // The first part is checked first, so "123_456.jpg" is card 123 of deck "na". Ids come
        // from three characters, so they stay below 1000.
        if (first.length() == 3 && Character.isDigit(first.charAt(0))) {
            entry.deck = "na";
            entry.cardid = Integer.valueOf(first.substring(0, 3));
            return true;
        }

        if (second.length() == 3 && Character.isDigit(second.charAt(0))) {
            entry.deck = first.toLowerCase();
            entry.cardid = Integer.valueOf(second.substring(0, 3));
            return true;
        }

        return false;
    }

    /**
     * Replaces the whole deck with the archive's cards. Only the base name of each entry is
     * parsed, so folders inside the archive do not matter. Two entries with the same deck and id
     * leave the later one in the map. The zip stream is closed at the end, also on the normal
     * path.
     */
    private void loadDeck(ZipInputStream zipStream) throws IOException {
        this.deckStatus = "Loading";
        this.deckInfo.clear();
        this.decks.clear();

        Hashtable<String,Boolean> verify = new Hashtable<>();
        ZipEntry ze;
        while ((ze = zipStream.getNextEntry()) != null) {
            if (ze.isDirectory()) {
                continue;
            }
            CardEntry entry = new CardEntry();
            File raw = new File(ze.getName());
            entry.name = raw.getName();
            if (!cardInfo(entry.name, entry)) {
                continue;
            }
            // Decks are listed in the order they first appear in the archive; that index later
            // becomes part of each tracking ID.
            if (!verify.containsKey(entry.deck)) {
                this.decks.add(entry.deck);
                verify.put(entry.deck, true);
            }
            entry.image = new ByteArrayOutputStream();
            // The wrapper reads only up to the end of the current entry, and it is not closed
            // because that would close the zip stream for the following entries.
            BufferedInputStream is = new BufferedInputStream(zipStream);
            BufferedOutputStream bos = new BufferedOutputStream(entry.image);

            byte[] bytesIn = new byte[1024];
            int read = 0;
            while ((read = is.read(bytesIn)) > 0) {
                bos.write(bytesIn, 0, read);
            }
            zipStream.closeEntry();
            bos.flush();

            String key = entry.deck + "*" + String.valueOf(entry.cardid);
            this.deckInfo.put(key, entry);
        }
        zipStream.close();
    }

    private ArrayList<String> decks;
    /**
     * Expects JSON with "version" and "url". Integer.decode also accepts hex such as "0x76". With
     * currentVersion 117, version "118" starts a download; "117" only updates the status, and not
     * while the first descriptor pass is still running. A missing "url" throws JSONException and
     * gives the error status.
     */
    public void checkForUpdatedContent() {
        this.deckStatus = "Checking for Update";
        AppController.getInstance().makeJSONObjReq(Const.DECK_ZIP_QUERY, new AppController.ParseJSONResponseInterface() {
            @Override
            public void parseJSONResponse(JSONObject json) {
                try {
                    if (!json.isNull("version")) {
                        String vsn = json.getString("version");
                        String url = json.getString("url");
                        int vsni = Integer.decode(vsn);
                        if (vsni > currentVersion) {
                            zipVsn = vsni;
                            deckStatus = "Downloading Update";
                            new downloadUpdatedDeck().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        } else {
                            if (!initializing) {
                                deckStatus = String.format(Locale.ENGLISH, "Version: %d", currentVersion);
                            }
                        }
                    } else {
                        deckStatus = "Error: Invalid update file";
                    }
                } catch (JSONException e) {
                    deckStatus = "Error: Invalid update file";
                }
            }

            @Override
            public void serverError(VolleyError error) {
                deckStatus = "Error: Could not check for update";
            }
        });
    }

    /**
     * Saves the response body as deck.zip in the cache folder for any status code below 400 and
     * returns true. Otherwise the status carries the code, such as "(404)", and false makes
     * onPostExecute do nothing.
     */
    private class downloadUpdatedDeck extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                URI uri = new URI(params[0]);
                URL url = uri.toURL();
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                int response = urlConnection.getResponseCode();
                if (response < 400) {
                    DataInputStream dis = new DataInputStream(urlConnection.getInputStream());
                    File f = new File(context.getCacheDir(), "deck.zip");
                    FileOutputStream fos = new FileOutputStream(f);

                    byte[] bytesIn = new byte[32768];
                    int read = 0;
                    while ((read = dis.read(bytesIn)) > 0) {
                        fos.write(bytesIn, 0, read);
                    }
                    fos.flush();
                    fos.close();
                    dis.close();
                    return true;
                }
                deckStatus = String.format(Locale.ENGLISH, "Error: Could not download update (%d)", response);
            } catch (URISyntaxException e) {
                deckStatus = "Error: Could not download update";
                e.printStackTrace();
            } catch (IOException e) {
                deckStatus = "Error: Could not write update";
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. It copies the cache file over any earlier download, deletes
            // the cache copy, stores the version and sets currentVersion before loading, so the
            // next startup picks this file.
            if (result) {
                File fin = new File(context.getCacheDir(), "deck.zip");
                File fout = new File(context.getFilesDir(), "deck.zip");

                try {
                    FileInputStream fis = new FileInputStream(fin);
                    FileOutputStream fos = new FileOutputStream(fout, false);
                    byte[] bytesIn = new byte[32768];
                    int read = 0;
                    while ((read = fis.read(bytesIn)) > 0) {
                        fos.write(bytesIn, 0, read);
                    }
                    fis.close();
                    fos.flush();
                    fos.close();
                    fin.delete();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("deck-version", zipVsn);
                    currentVersion = zipVsn;
                    editor.apply();

                    // Stop the feature task of the old deck before the deck changes under it
                    cancelFeatures = true;
                    // A running descriptor pass holds this lock for its whole loop; after the
                    // cancel flag it stops at the next card and releases the lock, so loadDeck
                    // does not clear the map while it is being iterated.
                    synchronized (deckInfo) {
                        loadDeck(new ZipInputStream(new FileInputStream(fout)));
                    }
                    deckPath = fout.getPath();
                    // The new pass waits for any earlier one to clear processingFeatures before it
                    // starts.
                    new generateFeatures().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                } catch (Exception e) {
                    deckStatus = "Error: Failed to Load Deck";
                }
            }
        }
    }

    private class initDeck extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The downloaded archive is used only if its stored version is not lower than
                // currentVersion, which is 117 here. If no version was stored, the default 117
                // passes and the file is still loaded. Any exception falls through to the asset
                // archive.
                File f = new File(context.getFilesDir(), "deck.zip");
                if (f.exists()) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    int filevsn = sp.getInt("deck-version", bundledVsn);
                    if (filevsn >= currentVersion) {
                        currentVersion = filevsn;
                        String path = f.getPath();
                        loadDeck(new ZipInputStream(new FileInputStream(path)));
                        deckPath = path;
                        checkForUpdatedContent();
                        return true;
                    }
                }
            } catch (Exception e) {
            }

            try {
                AssetManager am = context.getAssets();
                loadDeck(new ZipInputStream (am.open("deck.zip")));
                // An empty path marks a deck loaded from the assets.
                deckPath = "";
                checkForUpdatedContent();
                return true;
            } catch (Exception e) {
                deckStatus = "Error: Failed to Load Deck";
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Descriptors are built only when a deck loaded. If both loads failed,
                // initializing stays true and status() keeps reporting "Initializing".
                new generateFeatures().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Prints elapsed wall time in whole milliseconds; 2,500,000,000 ns prints as 2500 msec.
     */
    private class Profiler {
        private String name;
        long start_time;

        Profiler(String name) {
            this.name = name;
            this.start_time = System.nanoTime();
        }

        void stop() {
            long end_time = System.nanoTime();
            long difference = end_time-start_time;
            System.out.println(name + ": processed in: " + difference/1000000 + " msec");
        }
    }

    private class generateFeatures extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // If another pass is running, it is asked to stop and this one polls every 10 ms until
            // that pass has cleared its flag.
            if (processingFeatures) {
                cancelFeatures = true;
                while (processingFeatures) {
                    SystemClock.sleep(10);
                }
            }
            Profiler profiler = new Profiler("features");
            cancelFeatures = false;
            processingFeatures = true;
            // Only the first card that has image data is sent with first set to true.
            boolean first = true;
            synchronized (deckInfo) {
                for (CardEntry entry : deckInfo.values()) {
                    if (cancelFeatures) {
                        break;
                    }
                    ByteArrayOutputStream os = entry.image;
                    if (os != null) {
                        int trackingID = generateTrackingID(entry.cardid, entry.deck);
                        genDescriptor(trackingID, os.toByteArray(), first);
                        first = false;
                    }
                }
            }
            // Reached both after a full pass and after a cancelled one. The pass that ends the
            // first run also ends the "Initializing" state.
            deckStatus = String.format(Locale.ENGLISH, "Version: %d", currentVersion);
            initializing = false;
            processingFeatures = false;
            profiler.stop();
            return true;
        }
    }

    public HashMap<String, Object> resolveTrackingID(int trackingID) {
        // Reverses generateTrackingID: 20012 gives deck index 2 and card 12. An index past the end
        // of the deck list returns null.
        int decknum = trackingID/10000;
        if (decknum < this.decks.size()) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("card", new Integer (trackingID%10000));
            result.put("deck", this.decks.get(decknum));
            return result;
        }
        return null;
    }

    // Tracking IDs carry the deck index in the ten-thousands and the card id below.
    private int generateTrackingID(int cardId, String deck) {
        // A deck not in the list gets the bare card id, which resolves to the first deck.
        for (int i=0; i<this.decks.size(); i++) {
            if (this.decks.get(i).equals(deck)) {
                return cardId + 10000*i;
            }
        }
        return cardId;
    }

    /**
     * Implemented in native code. genDescriptor's first argument receives the tracking ID from
     * generateFeatures, not the bare card id.
     */
    public native void detectInit();
    public native int runDetector(byte frame[], int height, int width);
    public native void genDescriptor(int cardId, byte frame[], boolean first);
    public native void genDescriptors(int cardId[], ByteBuffer frames[]);

}
