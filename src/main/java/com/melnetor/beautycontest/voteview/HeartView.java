package com.melnetor.beautycontest.voteview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.taldetix.autostamper.R;

/**
 * The vote screen's heart button: mode 1 is the like heart, mode 2 the skip heart. It pulses when
 * a vote or a skip is made.
 */
public class HeartView extends ImageView {

    public HeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        setImageResource(mode == 1 ? R.drawable.ic_bct_heart_like : R.drawable.ic_bct_heart_unlike);
    }

    public void playAnimation() {
        AnimatorSet pulse = new AnimatorSet();
        pulse.playTogether(ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.3f, 1f),
                ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.3f, 1f));
        pulse.setDuration(300);
        pulse.start();
    }
}
