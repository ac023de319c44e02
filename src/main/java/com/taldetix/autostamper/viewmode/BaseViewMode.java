/*
 * Runs the camera screen's bottom controls for choosing a filter and a beauty level. It also shows
 * short hints and strength bars over the preview, and puts locked filters behind a share-to-unlock
 * dialog. The constructor stores the filter view and mode, then builds the widgets in initViews,
 * so the buttons and their listeners are wired before the screen is used. A choice flows from a
 * button or the filter list into selectFilter or the adapter callback. These update
 * app.currentFilterIndex, the FilterView and the adapter's highlight, then show a hint. Panels
 * switch through showPanel, hint timers share one Handler, and share unlocks are recorded during
 * the dialog and applied in onResume.
 */
package com.taldetix.autostamper.viewmode;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.filter.Filter;
import com.melnetor.filter.FilterManager;
import com.melnetor.filter.FilterView;
import com.melnetor.filter.ui.FilterListItemView;
import com.melnetor.filter.ui.FilterListView;
import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.util.AppUtil;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.camera.RotateImageTextView;
import com.taldetix.autostamper.camera.RotateImageView;
import com.taldetix.autostamper.camera.display.FilterStrengthBar;
import com.melnetor.util.ToastUtil;

import java.util.HashMap;

/**
 * Extends ViewMode and reads its rootView, left, right and bottom containers, hintView,
 * menuButton, app and settings. Those must already exist when the constructor calls initViews.
 */
public class BaseViewMode extends ViewMode {
    protected ImageView previewImage;
    public CollageAdapter bottomPanel;

    public View filterPanel;
    public RecyclerView filterRecyclerView;
    public FilterListAdapter filterAdapter;

    public TopMoreListView moreListView;

    public RotateImageView extraButton;
    public RotateImageView secondExtraButton;
    protected RelativeLayout progressLayout;
    protected Runnable hideProgressTask;
    private Runnable hideSaveTipTask;
    protected RotateImageTextView addHintView;
    public RotateImageView beautifyButton;
    protected FilterStrengthBar leftStrengthBar;
    protected FilterStrengthBar rightStrengthBar;
    protected Runnable hideStrengthBarsTask;
    protected LinearLayout beautyLevelLayout;
    public RotateImageView filterButton;
    protected Animation pushInAnim = null;
    protected Animation pushOutAnim = null;
    protected Animation pushInLongAnim = null;
    protected Animation pushOutLongAnim = null;
    public RotateImageView shuffleButton;
    private RelativeLayout saveTipsLayout;

