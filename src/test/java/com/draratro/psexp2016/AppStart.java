package com.draratro.psexp2016;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app in its host as Android's launcher does, runs the main
 * looper until the page is loaded and the deck is ready, and prints what it shows. Its name keeps
 * it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppRunner.launch().get();
        AppRunner.waitFor(() -> !CardDeck.getInstance().status().equals("Initializing"));
        System.out.println("Page loaded: " + AppRunner.loadedUrl(activity));
        System.out.println("Deck status: " + AppRunner.call(activity, "deckstatus"));
        System.out.println("Cards: " + new JSONArray(AppRunner.call(activity, "cards")).length());
    }
}
