/*
 * Runs the contest home screen: a campaign banner and description, a tab switch between a
 * two-column ranking grid and the user's own uploaded works, a bottom bar that opens voting or
 * picks a gallery image to upload, and a share menu. RankPresenter fetches data and calls back
 * into onCampaignInfo, onRankList, onPersonalWorks and onWorksDeleted. These fill the shared lists
 * and adapters, then call updateListVisibility and setListHeight to size the non-scrolling grids.
 * An upload runs from the gallery (request 257) through handleImageUri to JoinActivity (request
 * 259), whose OK result makes reloadWorks refetch personal works from page 1. initViews must run
 * before any presenter callback, because every callback reads the views it stores.
 */
package com.melnetor.beautycontest;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.beautycontest.mvp.presenter.RankPresenter;
import com.melnetor.beautycontest.model.infos.CampaignInfo;
import com.melnetor.beautycontest.model.infos.DetailWorkInfo;
import com.melnetor.beautycontest.model.infos.PersonalWorkInfo;
import com.melnetor.beautycontest.ui.adapter.listener.WorksCallback;
import com.melnetor.beautycontest.ui.widget.ExpandLayout;
import com.melnetor.beautycontest.ui.widget.TwoLabelBottomLayout;
import com.melnetor.beautycontest.ui.widget.TwoLabelLayout;
import com.melnetor.beautycontest.voteview.VoteGuideAnimation;
import com.melnetor.common.R;
import com.melnetor.event.ShareAdapter;
import com.melnetor.event.ShareDispatcher;
import com.melnetor.event.ShareParams;
import com.melnetor.gallery.GalleryActivity;
import com.melnetor.util.AccessChecker;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.CommonUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.FilePathUtil;
import com.melnetor.util.ObjectCache;
import com.melnetor.util.ScreenUtil;
import com.melnetor.util.ToastUtil;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.taldetix.autostamper.AppGlobals;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.dialog.DialogFactory;
import com.ufotosoft.common.utils.url.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Beauty CT 首页
 */
