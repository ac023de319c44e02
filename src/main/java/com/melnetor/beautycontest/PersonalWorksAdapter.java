/*
 * Shows a user's contest works in a grid of cells sized two per row at a 3:4 aspect, each with the
 * image, the likes count and the defeat percentage. The adapter has two modes. In NORMAL a tap
 * passes the position to WorksCallback, and a long press switches to DELETE. In DELETE a tap
 * toggles the work in selectedWorks and reports the new count through SelectionListener.
 * setStatus(NORMAL) clears the selection, and binding the last item of a list of six or more calls
 * onReachEnd.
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
import com.melnetor.common.R;
import com.melnetor.util.AppUtil;
import com.ufotosoft.common.utils.url.UrlUtil;

import java.util.ArrayList;
import java.util.List;

public class PersonalWorksAdapter extends RecyclerView.Adapter {
    private Context context = null;
    private List<DetailWorkInfo> works = null;
    /**
     * Works picked in DELETE mode. They are looked up and removed with contains and remove, so
     * matching follows DetailWorkInfo's equals.
     */
    private List<DetailWorkInfo> selectedWorks = new ArrayList<>();
    /**
     * Format string loaded once in the constructor and filled with each work's defeat percentage.
     */
    private String defeatTextFormat = null;
    STATUS status = STATUS.NORMAL;
    private SelectionListener selectionListener = null;
    private WorksCallback clickListener = null;

    public void setClickListener(WorksCallback clickListener) {
        this.clickListener = clickListener;
    }

    enum STATUS {
        NORMAL,
        DELETE
    }

    public PersonalWorksAdapter(Context context, List<DetailWorkInfo> works) {
        this.context = context;
        this.works = works;
        defeatTextFormat = context.getResources().getString(R.string.text_bct_defeat_percent);
    }

    public List<DetailWorkInfo> getSelectedWorks() {
        return selectedWorks;
    }

    public STATUS getStatus() {
        return status;
    }

    /**
     * Rebinds every row so that the selection marks appear or clear for the new mode.
     */
    public void setStatus(STATUS status) {
        this.status = status;
        if (status == STATUS.NORMAL) {
            selectedWorks.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Stores the given list itself. selectedWorks is left unchanged.
     */
    public void setWorks(List<DetailWorkInfo> works) {
        this.works = works;
        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface SelectionListener {
        void onSelectedCountChanged(int count);
        void onReachEnd();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image = null;
        TextView likesText = null;
        TextView defeatText = null;
        View selectView = null;

        public ItemViewHolder(View view,ImageView image, TextView likesText, TextView defeatText,View selectView) {
            super(view);
            this.image = image;
            this.likesText = likesText;
            this.defeatText = defeatText;
            this.selectView = selectView;
        }
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // The view is inflated without a parent, and applyItemSize then gives it RecyclerView
        // layout params explicitly.
        View view = LayoutInflater.from(context).inflate(com.taldetix.autostamper.R.layout.layout_personalwork_small_item, null);

        ImageView imageView = (ImageView) view.findViewById(com.taldetix.autostamper.R.id.iv_content);
        TextView likesText = (TextView) view.findViewById(com.taldetix.autostamper.R.id.tv_likes);
        TextView defeatText = (TextView)view.findViewById(com.taldetix.autostamper.R.id.tv_defeat);
        View selectView = view.findViewById(com.taldetix.autostamper.R.id.view_select);
        applyItemSize(context, view);
        return new ItemViewHolder(view,imageView, likesText, defeatText,selectView);
    }

    /**
     * Cell width splits the screen width, less 2.5 margins, between two columns, and the height is
     * width / 0.75. Example: margin 16 gives 40; (1080 - 40) / 2 = 520 wide; 520 / 0.75 = 693 tall
     * after truncation.
     */
    public Point computeItemSize(){
        int cellMargin = (int)context.getResources().getDimension(com.melnetor.makeup.R.dimen.activity_horizontal_margin);
        int itemSpaces = cellMargin * 5 / 2;
        int cellWidth = (context.getResources().getDisplayMetrics().widthPixels - itemSpaces) / 2;
        float sizeRatio = 3 / 4f;
        int cellHeight = (int)(cellWidth / sizeRatio);
        return new Point(cellWidth, cellHeight);
    }

    /**
     * Uses the same arithmetic as computeItemSize and applies the result as the view's layout
     * params.
     */
    public static void applyItemSize(Context context, View view){
        int cellMargin = (int)context.getResources().getDimension(com.melnetor.makeup.R.dimen.activity_horizontal_margin);
        int itemSpaces = cellMargin * 5 / 2;
        int cellWidth = (context.getResources().getDisplayMetrics().widthPixels - itemSpaces) / 2;
        float sizeRatio = 3 / 4f;
        int cellHeight = (int)(cellWidth / sizeRatio);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(cellWidth, cellHeight);
        view.setLayoutParams(params);
    }

    public void bindItem(final ItemViewHolder holder, final int position) {
        if (null == holder.image) {
            return;
        }
        final DetailWorkInfo work = works.get(position);
        String url = UrlUtil.resolveImageUrl(work.getImgUrl(), context);

        Glide.with(context).load(url).placeholder(com.taldetix.autostamper.R.drawable.ic_browse_default_34).diskCacheStrategy
                (DiskCacheStrategy
                .ALL).into(holder.image);

        if (defeatTextFormat != null) {
            holder.defeatText.setText(String.format(defeatTextFormat, work.getDefeatPercent()));
        }
        holder.likesText.setText(AppUtil.formatCount(work.getLikesCount()));
        // Recycled holders are reset here. The mark shows only in DELETE mode and only for
        // selected works.
        if (status == STATUS.DELETE && selectedWorks.contains(work)) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (status) {
                    case DELETE:
                        // The mark's current visibility serves as the selection state for the
                        // toggle.
                        if (holder.selectView.getVisibility() == View.VISIBLE) {
                            holder.selectView.setVisibility(View.GONE);
                            selectedWorks.remove(work);
                        } else {
                            holder.selectView.setVisibility(View.VISIBLE);
                            if (!selectedWorks.contains(work))
                                selectedWorks.add(work);
                        }
                        if (selectionListener != null) {
                            selectionListener.onSelectedCountChanged(selectedWorks.size());
                        }
                        break;
                    case NORMAL:
                        if (clickListener != null){
                            // Passes the constant 1 and the position captured when this row was
                            // bound.
                            clickListener.onWorkClick(1,position);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press in DELETE mode does nothing. Otherwise it enters DELETE with the
                // pressed work preselected and rebinds every row so the marks appear.
                if (status != STATUS.DELETE) {
                    status = STATUS.DELETE;
                    if (!selectedWorks.contains(work)) {
                        selectedWorks.add(work);
                    }
                    if (selectionListener != null) {
                        selectionListener.onSelectedCountChanged(selectedWorks.size());
                    }
                    notifyDataSetChanged();
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });


        // Only the last position of a list that holds at least six works triggers onReachEnd, and
        // it does so each time that row is bound.
        if (position == works.size() - 1 && works.size() >= 6) {
            if (selectionListener != null) {
                selectionListener.onReachEnd();
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items.
        return works == null ? 0 :works.size();
    }
}
