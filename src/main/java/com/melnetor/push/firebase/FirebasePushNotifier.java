/*
 * Posts a notification from a Firebase Cloud Messaging data message, reusing the parent's layout
 * builders instead of its JSON parsing. The constructor passes null payload and message id to the
 * parent and immediately runs showNotification, catching any exception so that a bad message only
 * prints a stack trace. showNotification reads flat string fields from the data map and resolves
 * the tap target with fallbacks. It wraps that target in a click broadcast and posts under the
 * parent's fixed notification id.
 */
package com.melnetor.push.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.melnetor.common.R;
import com.melnetor.push.PushNotifier;
import com.melnetor.analytics.AnalyticsLogger;
import com.google.firebase.messaging.RemoteMessage;

public class FirebasePushNotifier extends PushNotifier {

    private RemoteMessage message;

    public FirebasePushNotifier(Context context, RemoteMessage message) {
        // Both values are null because the override never reads the parent's payload or message
        // id.
        super(context, null, null);
        this.message = message;
        try {
            showNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showNotification() {

        // Integer.parseInt throws NumberFormatException for a missing or non-numeric key, e.g. no
        // "actiontype"; the constructor's catch swallows it and nothing is posted.
        int actionType = Integer.parseInt(message.getData().get("actiontype"));
        int notifyType = Integer.parseInt(message.getData().get("notifytype"));
        int viewType = Integer.parseInt(message.getData().get("viewtype"));
        String weburl = message.getData().get("weburl");
        String iconuri = message.getData().get("iconuri");
        String imageuri = message.getData().get("imageuri");
        String appactivity = message.getData().get("appactivity");
        String title = message.getData().get("title");
        String description = message.getData().get("description");

        Intent intent;
        // The cases fall through: type 2 without weburl tries appactivity next. Type 3 without
        // appactivity, type 2 with neither field, and any other type open the main activity.
        switch (actionType) {
            case 2:
                if (!TextUtils.isEmpty(weburl)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(weburl));
                    break;
                }
                // no url given: fall through
            case 3:
                if (!TextUtils.isEmpty(appactivity)) {
                    intent = new Intent();
                    intent.setClassName(context, appactivity);
                    break;
                }
                // no activity given: fall through
            default:
                intent = new Intent();
                intent.setClassName(context, "com.taldetix.autostamper.MainActivity");
                break;
        }

        Intent intentBroadcast = new Intent();
        // This broadcast uses its own action and carries no messageId extra, unlike the parent's.
        intentBroadcast.setAction("com.ufoto.click.action_seals");
        intentBroadcast.setPackage(context.getPackageName());
        intentBroadcast.putExtra("realIntent", intent);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 22136, intentBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        switch (viewType) {
            case 1:
                notification = buildNormalNotification(iconuri, title, description);
                break;
            case 2:
                notification = buildBigNotification(iconuri, title, description, imageuri);
                break;
            case 3:
                notification = buildBigNotification(iconuri, "", "", imageuri);
                break;
            default:
                notification = buildNormalNotification(iconuri, title, description);
                break;
        }

        if (notification != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                notification.icon = R.mipmap.icon;
            } else {
                notification.icon = R.mipmap.ic_launcher;
            }
            notification.tickerText = title;

            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.GREEN;
            // notifytype is used as the raw defaults bit mask; this path sets no custom sound.
            notification.defaults = notifyType;

            notification.when = System.currentTimeMillis();
            if (null != pendingIntent) {
                notification.contentIntent = pendingIntent;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(22168, notification);
            AnalyticsLogger.logEvent(context, "push_display");
        }

    }

}
