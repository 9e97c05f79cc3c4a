// Stand-in for the class of Firebase's push client (firebase-messaging), whose versions on Maven
// Central are built on AndroidX, not on the app's support library: a push message read from the
// extras that FirebaseMessagingService was started with.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    // The message's notification part, or null when it has neither a title nor a body
    public Notification getNotification() {
        String title = extras.getString("title");
        String body = extras.getString("body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
