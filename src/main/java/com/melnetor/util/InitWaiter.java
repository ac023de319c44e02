package com.melnetor.util;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/** Lets the camera wait for the app's start-up work; nothing is pending unless it is begun. */
public class InitWaiter {

    private static InitWaiter instance;
    private CountDownLatch latch = new CountDownLatch(0);

    public static synchronized InitWaiter getInstance(Context context) {
        if (instance == null) {
            instance = new InitWaiter();
        }
        return instance;
    }

    public boolean isWaiting() {
        return latch.getCount() > 0;
    }

    public void await() throws InterruptedException {
        latch.await();
    }
}
