package com.ufotosoft.share;

import android.app.Activity;
import android.content.Intent;

import com.melnetor.event.ShareAdapter;
import com.melnetor.event.ShareDispatcher;
import com.melnetor.event.ShareParams;
import com.melnetor.share.ShareActivityTest;
import com.ufotosoft.share.module.sns.FacebookShare;
import com.ufotosoft.share.module.sns.TwitterShare;
import com.ufotosoft.share.module.sns.WechatShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareChannelsTest {

    @Test
    public void unlockSharesStartOnlyInAnInstalledApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertFalse(FacebookShare.share(activity));
        assertFalse(WechatShare.getInstance(activity).share());
        assertFalse(TwitterShare.getInstance().share(activity));
        assertNull(shadow.getNextStartedActivity());

        ShareActivityTest.install("com.facebook.katana");
        ShareActivityTest.install("com.twitter.android");
        assertTrue(FacebookShare.share(activity));
        Intent sent = shadow.getNextStartedActivity();
        assertEquals("com.facebook.katana", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + activity.getPackageName()));
        assertTrue(TwitterShare.getInstance().share(activity));
        assertEquals("com.twitter.android", shadow.getNextStartedActivity().getPackage());
    }

    @Test
    public void contestTicketGoesToTheChannelOrTheChooser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareAdapter adapter = new ShareAdapter(activity);
        assertEquals(3, adapter.getCount());
        assertEquals("Facebook", adapter.getItem(0));
        assertEquals("WhatsApp", adapter.getItem(1));
        assertEquals("More", adapter.getItem(2));

        ShareActivityTest.install("com.whatsapp");
        ShareParams params = new ShareParams();
        params.url = "http://vote.example/c.html?lang=en";
        ShareDispatcher.getInstance().share(activity, params, ShareDispatcher.CHANNEL_WHATSAPP);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(params.url, sent.getStringExtra(Intent.EXTRA_TEXT));

        params.title = "Get tickets";
        ShareDispatcher.getInstance().share(activity, params, ShareDispatcher.CHANNEL_MORE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Get tickets", inner.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(params.url, inner.getStringExtra(Intent.EXTRA_TEXT));
    }
}
