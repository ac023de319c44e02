/*
 * Runs MKCameraActivity under Robolectric with two shadow cameras, granted permissions, a photo
 * MediaStore provider, the Facebook SDK's init provider and a local StubServer that is started
 * before each test and stopped after it. The first test checks that the collage, beautify, filter
 * and shuffle buttons are hidden, that the guide shows on first open, can be reopened and stays
 * hidden on the next open, and that a makeup list file is written under the files directory. The
 * second passes bytes to saveCapturedPicture, follows the for-result starts of MakeupActivity and
 * GalleryActivity, and checks which toback values finish the camera.
 */
package com.taldetix.autostamper.makeup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.internal.FacebookInitProvider;
import com.melnetor.gallery.GalleryActivity;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.camera.CameraActivityTest;
import com.taldetix.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MKCameraActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            // Orientation is 90 + 180 × id, so camera 0 (back) gets 90 and camera 1 (front) gets
            // 270.
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers CameraActivityTest.Photos under the MediaStore authority, so the activity's
        // MediaStore calls reach it.
        Robolectric.setupContentProvider(CameraActivityTest.Photos.class, MediaStore.AUTHORITY);
        // the host creates the manifest's providers at start; this one initialises the Facebook SDK
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.taldetix.autostamper.FacebookInitProvider");
        // Started for each test; tearDown stops it so the next test can start it again on the same
        // port.
        StubServer.start(StubServer.PORT);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private MKCameraActivity open() {
        // Builds to the resumed state with Robolectric's default intent, then drains the main
        // looper.
        MKCameraActivity a = Robolectric.buildActivity(MKCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void makeupCameraHidesToolsGuidesOnceAndLoadsTheServerList() throws Exception {
        MKCameraActivity a = open();
        assertEquals(View.GONE, a.cameraController.collageButton.getVisibility());
        assertEquals(View.GONE, a.cameraController.beautifyButton.getVisibility());
        assertEquals(View.GONE, a.cameraController.filterButton.getVisibility());
        assertEquals(View.GONE, a.cameraController.shuffleButton.getVisibility());
        final View guide = a.findViewById(R.id.tip_dialog_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Back while the guide shows dismisses it, and the wait polls until it is gone.
        a.onBackPressed();
        MakeupActivityTest.waitFor(new MakeupActivityTest.Cond() {
            public boolean met() {
                return guide.getVisibility() == View.GONE;
            }
        });
        // the help button at the panel's end opens it again
        ViewGroup panel = (ViewGroup) a.findViewById(R.id.rl_panel);
        // The panel's last child reopens the guide right away.
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The list from the stub server ends up in makeup_v2/list.json under the files directory;
        // the wait ends once that file exists.
        final File list = new File(app.getFilesDir(), "makeup_v2/list.json");
        MakeupActivityTest.waitFor(new MakeupActivityTest.Cond() {
            public boolean met() {
                return list.exists();
            }
        });

        // A second activity opens without the guide, so having seen it once is remembered.
        assertEquals(View.GONE, open().findViewById(R.id.tip_dialog_guide).getVisibility());
    }

    @Test
    public void shotOpensTheEditorAndGalleryPicksAndTobackIsPassedUp() throws Exception {
        MKCameraActivity a = open();
        a.deviceOrientation = 90;
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        // saveCapturedPicture writes the bytes to a file and starts MakeupActivity for result with
        // request code 4609, crop on, share_from_activity 1, the file's path and the stored mirror
        // setting; the file is as long as the 5 input bytes.
        a.saveCapturedPicture(jpeg);
        ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MakeupActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(4609, editor.requestCode);
        assertTrue(editor.intent.getBooleanExtra("crop", false));
        assertEquals(1, editor.intent.getIntExtra("share_from_activity", 0));
        assertEquals(jpeg.length, new File(editor.intent.getStringExtra("path")).length());
        assertEquals(a.settingsStore.isMirrorEnabled(), editor.intent.getBooleanExtra("mirror", false));

        // The gallery button starts GalleryActivity for result with request code 4610 and
        // fromMKCamera set.
        a.cameraController.galleryButton.performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(4610, gallery.requestCode);
        assertTrue(gallery.intent.getBooleanExtra("fromMKCamera", false));

        // A toback naming MKCameraActivity leaves the camera open; another value, here home,
        // finishes it and passes that value on in its result.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("toback", MKCameraActivity.class.getName()));
        assertTrue(!a.isFinishing());
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("toback", "home"));
        assertTrue(a.isFinishing());
        assertEquals("home", shadowOf(a).getResultIntent().getStringExtra("toback"));
    }
}
