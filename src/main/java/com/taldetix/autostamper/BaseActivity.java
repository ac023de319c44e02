package com.taldetix.autostamper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of the app's activities: the shared settings objects, a main-thread handler whose
 * messages go to handleCameraMessage, and the pause and resume hooks.
 */
public class BaseActivity extends FragmentActivity {

    protected static final int MESSAGE_REQUEST_FINISH = 4098;
    protected static final int MESSAGE_SHOWMSG_ID = 4100;

    protected AppGlobals appGlobals = AppGlobals.get();
    protected AppGlobals deviceInfo = appGlobals;
    protected AppConfig storageSettings = appGlobals;

    /** Set by a subclass before super.onCreate while it is being created. */
    protected boolean preCreateFlag;
    protected boolean isStarting;

    public Handler uiHandler = new Handler(Looper.getMainLooper());

    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleCameraMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appGlobals.init(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    /** Shows the string resource in arg1 on MESSAGE_SHOWMSG_ID and finishes on MESSAGE_REQUEST_FINISH. */
    protected void handleCameraMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_SHOWMSG_ID:
                Toast.makeText(this, getString(msg.arg1), Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_REQUEST_FINISH:
                finish();
                break;
            default:
                break;
        }
    }

    protected void onPauseTasks() {
    }

    protected void onResumeTasks() {
    }
}
