/*
 * Runs a voting screen that shows one work at a time. It asks VotePresenter for works, downloads
 * each work image to a file with Glide, and once every download has answered it builds a VoteView
 * over the file URIs. pendingWorks and imageUris are filled in the same callback, so they stay in
 * the same order, and showNextWork takes works from the front of the queue to keep currentWork in
 * step with the cards. A like sends the work id to votePresenter.vote, an unlike only moves on,
 * and both log analytics. At the vote limit a dialog offers either a reload or a gallery pick to
 * join, with finishOnDismiss deciding whether closing it ends the activity.
 */
package com.melnetor.beautycontest;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.beautycontest.presenter.impl.VotePresenter;
import com.melnetor.beautycontest.model.infos.VoteWorkInfo;
import com.melnetor.beautycontest.ui.view.callback.VoteListener;
import com.melnetor.beautycontest.voteview.HeartView;
import com.melnetor.beautycontest.voteview.VoteGuideAnimation;
import com.melnetor.beautycontest.voteview.VoteView;
import com.melnetor.gallery.GalleryActivity;
import com.melnetor.util.CommonUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.FilePathUtil;
import com.melnetor.util.NetworkUtil;
import com.melnetor.util.ToastUtil;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoteActivity extends BaseActivity implements View.OnClickListener, VoteListener {

    private RelativeLayout rootLayout = null;
    private ImageView instagramImage = null;
    private HeartView unlikeHeart = null;
    private HeartView likeHeart = null;

    /**
     * continueDialog is the vote-limit dialog, recreated on each showContinueDialog call;
     * loadingDialog is recreated by showLoadingDialog and after the guide animation.
     */
    private Dialog continueDialog = null;
    private Dialog loadingDialog = null;
    private VoteView voteView = null;

    private VotePresenter votePresenter = null;
    /**
     * File URIs of downloaded images, in completion order. After loading finishes, padding entries
     * are appended before the list is handed to voteView.
     */
    private List<Uri> imageUris = new ArrayList<>();
    /**
     * Works whose image downloaded, in the same order as imageUris. showNextWork consumes it from
     * the front.
     */
    private List<VoteWorkInfo> pendingWorks = new ArrayList<>();
    /**
     * Null until the first showNextWork. Like clicks and the follow button read it.
     */
    private VoteWorkInfo currentWork = null;

    /**
     * Starts true; a dialog button clears it, and dismissListener sets it back to true.
     */
    protected boolean finishOnDismiss = true;
    /**
     * Set only when the presenter delivers a null list, so timeoutRunnable does not toast and
     * finish a second time.
     */
    private boolean loadFailed = false;

    /**
     * Runs 30 seconds after onCreate. It closes the screen only if loading has not already failed
     * and the loading dialog is still showing.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(!loadFailed && loadingDialog!=null&&loadingDialog.isShowing()){
                loadingDialog.dismiss();
                ToastUtil.show(getApplicationContext(), com.melnetor.common.R.string.common_network_error);
                finish();
            }
        }
    };

    /**
     * loadedCount counts downloads that answered, successful or failed. totalCount stays -1 until
     * loadWorkImages sets it, so the two cannot match before a list arrives.
     */
    private int loadedCount = 0;
    private int totalCount = -1;

    /**
     * The presenter is built before showLoadingDialog, which calls it. initViews must run before
     * maybeShowAnimation, which uses bootAnimationView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppStartTrace.setLauncherActivityOnCreateTime("com.melnetor.beautycontest.VoteActivity");//performance

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);
        votePresenter = new VotePresenter(this);

        showLoadingDialog();
        initViews();
        handler.postDelayed(timeoutRunnable, 30 * 1000);

        maybeShowAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.activity_vote);
        // The top_line view is shown only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.top_line).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.tv_title_center)).setText(com.melnetor.common.R.string.text_bct_vote);
        findViewById(R.id.iv_back).setOnClickListener(this);

        instagramImage = (ImageView) findViewById(R.id.iv_instgramid_large);
        unlikeHeart = (HeartView) findViewById(R.id.iv_unlike);
        likeHeart = (HeartView) findViewById(R.id.iv_like);
        likeHeart.setMode(1);
        unlikeHeart.setMode(2);

        instagramImage.setOnClickListener(this);
        likeHeart.setOnClickListener(this);
        unlikeHeart.setOnClickListener(this);

        bootAnimationView = findViewById(R.id.boot_animation_include);
    }

    /**
     * Does nothing for a null or hidden dialog, and swallows any exception from isShowing or
     * dismiss, so callers need no checks of their own.
     */
    private void dismissDialog(Dialog dialog) {
        try {
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onWorkListLoaded(List<VoteWorkInfo> workInfos) {
        if (workInfos == null) {
            loadFailed=true;
            dismissDialog(loadingDialog);
            ToastUtil.show(this, com.melnetor.common.R.string.common_network_error);
            finish();
            return;
        } else if (workInfos.size() == 0) {
            dismissDialog(loadingDialog);
            return;
        }
        // Clearing both lists means a reload from the continue dialog starts fresh and does not
        // pile up old works.
        imageUris.clear();
        pendingWorks.clear();
        loadWorkImages(workInfos);
    }

    /**
     * Starts one download per work, all at once. The completion check runs when the number of
     * answers equals the list size.
     */
    private void loadWorkImages(List<VoteWorkInfo> workInfos) {
        totalCount = workInfos.size();
        for (final VoteWorkInfo workInfo : workInfos) {
            Glide.with(getApplicationContext()).load(workInfo.getImgUrl()).downloadOnly(
                    new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                            // The URI and its work are added together, so the same index in
                            // imageUris and pendingWorks refers to the same work.
                            imageUris.add(Uri.fromFile(resource));
                            pendingWorks.add(workInfo);

                            ++loadedCount;
                            updateLoadProgress();
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            ++loadedCount;
                            updateLoadProgress();
                            super.onLoadFailed(e, errorDrawable);
                        }

                        private void updateLoadProgress(){
                            if (loadedCount == totalCount) {
                                // If every download failed, nothing can be voted on, so the screen
                                // closes with a network error.
                                if ( imageUris.size() <= 0 ){
                                    showNetworkErrorAndFinish();
                                    finish();
                                    return;
                                }
                                // On a reload the previous VoteView is removed, so only one stack
                                // is attached.
                                if(voteView!=null){
                                    rootLayout.removeView(voteView);
                                }
                                if (appGlobals.getInt("guide") == 0) {
                                    onGuideShown();
                                }
                                dismissDialog(loadingDialog);
                                voteView = new VoteView(VoteActivity.this, null);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.BELOW, R.id.top_line);
                                layoutParams.addRule(RelativeLayout.ABOVE, R.id.layout_bottom_bar);
                                rootLayout.addView(voteView, layoutParams);
                                // pad the list with three repeated entries for the card stack
                                for( int i = 0; i < 3; i++ ) {
                                    // The index is clamped to the last element while the list
                                    // grows. For [a, b] this appends a, b, a to give [a, b, a, b,
                                    // a], and for [a] it gives [a, a, a, a]. pendingWorks is not
                                    // padded.
                                    int index = (i < imageUris.size() - 1) ? i : imageUris.size() - 1;
                                    imageUris.add(imageUris.get(index));
                                }
                                voteView.setCallback(voteViewCallback);
                                voteView.setUriList(imageUris);
                                // Takes the first pending work, matching the first card.
                                showNextWork();

                                // While the guide animation is visible the stack stays hidden;
                                // onAnimationEnd in maybeShowAnimation shows it again.
                                if (bootAnimationView.getVisibility() == View.VISIBLE) {
                                    voteView.setVisibility(View.INVISIBLE);
                                    bootAnimationView.bringToFront();
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Uses a plain Toast instead of ToastUtil.
     */
    private void showNetworkErrorAndFinish() {
        Toast.makeText(this, com.melnetor.common.R.string.common_network_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onGuideShown() {
    }

    @Override
    public void onLoadingChanged(boolean loading) {
    }

    VoteView.VoteViewCallback voteViewCallback = new VoteView.VoteViewCallback() {
        @Override
        public void onLike() {
            // The vote and the heart animation are queued through handler instead of running
            // inside VoteView's callback.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    submitVote(currentWork);
                    likeHeart.playAnimation();
                }
            });

        }

        @Override
        public void onUnlike() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    rejectWork();
                    unlikeHeart.playAnimation();
                }
            });

        }

        @Override
        public void onVoteLimit() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    unlikeHeart.setClickable(false);
                    likeHeart.setClickable(false);
                    showContinueDialog();
                }
            });

        }

        // Unlike the other callbacks, this one runs directly without posting.
        @Override
        public void onEnableVote() {
            unlikeHeart.setClickable(true);
            likeHeart.setClickable(true);
        }
    };

    /**
     * Only a non-null work is voted for and advanced; a null currentWork makes a like do nothing.
     */
    private void submitVote(VoteWorkInfo workInfo) {
        if (workInfo != null) {
            votePresenter.vote(workInfo.getWorkId());
            showNextWork();
            Map<String, String> param = new HashMap<>();
            param.put("select","yes");
            AnalyticsLogger.logEvent(this.getApplicationContext(), "challengeActivity_votepage_operate", param);
        }
    }

    /**
     * Moves on without any presenter call, so an unlike is recorded only in analytics.
     */
    private void rejectWork() {
        showNextWork();
        Map<String, String> param = new HashMap<>();
        param.put("select","no");
        AnalyticsLogger.logEvent(this.getApplicationContext(), "challengeActivity_votepage_operate", param);
    }

    /**
     * Any earlier dialog is dismissed first, so only one continue dialog is open at a time.
     */
    private synchronized void showContinueDialog() {
        dismissDialog(continueDialog);
        continueDialog = DialogFactory.createConfirmDialog(this, com.melnetor.common.R.string.text_bct_continue_vote, com.melnetor.common.R.string.text_bct_submit,
                com.melnetor.common.R.string.text_bct_vote_fillimit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Because the flag is cleared before dismissing, dismissListener keeps the
                        // activity open; showLoadingDialog then fetches a new batch of works.
                        finishOnDismiss = false;
                        dismissDialog(continueDialog);
                        showLoadingDialog();
                        Map<String, String> param = new HashMap<>();
                        param.put("button_click","continue_button");
                        AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_continueVote_operate", param);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is not dismissed here, so the flag stays false until it
                        // closes, and returning from the gallery does not finish the screen.
                        finishOnDismiss = false;
                        Intent intent = CommonUtil.getPickIntent(CommonUtil.TYPE.GALLERY);
                        intent.setClass(VoteActivity.this, GalleryActivity.class);
                        startActivityForResult(intent, 257);
                        Map<String, String> param = new HashMap<>();
                        param.put("button_click","post_button");
                        AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_continueVote_operate", param);
                    }
                });

        continueDialog.setOnDismissListener(dismissListener);

        // If show throws, the error is printed and the show event is still logged.
        try {
            continueDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> param = new HashMap<>();
        param.put("show","show");
        AnalyticsLogger.logEvent(this.getApplicationContext(), "challengeActivity_continueVote_operate", param);
    }

    // finishes the activity unless a dialog button cleared the flag; the flag is then reset
    DialogInterface.OnDismissListener dismissListener  = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if(finishOnDismiss) finish();
            if(!finishOnDismiss) finishOnDismiss = true;
        }
    };

    /**
     * An empty queue leaves currentWork on the last work, because the padded cards have no works
     * of their own.
     */
    private void showNextWork() {
        if (pendingWorks == null || pendingWorks.size() == 0) {
            return;
        }

        currentWork = pendingWorks.remove(0);
        boolean isInstagram = !TextUtils.isEmpty(currentWork.getInstagramId());
        // The button drawable switches to the disabled one when the work has no instagramId.
        instagramImage.setImageResource(isInstagram ? R.drawable.ic_bct_detail_ins_large_selector
                : R.drawable.ic_bct_detail_ins_large_disable);
    }

    /**
     * Resets loadedCount before each fetch. totalCount keeps its old value until loadWorkImages
     * replaces it.
     */
    private void showLoadingDialog() {
        loadedCount = 0;
        loadingDialog = DialogFactory.createLoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        votePresenter.reset();
        votePresenter.loadVoteWorks();
    }

    private void openInstagram(String instagramId) {
        CommonUtil.openInstagram(this, instagramId);
    }

    /**
     * A custom Toast view, placed 10dp above the bottom bar by using the bar's current height as
     * the vertical offset.
     */
    private void showBottomToast(int stringId) {
        TextView textView = new TextView(this);
        textView.setText(stringId);
        textView.setGravity(Gravity.CENTER);
        textView.setHeight(DensityUtil.dpToPx(getApplicationContext(), 30));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundResource(R.drawable.shape_toast_alpha_blackbg);
        int paddingH = DensityUtil.dpToPx(getApplicationContext(), 10);
        textView.setPadding(paddingH, 0, paddingH, 0);

        Toast toast = new Toast(this);
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                findViewById(R.id.layout_bottom_bar).getHeight() + DensityUtil.dpToPx(getApplicationContext(), 10));
        toast.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }

            case R.id.iv_instgramid_large: {
                AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_votepage_follow_click");
                // Without a current work or an id, a bottom toast is shown instead of opening the
                // profile.
                if (currentWork == null || TextUtils.isEmpty(currentWork.getInstagramId())) {
                    showBottomToast(com.melnetor.common.R.string.text_bct_no_instagram_alter);
                } else {
                    openInstagram(currentWork.getInstagramId());
                }
                break;
            }

            case R.id.iv_unlike: {
                if(NetworkUtil.isConnected()){
                    // The swipe only starts while the view is idle and allows voting, and only
                    // then does the current work move on, so it stays the card shown.
                    if(null != voteView && !voteView.isAnimating() && voteView.canVote()){
                        voteView.swipeUnlike();
                        unlikeHeart.playAnimation();
                        rejectWork();
                    }
                }
                break;
            }

            case R.id.iv_like: {
                // Offline taps are ignored with no message; the same guard applies to unlike.
                if(NetworkUtil.isConnected()) {
                    if(null != voteView && !voteView.isAnimating() && voteView.canVote()){
                        voteView.swipeLike();
                        likeHeart.playAnimation();
                        submitVote(currentWork);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 257 and 258 share one path: the picked image is resolved to a file path and
                // passed as img_path to JoinActivity, whose result comes back as 259.
                case 257:
                case 258:
                    if (data != null && data.getData() != null) {
                        final Intent intent = new Intent(this, JoinActivity.class);
                        // 根据URI获取File路径
                        Uri uri = data.getData();
                        String path = FilePathUtil.getPathFromUri(this, uri);// 根据URI获取File路径
                        // When FilePathUtil.getPathFromUri returns null, it is tried once more. If the
                        // path is still empty, JoinActivity is not started.
                        if (path == null) {
                            path = FilePathUtil.getPathFromUri(this, uri);
                        }
                        if (!TextUtils.isEmpty(path)) {
                            intent.putExtra("img_path", path);
                            startActivityForResult(intent, 259);
                        }
                    }
                    break;
                case 259:
                    // After a successful join, worksChanged is set and this screen closes.
                    appGlobals.worksChanged = true;
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    private View bootAnimationView;
    /**
     * Closes the loading dialog while the guide animation plays on bootAnimationView, then writes
     * false to the vote_animation_new setting.
     */
    private void maybeShowAnimation() {
        if (AppConfig.getInstance().shouldShowVoteAnimation()) {
            dismissDialog(loadingDialog);
            new VoteGuideAnimation(getApplicationContext(), bootAnimationView, new VoteGuideAnimation.AnimationCallback() {
                @Override
                public void onAnimationEnd() {
                    // If downloads are still pending, a new loading dialog is created so that
                    // updateLoadProgress has one to dismiss when loading finishes.
                    if ( loadedCount != totalCount){
                        loadingDialog = DialogFactory.createLoadingDialog(VoteActivity.this);
                        loadingDialog.setCanceledOnTouchOutside(false);
                    }
                    if ( voteView != null ){
                        voteView.setVisibility(View.VISIBLE);
                    }
                }
            });
            AppConfig.getInstance().putBoolean("vote_animation_new", false);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.melnetor.beautycontest.VoteActivity");//performance
        super.onResume();
        AnalyticsLogger.startTiming("challengeActivity_vote_time");
    }

    @Override
    protected void onPause() {
		super.onPause();
		AnalyticsLogger.endTiming(this.getApplicationContext(), "challengeActivity_vote_time");
    }

    @Override
    protected void onStart() {

        AppStartTrace.setLauncherActivityOnStartTime("com.melnetor.beautycontest.VoteActivity");//performance

        super.onStart();

    }

    /**
     * Four guide description strings, in order from desc0 to desc3.
     */
    private int guideDescIds[] = new int[] {
            com.melnetor.common.R.string.text_bct_guide_desc0,
            com.melnetor.common.R.string.text_bct_guide_desc1,
            com.melnetor.common.R.string.text_bct_guide_desc2,
            com.melnetor.common.R.string.text_bct_guide_desc3,
    };
}
