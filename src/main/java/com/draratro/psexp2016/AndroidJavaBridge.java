package com.draratro.psexp2016;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

// The bridge between the calls from JavaScript to the native Java code
public class AndroidJavaBridge {
    /**
     * Receives every call from the page. JavascriptInterface methods run on a WebView background
     * thread, not the UI thread.
     */
    PSExpJSInterface callBack;

    // Instantiate the bridge with the callback that handles the calls
    public AndroidJavaBridge(PSExpJSInterface callback) {
        this.callBack = callback;
    }

    // Allow JavaScript to call this method to request a string from Java
    @JavascriptInterface
    public String getTextFromAndroid() {
        // The returned string is handed back to the calling JavaScript.
        return this.callBack.getText();
    }

    // Allow JavaScript to call this method to send an arbitrary string to Java code
    @JavascriptInterface
    public void sendTextToAndroid(String value) {
        this.callBack.sendText(value);
    }

    // Allow JavaScript to call this method to show arbitrary message to the user
    @JavascriptInterface
    public void showMessage(String value) {
        this.callBack.displayToastMessage(value);
    }

    // Allow JavaScript to call this method to pass a JSON object, as its text, to Java code
    @JavascriptInterface
    public void sendJSONToAndroid(String json) {
        try {
            this.callBack.sendJSONObject(new JSONObject(json));
        } catch (JSONException e) {
        }
    }

}
