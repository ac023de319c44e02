/*
 * Wires up the children of the inflated share layout in onFinishInflate: a horizontal channel list
 * built from three parallel arrays, rows that forward fixed message codes to a Handler, two direct
 * share buttons and a rating button. Every share path ends in shareImage. It builds an image
 * ACTION_SEND from what setShareInfo stored and lets ShareUtil.share target the channel's app when
 * it is installed, else the chooser. release detaches the adapter and drops the handler, after
 * which no message is posted.
 */
package com.ufotosoft.share.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnetor.util.AppUtil;
import com.ufotosoft.share.R;
import com.ufotosoft.share.util.ShareUtil;

import java.io.File;

/**
 * The share screen's body (its children come from the share layout): the list of share channels,
 * the continue buttons' row, the banners and the ad area. Its taps that leave the share screen are
 * posted to the return handler: 1 back to home, 4 back to the emoji frames, 5 the paywall, and 9
 * when the channel list is laid out and the scroll hint may run.
 */
public class ShareOverlayView extends LinearLayout {

    /** The channels' apps; null is the system chooser. */
    static final String[] CHANNEL_PACKAGES = {"com.instagram.android", "com.facebook.katana",
            "com.whatsapp", "com.facebook.orca", "com.twitter.android", "com.tencent.mm", null};
    /**
     * Parallel to CHANNEL_PACKAGES: index i in each of the three arrays is one channel, and
     * getItemCount uses CHANNEL_PACKAGES.length, so all three must keep the same length and order.
     */
    static final int[] CHANNEL_NAMES = {R.string.share_channel_instagram, R.string.share_channel_facebook,
            R.string.share_channel_whatsapp, R.string.share_channel_messenger, R.string.share_channel_twitter,
            R.string.share_channel_wechat, R.string.share_channel_more};
    static final int[] CHANNEL_ICONS = {R.drawable.share_channel_instagram, R.drawable.share_channel_facebook,
            R.drawable.share_channel_whatsapp, R.drawable.share_channel_messenger, R.drawable.share_channel_twitter,
            R.drawable.share_channel_wechat, R.drawable.share_channel_more};

    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    private Handler returnHandler;
    private int fromActivity;
    private String imagePath;
    private Uri imageUri;
    private View adRootView;

    public ShareOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child lookups happen here rather than in the constructor because the children only exist
     * once inflation has finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = (RecyclerView) findViewById(R.id.share_overlay_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new ChannelAdapter();
        recyclerView.setAdapter(adapter);
        adRootView = findViewById(R.id.share_overlay_ad_root);

        // The codes are bound now, but the handler is read on each tap, so setReturnHandler may be
        // called later.
        sendOnClick(R.id.linearlayout_floaticon, 1);
        sendOnClick(R.id.share_propaganda_imageview, 4);
        sendOnClick(R.id.linearlayout_invite_ads, 5);
        findViewById(R.id.share_overlay_button_facebook).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 is the same entry as the list's second item, so this button and that
                // item share one target.
                shareImage(CHANNEL_PACKAGES[1]);
            }
        });
        findViewById(R.id.share_overlay_button_whatsapp).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage(CHANNEL_PACKAGES[2]);
            }
        });
        findViewById(R.id.share_overlay_ratingus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Precondition: the view's context must be an Activity, otherwise this cast throws
                // ClassCastException.
                AppUtil.showRateDialog((Activity) getContext(), false);
            }
        });
    }

    private void sendOnClick(int id, final int what) {
        findViewById(id).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no handler set, or after release, the tap does nothing.
                if (returnHandler != null) {
                    returnHandler.sendEmptyMessage(what);
                }
            }
        });
    }

    public void setFromActivity(int fromActivity) {
        this.fromActivity = fromActivity;
    }

    public void setReturnHandler(Handler handler) {
        returnHandler = handler;
    }

    public void setShareInfo(String path, Uri uri) {
        imagePath = path;
        imageUri = uri;
    }

    /** With the guide on, message 9 is posted once the channel list has been laid out. */
    public void setScrollGuideEnabled(boolean enabled) {
        if (enabled) {
            // Passing false posts nothing and cancels nothing, so a runnable queued by an earlier
            // true still sends 9 unless release ran first.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (returnHandler != null) {
                        returnHandler.sendEmptyMessage(9);
                    }
                }
            });
        }
    }

    /** Compact (a trimmed overlay) centres what is left vertically. */
    public void updateLayout(boolean compact) {
        setGravity(compact ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        requestLayout();
    }

    public View getAdRootView() {
        return adRootView;
    }

    public void release() {
        // Detaching the adapter drops the channel views; clearing the handler makes later taps and
        // a scroll-guide runnable still queued send nothing.
        recyclerView.setAdapter(null);
        returnHandler = null;
    }

    /** Sends the picture (its uri, else its file) to the channel's app, or to the chooser. */
    void shareImage(String packageName) {
        Uri uri = imageUri;
        // The uri set by setShareInfo wins. The path is used only when there is no uri, and with
        // neither, EXTRA_STREAM is null.
        if (uri == null && imagePath != null) {
            uri = Uri.fromFile(new File(imagePath));
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // A null packageName (the last channel), or an app that is not installed, sends the intent
        // through the chooser with a null title.
        ShareUtil.share(getContext(), send, packageName, null);
    }

    private class ChannelAdapter extends RecyclerView.Adapter<ChannelHolder> {
        @Override
        public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChannelHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_share_channel, parent, false));
        }

        @Override
        public void onBindViewHolder(ChannelHolder holder, final int position) {
            holder.icon.setImageResource(CHANNEL_ICONS[position]);
            holder.name.setText(CHANNEL_NAMES[position]);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareImage(CHANNEL_PACKAGES[position]);
                }
            });
        }

        @Override
        public int getItemCount() {
            return CHANNEL_PACKAGES.length;
        }
    }

    /**
     * Holds the icon and name views, found once per inflated item, so binding skips the lookups.
     */
    private static class ChannelHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ChannelHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.share_channel_icon);
            name = (TextView) itemView.findViewById(R.id.share_channel_name);
        }
    }
}
