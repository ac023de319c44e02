package com.taldetix.autostamper.viewmode;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnetor.filter.FilterManager;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.camera.CameraManager;
import com.taldetix.autostamper.camera.RotateImageView;
import com.ufotosoft.watermark.WatermarkListView;

/**
 * Base of the view modes: owns the inflated root view (laid over the filter view), its containers
 * and the buttons and settings that the camera and editor modes share.
 */
public class ViewMode {
    protected Activity activity;
    public View rootView;
    protected ViewGroup topBar;
    protected ViewGroup topBarContent;
    protected ViewGroup topContainer;
    protected ViewGroup leftContainer;
    protected ViewGroup rightContainer;
    protected ViewGroup bottomContainer;

    /** The shutter; in fast-selfie mode it also shows the timer icon. */
    public RotateImageView fastSelfieButton;
    protected RotateImageView menuButton;
    public RotateImageView delayButton;
    public RotateImageView sideButtonOne;
    public RotateImageView sideButtonTwo;
    protected ImageView actionButton;
    protected View hintView;
    protected ImageView watermarkView;
    protected WatermarkListView watermarkList;

    protected AppConfig app = AppConfig.getInstance();
    protected AppConfig appConfig = app;
    protected CameraManager settings;
    protected CameraManager collagePrefs;

    public int viewModeType;
    public int viewModeState;
    public boolean isFullScreen;

    public ViewMode(Activity activity) {
        this.activity = activity;
        FilterManager.init(activity.getApplicationContext());
        settings = CameraManager.getInstance(activity.getApplicationContext());
        collagePrefs = settings;
        rootView = View.inflate(activity, R.layout.view_mode, null);
        topBar = (ViewGroup) rootView.findViewById(R.id.top_bar);
        topBarContent = (ViewGroup) rootView.findViewById(R.id.top_bar_content);
        topContainer = topBarContent;
        leftContainer = (ViewGroup) rootView.findViewById(R.id.left_container);
        rightContainer = (ViewGroup) rootView.findViewById(R.id.right_container);
        bottomContainer = (ViewGroup) rootView.findViewById(R.id.bottom_container);
        fastSelfieButton = (RotateImageView) rootView.findViewById(R.id.a1e);
        menuButton = fastSelfieButton;
        delayButton = (RotateImageView) rootView.findViewById(R.id.delay_btn);
        actionButton = (ImageView) rootView.findViewById(R.id.takePic);
        watermarkView = (ImageView) rootView.findViewById(R.id.iv_watermark);
        watermarkList = (WatermarkListView) rootView.findViewById(R.id.watermark_list);
        hintView = watermarkList;
    }

    public View getRootView() {
        return rootView;
    }

    public void onPause() {
    }

    /** Returns true when the view mode consumed the back press. */
    public boolean onBackPressed() {
        return false;
    }

    public void setCaptureButtonEnabled(boolean enabled) {
        fastSelfieButton.setEnabled(enabled);
    }

    /** While a save runs the action button takes no clicks. */
    protected void setEditing(boolean editing) {
        actionButton.setEnabled(!editing);
    }

    /** Done mode: the action button takes the shutter's place, which stays for the buttons beside it. */
    protected void applyDoneMode() {
        fastSelfieButton.setVisibility(View.INVISIBLE);
        delayButton.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
    }
}
