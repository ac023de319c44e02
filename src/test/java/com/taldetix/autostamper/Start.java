/*
 * Runs one app activity off-device for inspection. The stub server, permissions and camera
 * hardware are set up first, then an intent built from system properties launches the activity,
 * and the result is dumped as text and as an image. The intent's component name also decides which
 * class is loaded and built, so -Dactivity must name an Activity subclass. print walks the decor
 * view tree depth-first and uses idName to turn ids into resource names.
 */
package com.taldetix.autostamper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldetix.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stub server, launches one activity of the app as the
 * host would (-Dactivity=class, -Dextras=key=value,... with true/false as booleans, -Ddata=uri), lets the main looper settle,
 * prints the window's view tree and writes target/screen.png. Not a test: surefire runs it only
 * when asked for with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.start(StubServer.PORT);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so the activity finds these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device: a back and a front camera
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing takes the loop index itself: 0 is CAMERA_FACING_BACK with sensor orientation
            // 90, and 1 is CAMERA_FACING_FRONT with 270.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        Intent intent = new Intent();
        intent.setClassName(app, System.getProperty("activity", MainActivity.class.getName()));
        // Pairs are split at commas, then only at the first '='. So -Dextras=a=b=c,on=true gives a
        // the string "b=c" and on the boolean true. A piece with no '=' is skipped, such as the
        // single empty piece of an unset property. A value cannot hold a comma.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                // Only the exact lowercase words become booleans; TRUE or 1 stays a string extra.
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        if (System.getProperty("data") != null) {
            intent.setData(Uri.parse(System.getProperty("data")));
        }
        // Class.forName throws if the class is missing, and asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the tasks posted to the main thread during launch, so the dump and the image show
        // the screen after them.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        print(root, "");
        // createBitmap rejects a zero width or height, so a window that was never measured still
        // yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screen", "target/screen.png"));
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("screen written to " + out.getAbsolutePath());
        StubServer.stop();
    }

    /**
     * Prints one line per view, for example `  android.widget.TextView #title "Hello" GONE`:
     * class, id name, quoted text for TextViews and a flag for a view not visible. It then
     * recurses into the children in order, each level indented two more spaces.
     */
    private static void print(View view, String indent) {
        // Ids of 0 or less are left out, such as View.NO_ID (-1).
        String id = view.getId() > 0 ? idName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
        System.out.println(indent + view.getClass().getName() + (id.isEmpty() ? "" : " #" + id) + text + shown);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids not
     * defined in resources, such as ones from View.generateViewId. In that case the raw number is
     * printed instead.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
