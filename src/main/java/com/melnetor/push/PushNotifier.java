/*
 * Turns a JSON push payload into one system notification whose tap is routed through a broadcast.
 * showNotification parses the payload and picks the target Intent from the "action" object. It
 * wraps that Intent in a broadcast PendingIntent, then asks one of two protected builders for a
 * RemoteViews-based Notification chosen by the display model. Last, it sets icon, lights, sound
 * and defaults and posts the notification under a fixed id. The builders start Glide loads that
 * later push bitmaps into that same notification id, so images can arrive after the notification
 * is first shown. Subclasses override showNotification and reuse the builders with the shared
 * context.
 */
package com.melnetor.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.NotificationTarget;
import com.melnetor.common.R;
import com.melnetor.analytics.AnalyticsLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifier {
    /**
     * Raw payload text, parsed afresh on each showNotification call.
     */
    private String json;
    /**
     * Sent with the click broadcast as the "messageId" extra; the subclass passes null here.
     */
    private String messageId;
    /**
     * Protected so subclasses build intents and views with the same context.
     */
    protected Context context;

    public PushNotifier(Context context, String json, String messageId) {
        this.context = context;
        this.json = json;
        this.messageId = messageId;
    }

    /**
     * Parses the JSON payload and posts one notification. The payload needs "action", "display"
     * and "notify" objects; getJSONObject throws JSONException for a missing one, so malformed
     * JSON or a missing object just logs and posts nothing.
     */
    public void showNotification() {
        try {
            JSONObject payload = new JSONObject(json);
            JSONObject action = payload.getJSONObject("action");
            int actionType = action.optInt("type");
            String url = action.optString("uri");

            Intent intent = null;
            if (1 == actionType) {
                // show app
                intent = new Intent();
                intent.setClassName(context, "com.taldetix.autostamper.MainActivity");
            } else if (!TextUtils.isEmpty(url)) {
                if (2 == actionType) {
                    // web url
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                } else if (3 == actionType) {
                    // app activity
                    intent = new Intent();
                    intent.setClassName(context, url);
                }
            } else {
                // An empty uri with any type other than 1 also opens the app's main activity, e.g.
                // type 2 with uri "" opens the app.
                intent = new Intent();
                intent.setClassName(context, "com.taldetix.autostamper.MainActivity");
            }

            // The tap does not start the target directly: it sends a broadcast limited to this
            // package, carrying the real Intent and the message id, and leaves the launch to a
            // receiver for that action.
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction("com.ufoto.click.action");
            intentBroadcast.setPackage(context.getPackageName());
            intentBroadcast.putExtra("realIntent", intent);
            intentBroadcast.putExtra("messageId", messageId);

            // The request code is fixed and FLAG_UPDATE_CURRENT is set, so a later push reuses
            // this PendingIntent and overwrites its extras; this matches the single notification
            // id used when posting.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 22136, intentBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);

            JSONObject display = payload.getJSONObject("display");
            String icon = display.optString("icon");
            String title = display.optString("title");
            String description = display.optString("description");
            String img = display.optString("image");

            Notification notification;
            // Model 1 is the compact layout and 2 the expanded one with title, text and image.
            // Model 3 is the expanded one with only the image, because empty title and text hide
            // its top row. Any other value, including a missing key read as 0, falls back to
            // compact.
            int style = display.optInt("model");
            switch (style) {
                case 1:
                    notification = buildNormalNotification(icon, title, description);
                    break;
                case 2:
                    notification = buildBigNotification(icon, title, description, img);
                    break;
                case 3:
                    notification = buildBigNotification(icon, "", "", img);
                    break;
                default:
                    notification = buildNormalNotification(icon, title, description);
                    break;
            }

            if (notification != null) {
                // The status bar icon uses a separate resource from Lollipop on and the launcher
                // icon before.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    notification.icon = R.mipmap.icon;
                } else {
                    notification.icon = R.mipmap.ic_launcher;
                }
                notification.tickerText = title;
                // "notify" is required here, so a payload lacking it throws after the notification
                // is built but before it is posted; it ends in the catch with nothing shown.
                JSONObject notify = payload.getJSONObject("notify");
                // Used as the raw Notification.defaults bit mask, e.g. 1 for default sound, 3 for
                // sound plus vibrate, 0 when absent.
                int defaults = notify.optInt("type");

                // Plain assignment replaces any flags the builders left; auto-cancel dismisses the
                // notification once it is tapped.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.ledARGB = Color.GREEN;
                notification.defaults = defaults;
                String music = notify.optString("music");
                if (!TextUtils.isEmpty(music)) {
                    notification.sound = Uri.parse(music);
                }
                notification.when = System.currentTimeMillis();
                if (null != pendingIntent) {
                    notification.contentIntent = pendingIntent;
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Every NotificationTarget below also uses id 22168, so each push replaces the
                // previous one and late image loads re-post this same notification.
                notificationManager.notify(22168, notification);
                AnalyticsLogger.logEvent(context, "push_display");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("tp", "the push content parse fail!");
        }
    }

    /**
     * Builds a bare Notification whose content view is the compact layout; the caller sets icon,
     * flags and intent afterwards. An empty title keeps the layout's own text, and an empty
     * description hides that line. The icon comes from Glide asynchronously: on success
     * NotificationTarget puts the bitmap into the RemoteViews and re-posts the notification under
     * the shared id.
     */
    protected Notification buildNormalNotification(final String icon, String title, String description) {
        Notification notification = new Notification();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notify_normal);
        if (!TextUtils.isEmpty(icon)) {
            // The anonymous subclass only adds log lines around the library's own load handling.
            final NotificationTarget target = new NotificationTarget(context, rv, R.id.iv_icon, notification, 22168) {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    Log.v("NotifyManager", "MyFirebaseMessagingService onLoadFailed");
                }

                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    super.onResourceReady(resource, glideAnimation);
                    Log.v("NotifyManager", "MyFirebaseMessagingService onResourceReady");
                }
            };
            Glide.with(context).load(icon).asBitmap().into(target);
        }
        if (!TextUtils.isEmpty(title)) {
            rv.setTextViewText(R.id.tv_title, title);
        }
        if (!TextUtils.isEmpty(description)) {
            rv.setTextViewText(R.id.tv_desc, description);
        } else {
            // The line is hidden instead of showing the layout's placeholder text.
            rv.setInt(R.id.tv_desc, "setVisibility", View.GONE);
        }

        notification.contentView = rv;
        return notification;
    }

    /**
     * Builds the expanded layout and uses it for both contentView and bigContentView. With no
     * title and no description, the top row is hidden and only the image remains. Otherwise icon
     * and texts are filled as in the compact builder. Below Jelly Bean it returns either the empty
     * notification (image-only case) or the compact one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected Notification buildBigNotification(final String icon, String title, String description, String picUrl) {
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notify_big);
        // The support builder is used with nothing set, because the caller sets every field it
        // needs after return.
        final Notification notification = new NotificationCompat.Builder(context).build();
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(description)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return notification;
            }
            rv.setInt(R.id.rl_top, "setVisibility", View.GONE);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return buildNormalNotification(icon, title, description);
            }
            if (!TextUtils.isEmpty(icon)) {
                final NotificationTarget target = new NotificationTarget(context, rv, R.id.iv_icon, notification, 22168) {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        Log.v("NotifyManager", "MyFirebaseMessagingService onLoadFailed");
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        Log.v("NotifyManager", "MyFirebaseMessagingService onResourceReady");
                    }
                };
                Glide.with(context).load(icon).asBitmap().into(target);
            }
            if (!TextUtils.isEmpty(title)) {
                rv.setTextViewText(R.id.tv_title, title);
            }
            if (!TextUtils.isEmpty(description)) {
                rv.setTextViewText(R.id.tv_desc, description);
            } else {
                rv.setInt(R.id.tv_desc, "setVisibility", View.GONE);
            }
        }
        if (!TextUtils.isEmpty(picUrl)) {
            // The picture loads into iv_img the same way the icon loads, re-posting under the
            // shared notification id.
            final NotificationTarget target = new NotificationTarget(context, rv, R.id.iv_img, notification, 22168) {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    Log.v("NotifyManager", "MyFirebaseMessagingService onLoadFailed");
                }

                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    super.onResourceReady(resource, glideAnimation);
                    Log.v("NotifyManager", "MyFirebaseMessagingService onResourceReady");
                    rv.setInt(R.id.iv_img, "setVisibility", View.VISIBLE);
                }
            };
            Glide.with(context).load(picUrl).asBitmap().into(target);
        } else {
            // With no picture URL the image view is removed from the layout, so only the top row
            // remains.
            rv.setInt(R.id.iv_img, "setVisibility", View.GONE);
        }
        // The same RemoteViews fills both slots, so the collapsed notification shows the full
        // layout as well.
        notification.bigContentView = rv;
        notification.contentView = rv;
        return notification;
    }
}
