/*
 * Builds the home screen's five buttons, each bound to a route number that open turns into an
 * Intent and also uses as the request code. When a launched screen returns, onActivityResult
 * either starts the class named in the result's toback extra or reopens the route that the share
 * settings' from_type holds. Each onCreate counts the launch and may offer the rate dialog.
 */
package com.taldetix.autostamper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melnetor.beautycontest.HomePageActivity;
import com.melnetor.gallery.GalleryActivity;
import com.melnetor.share.ShareSettings;
import com.melnetor.util.AppUtil;
import com.taldetix.autostamper.camera.CameraActivity;
import com.taldetix.autostamper.home.widget.HomeBtnItem;
import com.taldetix.autostamper.makeup.MKCameraActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The home screen: the entries that every other screen routes back to, the launch counts and
 * the rate dialog.
 */
public class MainActivity extends Activity {

    /** Counted launches (AppUtil.countLikeLaunch starts at 2) before the rate dialog is offered. */
    static final int RATE_LAUNCHES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // These numbers are the route codes that open switches on: 15 camera, 17 makeup, 14
        // collage, 13 edit, 18 contest.
        bind(R.id.home_camera, 15);
        bind(R.id.home_makeup, 17);
        bind(R.id.home_collage, 14);
        bind(R.id.home_edit, 13);
        bind(R.id.home_contest, 18);
        AppUtil.countLikeLaunch(this);
        AppUtil.recordTotalLaunch(getApplicationContext());
        maybeShowRateDialog();
    }

    private void bind(int id, final int route) {
        ((HomeBtnItem) findViewById(id)).setClickListener(new HomeBtnItem.HomeBtnItemClickListener() {
            @Override
            public void onClick() {
                open(route);
            }
        });
    }

    /** Opens the screen that a share screen's from_type names; 12 and 13 both pick a photo to edit. */
    void open(int route) {
        Intent intent = new Intent();
        switch (route) {
            case 12:
            case 13:
                intent.setClass(this, GalleryActivity.class);
                intent.putExtra("enter_edit", "gallery");
                intent.putExtra("shareActivityCallFromGallery", 2);
                break;
            case 14:
                intent.setClass(this, GalleryActivity.class);
                intent.putExtra("enter_edit", "collage");
                break;
            case 15:
                intent.setClass(this, CameraActivity.class);
                intent.putExtra("from_home_to_camera", true);
                break;
            case 17:
                intent.setClass(this, MKCameraActivity.class);
                break;
            case 18:
                intent.setClass(this, HomePageActivity.class);
                break;
            // An unknown route opens nothing, and that includes the 0 an unset from_type yields.
            default:
                return;
        }
        // The route doubles as the request code, but onActivityResult ignores the request code and
        // reads from_type instead.
        startActivityForResult(intent, route);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int fromType = ShareSettings.getInt("from_type", 0);
        // The value is cleared before acting, so a later result that sets no from_type reopens
        // nothing instead of repeating this route.
        ShareSettings.saveInt("from_type", 0);
        String toBack = data == null ? null : data.getStringExtra("toback");
        // A toback that names this activity falls through to the from_type route. Any other class
        // name is started by name with request code 0.
        if (toBack != null && !getClass().getName().equals(toBack)) {
            Intent intent = new Intent();
            intent.setClassName(this, toBack);
            startActivityForResult(intent, 0);
        } else {
            open(fromType);
        }
    }

    /**
     * The rate dialog comes after enough counted launches, never once the user rated, and at
     * most once a day (the day's key that AppUtil.markDateShown writes).
     */
    private void maybeShowRateDialog() {
        SharedPreferences prefs = getSharedPreferences("likeapp20151130", MODE_PRIVATE);
        // The key is the day formatted as year:month:day, so each new day starts with no key and
        // the dialog may show again.
        String today = new SimpleDateFormat("yyyy:MM:dd").format(new Date());
        // Returns early when the user has rated, when today's key is already set, or when fewer
        // than 3 launches are counted. With no stored count the default is 1, which is below 3, so
        // the dialog stays hidden.
        if (prefs.getBoolean("likeappOk", false) || prefs.getBoolean(today, false)
                || prefs.getInt("launchCountIn7days", 1) < RATE_LAUNCHES) {
            return;
        }
        AppUtil.markDateShown(prefs);
        AppUtil.showRateDialog(this, false);
    }
}
