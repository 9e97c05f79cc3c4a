package com.draratro.psexp2016;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Starts the app as Android does and calls it as the page and the WebView do. */
class AppRunner {
    /** Starts the launcher activity of the manifest, in a new process as far as the app's statics go. */
    static ActivityController<MainActivity> launch() throws Exception {
        Field deck = CardDeck.class.getDeclaredField("sInstance");
        deck.setAccessible(true);
        deck.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        waitFor(() -> loadedUrl(controller.get()) != null);
        return controller;
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.call()) {
            fail("timed out");
        }
    }

    /** Runs the task on a thread of its own with a looper, as WebView runs the page's calls. */
    static <T> T onWebViewThread(Callable<T> task) throws Exception {
        HandlerThread thread = new HandlerThread("webview");
        thread.start();
        FutureTask<T> future = new FutureTask<>(task);
        new Handler(thread.getLooper()).post(future);
        try {
            return future.get();
        } finally {
            thread.quit();
        }
    }

    /** The page's request of native/PATH, as the WebView's client answers it. */
    static String call(MainActivity activity, String path) throws Exception {
        WebResourceResponse response = request(activity, path);
        return response == null ? null : new String(read(response.getData()), "UTF-8");
    }

    static WebResourceResponse request(MainActivity activity, String path) throws Exception {
        WebView view = activity.webView;
        String url = new File(activity.getFilesDir(), "tmp/multieventapp1").toURI() + "/native/" + path;
        return onWebViewThread(() -> shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url));
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
