/*
 * Shows one work at a time from the list passed in the intent, and pages through that list in
 * place. onCreate reads the extras and leaves at once when the list is missing or the position
 * falls outside it. It then wires the views and calls showWork. Each arrow tap moves position by
 * one and calls showWork again, which redraws the picture, likes, rank line and arrows from works
 * and position.
 */
package com.melnetor.beautycontest;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melnetor.beautycontest.model.infos.DetailWorkInfo;
import com.melnetor.util.AppUtil;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.R;
import com.ufotosoft.common.utils.url.UrlUtil;

import java.util.ArrayList;

/**
 * One work of the list the home screen gave ("key_detailinfo", opened at "key_position"): its
 * picture, likes, and its rank ("key_type" 0, the rank list) or defeat percentage (1, the
 * device's own works). The arrows move to the neighbouring works.
 */
public class DetailsActivity extends BaseActivity implements View.OnClickListener {
    private ArrayList<DetailWorkInfo> works = null;
    private int position = 0;
    private int type = 0;

    private ImageView image;
    private TextView likesText;
    private TextView rankText;
    private View prevButton;
    private View nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bct_details);
        works = getIntent().getParcelableArrayListExtra("key_detailinfo");
        position = getIntent().getIntExtra("key_position", 0);
        type = getIntent().getIntExtra("key_type", 0);
        // This check runs before any view is touched, so showWork can rely on works.get(position)
        // existing; the return keeps the rest of onCreate from running after finish.
        if (works == null || position < 0 || position >= works.size()) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_title_center)).setText(com.melnetor.common.R.string.text_bct_ranklist_challenge);
        findViewById(R.id.iv_back).setOnClickListener(this);
        image = (ImageView) findViewById(R.id.iv_detail_image);
        likesText = (TextView) findViewById(R.id.tv_detail_likes);
        rankText = (TextView) findViewById(R.id.tv_detail_rank);
        prevButton = findViewById(R.id.iv_detail_prev);
        nextButton = findViewById(R.id.iv_detail_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        showWork();
    }

    private void showWork() {
        DetailWorkInfo work = works.get(position);
        String url = UrlUtil.resolveImageUrl(work.getImgUrl(), getApplicationContext());
        Glide.with(getApplicationContext()).load(url).placeholder(R.drawable.ic_browse_default_34).into(image);
        likesText.setText(AppUtil.formatCount(work.getLikesCount()));
        // For the rank list the rank is the index plus one, so position 0 shows rank 1; for the
        // device's own works the server's defeat percentage is shown instead.
        rankText.setText(type == 0 ? getString(R.string.text_bct_rank_format, position + 1)
                : getString(R.string.text_bct_defeat_percent, work.getDefeatPercent()));
        // Hiding an arrow at either end keeps position within 0..size-1, since an invisible view
        // takes no clicks; with a single work both arrows are hidden.
        prevButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(position < works.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_detail_prev:
                position--;
                showWork();
                break;
            case R.id.iv_detail_next:
                position++;
                showWork();
                break;
        }
    }
}
