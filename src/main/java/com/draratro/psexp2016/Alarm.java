package com.draratro.psexp2016;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fired when a reminder alarm goes off. Removes the matching entry from the stored "reminders"
 * set. It then either queues a record under "notifications" while the app is in the foreground, or
 * posts a system notification.
 */
public class Alarm extends BroadcastReceiver
{
    /**
     * Handles the broadcast event that is fired when the alarm activates for a reminder.
     *
     * @param  context   The context of the application.
     * @param  intent    The intent that was passed in through the broadcast.
     *
     * @return none
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Pick up the notification from preference
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            // Obtain ID of the notification that is fired
            String notificationID = intent.getStringExtra("notificationID");

            // Look for the notification from the group of stored notifications
            Set<String> reminders;
            // Reads and writes of both stored sets in this class are done while holding the lock
            // on the prefs object.
            synchronized(prefs)
            {
                reminders = prefs.getStringSet("reminders", null);
            }
            // A missing key is treated as an empty set, which leads to the early return below.
            if (reminders == null)
            {
                reminders = new HashSet<String>();
            }

            // Delete the notification that has been fired
            List<String> reminderList = new ArrayList<String>();
            // Copied into a list because the set returned by getStringSet must not be modified in
            // place.
            reminderList.addAll(reminders);
            JSONObject notif = null;
            for (String reminderJSON : reminderList)
            {
                try
                {
                    JSONObject reminder = new JSONObject(reminderJSON);
                    // Entries without an "id" throw here and are skipped. Only the first entry
                    // whose id matches is taken.
                    if (reminder.getString("id").equals(notificationID))
                    {
                        notif = new JSONObject(reminderJSON);
                    }
                    else
                    continue;


                    // Removing inside the for-each is only valid because the loop breaks right
                    // after. Continuing the loop would throw ConcurrentModificationException.
                    reminderList.remove(reminderJSON);
                    break;
                }
                catch (JSONException ex)
                {
                    // Skip entries that are not valid JSON
                }
            }

            // If no notification was found, just return
            if (notif == null)
            {
                // An unknown or null notificationID leaves the stored reminders untouched and
                // shows nothing.
                return;
            }

            // Extract the notification title and body
            String notifTitle = notif.getString("title");
            // If "title" or "body" is missing, the outer catch ends the method before the removal
            // is written, so the reminder stays stored.
            String notifBody = notif.getString("body");

            // Update the notification in preference
            Set<String> remindersToWrite = new HashSet<String>();
            remindersToWrite.addAll(reminderList);
            synchronized(prefs)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putStringSet("reminders", remindersToWrite);
                // commit writes synchronously, so the reminder is gone from storage before
                // anything is shown.
                prefsEditor.commit();
            }


            // Do not fire an actual notification if the app is in the foreground
            if (MainActivity.isInForeground)
            {
                // Create a JSON object to track notification
                JSONObject notification = new JSONObject();
                // While the app is in the foreground, the reminder is kept as a record with
                // reminder set to 1 instead of being posted.
                notification.put("title", notifTitle);
                notification.put("body", notifBody);
                notification.put("reminder", 1);

                // Store the notification in preference instead

                Set<String> notifications = prefs.getStringSet("notifications", null);
                if (notifications == null)
                {
                    notifications = new HashSet<String>();
                }

                Set<String> notificationsToWrite = new HashSet<String>();
                notificationsToWrite.addAll(notifications);
                // Two reminders with the same title and body produce the same string, so the set
                // keeps only one of them.
                notificationsToWrite.add(notification.toString());

                synchronized(prefs)
                {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putStringSet("notifications", notificationsToWrite);
                    prefsEditor.commit();
                }

                return;
            }

            // Create a new intent for opening the main activity
            Intent mainIntent = new Intent(context, MainActivity.class);

            // Make sure to reuse the existing task if it exists
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Create a Notification
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);
            Uri soundAlert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, MainActivity.REMINDER_NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.logo_stacked)
                            .setContentTitle(notifTitle)
                            .setContentText(notifBody)
                            .setAutoCancel(true)
                            .setSound(soundAlert)
                            .setContentIntent(contentIntent)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(Notification.PRIORITY_HIGH);

            NotificationManager mNotifMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // notificationID must be a decimal integer. Otherwise the exception is swallowed after
            // the reminder has already been removed. A second reminder with the same number
            // replaces the visible one.
            mNotifMgr.notify(Integer.parseInt(notificationID), builder.build());
        }
        // Ignore any other exceptions
        catch(Exception ex)
        {
        }
    }
}
