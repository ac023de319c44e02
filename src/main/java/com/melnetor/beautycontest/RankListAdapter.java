/*
 * Shows DetailWorkInfo entries as ranked image cards in a RecyclerView. createItemHolder inflates
 * one card layout and sizes it to about half the screen width with a 3:4 width-to-height shape.
 * bindItem loads the work image with Glide, shows the formatted likes count and marks the rank,
 * either with one of three top icons or with a shared icon plus an ordinal text. Image taps go to
 * the WorksCallback set through setItemClickListener, along with the item position.
 */
package com.melnetor.beautycontest;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melnetor.beautycontest.model.infos.DetailWorkInfo;
import com.melnetor.beautycontest.ui.adapter.listener.WorksCallback;
import com.melnetor.util.AppUtil;
import com.melnetor.util.DensityUtil;
import com.taldetix.autostamper.R;

import java.util.List;

public class RankListAdapter extends RecyclerView.Adapter {

    private Context context = null;
    private List<DetailWorkInfo> details = null;

    /**
     * Indices 0 to 2 belong to the first three positions; the last entry is shared by every later
     * position.
     */
    private int[] rankIcons = new int[]{
            R.drawable.ic_rank_1st,
            R.drawable.ic_rank_2nd,
            R.drawable.ic_rank_3rd,
            R.drawable.ic_rank_others,
    };

    /**
     * The list is kept as given, and getItemCount treats a null list as empty.
     */
    public RankListAdapter(Context context, List<DetailWorkInfo> details) {
        this.context = context;
        this.details = details;
    }

    /**
     * Keeps the looked-up child views so bindItem does not search the layout again for each bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView contentImage = null;
        ImageView topRankIcon = null;
        ImageView afterThreeRankIcon = null;
        TextView likesText = null;
        TextView rankText = null;

        public ItemViewHolder(View convertView, ImageView contentImage,
                              TextView likesText, TextView rankText,
                              ImageView topRankIcon, ImageView afterThreeRankIcon) {
            super(convertView);
            this.contentImage = contentImage;
            this.likesText = likesText;
            this.rankText = rankText;
            this.topRankIcon = topRankIcon;
            this.afterThreeRankIcon = afterThreeRankIcon;
        }
    }

    /**
     * Every view type gets the same layout, so viewType is not used. applyItemSize replaces the
     * inflated view's layout params with the fixed card size.
     */
    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.layout_ranklist_small_item, null);
        ImageView contentImage = (ImageView) convertView.findViewById(R.id.iv_content);
        TextView likesText = (TextView) convertView.findViewById(R.id.tv_likes);
        TextView rankText = (TextView) convertView.findViewById(R.id.tv_rank);
        ImageView afterThreeRankIcon = (ImageView) convertView.findViewById(R.id.iv_rank_afterthree);
        ImageView topRankIcon = (ImageView) convertView.findViewById(R.id.iv_rank_topthree);
        ItemViewHolder holder = new ItemViewHolder(
                convertView, contentImage, likesText, rankText, topRankIcon, afterThreeRankIcon);
        applyItemSize(context, convertView);
        return holder;
    }

    /**
     * widthReserved is 16dp * 5 / 2, and colWidth is half of what is left of the screen plus 12dp.
     * For example, if dpToPx gives 32 and 24 on a 720-pixel screen, 80 is reserved, colWidth is
     * 320 + 24 = 344, and the height is 344 / 0.75 = 458.67, truncated to 458.
     */
    public Point computeItemSize() {
        int widthReserved = DensityUtil.dpToPx(context, 16) * 5 / 2;
        int colWidth = (context.getResources().getDisplayMetrics().widthPixels - widthReserved) / 2 + DensityUtil.dpToPx(context, 12);
        return new Point(colWidth,  (int) (colWidth / 0.75f));
    }

    /**
     * Uses the same formula as computeItemSize, so the two must change together for
     * computeItemSize to report the size cards really get.
     */
    public void applyItemSize(Context context, View convertView) {
        int widthReserved = DensityUtil.dpToPx(context, 16) * 5 / 2;
        int colWidth = (context.getResources().getDisplayMetrics().widthPixels - widthReserved) / 2 + DensityUtil.dpToPx(context, 12);
        convertView.setLayoutParams(new RecyclerView.LayoutParams(colWidth, (int) (colWidth / 0.75f)));
    }

    /**
     * If the content image view is missing, nothing is bound. The click listener captures the
     * position at bind time and always reports 0 as the first argument.
     */
    public void bindItem(ItemViewHolder holder, final int position) {
        if(null == holder.contentImage) return;
        final DetailWorkInfo detailWorkInfo = details.get(position);
        String finalPath = com.ufotosoft.common.utils.url.UrlUtil.resolveImageUrl(detailWorkInfo.getImgUrl(), context);
        Glide.with(context).load(finalPath).placeholder(R.drawable.ic_browse_default_34).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.contentImage);
        holder.contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    itemClickListener.onWorkClick(0, position);
                }
            }
        });
        holder.likesText.setText(AppUtil.formatCount(detailWorkInfo.getLikesCount()));

        // Positions 3 and up use the last icon and show position + 1 as an ordinal, for example
        // position 3 shows "4th" and position 20 shows "21st".
        int index = position < 3 ? position : rankIcons.length - 1;
        int iconResId = rankIcons[index];
        // Both branches set the visibility of all three rank views, because a reused holder may
        // still show the other branch's state.
        if (position < 3) {
            holder.topRankIcon.setImageResource(iconResId);
            holder.topRankIcon.setVisibility(View.VISIBLE);

            holder.afterThreeRankIcon.setVisibility(View.GONE);
            holder.rankText.setVisibility(View.GONE);
        } else {
            holder.afterThreeRankIcon.setImageResource(iconResId);
            holder.topRankIcon.setVisibility(View.GONE);
            holder.afterThreeRankIcon.setVisibility(View.VISIBLE);
            holder.rankText.setVisibility(View.VISIBLE);
            int rank = position + 1;
            // Ranks whose tens digit is 1 always take "th": rank 12 gives 12 % 100 / 10 = 1, so
            // "th", and rank 23 gives "rd".
            String suffix = rank % 100 / 10 == 1 || rank % 10 > 3 ? "th" : new String[]{"th", "st", "nd", "rd"}[rank % 10];
            holder.rankText.setText(rank + suffix);
        }
    }

    @Override
    public int getItemCount() {
        return (null == details) ? 0 : details.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns ItemViewHolder instances.
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * While this is null, image taps do nothing.
     */
    private WorksCallback itemClickListener = null;

    public void setItemClickListener(WorksCallback itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


}
