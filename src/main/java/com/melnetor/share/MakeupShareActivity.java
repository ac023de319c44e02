/*
 * Shows the share screen for a saved makeup result, built on a shared overlay view that this
 * activity trims down. onCreate reads the image URI and path from the launching Intent, stores the
 * path in share settings, configures the overlay and then starts an ad load. Most overlay sections
 * are hidden, and the two-button row is cut to a single continue-makeup button. That button and
 * the camera button return a class name to the caller through setResult and finish. On the first
 * start ever, the share list scrolls to its end and back as a hint, tracked in a private
 * preference.
 */
package com.melnetor.share;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.ads.AdManager;
import com.melnetor.ads.loader.AdLoader;
import com.melnetor.analytics.AnalyticsLogger;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.BaseActivity;
import com.ufotosoft.share.ui.widget.ShareOverlayView;

/**
 * 美妆分享页面
 */
public class MakeupShareActivity extends BaseActivity {

    CallbackManager callbackManager;
    private Uri imageUri;
    private String imagePath;
    /**
     * The launch source, 1 when the extra is absent, is handed to the overlay.
     */
    private int fromActivity;

    ShareOverlayView overlayView;
    ImageView backButton;
    ImageView cameraButton;

    private LinearLayout beautyContestLayout = null;
    private LinearLayout makeupLayout = null;
    private LinearLayout leftLayout = null;
    private LinearLayout rightLayout = null;
    private ImageView leftIcon = null;
    private TextView leftText = null;
    private LinearLayout buttonLayout = null;
    private int alwaysFinish = 0;

