/*
 * VoteView keeps the pictures in uris and index, the position in that list of the picture on the
 * top card (cards[0]), while bindCards fills the three views from index onward. A drag in
 * onTouchEvent and a call to swipeLike or swipeUnlike both lead to swipe. swipe flies cards[0] off
 * screen, moves it back, advances index and rebinds, so the same view objects stay in place and
 * only their pictures move up. The animating flag makes touch and further swipes wait until the
 * fly-out ends, and canVote gates both.
 */
package com.melnetor.beautycontest.voteview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnetor.util.BitmapUtil;

import java.util.List;

/**
 * A stack of three picture cards. The top card is dragged right to like or left to skip (the
 * callback is told), or flown out by swipeLike/swipeUnlike (the caller votes itself). The last
 * three pictures of the list only fill the stack under the last real card and are never voted:
 * once the real cards are used up the callback gets onVoteLimit; a new list enables voting again.
 */
public class VoteView extends FrameLayout {
    /**
     * canVote keeps index below uris.size() - 3, so only the last three pictures are never voted.
     * With 10 pictures, indices 0 to 6 are votable; after the vote on 6, index is 7, onVoteLimit
     * fires and the cards show pictures 7, 8 and 9.
     */
    private static final int PADDING_CARDS = 3;
    private static final long SWIPE_MS = 300;

    public interface VoteViewCallback {
        void onLike();

        void onUnlike();

        void onVoteLimit();

        void onEnableVote();
    }

    /**
     * cards[0] is the top card and cards[2] the bottom one. Only cards[0] is ever dragged or flown
     * out.
     */
    private ImageView[] cards = new ImageView[3];
    private List<Uri> uris = null;
    /**
     * This is the list position of the picture on cards[0]; cards[i] shows uris[index + i].
     */
    private int index = 0;
    /**
     * This is true from the start of a fly-out until its end listener has rebound the cards. It
     * blocks touch and swipe so that index moves by exactly one per animation.
     */
    private boolean animating = false;
    private VoteViewCallback callback = null;
    /**
     * This is the x of ACTION_DOWN; every later dx of the gesture is measured from it.
     */
    private float downX;

    public VoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The margin is 16dp. Card i is scaled down by 5% per level and shifted down by i margins:
        // the bottom card (i = 2) has scale 0.9 and sits 32dp lower, inside the 48dp bottom
        // margin.
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        // the bottom card is added first so that cards[0] lies on top
        for (int i = cards.length - 1; i >= 0; i--) {
            ImageView card = new ImageView(context);
            card.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.setBackgroundColor(Color.WHITE);
            card.setScaleX(1f - 0.05f * i);
            card.setScaleY(1f - 0.05f * i);
            card.setTranslationY(margin * i);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.setMargins(margin, margin, margin, margin * 3);
            addView(card, lp);
            cards[i] = card;
        }
    }

    public void setCallback(VoteViewCallback callback) {
        this.callback = callback;
    }

    /**
     * The list is kept as given, not copied, and the stack restarts at its first picture.
     * onEnableVote fires only when the list has more than three pictures. For an empty or null
     * list, nothing fires and every card becomes invisible.
     */
    public void setUriList(List<Uri> uris) {
        this.uris = uris;
        index = 0;
        bindCards();
        if (canVote() && callback != null) {
            callback.onEnableVote();
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * With 4 pictures at index 0, the check is 0 < 1, so exactly one vote is allowed.
     */
    public boolean canVote() {
        return uris != null && index < uris.size() - PADDING_CARDS;
    }

    public void swipeLike() {
        swipe(true, false);
    }

    public void swipeUnlike() {
        swipe(false, false);
    }

    /**
     * notify is true only for a finished drag, so the callback hears onLike or onUnlike before the
     * card leaves. The public swipeLike and swipeUnlike pass false.
     */
    private void swipe(final boolean like, boolean notify) {
        if (!canVote() || animating) {
            return;
        }
        animating = true;
        if (notify && callback != null) {
            if (like) {
                callback.onLike();
            } else {
                callback.onUnlike();
            }
        }
        final View top = cards[0];
        // The distance is 1.5 times the larger of the view width and the screen width, so the card
        // leaves the screen entirely, rotated or not.
        float distance = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels) * 1.5f;
        ObjectAnimator out = ObjectAnimator.ofFloat(top, "translationX", like ? distance : -distance).setDuration(SWIPE_MS);
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The flown-out view is reused as the new top card, so its drag offset and
                // rotation must be cleared before bindCards loads the next picture into it.
                top.setTranslationX(0);
                top.setRotation(0);
                index++;
                bindCards();
                animating = false;
                // This is checked after index++, so it fires right after the last real card is
                // voted.
                if (!canVote() && callback != null) {
                    callback.onVoteLimit();
                }
            }
        });
        out.start();
    }

    /**
     * All three pictures are decoded again on every call, so each vote decodes three files.
     * Positions past the end of the list hide their card instead.
     */
    private void bindCards() {
        for (int i = 0; i < cards.length; i++) {
            int k = index + i;
            if (uris != null && k < uris.size()) {
                cards[i].setImageBitmap(BitmapUtil.decodeFile(uris.get(k).getPath(), 1024, 1024));
                cards[i].setVisibility(View.VISIBLE);
            } else {
                cards[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When voting is off, returning false refuses ACTION_DOWN, so the rest of the gesture
        // never arrives here.
        if (!canVote() || animating) {
            return false;
        }
        View top = cards[0];
        // On ACTION_DOWN this dx still uses the previous gesture's downX, but that case ignores
        // it.
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                top.setTranslationX(dx);
                // The tilt grows to 20 degrees at a drag of one full width. For example, width
                // 1000 and dx 250 give 5 degrees. Math.max(1, ...) avoids dividing by zero before
                // layout.
                top.setRotation(20f * dx / Math.max(1, getWidth()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag past a quarter of the width votes, right for like and left for skip.
                // ACTION_CANCEL is handled like ACTION_UP, so a cancelled long drag still votes.
                if (Math.abs(dx) > getWidth() / 4f) {
                    swipe(dx > 0, true);
                } else {
                    // A shorter drag springs the card back over 200 ms without voting.
                    top.animate().translationX(0).rotation(0).setDuration(200);
                }
                return true;
            default:
                return false;
        }
    }
}