public class HomePageActivity extends BaseActivity implements View.OnClickListener, HomeView,
        WorksCallback, TwoLabelLayout.TwoLabelListener {
    /**
     * Format string for the "time left" line, loaded in initViews and filled by onCampaignInfo
     * with the formatted end date.
     */
    private String leftTimeFormat = null;
    private RankPresenter presenter = null;
    private ExpandLayout expandLayout = null;
    private RecyclerView rankRecycler = null;
    private RecyclerView personalRecycler = null;
    private TextView descText = null;
    private TwoLabelLayout tabLayout = null;
    private TwoLabelBottomLayout bottomLayout = null;
    private ImageView noRankImage = null;
    private ImageView noWorksImage = null;
    private ImageView bannerImage = null;
    private RankListAdapter rankAdapter = null;
    private PersonalWorksAdapter worksAdapter = null;
    /**
     * One-based page index of the personal works already requested; onReachEnd advances it and
     * reloadWorks resets it to 1.
     */
    private int currentPage = 1;
    private int totalPages = 1; //总页数
    /**
     * Compared against 50 in onLabelChecked to refuse further uploads; it is updated whenever a
     * non-null personal page arrives, even an empty one.
     */
    private int totalCount = 0; //上传作品总数量

    /**
     * Accumulates personal works across all loaded pages; it is the backing list handed to
     * PersonalWorksAdapter and to DetailsActivity.
     */
    private ArrayList<DetailWorkInfo> personalWorks = new ArrayList<>();
    /**
     * Copy of the latest ranking result, kept so that a tap on a rank item can open
     * DetailsActivity with the full list.
     */
    private ArrayList<DetailWorkInfo> rankWorks = new ArrayList<>();

    private String campaignDesc = null;

    private ImageView deleteButton = null;
    private Dialog deleteDialog = null;

    /**
     * Mirrors the campaign's enabled flag; exitDeleteMode and onSelectedCountChanged use it to
     * decide whether the bottom bar should come back or be hidden.
     */
    private boolean campaignEnabled = false;

    private GridView shareGrid;
    private View overlayView;
    private ShareAdapter shareAdapter;
    /**
     * Indexed by share grid position, so the order here must match the order of ShareAdapter's
     * items and the switch in showShareMenu.
     */
    private String[] shareChannels = new String[] {ShareDispatcher.CHANNEL_FACEBOOK, ShareDispatcher.CHANNEL_WHATSAPP, ShareDispatcher.CHANNEL_MORE};
    private String challengeUrl = "http://vote.example/challengeVote.html";

    private TextView getTicketText;
    private ImageView backButton;

    int contentHeight = 0;
    /**
     * Set the first time the bottom bar fades out and never cleared, so only the first disabled
     * campaign info runs the fade.
     */
    boolean hideAnimStarted = false;
    /**
     * Held so that a later enabled campaign info can cancel a fade that is still running and
     * restore the bar.
     */
    ObjectAnimator hideAnimator = null;
    private TextView ticketButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace start time is recorded before super.onCreate so that the base class setup
        // falls inside the measured interval.
        AppStartTrace.setLauncherActivityOnCreateTime("com.melnetor.beautycontest.HomePageActivity");
        preCreateFlag = true;
        super.onCreate(savedInstanceState);

        Uri imageUri = getIntent().getData();

        // Without a network the activity finishes without setting a layout or creating the
        // presenter, which is why onDestroy checks presenter for null.
        if (!com.melnetor.util.AppUtil.isNetworkConnected(this)) {
            ToastUtil.show(this, R.string.common_network_error);
            finish();
        } else {
            // The slow-network warning is skipped when the activity was opened with an image, so
            // that flow goes straight to JoinActivity.
            if (CommonUtil.is2GNetwork(this) && imageUri == null) {
                DialogFactory.showSlowNetworkDialog(this);
                AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_2gNetwork_show");
            }
            setContentView(com.taldetix.autostamper.R.layout.activity_beautyct_homepage);
            presenter = new RankPresenter(this);
            initViews();

            // The cached campaign info is shown right away, before the presenter delivers fresh
            // data, so the banner and text are not blank at first.
            CampaignInfo info = ObjectCache.get(this, "CampaignInfo", CampaignInfo.class);
            if(info != null){
                onCampaignInfo(info);
            }

            // Data loads only once storage access is granted; otherwise onRequestPermissionsResult
            // starts the load after the permission prompt.
            if (AccessChecker.checkStorage(this)) {
                presenter.loadData();
            }
            VoteGuideAnimation.init(getApplicationContext());

            if (imageUri != null) {
                handleImageUri(imageUri);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.release();
        }
        VoteGuideAnimation.release();
    }

    /**
     * Binds every view the callbacks rely on and sizes the banner and ticket button to the screen.
     * The bottom buttons start disabled, and only an enabled campaign info turns them on.
     */
    private void initViews() {
        int screenWidth = ScreenUtil.getScreenWidth();
        deleteButton = (ImageView) findViewById(com.taldetix.autostamper.R.id.iv_personalwks_delete);
        deleteButton.setOnClickListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(com.taldetix.autostamper.R.id.top_line).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(com.taldetix.autostamper.R.id.tv_title_center)).setText(R.string.text_bct_ranklist_challenge);

        bannerImage = (ImageView) findViewById(com.taldetix.autostamper.R.id.iv_banner_top);
        leftTimeFormat = getResources().getString(R.string.text_bct_ranklist_lefttime);
        backButton = (ImageView) findViewById(com.taldetix.autostamper.R.id.iv_back);
        backButton.setOnClickListener(this);
        // Screen height minus the title bar, for example 1920 minus 144 gives 1776 pixels.
        contentHeight = (int)(getWindowManager().getDefaultDisplay().getHeight() - getResources().getDimension(com.taldetix.autostamper.R.dimen.activity_titlebar_height));
        noRankImage = (ImageView) findViewById(com.taldetix.autostamper.R.id.iv_no_rank);
        noWorksImage = (ImageView) findViewById(com.taldetix.autostamper.R.id.iv_no_personalwks);
        descText = (TextView) findViewById(com.taldetix.autostamper.R.id.tv_lable_desc);
        expandLayout = (ExpandLayout) findViewById(com.taldetix.autostamper.R.id.expandlayout);
        tabLayout = (TwoLabelLayout) findViewById(com.taldetix.autostamper.R.id.layout_two_labele);
        tabLayout.setCheckListener(this);
        bottomLayout = (TwoLabelBottomLayout) findViewById(com.taldetix.autostamper.R.id.layout_two_label_bottom);
        bottomLayout.setCheckListener(this);
        bottomLayout.setBtnEnable(false);

        rankRecycler = (RecyclerView) findViewById(com.taldetix.autostamper.R.id.recyclerview_ranklist);
        // Both grids use the non-scrolling layout manager with two columns, so setListHeight must
        // give them room for every row.
        rankRecycler.setLayoutManager(new DesignGridLayoutManager(this, 2));
        rankRecycler.addItemDecoration(new SpaceItemDecoration(DensityUtil.dpToPx(this, 4.0F), true));

        personalRecycler = (RecyclerView) findViewById(com.taldetix.autostamper.R.id.recyclerview_personalwks);
        personalRecycler.setLayoutManager(new DesignGridLayoutManager(this, 2));
        personalRecycler.addItemDecoration(new SpaceItemDecoration(DensityUtil.dpToPx(this, 8.0F), false));

        // The ranking tab is selected first, which makes onRankList accept its result and
        // onPersonalWorks defer showing its list.
        tabLayout.setSelected(0);

        Rect size = BitmapUtil.getDrawableSize(getResources(), R.drawable.ic_defualt_banner);
        // The default banner drawable is scaled to fit the screen, and only the resulting height
        // is applied, so the banner keeps that drawable's aspect ratio even before the real image
        // loads.
        RectF bannerSize = BitmapUtil.fitRect(AppGlobals.screenWidth, AppGlobals.screenHeight, size.width(), size.height());
        if(bannerImage.getLayoutParams() != null) {
            bannerImage.getLayoutParams().height = (int) bannerSize.height();
        }

        ticketButton = (TextView) findViewById(com.taldetix.autostamper.R.id.ticket_btn);
        ticketButton.setOnClickListener(this);

        getTicketText = (TextView) findViewById(com.taldetix.autostamper.R.id.tv_get_ticket);
        // The ticket button takes 66 percent of the screen width; for example 1080 * 66 / 100
        // gives 712 pixels, because integer division drops the fraction.
        int ticketWidth = screenWidth * 66 / 100;
        ViewGroup.LayoutParams params = getTicketText.getLayoutParams();
        params.width = ticketWidth;
        getTicketText.setLayoutParams(params);
        getTicketText.setText(R.string.dialog_share_get_ticket_me);
        getTicketText.setOnClickListener(this);
        shareGrid = (GridView)findViewById(com.taldetix.autostamper.R.id.get_ticket_grid_view);
        overlayView = findViewById(com.taldetix.autostamper.R.id.view_onclick);
        overlayView.setOnClickListener(this);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For the storage request code the load starts whatever grantResults contain.
        switch (requestCode) {
            case AccessChecker.REQUEST_STORAGE:

                presenter.loadData();

                break;

        }
    }

    /**
     * Converts a timestamp in seconds to a yyyy-MM-dd date in the default time zone and locale,
     * returning null for a null input. Multiplying by 1000L makes the product a long, so
     * 2,000,000,000 seconds becomes 2,000,000,000,000 ms instead of overflowing an int.
     */
    public static String formatDate(Integer timeStamp) {
        if (timeStamp == null){
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(new Date(timeStamp.intValue() * 1000L));
    }

    @Override
    public void onCampaignInfo(CampaignInfo info) {
        if (info == null) {
            descText.setVisibility(View.GONE);
        } else {
            ObjectCache.put(this, "CampaignInfo", info);
            // Integer.valueOf parses the end time as a string of whole seconds, and formatDate
            // turns it into the date shown in the time-left text.
            campaignDesc = String.format(leftTimeFormat, formatDate(Integer.valueOf(info.getEndTime())));
            descText.setVisibility(View.VISIBLE);
            descText.setText(campaignDesc);
            expandLayout.setText(info.getWinning(), ExpandLayout.TYPE.WINNING);
            expandLayout.setText(info.getTips(), ExpandLayout.TYPE.TIPS);
            expandLayout.setDescription(info.getDescription());
            campaignEnabled = info.getIsEnable();
            if (campaignEnabled) {

                // A fade may already be running from an earlier disabled info; cancelling it keeps
                // it from ending and hiding the bar that is being re-enabled here.
                if(hideAnimator != null){
                    try {
                        hideAnimator.cancel();
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    hideAnimator = null;
                }
                bottomLayout.setAlpha(1f);
                bottomLayout.setBtnEnable(true);
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                if(!hideAnimStarted){
                    hideAnimStarted = true;
                    bottomLayout.setBtnEnable(false);
                    hideAnimator = ObjectAnimator.ofFloat(bottomLayout,"alpha",1f,0f).setDuration(500);
                    hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Only the final frame reaches exactly 0. The bar is removed then, and
                            // while the rank list shows, the rank height is recomputed so its bottom
                            // margin collapses. The recompute is posted so it runs after the
                            // current animation frame.
                            if((float)animation.getAnimatedValue() == 0f) {
                                if (bottomLayout != null) {
                                    bottomLayout.setVisibility(View.GONE);
                                }

                                // The guard has no braces, so only the posted height recompute
                                // depends on it; hiding the bar above happens on every final
                                // frame.
                                if(rankAdapter != null && rankRecycler.getVisibility() == View.VISIBLE)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setListHeight(true);
                                    }
                                });
                            }
                        }
                    });

                    hideAnimator.setStartDelay(200);
                    hideAnimator.start();
                }
            }

            // The banner is replaced only when a banner path is given, with the default drawable
            // shown as a placeholder while Glide loads.
            if (!TextUtils.isEmpty(info.getBanner())) {
                String bannerUrl = UrlUtil.resolveImageUrl(info.getBanner(), getApplicationContext());
                Glide.with(getApplicationContext()).load(bannerUrl).placeholder(R.drawable.ic_defualt_banner).into(bannerImage);
            }
        }

    }



    @Override
    public void onRankList(List<DetailWorkInfo> works) {
        if (tabLayout.getType() == 0) {
            if (works == null || works.size()  <= 0 ) {
                updateListVisibility(false, true);
            } else {
                rankWorks.clear();
                rankWorks.addAll(works);
                rankAdapter = new RankListAdapter(this, works);
                rankRecycler.setAdapter(rankAdapter);
                rankAdapter.setItemClickListener(this);
                updateListVisibility(true, true);
            }
        }
    }

    @Override
    public void onPersonalWorks(PersonalWorkInfo works) {
        if(works != null)
            totalCount = works.getTotalCount();

        boolean hasData = works != null && works.getDetailWorksList() != null && works.getDetailWorksList().size() > 0;
        if(hasData){
            // totalPages changes only when a page brings items, so onReachEnd stops requesting
            // pages once currentPage passes the last reported total.
            totalPages = works.getTotalPage();
            if(personalWorks.size() == 0) {
                personalWorks.addAll(works.getDetailWorksList());
            } else {
                for(DetailWorkInfo info : works.getDetailWorksList()){
                    if(!personalWorks.contains(info)) {
                        personalWorks.add(info);
                    }
                }
            }
            if(worksAdapter == null) {
                worksAdapter = new PersonalWorksAdapter(getApplicationContext(), personalWorks);
                personalRecycler.setAdapter(worksAdapter);
            } else {
                worksAdapter.setWorks(personalWorks);
            }
            worksAdapter.setClickListener(this);
            worksAdapter.setSelectionListener(selectionListener);
        }
        // The list is kept even when the rank tab is showing. Visibility is only refreshed if the
        // personal tab is selected; an empty later page keeps the works already shown.
        if (tabLayout.getType() == 1) {
            updateListVisibility(hasData || !personalWorks.isEmpty(), false);

        }
    }

    @Override
    public void onWorksDeleted(List<Integer> ids) {
        if (ids != null && ids.size() > 0) {
            for (Integer id : ids) {
                for (DetailWorkInfo work : personalWorks) {
                    if (work.getWorkId() == id) {
                        personalWorks.remove(work);
                        break;
                    }
                }
            }
            exitDeleteMode();
            worksAdapter.setWorks(personalWorks);
            updateListVisibility(!personalWorks.isEmpty(), false);
        }
    }

    /**
     * Shows either the chosen grid or its empty-state image. On data it hides both images, shows
     * the grid for the requested tab, and sizes it with setListHeight. With no data both grids are
     * hidden and the empty image is padded at the bottom by the bottom bar's current height so the
     * bar does not cover it.
     */
    private void updateListVisibility(boolean hasData, boolean isRankList) {
        if (hasData) {
            noRankImage.setVisibility(View.GONE);
            noWorksImage.setVisibility(View.GONE);
            rankRecycler.setVisibility(isRankList ? View.VISIBLE : View.GONE);
            personalRecycler.setVisibility(isRankList ? View.GONE : View.VISIBLE);
            findViewById(com.taldetix.autostamper.R.id.tv_personalwks_extra_alert).setVisibility(isRankList ? View.GONE : View.VISIBLE);
            setListHeight(isRankList);
        } else {
            findViewById(com.taldetix.autostamper.R.id.tv_personalwks_extra_alert).setVisibility(View.GONE);
            rankRecycler.setVisibility(View.GONE);
            personalRecycler.setVisibility(View.GONE);
            // The bottom bar's height is read at call time; a bar set to GONE counts as zero, so
            // no extra bottom padding is added.
            int noWorksPadding = DensityUtil.dpToPx(this, 20.0F);
            int paddingBottom = bottomLayout.getHeight();
            if (isRankList) {
                int paddingTop = DensityUtil.dpToPx(this, 12.0F);
                noRankImage.setVisibility(View.VISIBLE);
                noWorksImage.setVisibility(View.GONE);
                noRankImage.setImageResource(com.taldetix.autostamper.R.drawable.ic_rank_norank_alter);
                ViewGroup.LayoutParams params = noRankImage.getLayoutParams();
                int noWorksMaxWidth = (int) (AppGlobals.screenWidth - 2 * getResources().getDimension(com.melnetor.makeup.R.dimen.activity_horizontal_margin));
                Rect size = BitmapUtil.getDrawableSize(getResources(), com.taldetix.autostamper.R.drawable.ic_rank_norank_alter);
                // The image height is scaled to the available width with the multiply done first
                // to keep precision; for example a 600x300 drawable at a width of 1000 gives 300 *
                // 1000 / 600 = 500 pixels.
                int noworksHeight = size.height() * noWorksMaxWidth / size.width();
                params.width = noWorksMaxWidth;
                params.height = noworksHeight + paddingTop + paddingBottom;
                noRankImage.setLayoutParams(params);
                noRankImage.setPadding(0, paddingTop, 0, paddingBottom);
            } else {
                noRankImage.setVisibility(View.GONE);
                noWorksImage.setVisibility(View.VISIBLE);
                noWorksImage.setImageResource(com.taldetix.autostamper.R.drawable.ic_personalwork_nowork_alter);
                noWorksImage.setPadding(0, noWorksPadding, 0, paddingBottom);
                // Only on screens at least 1440 pixels wide is the no-works image limited to a
                // third of the width, e.g. 480 pixels at 1440, with its height scaled to match
                // plus three paddings and the bar height.
                if (AppGlobals.screenWidth >= 1440) {
                    int noWorksMaxWidth = AppGlobals.screenWidth / 3;
                    Rect size = BitmapUtil.getDrawableSize(getResources(), com.taldetix.autostamper.R.drawable.ic_personalwork_nowork_alter);
                    int noworksHeight = size.height() * noWorksMaxWidth / size.width();
                    ViewGroup.LayoutParams params = noWorksImage.getLayoutParams();
                    params.width = noWorksMaxWidth;
                    params.height = noworksHeight + noWorksPadding * 3 + paddingBottom;
                    noWorksImage.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Sets the grid's height to fit every row, because the layout manager never scrolls
     * vertically. Rows are the item count divided by two, rounded up: 5 items give 2 + 1 = 3 rows.
     * The height is rows times (spacing plus item height) minus one spacing, which is three items
     * and two gaps for that example.
     */
    private void setListHeight(boolean isRankList) {
        if (isRankList) {
            ViewGroup.LayoutParams params = rankRecycler.getLayoutParams();
            rankRecycler.setVisibility(View.VISIBLE);
            int count = rankAdapter.getItemCount() / 2 + rankAdapter.getItemCount() % 2;
            int spacing = DensityUtil.dpToPx(this, 4.0F);
            int bottomBarMargin = (int)getResources().getDimension(com.taldetix.autostamper.R.dimen.layout_two_label_bottom);
            params.height = count * (spacing + rankAdapter.computeItemSize().y) - spacing;
            // The rank grid keeps room for the bottom bar only while the bar is visible; after the
            // bar fades out this margin becomes zero.
            if(params instanceof ViewGroup.MarginLayoutParams)
                ((ViewGroup.MarginLayoutParams)params).bottomMargin = bottomLayout.getVisibility() == View.VISIBLE ? bottomBarMargin : 0;
            rankRecycler.setLayoutParams(params);

        } else {
            ViewGroup.LayoutParams params = personalRecycler.getLayoutParams();
            personalRecycler.setVisibility(View.VISIBLE);
            int count = worksAdapter.getItemCount() / 2 + worksAdapter.getItemCount() % 2;
            int spacing = DensityUtil.dpToPx(this, 8.0F);
            params.height = count * (spacing + worksAdapter.computeItemSize().y) - spacing;
            personalRecycler.setLayoutParams(params);
        }
    }

    @Override
    public void onLabelChecked(int checkId, int checkIndex) {
        switch (checkId) {
            case com.taldetix.autostamper.R.id.layout_two_labele:
                if (checkIndex == 0) {
                    showRankList();
                } else {
                    showPersonalList();
                }
                break;
            case com.taldetix.autostamper.R.id.layout_two_label_bottom:
                if (checkIndex == 0) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_homepage_vote_click");
                    startActivity(new Intent(this, VoteActivity.class));
                } else {
                    // At 50 or more uploaded works the alert is shown and no picker opens, for
                    // example a total of 50 blocks while 49 still allows one more.
                    if (totalCount >= 50)
                        DialogFactory.showAlertDialog(this, getResources().getString(R.string.text_bct_ok),
                                getResources().getString(R.string.text_bct_upload_limit_alter));
                    else {
                        AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_homepage_join_click");
                        Intent intent = CommonUtil.getPickIntent(CommonUtil.TYPE.GALLERY);
                        intent.setClass(this, GalleryActivity.class);
                        startActivityForResult(intent, 257);
                    }
                }
                break;
        }
    }

    private boolean rankMode = true;
    /**
     * Switches to the ranking view, leaving delete mode first so a selection on the personal list
     * does not persist. The cached rank adapter is reattached when present; otherwise the
     * empty-rank image is shown.
     */
    private void showRankList() {
        rankMode = true;
        getTicketText.setText(R.string.dialog_share_get_ticket_me);
        exitDeleteMode();
        AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_homepage_leaderboard_click");
        descText.setText(campaignDesc);
        if (rankAdapter != null) {
            rankRecycler.setAdapter(rankAdapter);
            updateListVisibility(true, true);
        } else {
            updateListVisibility(false, true);
        }
    }

    /**
     * Switches to the personal view; when no adapter exists yet the empty image shows and the
     * current page is requested, and onPersonalWorks later replaces the image with the grid.
     */
    private void showPersonalList() {
        rankMode = false;
        getTicketText.setText(R.string.dialog_share_get_ticket_me);
        AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_homepage_me_click");
        descText.setText(R.string.text_bct_personal_desc0);
        if (worksAdapter != null) {
            personalRecycler.setAdapter(worksAdapter);
            updateListVisibility(true, false);
        } else {
            updateListVisibility(false, false);
            loadPage(currentPage);
        }
    }

    private void loadPage(int targetPage) {
        presenter.loadPersonalWorks(targetPage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.taldetix.autostamper.R.id.view_onclick:
                shareGrid.setVisibility(View.GONE);
                overlayView.setVisibility(View.GONE);
                break;

            case com.taldetix.autostamper.R.id.iv_back:
                if (!exitDeleteMode()) {
                    finish();
                }
                break;
            case com.taldetix.autostamper.R.id.tv_get_ticket:
            case com.taldetix.autostamper.R.id.ticket_btn:
                if(personalWorks.size() == 0){
                    Toast.makeText(this, R.string.event_no_work, Toast.LENGTH_SHORT).show();
                } else {
                    showShareMenu();
                }
                break;

            case com.taldetix.autostamper.R.id.iv_personalwks_delete:
                AnalyticsLogger.logEvent(this, "challengeActivity_delete_click");
                // The confirm handler sends the selected work ids to the presenter and closes the
                // dialog only when something is selected. onWorksDeleted then updates the list
                // once the presenter reports back.
                deleteDialog = DialogFactory.createConfirmDialog(this, getResources().getString(R.string.dialog_delete_alter_wks), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<DetailWorkInfo> selected = worksAdapter.getSelectedWorks();
                        if (selected.size() != 0) {
                            List<Integer> ids = new ArrayList<>();
                            for (DetailWorkInfo w : selected) {
                                ids.add(w.getWorkId());
                            }
                            presenter.deleteWorks(ids);
                            if (deleteDialog != null) {
                                deleteDialog.dismiss();
                            }
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (deleteDialog != null) {
                            deleteDialog.dismiss();
                        }
                    }
                });
                deleteDialog.show();
                break;
        }
    }

    /**
     * Shows the share grid over a tap-to-close overlay, with a new adapter each time. A tapped
     * position picks both the analytics name and the entry of shareChannels, so positions 0, 1 and
     * 2 give fb, whatsapp and more.
     */
    private void showShareMenu(){
        AnalyticsLogger.logEvent(this, "challengeActivity_share_click");
        shareGrid.setVisibility(View.VISIBLE);
        overlayView.setVisibility(View.VISIBLE);
        shareAdapter = new ShareAdapter(getApplicationContext());
        shareGrid.setAdapter(shareAdapter);
        shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String share_name = "";
                switch (position) {
                    case 0:
                        share_name = "fb";
                        break;
                    case 1:
                        share_name = "whatsapp";
                        break;
                    case 2:
                        share_name = "more";
                        break;
                }
                Log.e("ShareLog",share_name);
                AnalyticsLogger.logEvent(HomePageActivity.this, "challengeActivity_share_detail", "share_name", share_name);

                String language = Locale.getDefault().getLanguage();
                String deviceId = presenter.getDeviceId();

                Log.e("ShareLog","devices="+deviceId+"===language="+language);

                ShareParams params = new ShareParams();
                // The shared link carries the device language and the presenter's device id as
                // query parameters, for example lang=en.
                params.url = challengeUrl + "?lang="+language + "&deviceId="+deviceId;
                // Only the third channel, the generic one, gets a title; the first two share the
                // link alone.
                if(position == 2)
                    params.title = getResources().getString(R.string.dialog_share_get_ticket_title);
                ShareDispatcher.getInstance().share(HomePageActivity.this,  params, shareChannels[position]);

            }

        });
    }

    @Override
    public void onBackPressed() {
        if (!exitDeleteMode()) {
            if(shareGrid.getVisibility() == View.VISIBLE) {
                shareGrid.setVisibility(View.GONE);
                overlayView.setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true only when the personal grid is visible and its adapter is in delete mode. In
     * that case it restores normal mode, hides the delete button and brings back the bottom bar
     * for an enabled campaign. Callers use the result to decide whether a back press was consumed.
     */
    private boolean exitDeleteMode() {
        boolean exited = false;
        if (personalRecycler.getVisibility() == View.VISIBLE && worksAdapter != null && worksAdapter.getStatus() == PersonalWorksAdapter.STATUS.DELETE) {
            worksAdapter.setStatus(PersonalWorksAdapter.STATUS.NORMAL);
            deleteButton.setVisibility(View.GONE);
            if (campaignEnabled && bottomLayout.getVisibility() != View.VISIBLE) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
            exited = true;
        }
        return exited;
    }

    @Override
    public void onWorkClick(Object item, int pos) {
        if (item instanceof Integer) {
            int type = ((Integer) item).intValue();
            openDetails(type == 0 ? rankWorks : personalWorks, pos, type);
        }
    }

    /**
     * Passes the whole list with the starting index and type so DetailsActivity can page through
     * neighbours of the tapped work.
     */
    private void openDetails(ArrayList<? extends Parcelable> works, int curIndex, int type) {
        Intent intent = new Intent(this, DetailsActivity.class);
        intent.putParcelableArrayListExtra("key_detailinfo", works);
        intent.putExtra("key_position", curIndex);
        intent.putExtra("key_type", type);
        startActivity(intent);
    }

    /**
     * Grid layout manager that refuses vertical scrolling, so the grid never scrolls itself and
     * must be sized to all its rows by setListHeight.
     */
    public static class DesignGridLayoutManager extends GridLayoutManager {

        @Override
        public boolean canScrollVertically() {
            return false;
        }

        public DesignGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 257:
            case 258:
                if (data != null && data.getData() != null) {
                    handleImageUri(data.getData());
                }
                break;
            case 259:
                reloadWorks();
                break;
        }
    }

    /**
     * Paging and selection callbacks from the personal adapter.
     */
    private PersonalWorksAdapter.SelectionListener selectionListener = new PersonalWorksAdapter.SelectionListener() {
        @Override
        public void onReachEnd() {
            // The page index is advanced before the bound check; with totalPages 3 and currentPage
            // 3 it becomes 4 and nothing loads, and each later call only raises it further.
            currentPage++;
            if (currentPage <= totalPages) {
                loadPage(currentPage);
            }
        }

        @Override
        public void onSelectedCountChanged(int count) {
            // The first selection callback shows the delete button and hides the bar as INVISIBLE,
            // so it keeps its space; exitDeleteMode later makes it visible again.
            if (deleteButton.getVisibility() == View.GONE) {
                deleteButton.setVisibility(View.VISIBLE);
                if (campaignEnabled) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                }
            }
            deleteButton.setEnabled(count > 0);
        }
    };

    /**
     * Turns a picked or shared image URI into a file path and opens JoinActivity with it under
     * request code 259. On Android N and later, a URI from the app's own file provider is mapped
     * under external storage. The path is also dropped when the image has zero width or height. No
     * activity starts when no usable path remains.
     */
    private void handleImageUri(Uri imageUri) {
        if (imageUri == null) {
            return;
        }
        Intent intent = new Intent(this, JoinActivity.class);
        // When FilePathUtil.getPathFromUri yields null, the same call is tried once more.
        String path = FilePathUtil.getPathFromUri(this, imageUri);
        if (path == null) {
            path = FilePathUtil.getPathFromUri(this, imageUri);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String uriStr = imageUri.toString();
            // map the provider uri back to a path on external storage
            if (uriStr.startsWith("content://com.taldetix.autostamper.provider/images")) {
                path = uriStr.substring("content://com.taldetix.autostamper.provider/images".length(), uriStr.length());
                if (!TextUtils.isEmpty(path)) {
                    File storageDir = Environment.getExternalStorageDirectory();
                    path = storageDir.getAbsolutePath() + path;
                    // A provider path containing parent-directory steps could point outside
                    // external storage; such paths are discarded.
                    if (!isInsideDirectory(storageDir, new File(path))) {
                        path = null;
                    }
                }
            }
            // This size check runs only on Android N and later; on older versions the path from
            // FilePathUtil is passed on unchecked.
            Rect size = BitmapUtil.getImageSize(path);
            if (size.width() == 0 || size.height() == 0) {
                path = null;
            }
        }
        if (!TextUtils.isEmpty(path)) {
            intent.putExtra("img_path", path);
            startActivityForResult(intent, 259);
        }
    }

    /**
     * Compares canonical paths, so parent-directory steps and symbolic links are resolved before
     * the test. Adding the separator keeps a sibling such as /sdcard0 from matching /sdcard. An
     * I/O error while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.melnetor.beautycontest.HomePageActivity");
        super.onResume();
        AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_homepage_onresume");
        AnalyticsLogger.startTiming("challengeActivity_home_time");
        // The shared worksChanged flag is cleared before reloading, so a change seen on return
        // from another screen triggers exactly one refresh.
        if(AppGlobals.worksChanged){
            AppGlobals.worksChanged = false;
            reloadWorks();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends delete mode, so the selection does not persist when the user
        // comes back.
        exitDeleteMode();
        // Ends the timing started in onResume, so each visible period is measured separately.
        AnalyticsLogger.endTiming(getApplicationContext(), "challengeActivity_home_time");
    }

    /**
     * Selects the personal tab and restarts paging from page 1 with an empty list. Dropping the
     * adapter makes showPersonalList take its loading path and fetch the first page again.
     */
    public void reloadWorks(){
        tabLayout.setSelected(1);
        currentPage = 1;
        personalWorks.clear();
        worksAdapter = null;
        showPersonalList();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.melnetor.beautycontest.HomePageActivity");
        super.onStart();
    }
}