    /**
     * Holds the button ids for the five beauty levels. An entry's index is its level, so the same
     * index selects the matching icon in each icon array and sizes beautyLevelButtons.
     */
    protected int[] beautyLevelIds = {R.id.beauty_level_one, R.id.beauty_level_two,
            R.id.beauty_level_three, R.id.beauty_level_four, R.id.beauty_level_five};
    protected int[] beautyLevelNormalIcons = {R.drawable.beautify_level_1_normal,
            R.drawable.beautify_level_2_normal, R.drawable.beautify_level_3_normal,
            R.drawable.beautify_level_4_normal, R.drawable.beautify_level_5_normal};
    protected int[] beautyLevelPressedIcons = {R.drawable.beautify_level_1_pressed,
            R.drawable.beautify_level_2_pressed, R.drawable.beautify_level_3_pressed,
            R.drawable.beautify_level_4_pressed, R.drawable.beautify_level_5_pressed};
    /**
     * Indexed by beautyLevel, from 0 to 4, to pick the beautify toolbar button's icon.
     */
    protected int[] beautyLevelSelectorIcons =
            {R.drawable.ic_beauty_level_0_selector, R.drawable.ic_beauty_level_1_selector,
                    R.drawable.ic_beauty_level_2_selector, R.drawable.ic_beauty_level_3_selector,
                    R.drawable.ic_beauty_level_4_selector};
    protected int[] beautyLevelHdSelectorIcons =
            {R.drawable.ic_beauty_level_hd_0_selector, R.drawable.ic_beauty_level_hd_1_selector,
                    R.drawable.ic_beauty_level_hd_2_selector,
                    R.drawable.ic_beauty_level_hd_3_selector,
                    R.drawable.ic_beauty_level_hd_4_selector};
    /**
     * Holds the icon set currently used for the beautify button. It starts as the standard
     * selector set, and every icon update reads beautyIconSet[level] from it.
     */
    protected int[] beautyIconSet = beautyLevelSelectorIcons;
    protected RotateImageView[] beautyLevelButtons = new RotateImageView[beautyLevelIds.length];
    /**
     * Created while the object is constructed, so it posts to that thread's looper. It runs the
     * delayed hide tasks and the beauty-level view updates.
     */
    protected Handler handler = new Handler();
    protected FilterListView filterListView;
    protected com.taldetix.autostamper.preview.PreviewLoader thumbnailLoader;
    protected FilterListItemView selectedFilterItem = null;
    /**
     * Set to true by disableControls and back to false by enableControls, alongside the button
     * enabled states.
     */
    protected boolean controlsDisabled;
    /**
     * Current beauty level, from 0 to 4. initViews replaces this default of 2 with the saved level
     * when the saved level matches one of the five button indices.
     */
    protected int beautyLevel = 2;
    /**
     * Receives count() on each shuffle click and report() after every other toolbar click, and
     * again from flushTracker.
     */
    public com.melnetor.analytics.AnalyticsLogger tracker = new com.melnetor.analytics.AnalyticsLogger();
    /**
     * Shared by the shuffle, filter and beautify buttons. It branches on the clicked view's id and
     * then logs one analytics event for whichever case ran.
     */
    protected View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null when the id matches no case, so no analytics event is logged for that
            // click.
            String eventName = null;
            switch (v.getId()) {
                case R.id.ctfilter:
                    // Toggles the filter panel. If the panel is visible, it returns to the main
                    // buttons. Otherwise it opens the filter panel and marks the filter button
                    // selected.
                    if (filterPanel.getVisibility() == View.VISIBLE) {
                        showPanel(0);
                    } else {
                        showPanel(2);
                        filterButton.setSelected(true);
                        View filterNew =
                                rootView.findViewById(R.id.tag_new_btn_filter);
                        // The new-filter tag is cleared only while it is still showing. In that
                        // case the list also jumps to the Aurora filter instead of keeping its
                        // scroll position.
                        if (filterNew.getVisibility() == View.VISIBLE) {
                            filterNew.setVisibility(View.GONE);
                            app.clearNewTag("filter_new");
                            scrollToAuroraFilter();
                        }
                    }
                    eventName = "camera_click_filter";
                    break;
                case R.id.ctpercent:
                    if (beautyLevelLayout.getVisibility() == View.VISIBLE) {
                        showPanel(0);
                    } else {
                        // The hint is the level-hint string with the current beautyLevel appended,
                        // for example the number 3 when the level is 3. It uses text size 20.
                        showHint(activity.getResources().getString(R.string.makeup_level_hint) +
                                beautyLevel, 20);
                        showPanel(1);
                        beautifyButton.setImageResource(beautyIconSet[beautyLevel]);
                        beautifyButton.setSelected(true);
                    }
                    eventName = "camera_click_beautify";
                    break;
                case R.id.ctshuffle:
                    // The random index may land on a locked filter. selectFilter with direction 1
                    // then walks forward to the next unlocked one, wrapping at the end.
                    int filterIndex = filterAdapter.getRandomIndex();
                    selectFilter(filterIndex, 1);
                    if (filterPanel.getVisibility() == View.VISIBLE) {
                        showPanel(0);
                    }
                    tracker.count();
                    eventName = "camera_click_shuffle";
                    break;
            }
            if (eventName != null) {
                AnalyticsLogger.logEvent(app.appContext, eventName);
            }
            // Every click except shuffle triggers a tracker report, including ids that matched no
            // case.
            if (v.getId() != R.id.ctshuffle) {
                tracker.report(activity.getApplicationContext());
            }
        }
    };
    /**
     * Suppresses the name hint for the very first selection only. The flag is shared by
     * selectFilter and selectFilterWithoutScroll, so whichever runs first consumes it.
     */
    private boolean firstLoad = true;
    /**
     * Becomes 1 once saveUnlockState records a share. onResume applies the unlock and resets it to
     * 0, and the connecting dialog's dismiss listener also resets it.
     */
    protected int unlockState = 0;
    /**
     * Set to 1 for the collage unlock or 2 for the filter unlock by showUnlockDialog, based on the
     * hint resource it receives.
     */
    protected int unlockType = 0;
    /**
     * The filter index that onResume selects after a filter unlock (unlockType 2) has been
     * recorded.
     */
    private int pendingFilterIndex = 0;
    private int filterMode;
    private Dialog shareDialog;
    private Dialog connectingDialog;
    protected FilterView filterView;

    public BaseViewMode(Activity activity, FilterView filterView, int filterMode) {
        super(activity);
        // filterMode and filterView are assigned before initViews because initFilterList passes
        // filterMode to the adapter. The listeners created there also read filterView.
        this.filterMode = filterMode;
        this.filterView = filterView;
        this.activity = activity;
        initViews();
    }

    /**
     * Inflates the three control layouts and binds every toolbar and beauty-level button. It then
     * restores the saved beauty level, builds the filter list and save tip, and prepares the hide
     * tasks and animations. Each later method depends on the fields set here.
     */
    protected void initViews() {
        // Inflation must come first so the findViewById lookups below can find ids that these
        // layouts add to the containers.
        View.inflate(activity, R.layout.view_mode_capture_left_btn, leftContainer);
        View.inflate(activity, R.layout.view_mode_capture_right_btn, rightContainer);
        View.inflate(activity, R.layout.view_mode_capture_bottom_list, bottomContainer);
        shuffleButton =
                (RotateImageView) bottomContainer.findViewById(R.id.ctshuffle);
        shuffleButton.setOnClickListener(toolbarClickListener);
        filterButton =
                (RotateImageView) rootView.findViewById(R.id.ctfilter);
        filterButton.setOnClickListener(toolbarClickListener);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        addHintView = (RotateImageTextView) rootView.findViewById(R.id.add_hint_view);
        // Posted with a 1000 ms delay by showHint and showStrength. It hides the hint layout and
        // attaches a 500 ms fade from full opacity to zero.
        hideProgressTask = new Runnable() {
            public void run() {
                progressLayout.setVisibility(View.GONE);
                Animation disappearAnim = new AlphaAnimation(1, 0);
                disappearAnim.setDuration(500);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(disappearAnim);
                animationSet.setFillEnabled(true);
                progressLayout.setAnimation(animationSet);
                animationSet.startNow();
            }
        };
        beautyLevelLayout = (LinearLayout) rootView.findViewById(R.id.beauty_level_ll);
        beautifyButton = (RotateImageView) rootView.findViewById(R.id.ctpercent);
        beautifyButton.setOnClickListener(toolbarClickListener);
        // Wires the five level buttons by index, where button i means level i. In the same pass it
        // marks the saved level as pressed.
        for (int i = 0; i < beautyLevelIds.length; i++) {
            beautyLevelButtons[i] = (RotateImageView) rootView.findViewById(beautyLevelIds[i]);
            // Copied into a final local so each click listener keeps its own button index.
            final int buttonIndex = i;
            beautyLevelButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The strength change is handed to AppUtil.runWithProgress together with
                    // handler. Icon and hint updates are posted back through handler below.
                    AppUtil.runWithProgress(activity, new Runnable() {
                        @Override
                        public void run() {
                            // Maps the level to a strength on a linear scale: level 0 gives 0.0,
                            // level 1 gives 0.25, level 2 gives 0.5, and level 4 gives 1.0.
                            final float beautyStrength = buttonIndex * 0.25f;
                            filterView.setBeauty(beautyStrength);
                            BaseViewMode.this.beautyLevel = buttonIndex;
                            // Persisting the level here lets the restore step in initViews pick it
                            // up the next time the view is built.
                            settings.setBeautyLevel(BaseViewMode.this.beautyLevel);
                            // Posts the icon and hint changes to handler, so they run on its
                            // looper and not inside the runWithProgress work.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Every button is reset to its normal icon before the chosen
                                    // one is marked pressed, so only one level shows pressed.
                                    for (int j = 0; j < beautyLevelPressedIcons.length; j++) {
                                        beautyLevelButtons[j].setImageResource(
                                                beautyLevelNormalIcons[j]);
                                    }
                                    beautyLevelButtons[buttonIndex]
                                            .setImageResource(beautyLevelPressedIcons[buttonIndex]);
                                    beautifyButton.setImageResource(beautyIconSet[buttonIndex]);
                                    beautifyButton.setSelected(true);
                                    showHint(activity.getResources().
                                            getString(R.string.makeup_level_hint) +
                                            beautyLevel, 20);

                                }
                            });

                            HashMap<String, String> args = new HashMap<String, String>();
                            // Sends the strength as a string, for example "0.75" for level 3.
                            args.put("beauty_strength", "" + beautyStrength);
                            AnalyticsLogger.logEvent(app.appContext, "camera_select_beautify", args);
                        }
                    }, handler);
                }
            });
            // Restores the saved level at start-up. The toolbar button gets that level's icon but
            // stays unselected, because no panel is open yet.
            if (i == settings.getBeautyLevel()) {
                beautyLevel = i;
                beautyLevelButtons[i].setImageResource(beautyLevelPressedIcons[i]);
                beautifyButton.setImageResource(beautyIconSet[i]);
                beautifyButton.setSelected(false);
            }
        }
        initFilterList();
        initSaveTips();
        leftStrengthBar = (FilterStrengthBar) rootView.findViewById(R.id.left_filter_strength_bar);
        rightStrengthBar = (FilterStrengthBar) rootView.findViewById(R.id.right_filter_strength_bar);
        hideStrengthBarsTask = new Runnable() {
            public void run() {
                leftStrengthBar.setVisibility(View.GONE);
                rightStrengthBar.setVisibility(View.GONE);
                Animation disappearAnim = new AlphaAnimation(1, 0);
                disappearAnim.setDuration(500);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(disappearAnim);
                animationSet.setFillEnabled(true);
                leftStrengthBar.setAnimation(animationSet);
                rightStrengthBar.setAnimation(animationSet);
                animationSet.startNow();
            }
        };
        // These Animation objects are loaded once and shared. A listener set on one, as showPanel
        // case 5 does for the long pair, applies to every later start of that animation.
        pushInAnim = AnimationUtils.loadAnimation(app.appContext, R.anim.push_in);
        pushOutAnim = AnimationUtils.loadAnimation(app.appContext, R.anim.push_out);
        pushInLongAnim = AnimationUtils.loadAnimation(app.appContext, R.anim.push_in_long);
        pushOutLongAnim = AnimationUtils.loadAnimation(app.appContext, R.anim.push_out_long);
        // Raises the bottom button row and both strength bars above sibling views so they draw
        // over the preview.
        rootView.findViewById(R.id.bottom_btn_rl).bringToFront();
        leftStrengthBar.bringToFront();
        rightStrengthBar.bringToFront();
    }

    @Override
    public View getRootView() {
        return rootView;
    }


    /**
     * Reads the list of new filter names from the "isFilterUnlocked" preferences. If none is
     * stored, it returns the default.
     */
    protected String getNewFilterNames() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("isFilterUnlocked", 0);
        return sharedPreferences.getString("newFilterNameList", "");
    }

    public void flushTracker() {
        tracker.report(activity.getApplicationContext());
    }

    /**
     * Re-enables the controls, refreshes the new-filter tag and names, applies any share unlock
     * recorded before leaving, and closes both dialogs. The unlock step runs before the dialogs
     * are dismissed.
     */
    public void onResume() {
        enableControls();
        // The tag's visibility follows app.shouldShowNewTag, so clearing the tag in the filter
        // click keeps it hidden on later resumes.
        int newVisibility = app.shouldShowNewTag("filter_new") ? View.VISIBLE :
                View.GONE;
        rootView.findViewById(R.id.tag_new_btn_filter)
                .setVisibility(newVisibility);
        filterAdapter.updateNewFilters(getNewFilterNames());
        Log.d("baseViewMode", "RESUME++");
        // Only unlockState 1 applies an unlock. Type 1 only marks it unlocked; type 2 also selects
        // the pending filter, walking forward past filters that are still locked. Every path
        // resets both fields, so an unlock is applied at most once.
        switch (this.unlockState) {
            case 1:
                switch (this.unlockType) {
                    case 1:
                        AppUtil.setUnlocked(activity, 1);
                        break;
                    case 2:
                        AppUtil.setUnlocked(activity, 2);
                        this.selectFilter(pendingFilterIndex, 1);
                        break;
                }
                this.unlockState = 0;
                this.unlockType = 0;
                break;
            default:
                this.unlockState = 0;
                this.unlockType = 0;
                break;
        }
        // Each dialog is dismissed if it is showing and then dropped, so a later showUnlockDialog
        // or showFacebookConnecting starts with a fresh one.
        if (shareDialog != null) {
            if (shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
            shareDialog = null;
        }

        if (connectingDialog != null) {
            if (connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
            connectingDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the share and connecting dialogs the same way onResume does, so neither stays
        // attached while the activity is paused.
        if (shareDialog != null) {
            if (shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
            shareDialog = null;
        }
        if (connectingDialog != null) {
            if (connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
            connectingDialog = null;
        }
    }

    /**
     * Builds the adapter with the current new-filter names and filterMode and attaches it to the
     * list. Its callback either opens the unlock dialog or applies the tapped filter.
     */
    public void initFilterList() {
        filterPanel = rootView.findViewById(R.id.camera_filter_panel);
        filterListView =
                (FilterListView) bottomContainer
                        .findViewById(R.id.filter_recyclerView_view);
        filterAdapter = new FilterListAdapter(activity, getNewFilterNames(), new FilterListAdapter
                .FilterSelectListener() {
            @Override
            public void onFilterSelected(int filterID, Filter filter) {
                // Lock type 1 does not apply the filter. It opens the share-to-unlock dialog and
                // stores filterID as the pending index for onResume.
                if (filter.getLockType() == 1) {
                    showUnlockDialog(activity, R.string.share_to_unlock_filter_hint, filterID);
                } else {
                    // The index is recorded before the filter is applied. Every selection starts
                    // at strength 0.7 and then shows the filter name at text size 30.
                    app.currentFilterIndex = filterID;
                    filterView.setFilter(filter, 0);
                    filterView.setStrength(0.7f);
                    showHint(filter.getName(), 30);
                    HashMap<String, String> args = new HashMap<String, String>();
                    args.put("filter_name", filter.getName());
                    AnalyticsLogger.logEvent(app.appContext, "camera_select_filter", args);
                }
            }

            @Override
            public void onListUpdated() {
                // Redraws the list whenever the adapter reports that its contents changed.
                filterListView.refresh();
            }
        }, filterMode, filterListView);
        filterListView.setAdapter(filterAdapter);
    }

    /**
     * Selects the first unlocked filter, starting at index and stepping by direction (+1 or -1)
     * with wrap-around. It then applies the filter, highlights it, shows its name and scrolls to
     * it, and returns the chosen index.
     */
    public int selectFilter(int index, int direction) {
        int realIndex = index;
        Filter filter = filterAdapter.getFilter(realIndex);
        // Skip locked filters, wrapping around the list.
        while (filter.getLockType() != 0) {
            // Adding the count before the modulo keeps backward steps in range. With 10 filters,
            // index 9 plus 1 gives (10+10)%10 = 0, and index 0 minus 1 gives (-1+10)%10 = 9.
            realIndex += direction;
            filter =
                    filterAdapter
                            .getFilter(realIndex = (realIndex + filterAdapter.getFilterCount())
                                    % filterAdapter.getFilterCount());
        }
        app.currentFilterIndex = realIndex;
        this.filterView.setFilter(filterAdapter.getFilter(realIndex), 0);
        this.filterView.setStrength(0.7f);
        filterAdapter.setSelectedIndex(realIndex);
        // The first call only clears firstLoad, so the initial default selection shows no name
        // hint.
        if (!firstLoad) {
            showHint(filterAdapter.getFilter(realIndex).getName(), 30);
        } else {
            firstLoad = false;
        }
        scrollToSelectedFilter();
        return app.currentFilterIndex;
    }

    /**
     * Performs the same lock-skipping selection as selectFilter, but leaves the list's scroll
     * position unchanged and returns nothing.
     */
    public void selectFilterWithoutScroll(int index, int direction) {
        int realIndex = index;
        Filter filter = filterAdapter.getFilter(realIndex);
        while (filter.getLockType() != 0) {
            realIndex += direction;
            filter =
                    filterAdapter
                            .getFilter(realIndex = (realIndex + filterAdapter.getFilterCount())
                                    % filterAdapter.getFilterCount());
        }
        app.currentFilterIndex = realIndex;
        this.filterView.setFilter(filterAdapter.getFilter(realIndex), 0);
        this.filterView.setStrength(0.7f);
        filterAdapter.setSelectedIndex(realIndex);
        if (!firstLoad) {
            showHint(filterAdapter.getFilter(realIndex).getName(), 30);
        } else {
            firstLoad = false;
        }
    }

    /**
     * Scrolls the list to app.currentFilterIndex. It does nothing while the app's
     * "2_20b_filter_new" flag is true.
     */
    protected void scrollToSelectedFilter() {
        int index = app.currentFilterIndex;
        if (!app.getBooleanFlag("2_20b_filter_new")) {
            filterListView.scrollToItem(index);
        }
    }

    public void scrollFilterListTo(int index) {
        filterListView.scrollToItem(index);
    }

    /**
     * Shows a brightness hint and strength bars for progress in the range 0 to 1.
     */
    public void showBrightness(float progress, boolean animate) {
        FilterListItemView selectedItem = selectedFilterItem;
        if (selectedItem == null) {
        }
        // Centres the displayed value on zero: progress 0.5 shows 0, 0.8 shows 30, and 0.0 shows
        // -50. The cast truncates, so 0.756 shows 25.
        int value = (int) (progress * 100);
        value -= 50;
        String txtMsg =
                activity.getString(R.string.camera_brightness) + ": " +
                        value;
        showStrength(progress, animate, txtMsg);
    }

    /**
     * Shows the hint with the light icon and both strength bars set to progress, optionally fading
     * them in. It schedules the hint and the bars to hide after one second.
     */
    protected void showStrength(float progress, boolean animate, String text) {
        addHintView.setTextSizeAndTxt(30, text);
        addHintView.setVisibility(View.VISIBLE);
        addHintView
                .setLightIconVisible(true);
        progressLayout.setVisibility(View.VISIBLE);

        leftStrengthBar.setVisibility(View.VISIBLE);
        rightStrengthBar.setVisibility(View.VISIBLE);

        leftStrengthBar.setStrength(progress);
        rightStrengthBar.setStrength(progress);

        if (animate) {
            Animation fadeInAnim = new AlphaAnimation(0.1f, 1);
            fadeInAnim.setDuration(500);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(fadeInAnim);
            animationSet.setFillEnabled(true);
            addHintView.setAnimation(animationSet);
            progressLayout.setAnimation(animationSet);
            rightStrengthBar.setAnimation(animationSet);
            animationSet.startNow();
        }
        // Removing the pending task before posting restarts the one-second timer. Rapid calls
        // therefore keep the views up until one second after the last call.
        handler.removeCallbacks(hideProgressTask);
        handler.postDelayed(hideProgressTask, 1000);

        handler.removeCallbacks(hideStrengthBarsTask);
        handler.postDelayed(hideStrengthBarsTask, 1000);
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        previewImage.setImageBitmap(bitmap);
    }

    /**
     * Hides the beauty, filter and shuffle rows and any hint, and deselects both toolbar buttons.
     * The beautify icon is reset to the current level's icon, ready for the caller to show one
     * panel.
     */
    protected void hideBottomPanels() {
        beautyLevelLayout.setVisibility(View.GONE);
        filterPanel.setVisibility(View.GONE);
        shuffleButton.setVisibility(View.GONE);
        filterButton.setSelected(false);
        beautifyButton.setImageResource(beautyIconSet[beautyLevel]);
        beautifyButton.setSelected(false);
        if (null != hintView) {
            hintView.setVisibility(View.GONE);
        }
    }

    // 0: main buttons, 1: beauty levels, 2: filters, 3: recycler list, 4: hint, 5: hint shown briefly
    public void showPanel(int id) {
        // Each case acts only while its target is hidden. Requesting a panel that is already
        // showing neither hides the others nor replays its animation.
        switch (id) {
            case 1:
                if (beautyLevelLayout.getVisibility() != View.VISIBLE) {
                    hideBottomPanels();
                    beautyLevelLayout.setVisibility(View.VISIBLE);
                    beautyLevelLayout.startAnimation(pushInAnim);
                }
                break;
            case 2:
                if (filterPanel.getVisibility() != View.VISIBLE) {
                    hideBottomPanels();
                    filterPanel.setVisibility(View.VISIBLE);
                    filterPanel.startAnimation(pushInAnim);
                    refreshVisibleFilterItems();
                }
                break;
            case 3:
                if (filterRecyclerView.getVisibility() != View.VISIBLE) {
                    hideBottomPanels();
                    filterRecyclerView.setVisibility(View.VISIBLE);
                    filterRecyclerView.startAnimation(pushInAnim);
                }
                break;
            case 0:
                if (shuffleButton.getVisibility() != View.VISIBLE) {
                    hideBottomPanels();
                    shuffleButton.setVisibility(View.VISIBLE);
                    shuffleButton.startAnimation(pushInAnim);
                }
                break;
            case 4:
                if (hintView.getVisibility() != View.VISIBLE) {
                    hideBottomPanels();
                    hintView.setVisibility(View.VISIBLE);
                    hintView.startAnimation(pushInAnim);
                    hintView.bringToFront();
                }
                break;
            case 5:
                if (hintView.getVisibility() != View.VISIBLE) {
                    // Case 5 pushes the hint in slowly, then pushes it out and brings back the
                    // shuffle row. The listeners are set again on each call and replace any
                    // earlier ones on these shared animations.
                    pushInLongAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Keeps the fully shown hint up for 300 ms before the push-out starts.
                            SystemClock.sleep(300);
                            hintView.startAnimation(pushOutLongAnim);
                            if (shuffleButton.getVisibility() != View.VISIBLE) {
                                hideBottomPanels();
                                shuffleButton.setVisibility(View.VISIBLE);
                                shuffleButton.startAnimation(pushInAnim);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    pushOutLongAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The hint is hidden only after the push-out ends, so it stays visible
                            // while it animates out.
                            hintView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    hideBottomPanels();
                    hintView.setVisibility(View.VISIBLE);
                    hintView.startAnimation(pushInLongAnim);
                    hintView.bringToFront();
                }
                break;
        }
    }


    /**
     * Enables the beautify, shuffle, filter and menu buttons and clears controlsDisabled. onResume
     * calls it.
     */
    public void enableControls() {
        controlsDisabled = false;
        beautifyButton.setEnabled(true);
        shuffleButton.setEnabled(true);
        filterButton.setEnabled(true);
        menuButton.setEnabled(true);
    }

    public void disableControls() {
        controlsDisabled = true;
        shuffleButton.setEnabled(false);
        filterButton.setEnabled(false);
        beautifyButton.setEnabled(false);
        menuButton.setEnabled(false);
    }

    /**
     * Shows text in the hint view without the light icon and fades the layout in over 500 ms. Like
     * showStrength, it restarts the one-second hide timer, so the latest hint gets a full second.
     */
    protected void showHint(String text, int textSize) {
        addHintView.setTextSizeAndTxt(textSize, text);
        addHintView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        addHintView.setLightIconVisible(false);
        Animation fadeInAnim = new AlphaAnimation(0.1f, 1);
        fadeInAnim.setDuration(500);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(fadeInAnim);
        animationSet.setFillEnabled(true);
        progressLayout.setAnimation(animationSet);
        animationSet.startNow();
        handler.removeCallbacks(hideProgressTask);
        handler.postDelayed(hideProgressTask, 1000);
    }

    /**
     * Steps an index forward and wraps to 0 after maxValue. With maxValue 4, the value 2 gives 3
     * and the value 4 gives 0.
     */
    protected int wrapIncrement(int value, int maxValue) {
        return value == maxValue ? 0 : value + 1;
    }

    /**
     * && binds tighter than ||, so the null check guards only the hint test. The beauty and filter
     * panels are checked on their own.
     */
    public boolean isPanelShowing() {
        return hintView != null && hintView
                .getVisibility() == View.VISIBLE || beautyLevelLayout.getVisibility() == View.VISIBLE ||
                filterPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns to the main buttons and resets the filter button's image. onBackPressed uses it to
     * consume Back while a panel is open.
     */
    public void closePanel() {
        showPanel(0);
        if (filterButton != null) {
            filterButton.setImageResource(R.drawable.camera_filter_normal);
        }
    }

    public boolean isFilterPanelShown() {
        return filterPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the filter panel and then scrolls to the current filter, which is still subject to the
     * flag check in scrollToSelectedFilter.
     */
    public void showFilterPanel() {
        showPanel(2);
        filterButton.setSelected(true);
        scrollToSelectedFilter();
    }

    private void initSaveTips() {
        saveTipsLayout = (RelativeLayout) bottomContainer.findViewById(R.id.rl_save_tips);
        // Created once so that showSaveTips can remove and re-post the same task instance.
        hideSaveTipTask = new Runnable() {
            public void run() {
                hideSaveTips();
            }
        };
    }

    /**
     * Shows a success or failure message and hides it after two seconds. Calls made while the tip
     * is already visible change nothing, including the text and the timer.
     */
    protected void showSaveTips(boolean ok) {
        if (saveTipsLayout.getVisibility() != View.VISIBLE) {
            saveTipsLayout.setVisibility(View.VISIBLE);
            saveTipsLayout.startAnimation(pushInAnim);

            ((TextView) saveTipsLayout.findViewById(R.id.tv_save_tips))
                    .setText(ok ? R.string.edit_save_succeed : R.string.file_save_failed);

            // Uses the root view's handler, which is null while the view is detached. In that case
            // the tip is shown but no hide is scheduled.
            Handler viewHandler = rootView.getHandler();
            if (viewHandler != null) {
                viewHandler.removeCallbacks(hideSaveTipTask);
                viewHandler.postDelayed(hideSaveTipTask, 2000);
            }
        }
    }

    private void hideSaveTips() {
        if (saveTipsLayout.getVisibility() == View.VISIBLE) {
            saveTipsLayout.setVisibility(View.GONE);
            saveTipsLayout.startAnimation(pushOutAnim);
        }
    }

    /**
     * Applies the saved filter index at start-up. Because firstLoad is still set, this first
     * selection shows no hint.
     */
    public void selectDefaultFilter() {
        selectFilter(settings.getFilterIndex(), 1);
    }

    /**
     * Replaces any open share dialog with a new one. It records the filter index and unlock type,
     * then wires the close button and three share buttons. Each share button needs a network
     * connection, and a completed share records the unlock and closes the dialog.
     */
    protected void showUnlockDialog(final Activity context, final int hintResId, int filterIndex) {
        pendingFilterIndex = filterIndex;
        if (shareDialog != null) {
            if (shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
            shareDialog = null;
        }
        // Clears any earlier recorded share, so only a share made from this dialog counts.
        unlockState = 0;
        shareDialog = new Dialog(context, R.style.Theme_dialog);
        shareDialog.setContentView(R.layout.dialog_share_app_unlock_collage);
        shareDialog.findViewById(R.id.dialog_unlock_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
        TextView messageTxt = (TextView) shareDialog.findViewById(R.id.dialog_text_share_to_unlock_hint);
        if (messageTxt != null) {
            messageTxt.setText(hintResId);
        }
        // The filter hint gets its own image and unlockType 2. Any other hint resource is treated
        // as the collage unlock, type 1.
        if (hintResId == R.string.share_to_unlock_filter_hint) {
            ((ImageView) shareDialog.findViewById(R.id.share_unlock_main_image))
                    .setImageResource(R.drawable.share_unlock_filter_main);
            unlockType = 2;
        } else {
            unlockType = 1;
        }
        shareDialog.findViewById(R.id.dialog_btn_facebook_ll).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Facebook path shows the connecting dialog and starts the share. It
                        // records the unlock right away, without checking a result from the share
                        // call.
                        if (AppUtil.isNetworkConnected(context)) {
                            showFacebookConnecting();
                            com.ufotosoft.share.module.sns.FacebookShare.share(context);
                            HashMap<String, String> args = new HashMap<String, String>();
                            // The event name depends on the hint resource. For any other resource
                            // the map stays empty, but the event is still logged.
                            switch (hintResId) {
                                case R.string.share_to_unlock_collage_hint:
                                    args.put("event_name", "share on facebook");
                                    break;
                                case R.string.share_to_unlock_filter_hint:
                                    args.put("event_name", "share on facebook to unlock filter");
                                    break;
                            }
                            AnalyticsLogger.logEvent(app.appContext, "share_to_unlock_collage", args);
                            saveUnlockState();
                            shareDialog.dismiss();
                        } else {
                            ToastUtil.show(context, R.string.common_network_error);
                        }
                    }
                });
        shareDialog.findViewById(R.id.dialog_btn_wechat_ll).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isNetworkConnected(context)) {
                    // For WeChat and Twitter, the unlock is recorded and the dialog closed only
                    // when share() returns true. Otherwise the dialog stays open and nothing is
                    // logged.
                    if (com.ufotosoft.share.module.sns.WechatShare
                            .getInstance(activity.getApplicationContext()).share()) {
                        HashMap<String, String> args = new HashMap<String, String>();
                        switch (hintResId) {
                            case R.string.share_to_unlock_collage_hint:
                                args.put("event_name", "share on wechat");
                                break;
                            case R.string.share_to_unlock_filter_hint:
                                args.put("event_name", "share on wechat to unlock filter");
                                break;
                        }
                        AnalyticsLogger.logEvent(app.appContext, "share_to_unlock_collage", args);
                        saveUnlockState();
                        shareDialog.dismiss();
                    }
                } else {
                    ToastUtil.show(context, R.string.common_network_error);
                }
            }
        });
        shareDialog.findViewById(R.id.dialog_btn_twitter_ll).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isNetworkConnected(context)) {
                    if (com.ufotosoft.share.module.sns.TwitterShare.getInstance().share(activity)) {
                        HashMap<String, String> args = new HashMap<String, String>();
                        switch (hintResId) {
                            case R.string.share_to_unlock_collage_hint:
                                args.put("event_name", "share on twitter");
                                break;
                            case R.string.share_to_unlock_filter_hint:
                                args.put("event_name", "share on twitter to unlock filter");
                                break;
                        }
                        AnalyticsLogger.logEvent(app.appContext, "share_to_unlock_collage", args);
                        saveUnlockState();
                        shareDialog.dismiss();
                    }
                } else {
                    ToastUtil.show(context, R.string.common_network_error);
                }
            }
        });
        shareDialog.show();
    }

    /**
     * Replaces any existing connecting dialog with a new one. Its dismiss listener changes
     * unlockState only if that dismiss happens while the state is 1.
     */
    private void showFacebookConnecting() {
        if (connectingDialog != null) {
            if (connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
            connectingDialog = null;
        }
        connectingDialog = new Dialog(activity, R.style.Theme_dialog);
        connectingDialog.setContentView(R.layout.dialog_facebook_connecting);
        connectingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing this dialog while a share is recorded clears the record. An unlock is
                // applied only if onResume runs before that dismiss.
                if (unlockState == 1) {
                    unlockState = 0;
                }
            }
        });
        connectingDialog.show();
    }

    // Marks the shared item as unlocked; the unlock is applied on the next resume.
    private void saveUnlockState() {
        unlockState = 1;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
                "isCollageUnlocked", 0);
        switch (unlockType) {
            case 1:
                sharedPreferences.edit()
                        .putBoolean("isCollageFaceBookUnlocked", true).apply();
                break;
            case 2:
                sharedPreferences.edit()
                        .putBoolean("filterShareToUnlock", true).apply();
                break;
            // Any other unlockType stores nothing and clears unlockState, so onResume applies no
            // unlock.
            default:
                unlockState = 0;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean processed = false;
        if (isPanelShowing()) {
            closePanel();
            processed = true;
        } else {
            processed = super.onBackPressed();
        }
        return processed;
    }

    /**
     * Rebinds the items from the first to the last visible position, inclusive. This makes them
     * redraw their current state when the filter panel opens.
     */
    public void refreshVisibleFilterItems() {
        int start = filterListView.getFirstVisibleItemPosition();
        int end = filterListView.getLastVisibleItemPosition();
        for (int i = start; i <= end; i++) {
            filterAdapter.notifyItemChanged(i);
        }
    }

    public void setMenuEnabled(boolean enabled) {
        menuButton.setEnabled(enabled);
    }

    /**
     * Finds the Aurora filter's list position as its index among the particle filters plus the
     * number of base filters. For example, 20 base filters and Aurora at particle index 3 give
     * position 23. The lookup uses indexOf, which depends on Filter's equals.
     */
    public void scrollToAuroraFilter() {
        int i = FilterManager.getParticleFilters()
                .indexOf(new Filter(activity.getApplicationContext(), "filters/particle/Aurora"));
        i += FilterManager.getBaseFilters().size();
        filterListView.scrollToItem(i);
    }
}