    private View adSplitArea = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.melnetor.share.MakeupShareActivity");
        super.onCreate(savedInstanceState);
        // The SDK is initialized before CallbackManager.Factory.create is called.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(com.ufotosoft.share.R.layout.activity_share);
        Intent intent = getIntent();
        imageUri = intent.getData();
        // May be null when the extra is absent; the value goes unchecked to settings and to the
        // overlay.
        imagePath = intent.getStringExtra("share_Image_Path");
        // 记录分享图地址
        ShareSettings.saveString("path", imagePath);
        fromActivity = intent.getIntExtra("share_from_activity", 1);
        initViews();
        // initViews must run first, because loadAd reads overlayView.
        loadAd();
    }

    private void initViews() {
        backButton = (ImageView)findViewById(com.ufotosoft.share.R.id.share_back_image);
        cameraButton = (ImageView)findViewById(com.ufotosoft.share.R.id.share_camera_image);
        overlayView = (ShareOverlayView) findViewById(com.ufotosoft.share.R.id.share_overlay_view);
        overlayView.setFromActivity(fromActivity);
        overlayView.setReturnHandler(returnHandler);
        overlayView.setShareInfo(imagePath, imageUri);
        // Hides the overlay sections this screen does not use: float icons, rating, suggestions,
        // grid, direct share buttons, invite ads and divider.
        overlayView.findViewById(com.ufotosoft.share.R.id.linearlayout_floaticon).setVisibility(View.GONE);
        overlayView.findViewById(com.taldetix.autostamper.R.id.share_overlay_ratingus).setVisibility(View.GONE);
        overlayView.findViewById(com.ufotosoft.share.R.id.try_something_new_relativelayout).setVisibility(View.GONE);
        overlayView.findViewById(com.taldetix.autostamper.R.id.share_propaganda_imageview).setVisibility(View.GONE);
        overlayView.findViewById(com.ufotosoft.share.R.id.share_overlay_grid_layout).setVisibility(View.GONE);
        overlayView.findViewById(com.taldetix.autostamper.R.id.share_overlay_button_facebook).setVisibility(View.GONE);
        overlayView.findViewById(com.taldetix.autostamper.R.id.share_overlay_button_whatsapp).setVisibility(View.GONE);
        overlayView.findViewById(com.ufotosoft.share.R.id.share_overlay_button_layout).setVisibility(View.GONE);
        overlayView.findViewById(com.ufotosoft.share.R.id.linearlayout_invite_ads).setVisibility(View.GONE);
        overlayView.findViewById(com.ufotosoft.share.R.id.view_divider).setVisibility(View.GONE);

        // Replaces the overlay's button row with the two-button layout, which the removals below
        // reduce to one button.
        buttonLayout = (LinearLayout)overlayView.findViewById(com.ufotosoft.share.R.id.button_layout);
        buttonLayout.removeAllViews();
        View.inflate(this, com.taldetix.autostamper.R.layout.have_two_button, buttonLayout);

        final View viewCenter = buttonLayout.findViewById(com.taldetix.autostamper.R.id.view_center);
        final View viewCenter2 = buttonLayout.findViewById(com.taldetix.autostamper.R.id.view_center2);
        RelativeLayout centerBtnsLayout = (RelativeLayout)buttonLayout.findViewById(com.taldetix.autostamper.R.id.rl_centerbtns_layout);
        leftLayout = (LinearLayout)buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_left);
        rightLayout = (LinearLayout)buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_right);
        beautyContestLayout = (LinearLayout)buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_beautycontest);
        makeupLayout = (LinearLayout)buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_makeup);
        leftIcon = (ImageView)buttonLayout.findViewById(com.taldetix.autostamper.R.id.iv_left);
        leftText = (TextView)buttonLayout.findViewById(com.taldetix.autostamper.R.id.tv_left);
        // Ripple backgrounds are set from Lollipop on; older versions keep the layout's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backButton.setBackgroundResource(com.melnetor.common.R.drawable.ripple_round_preeditor_bg);
            cameraButton.setBackgroundResource(com.melnetor.common.R.drawable.ripple_round_preeditor_bg);
        }
        // set visible
        overlayView.findViewById(com.taldetix.autostamper.R.id.save_succeed_layout).setVisibility(View.VISIBLE);

        // Removing the right button, both spacers and the makeup entry leaves only the left
        // button, which is relabelled below as continue makeup.
        centerBtnsLayout.removeView(rightLayout);
        centerBtnsLayout.removeView(viewCenter);
        centerBtnsLayout.removeView(viewCenter2);
        centerBtnsLayout.removeView(makeupLayout);

        leftIcon.setImageResource(com.ufotosoft.share.R.drawable.ic_continue_makeup_selector);
        leftText.setText(getString(com.melnetor.common.R.string.makeup_name));
        buttonLayout.removeView(beautyContestLayout);
        View othersLayout = buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_others);
        buttonLayout.removeView(othersLayout);

        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logEvent(getApplicationContext(), "share_makeup_continue_click");
                returnToCaller("com.taldetix.autostamper.makeup.MKCameraActivity");
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToCaller("com.taldetix.autostamper.MainActivity");
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes without setResult, so the caller receives the default
                // RESULT_CANCELED with no "toback" extra.
                finish();
            }
        });

        overlayView.updateLayout(true);
    }


    /**
     * Hands the target class name back to the launching activity in the "toback" extra with
     * RESULT_OK, then closes; starting that class is left to the caller.
     */
    protected void returnToCaller(String targetClassName) {


        Intent toCallerIntent = new Intent();
        toCallerIntent.putExtra("toback", targetClassName);
        setResult(RESULT_OK, toCallerIntent);
        finish();

    }

    private Handler returnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };


    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.melnetor.share.MakeupShareActivity");
        super.onStart();

        // A private flag that stays 0 until the first start limits the scroll hint to the first
        // time this screen is ever started.
        SharedPreferences prefs = getSharedPreferences("share_scroll", MODE_PRIVATE);
        int isScroll = prefs.getInt("isScroll",0);

        if(isScroll == 0){
            scheduleScrollHints();
        }

        // Written on every start, so the hint does not repeat, even after the activity is
        // recreated.
        prefs.edit().putInt("isScroll", 1).apply();
    }

    /**
     * Two delayed posts: at 800 ms the list scrolls toward its end, and at 1500 ms back to
     * position 0, showing the user that the list scrolls.
     */
    private void scheduleScrollHints() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayView.recyclerView.smoothScrollToPosition(overlayView.adapter.getItemCount());
            }
        }, 800);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayView.recyclerView.smoothScrollToPosition(0);
            }
        }, 1500);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.melnetor.share.MakeupShareActivity");
        super.onResume();

        try{
            // Settings.Global exists from API 17 on; the catch covers devices where the class
            // still cannot be loaded at run time. The value is the always-finish-activities
            // developer option, 0 when unset.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                alwaysFinish = Settings.Global.getInt(this.getContentResolver(),
                        Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
            }
        }catch(NoClassDefFoundError ncde){
            ncde.printStackTrace();
        }
        AnalyticsLogger.logEvent(getApplicationContext(), "share_onresume");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the overlay and the static ad loader when the screen is destroyed.
        overlayView.release();
        AdLoader.release();
    }

    private void loadAd() {
        adSplitArea = findViewById(com.ufotosoft.share.R.id.ad_splite_area);
        // adSplitArea is looked up before the ad-free check, so the field is set either way;
        // ad-free users get no load, and the ad views stay as the layout set them.
        if (AppConfig.getInstance().isAdFree()) return;

        AdLoader.loadAd(MakeupShareActivity.this, overlayView.getAdRootView(), new AdManager.AdListener() {
            @Override
            public void onAdLoaded() {
                // Only a loaded ad shows the ad root and split area and makes the divider
                // invisible, which keeps its space; a failure leaves the layout unchanged.
                overlayView.getAdRootView().setVisibility(View.VISIBLE);
                adSplitArea.setVisibility(View.VISIBLE);
                findViewById(com.ufotosoft.share.R.id.view_divider).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAdFailed() {

            }
        });
    }
}
