/*
 * The adapter gives the grid one cell per position, whose icon and name both come from
 * position-indexed arrays. getItem returns the localised channel name and getItemId the position,
 * so a click handler tells channels apart by position alone. Cells are reused whenever the grid
 * hands one back.
 */
package com.melnetor.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetix.autostamper.R;

/**
 * The contest's share grid: Facebook, WhatsApp and "more", in ShareDispatcher's channel order.
 */
public class ShareAdapter extends BaseAdapter {

    /**
     * NAMES and ICONS are parallel: the same index is the same channel, so a new channel needs an
     * entry in both, at the same place.
     */
    private static final int[] NAMES = {R.string.share_channel_facebook, R.string.share_channel_whatsapp,
            R.string.share_channel_more};
    private static final int[] ICONS = {R.drawable.share_channel_facebook, R.drawable.share_channel_whatsapp,
            R.drawable.share_channel_more};

    private final Context context;

    public ShareAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count comes from NAMES alone, so ICONS must be at least as long.
        return NAMES.length;
    }

    @Override
    public Object getItem(int position) {
        return context.getString(NAMES[position]);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which is what identifies the channel.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell still shows its old channel, so both the icon and the name are set again
        // below.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_share_channel, parent, false);
        }
        ((ImageView) view.findViewById(R.id.share_channel_icon)).setImageResource(ICONS[position]);
        ((TextView) view.findViewById(R.id.share_channel_name)).setText(NAMES[position]);
        return view;
    }
}
