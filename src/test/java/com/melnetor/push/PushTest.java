/*
 * Robolectric tests for the push path: PushNotifier turns a JSON payload into a notification
 * posted under one fixed id, and the notification's content intent is a broadcast that
 * PushClickReceiver turns into an activity start. posted() reads the current notification from the
 * shadow NotificationManager, and tapped() replays its saved broadcast through the receiver and
 * returns whatever activity that started. The tests cover each action type and display model,
 * malformed payloads, and the Firebase MessagingService path, which carries the same fields as
 * flat strings.
 */
package com.melnetor.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.melnetor.push.firebase.MessagingService;
import com.taldetix.autostamper.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Robolectric gives each test a fresh application, so notifications posted in one test are not
     * visible in the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both the notifier and the service must post under this id for the tests to find their
        // output. A later notification with the same id replaces the earlier one, so this returns
        // the latest. It returns null when nothing was posted.
        return shadowOf(manager).getNotification(22168);
    }

    /** The activity that tapping the posted notification opens, through the click receiver. */
    private Intent tapped(Notification notification) {
        Intent broadcast = shadowOf(notification.contentIntent).getSavedIntent();
        new PushClickReceiver().onReceive(app, broadcast);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds a payload with the action type and uri under "action", the display model under
     * "display", and notify type fixed at 3. The uri is pasted in unescaped, so it must not
     * contain quotes.
     */
    private static String json(int actionType, String uri, int model) {
        return "{\"action\":{\"type\":" + actionType + ",\"uri\":\"" + uri + "\"},"
                + "\"display\":{\"title\":\"Hello\",\"description\":\"New filters\",\"model\":" + model
                + ",\"image\":\"\"},\"notify\":{\"type\":3}}";
    }

    @Test
    public void jsonPushPostsANotificationWhoseTapOpensItsTarget() {
        new PushNotifier(app, json(2, "https://example.org/a", 1), "m1").showNotification();
        Notification notification = posted();
        assertEquals("Hello", notification.tickerText);
        // With Android's constants, 3 is DEFAULT_SOUND | DEFAULT_VIBRATE, which the notifier sets
        // for notify type 3.
        assertEquals(3, notification.defaults);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opened = tapped(notification);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/a", opened.getDataString());
        // The activity is started from the receiver's non-activity context, which Android only
        // allows with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void jsonActionTypesAndModels() {
        // Model 2 yields an expanded view. Although action type 1 names another class here, the
        // tap still lands on MainActivity.
        new PushNotifier(app, json(1, "com.example.Other", 2), "m2").showNotification();
        Notification big = posted();
        assertNotNull(big.bigContentView);
        assertEquals(MainActivity.class.getName(), tapped(big).getComponent().getClassName());

        new PushNotifier(app, json(3, MainActivity.class.getName(), 3), "m3").showNotification();
        assertEquals(MainActivity.class.getName(), tapped(posted()).getComponent().getClassName());

        // a uri with an unknown type carries no target: the tap opens nothing
        new PushNotifier(app, json(7, "https://example.org/b", 1), "m4").showNotification();
        assertNull(tapped(posted()));
    }

    @Test
    public void badJsonPostsNothing() {
        // Unparseable JSON must be swallowed, with no exception and no notification.
        new PushNotifier(app, "{not json", "m5").showNotification();
        assertNull(posted());
        // a payload without its notify object
        new PushNotifier(app, json(1, "", 1).replace(",\"notify\":{\"type\":3}", ""), "m6").showNotification();
        assertNull(posted());
    }

    @Test
    public void firebaseMessageFallsThroughToTheAppActivityOrHome() {
        // setupService runs the service's creation lifecycle, so onMessageReceived is called on a
        // started instance.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        Map<String, String> data = new HashMap<String, String>();
        // Action type 2 comes with no uri, so the tap falls through to the class named in
        // "appactivity". viewtype 2 gives the expanded view.
        data.put("actiontype", "2");
        data.put("notifytype", "1");
        data.put("viewtype", "2");
        data.put("title", "Hi");
        data.put("appactivity", MainActivity.class.getName());
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = posted();
        assertNotNull(notification.bigContentView);
        assertEquals(MainActivity.class.getName(), tapped(notification).getComponent().getClassName());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        data.put("notifytype", "loud");
        service.onMessageReceived(new RemoteMessage(data));
        assertNull("a non-numeric field posts nothing", posted());
    }
}
