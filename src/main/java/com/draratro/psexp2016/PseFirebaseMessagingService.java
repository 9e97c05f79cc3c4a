/*
 * Stores each incoming push notification's title and body as a JSON string in a set in the default
 * shared preferences, where the app can read them later. Messages without a notification part are
 * only logged by sender.
 */
package com.draratro.psexp2016;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PseFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FBMessagingService";

    /**
     * Called when message is received.
     *
     * @param message remote message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            sendNotification(message.getNotification().getTitle(), message.getNotification().getBody());
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    /**
     * Copies the stored set into a new one, because Android forbids changing the set that
     * getStringSet returns. Being a set, two notifications with the same title and body are kept
     * once. commit writes synchronously, so the entry is on disk before the method returns. A
     * JSONException drops the notification without any error.
     */
    private void sendNotification(String title, String body) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("title", title);
            obj.put("body", body);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Set<String> msgs = sp.getStringSet("notifications", null);
            if (msgs == null) {
                msgs = new HashSet<>();
            }

            Set<String> newNotices = new HashSet<>();
            newNotices.addAll(msgs);
            newNotices.add(obj.toString());

            synchronized (sp) {
                SharedPreferences.Editor editor = sp.edit();

                editor.putStringSet("notifications", newNotices);
                editor.commit();
            }
        } catch (JSONException e) {
        }
    }
}
