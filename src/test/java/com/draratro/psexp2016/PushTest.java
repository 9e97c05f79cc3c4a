/*
 * Checks that the Firebase services hand their data to the page. A token refresh stores the
 * instance ID token, which native/pushtoken returns, and a delivered message is kept for
 * native/notification. Each service is built and started directly with the intent action it
 * handles.
 */
package com.draratro.psexp2016;

import static com.draratro.psexp2016.AppRunner.call;
import static com.draratro.psexp2016.AppRunner.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The token given to the page must be non-empty and equal to the one Firebase reports.
     */
    @Test
    public void theRefreshedTokenIsStoredAndGivenToThePage() throws Exception {
        MainActivity activity = launch().get();
        Robolectric.buildService(PseFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String token = call(activity, "pushtoken");
        assertFalse(token.isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }

    /**
     * A message without title or body leaves nothing for the page. One with both is read once as
     * JSON, with a 250 ms vibration, and the next read gives empty text.
     */
    @Test
    public void aMessageIsGivenToThePageOnceWithAVibration() throws Exception {
        MainActivity activity = launch().get();
        deliver(null, null);
        assertEquals("", call(activity, "notification"));

        deliver("Doors open", "Hall B at 9");
        JSONObject message = new JSONObject(call(activity, "notification"));
        assertEquals("Doors open", message.getString("title"));
        assertEquals("Hall B at 9", message.getString("body"));
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("", call(activity, "notification"));
    }

    /**
     * Builds the data message as the messaging service receives it; null arguments give a message
     * without title or body.
     */
    private static void deliver(String title, String body) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "events").putExtra("title", title).putExtra("body", body);
        Robolectric.buildService(PseFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }
}
