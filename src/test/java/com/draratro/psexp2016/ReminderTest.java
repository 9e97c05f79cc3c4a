/*
 * Checks the reminders that the page sets through native/reminders. Each reminder schedules an
 * alarm, a second one with the same id replaces it, and one with only an id removes it. A fired
 * alarm becomes either a notification or a record for the page, depending on whether the activity
 * is in the foreground. Each reminder is sent as URL-encoded Base64 JSON in the data query
 * parameter, built by reminders().
 */
package com.draratro.psexp2016;

import static com.draratro.psexp2016.AppRunner.call;
import static com.draratro.psexp2016.AppRunner.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * The test expects the datetime 20300101 120000 to trigger at this instant.
     */
    private static final long NEW_YEAR_2030_NOON_UTC = 1893499200000L;

    @Test
    public void remindersAreAddedReplacedAndRemovedWithTheirAlarms() throws Exception {
        MainActivity activity = launch().get();
        ShadowAlarmManager alarms = alarms(activity);
        assertEquals("ok", call(activity, reminders("{'id':'7','title':'Keynote','body':'Hall A','datetime':'20300101 120000'}")));
        assertEquals(NEW_YEAR_2030_NOON_UTC, alarms.peekNextScheduledAlarm().triggerAtTime);

        // The same id with a new time replaces the first reminder: one alarm remains, set one hour
        // (3,600,000 ms) later, and the stored reminder has the new body.
        assertEquals("ok", call(activity, reminders("{'id':'7','title':'Keynote','body':'Hall B','datetime':'20300101 130000'}")));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(NEW_YEAR_2030_NOON_UTC + 3600000, alarms.peekNextScheduledAlarm().triggerAtTime);
        JSONArray kept = new JSONArray(call(activity, "reminders"));
        assertEquals(1, kept.length());
        assertEquals("Hall B", kept.getJSONObject(0).getString("body"));

        // A datetime that is not in the form 20300101 120000 gives error and adds nothing.
        assertEquals("error", call(activity, reminders("{'id':'8','title':'Lunch','body':'Foyer','datetime':'at noon'}")));
        assertEquals(1, new JSONArray(call(activity, "reminders")).length());

        // An id alone removes the reminder and cancels its alarm.
        assertEquals("ok", call(activity, reminders("{'id':'7'}")));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("[]", call(activity, "reminders"));
    }

    /**
     * While paused, the earlier alarm (Keynote) posts a notification on the reminder channel with
     * the logo icon that opens MainActivity. After resume, the Lunch alarm becomes a notification
     * record marked reminder 1, and no second notification is posted.
     */
    @Test
    public void aFiredReminderIsPostedInTheBackgroundAndKeptForThePageInTheForeground() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        call(activity, reminders("{'id':'7','title':'Keynote','body':'Hall A','datetime':'20300101 120000'}"));
        call(activity, reminders("{'id':'8','title':'Lunch','body':'Foyer','datetime':'20300101 130000'}"));
        ShadowAlarmManager alarms = alarms(activity);

        controller.pause();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper lets the alarm's broadcast be handled before the notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(MainActivity.REMINDER_NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("Keynote", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hall A", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.logo_stacked, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Only the unfired Lunch reminder is still listed.
        assertEquals(1, new JSONArray(call(activity, "reminders")).length());

        controller.resume();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject record = new JSONObject(call(activity, "notification"));
        assertEquals("Lunch", record.getString("title"));
        assertEquals(1, record.getInt("reminder"));
        assertEquals("[]", call(activity, "reminders"));
        // Still one notification: in the foreground the fired reminder goes to the page, not the
        // notification shade.
        assertEquals(1, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Single quotes become double quotes; the bytes are then Base64-encoded without line breaks
     * and URL-encoded, since Base64 can contain +, / and =.
     */
    private static String reminders(String json) throws Exception {
        byte[] data = json.replace('\'', '"').getBytes("UTF-8");
        return "reminders?data=" + Uri.encode(Base64.encodeToString(data, Base64.NO_WRAP));
    }
}
