package com.draratro.psexp2016;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PseFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FBInstanceIDService";

    /**
     * Called when the InstanceID token is generated or updated; stores it in the
     * default shared preferences.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pushtoken", refreshedToken);
            editor.apply();
        }
    }
}
