package com.melnetor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnetor.analytics.AnalyticsLogger;

import java.util.HashMap;

/**
 * Gets the click broadcast of a push notification, opens the target it carries and logs the
 * click.
 */
public class PushClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent realIntent = intent.getParcelableExtra("realIntent");
        if (realIntent != null) {
            realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(realIntent);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("messageId", String.valueOf(intent.getStringExtra("messageId")));
        AnalyticsLogger.logEvent(context, "push_click", params);
    }
}
