/*
 * Robolectric tests for MakeupShareActivity, which is opened with its image path under
 * "share_Image_Path", a different key from ShareActivity's. The tests check that it shows the save
 * overlay with the float icon hidden, that its layout has no right or beauty-contest buttons, and
 * which "toback" target each remaining button returns. Taps go through ShareActivityTest.tap.
 */
package com.melnetor.share;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.taldetix.autostamper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MakeupShareActivityTest {

    static MakeupShareActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakeupShareActivity.class);
        intent.setData(Uri.parse("content://media/external/images/media/9"));
        intent.putExtra("share_Image_Path", "/sdcard/DCIM/m.jpg");
        // setup() drives the activity through create, start and resume, so its views are laid out
        // before the assertions run.
        return Robolectric.buildActivity(MakeupShareActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheTrimmedOverlayAndReturnsToMakeupOrHome() {
        MakeupShareActivity share = open();
        assertEquals(View.VISIBLE, share.findViewById(R.id.save_succeed_layout).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.linearlayout_floaticon).getVisibility());
        assertEquals(View.VISIBLE, share.overlayView.recyclerView.getVisibility());
        // A null from findViewById means the view is not in the hierarchy at all, which is
        // stronger than being GONE.
        assertNull(share.findViewById(R.id.ll_right));
        assertNull(share.findViewById(R.id.ll_beautycontest));

        assertEquals("com.taldetix.autostamper.makeup.MKCameraActivity", ShareActivityTest.tap(share, R.id.ll_left));
        // A new screen is opened for the second tap because tap() leaves the first one finishing.
        assertEquals("com.taldetix.autostamper.MainActivity", ShareActivityTest.tap(open(), R.id.share_camera_image));
    }
}
