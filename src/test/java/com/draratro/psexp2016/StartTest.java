/*
 * Checks the first start: the bundled content is unpacked into files/tmp/multieventapp1, the page
 * opens at #/onboarding, and the reminder notification channel exists. After
 * native/onboardingcomplete, the next launch loads index.html without the fragment.
 */
package com.draratro.psexp2016;

import static com.draratro.psexp2016.AppRunner.call;
import static com.draratro.psexp2016.AppRunner.launch;
import static com.draratro.psexp2016.AppRunner.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartUnpacksTheContentAndOnboardsUntilOnboardingIsComplete() throws Exception {
        MainActivity activity = launch().get();
        File index = new File(activity.getFilesDir(), "tmp/multieventapp1/index.html");
        assertTrue(index.isFile());
        assertEquals(index.toURI() + "#/onboarding", loadedUrl(activity));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(MainActivity.REMINDER_NOTIFICATION_CHANNEL_ID));

        // Onboarding completion is kept across launches, so the next start loads the plain index.
        assertEquals("", call(activity, "onboardingcomplete"));
        assertEquals(index.toURI().toString(), loadedUrl(launch().get()));
    }
}
