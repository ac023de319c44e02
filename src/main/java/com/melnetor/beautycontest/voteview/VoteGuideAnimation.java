package com.melnetor.beautycontest.voteview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.taldetix.autostamper.R;

/**
 * The vote screen's one-time guide, played on its included guide view: each guide line in turn
 * while the hand swipes a card right (like) and left (skip); then the view hides and the callback
 * is told. init keeps the guide lines for the contest's screens, release drops them.
 */
public class VoteGuideAnimation {
    private static final long STEP_MS = 1200;
    private static String[] guideLines = null;

    public interface AnimationCallback {
        void onAnimationEnd();
    }

    public static void init(Context context) {
        guideLines = new String[]{
                context.getString(com.melnetor.common.R.string.text_bct_guide_desc0),
                context.getString(com.melnetor.common.R.string.text_bct_guide_desc1),
                context.getString(com.melnetor.common.R.string.text_bct_guide_desc2),
                context.getString(com.melnetor.common.R.string.text_bct_guide_desc3),
        };
    }

    public static void release() {
        guideLines = null;
    }

    private final String[] lines;
    private final View guideView;
    private final TextView descText;
    private final View hand;
    private final AnimationCallback callback;
    private int step = 0;

    public VoteGuideAnimation(Context context, View guideView, AnimationCallback callback) {
        if (guideLines == null) {
            init(context);
        }
        this.lines = guideLines;
        this.guideView = guideView;
        this.callback = callback;
        descText = (TextView) guideView.findViewById(R.id.tv_guide_desc);
        hand = guideView.findViewById(R.id.iv_guide_hand);
        guideView.setVisibility(View.VISIBLE);
        guideView.bringToFront();
        playStep();
    }

    private void playStep() {
        if (step >= lines.length) {
            guideView.setVisibility(View.GONE);
            callback.onAnimationEnd();
            return;
        }
        descText.setText(lines[step]);
        // odd steps swipe left (skip), even ones right (like)
        float distance = hand.getResources().getDisplayMetrics().widthPixels / 4f * (step % 2 == 0 ? 1 : -1);
        ObjectAnimator swipe = ObjectAnimator.ofFloat(hand, "translationX", 0f, distance, 0f).setDuration(STEP_MS);
        swipe.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                step++;
                playStep();
            }
        });
        swipe.start();
    }
}
