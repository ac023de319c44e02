/*
 * Fills one reusable row of the makeup list, inflated from makeup_list_item into this layout. bind
 * sets the name, the selected state of the preview, the preview image and the download controls
 * for one item. A remote item's preview is fetched from its URL with Glide, and any other item's
 * preview is decoded from the THUMB file under its path. The three public setters let download
 * code change the icon, bar and progress in place between binds.
 */
package com.taldetix.autostamper.makeup.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.makeup.model.MakeupItem;
import com.taldetix.autostamper.makeup.model.RemoteMakeupItem;

import java.io.IOException;
import java.io.InputStream;

/** One entry of the makeup list: preview, name, and for a remote item its download state. */
public class MakeListItemView extends RelativeLayout {
    private ImageView thumbView;
    private TextView nameView;
    private ImageView downIcon;
    private ProgressBar progressBar;

    public MakeListItemView(Context context) {
        super(context);
        inflate(context, R.layout.makeup_list_item, this);
        thumbView = (ImageView) findViewById(R.id.iv_makeup_thumb);
        nameView = (TextView) findViewById(R.id.tv_makeup_name);
        downIcon = (ImageView) findViewById(R.id.iv_makeup_download);
        progressBar = (ProgressBar) findViewById(R.id.pb_makeup_download);
    }

    public void bind(MakeupItem item, boolean selected, boolean downloading) {
        nameView.setText(item.getName());
        thumbView.setSelected(selected);
        // Rows are reused, so the old bitmap is cleared first; otherwise a local thumbnail that
        // fails to open would leave the previous item's preview showing.
        thumbView.setImageBitmap(null);
        if (item instanceof RemoteMakeupItem) {
            Glide.with(getContext()).load(((RemoteMakeupItem) item).getThumbUrl()).into(thumbView);
        } else {
            try {
                InputStream in = MakeupItem.open(getContext(), item.getPath() + "/" + MakeupItem.THUMB);
                thumbView.setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (IOException e) {
                // the item shows without a preview
            }
        }
        boolean remote = item instanceof RemoteMakeupItem;
        // A remote item that is not downloading gets the icon; a download in progress gets the bar
        // instead. Remote and downloading gives icon GONE and bar VISIBLE. The bar depends only on
        // the downloading flag.
        setDownIconVisible(remote && !downloading ? View.VISIBLE : View.GONE);
        setProgressDownloadVisible(downloading ? View.VISIBLE : View.GONE);
    }

    public void setDownIconVisible(int visibility) {
        downIcon.setVisibility(visibility);
    }

    public void setProgressDownloadVisible(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /**
     * Goes straight to ProgressBar.setProgress, so the value is read against the bar's maximum.
     */
    public void setDownloadProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
