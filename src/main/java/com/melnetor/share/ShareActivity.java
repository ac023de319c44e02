/*
 * Shows a share screen for a finished image and sends the user back to a destination chosen by its
 * buttons. onCreate reads the intent's data Uri, the "shareImagePath" extra and the caller extras,
 * and hands them to the overlay view. initViews then sets the button labels, visibility and row
 * layout by caller, and setupAd fills the overlay's ad area unless the app is ad-free. The
 * continue buttons end the screen through returnWithTarget with a "toback" class name, while the
 * overlay sends numeric codes to returnHandler, and onActivityResult relays results from other
 * screens.
 */
package com.melnetor.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.ads.AdManager;
import com.melnetor.ads.loader.AdLoader;
import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.shop.ShopActivity;
import com.melnetor.util.CommonUtil;
import com.melnetor.util.DensityUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.AppConfig;
import com.ufotosoft.share.ui.widget.ShareOverlayView;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ShareActivity extends BaseActivity implements View.OnClickListener {
	
	ImageView backImage;
	ImageView cameraImage;
	/**
	 * Minimum free screen width, in dp, that must remain beside the buttons; lacksRoomForButtons
	 * converts it to pixels before comparing.
	 */
	static float thresholdDp = 8;
	private RelativeLayout tryNewLayout;
	ShareOverlayView overlayView;
	private LinearLayout buttonLayout;
	private LinearLayout beautyContestLayout = null;
	private LinearLayout makeupLayout = null;
	private LinearLayout leftLayout = null;
	private LinearLayout rightLayout = null;
	private ImageView leftImage = null;
	private ImageView rightImage = null;
	private TextView leftText = null;
	private TextView rightText = null;
	CallbackManager callbackManager;
	private Uri imageUri;
    private int alwaysFinishActivities = 0;
    /**
     * Holds the "shareActivityCallFromCollage" extra, defaulting to 1; the value 3 selects the
     * collage labels, events, channel and return type 14.
     */
    private int callSource;
    private String sharePath;
    private View adSplitArea = null;
	    
    @Override
    public void onClick(View v){
		// Button ids come from two R classes because the header views and the inflated button row
		// use different resource packages.
		switch(v.getId()){
		case com.taldetix.autostamper.R.id.ll_right:
			AnalyticsLogger.logEvent(getApplicationContext(), "sharePage_edit_click");
			returnWithTarget(12, "com.taldetix.autostamper.MainActivity");
			break;
		case com.taldetix.autostamper.R.id.ll_left:
			// Checks run in order, so a gallery caller (2) wins over collage (3) and browse (5);
			// with none of them the left button opens the camera and passes -1, so no from_type is
			// saved.
			if (getIntent().getIntExtra("shareActivityCallFromGallery", 1) == 2) {
				returnWithTarget(13, "com.taldetix.autostamper.MainActivity");
				AnalyticsLogger.logEvent(getApplicationContext(), "sharePage_continue_edit_click");
			} else if (callSource == 3) {
				returnWithTarget(14, "com.taldetix.autostamper.MainActivity");
				AnalyticsLogger.logEvent(getApplicationContext(), "sharePage_continue_collage_click");
			} else if (getIntent().getIntExtra("shareActivityCallFromBrowseimage", 1) == 5) {
				AnalyticsLogger.logEvent(getApplicationContext(), "sharePage_edit_click");
				returnWithTarget(12, "com.taldetix.autostamper.MainActivity");
			} else {
				AnalyticsLogger.logEvent(getApplicationContext(), "sharePage_selfie_click");
    			returnWithTarget(-1, "com.taldetix.autostamper.camera.CameraActivity");
			}
			break;
		case com.taldetix.autostamper.R.id.ll_beautycontest:
			// shareChannel was set by initViews from the caller extras and tags these events.
			AnalyticsLogger.logEvent(getApplicationContext(), "share_challenge_click", "share_channel", shareChannel);
			returnWithTarget(18, "com.taldetix.autostamper.MainActivity");
			break;
		case com.taldetix.autostamper.R.id.ll_makeup:
			AnalyticsLogger.logEvent(getApplicationContext(), "share_photobooth_click", "share_channel", shareChannel);
			returnWithTarget(17, "com.taldetix.autostamper.MainActivity");
			break;
    	case com.ufotosoft.share.R.id.share_camera_image:
    		returnWithTarget(15, "com.taldetix.autostamper.MainActivity");
    		break;
		case com.ufotosoft.share.R.id.share_back_image:
			if (callSource == 3) {
				AnalyticsLogger.logEvent(getApplicationContext(), "collage_sharepage_back_click");
			}
			finish();
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * Saves type under "from_type" unless it is -1, then finishes with RESULT_OK and puts
     * targetClassName under "toback" for the calling screen to route on. For example, the right
     * button saves 12 and returns the main activity's class name.
     */
    protected void returnWithTarget(int type, String targetClassName) {
		if (type != -1) {
			ShareSettings.saveInt("from_type", type);
		}
		Intent i = new Intent();
		i.putExtra("toback", targetClassName);
		setResult(RESULT_OK, i);
        finish();
	}
    
    /**
     * Given to the overlay in initViews; codes 0 to 6 and 8 finish with RESULT_OK and the code as
     * "shareActivityReturnType", 9 runs the one-time scroll hint, and any other code, 7 included,
     * falls to the default Handler.
     */
    private Handler returnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent i = new Intent();
			switch (msg.what) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				i.putExtra("shareActivityReturnType", msg.what);
				setResult(RESULT_OK, i);
		        finish();
				break;
			case 9:
				scrollOnce();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

    /**
     * Starts as the camera channel; initViews overwrites it, and the last matching caller check
     * wins.
     */
    private String shareChannel = ShareActivity.CAMERA_CHANNEL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Records the start-trace timestamp before any other setup runs.
		AppStartTrace.setLauncherActivityOnCreateTime(ShareActivity.class.getName());
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the CallbackManager is created; onActivityResult calls
        // callbackManager unconditionally, so it must exist by then.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(com.ufotosoft.share.R.layout.activity_share);
        imageUri = getIntent().getData();
        // sharePath is null when the caller gives no "shareImagePath" extra.
        sharePath = getIntent().getStringExtra("shareImagePath");
        ShareSettings.saveString("path", sharePath);
    	
    	// Must be read before initViews, which passes callSource to the overlay and branches on
    	// it.
    	callSource = getIntent().getIntExtra("shareActivityCallFromCollage", 1);
    	
        // initViews runs first because setupAd needs overlayView to be found.
        initViews();
        setupAd();
	}
	
	private void initViews() {
		backImage = (ImageView)findViewById(com.ufotosoft.share.R.id.share_back_image);
		cameraImage = (ImageView)findViewById(com.ufotosoft.share.R.id.share_camera_image);

        overlayView = (ShareOverlayView)findViewById(com.ufotosoft.share.R.id.share_overlay_view);
        overlayView.setFromActivity(callSource);
        overlayView.setReturnHandler(returnHandler);
        // The overlay gets the caller, handler and image before its button_layout is filled below.
        overlayView.setShareInfo(sharePath, imageUri);

        int insertIndex;
        buttonLayout = (LinearLayout) overlayView.findViewById(com.ufotosoft.share.R.id.button_layout);
        // Inflating with buttonLayout as root attaches the row, so its child ids are found through
        // buttonLayout.
        View.inflate(this, com.taldetix.autostamper.R.layout.have_two_button, buttonLayout);
		View centerView = buttonLayout.findViewById(com.taldetix.autostamper.R.id.view_center);
		View centerView2 = buttonLayout.findViewById(com.taldetix.autostamper.R.id.view_center2);
		RelativeLayout centerbtnsLayout = (RelativeLayout) buttonLayout.findViewById(com.taldetix.autostamper.R.id.rl_centerbtns_layout);
		// Index of the last child after inflation, clamped to 0; with 3 children the makeup button
		// would be inserted at 2, before the last child.
		insertIndex = buttonLayout.getChildCount() - 1;
		insertIndex = insertIndex >= 0 ? insertIndex : 0;
		
		leftLayout = (LinearLayout) buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_left);
		rightLayout = (LinearLayout) buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_right);
		beautyContestLayout = (LinearLayout) buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_beautycontest);
		makeupLayout = (LinearLayout) buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_makeup);
		leftImage = (ImageView) buttonLayout.findViewById(com.taldetix.autostamper.R.id.iv_left);
		rightImage = (ImageView) buttonLayout.findViewById(com.taldetix.autostamper.R.id.iv_right);
		leftText = (TextView) buttonLayout.findViewById(com.taldetix.autostamper.R.id.tv_left);
		rightText = (TextView) buttonLayout.findViewById(com.taldetix.autostamper.R.id.tv_right);
		
		// -1 means keep the drawable or text already set in the layout.
		int leftImageRes = -1;
		int leftTextRes = -1;
		int rightImageRes = -1;
		int rightTextRes = -1;
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backImage.setBackgroundResource(com.melnetor.common.R.drawable.ripple_round_preeditor_bg);
            cameraImage.setBackgroundResource(com.melnetor.common.R.drawable.ripple_round_preeditor_bg);
        }
        
        boolean needShowBeautyContest = ShareSettings.isBeautyContestEnabled(this);
        boolean needShowMakeupBtn = ShareSettings.isMakeupEnabled();
        
        // Gallery caller: hide the right button and its divider and relabel the left button.
        if (getIntent().getIntExtra("shareActivityCallFromGallery", 1) == 2) {
        	rightLayout.setVisibility(View.GONE);
        	centerView.setVisibility(View.GONE);
        	leftImageRes = com.ufotosoft.share.R.drawable.ic_continue_edit_selector;
        	leftTextRes = com.melnetor.common.R.string.from_share_toto_galler;
        	shareChannel = ShareActivity.GALLERY_CHANNEL;
        }
        
        // Browse caller: same as gallery, plus the scroll guide is turned off so onStart runs the
        // scroll hint directly.
        if (getIntent().getIntExtra("shareActivityCallFromBrowseimage", 1) == 5) {
        	rightLayout.setVisibility(View.GONE);
        	centerView.setVisibility(View.GONE);
        	leftImageRes = com.ufotosoft.share.R.drawable.ic_continue_edit_selector;
        	leftTextRes = com.melnetor.common.R.string.from_share_to_galler;
        	showScrollGuide = false;
        	shareChannel = ShareActivity.BROWSE_CHANNEL;
        }
        
        // Collage caller: relabel both buttons and never show the makeup button; this check runs
        // last, so its channel wins.
        if (getIntent().getIntExtra("shareActivityCallFromCollage", 1) == 3) {
        	leftImageRes = com.ufotosoft.share.R.drawable.ic_continue_collage_selector;
        	leftTextRes = com.melnetor.common.R.string.from_share_toto_collage;
        	rightImageRes = com.ufotosoft.share.R.drawable.ic_continue_edit_selector;
        	rightTextRes = com.melnetor.common.R.string.from_share_to_galler;
        	
        	needShowMakeupBtn = false;
        	shareChannel = ShareActivity.GALLERYCOLLAGE_CHANNEL;
        }
        
        if (leftImageRes != -1) {
        	leftImage.setImageResource(leftImageRes);
        }
        if (leftTextRes != -1) {
        	leftText.setText(leftTextRes);
        }
        if (rightImageRes != -1) {
        	rightImage.setImageResource(rightImageRes);
        }
        if (rightTextRes != -1) {
        	rightText.setText(rightTextRes);
        }

        // Hides the contest button together with its ll_others container.
        if (!needShowBeautyContest) {
        	beautyContestLayout.setVisibility(View.GONE);
        	buttonLayout.findViewById(com.taldetix.autostamper.R.id.ll_others).setVisibility(View.GONE);
        }
        
        // Stays true unless the makeup button is shown and fits in the centred row.
        boolean needResetMargin = true;
        if(needShowMakeupBtn){
            // Too narrow for one row: move the makeup button into its own line
            if (lacksRoomForButtons()) {
            	// The makeup button and its spacer leave the centred row; the button is re-added
            	// as its own line in buttonLayout, with the start margin on the right side for RTL
            	// and a top margin.
            	centerbtnsLayout.removeView(centerView2);
            	centerbtnsLayout.removeView(makeupLayout);
            	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            	if (CommonUtil.isRtl() ){
            		lp.rightMargin = (int) getResources().getDimension(com.taldetix.autostamper.R.dimen.share_continue_btn_alginparentleft_marginleft); 
            	} else {
            		lp.leftMargin = (int) getResources().getDimension(com.taldetix.autostamper.R.dimen.share_continue_btn_alginparentleft_marginleft); 
            	}
            	lp.topMargin = (int) getResources().getDimension(com.taldetix.autostamper.R.dimen.share_continue_line_margin);
            	buttonLayout.addView(makeupLayout, insertIndex, lp );
            } else {
            	needResetMargin = false;
            }
        } else {
        	centerView2.setVisibility(View.GONE);
        	makeupLayout.setVisibility(View.GONE);
        }
        
        // Triples the start margin of each centred child after the first when the row was
        // rearranged or the right button is hidden; a left margin of 10 px becomes 30 px.
        if (needResetMargin || rightLayout.getVisibility()==View.GONE ){
        	int childCount = centerbtnsLayout.getChildCount();
        	// Starts at 1 so the first child keeps its margin.
        	for (int i = 1; i < childCount; i++) {
        		View curView = centerbtnsLayout.getChildAt(i);
        		if (curView != null){
        			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)curView.getLayoutParams();
        			if (CommonUtil.isRtl() ){
        				lp.rightMargin = lp.rightMargin* 3;
        			} else {
        				lp.leftMargin = lp.leftMargin *3; 
        			}
        			curView.setLayoutParams(lp);
        		}
        	}
        }
        
		leftLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		beautyContestLayout.setOnClickListener(this);
		makeupLayout.setOnClickListener(this);
    	
		cameraImage.setOnClickListener(this);
    	backImage.setOnClickListener(this);
    	setupNewFilterBanner();
        // False only for browse callers; otherwise the overlay is expected to send code 9 to
        // trigger the scroll hint.
        overlayView.setScrollGuideEnabled(showScrollGuide);
	}
	
    /**
     * Returns true when the visible buttons leave less than thresholdDp of free screen width.
     */
    @SuppressWarnings("deprecation")
	private boolean lacksRoomForButtons() {
    	boolean ret = false;
    	// With the right button hidden, the method returns false without measuring anything.
    	if (rightLayout.getVisibility() != View.GONE) {
    		// measure(0, 0) passes UNSPECIFIED specs, so each button reports its natural content
    		// width.
    		leftLayout.measure(0, 0);
    		rightLayout.measure(0, 0);
    		makeupLayout.measure(0, 0);
    		// Sums three button widths, one outer margin and four gap margins. With widths of 100,
    		// 100 and 120 px, an outer margin of 16 and gaps of 10, the total is 376; on a 360 px
    		// screen the remainder is -16, below the threshold, so the method returns true.
    		int linearTotalWidth = (int) (leftLayout.getMeasuredWidth()+ rightLayout.getMeasuredWidth()
    				+ makeupLayout.getMeasuredWidth() + getResources().getDimension(com.taldetix.autostamper.R.dimen.share_continue_btn_alginparentleft_marginleft)
    				+ getResources().getDimension(com.taldetix.autostamper.R.dimen.share_continue_torightofcenter_linearlayout_maginleft) * 4);
    		int remainder = DensityUtil.getScreenWidth(this) - linearTotalWidth;
    		if (remainder < DensityUtil.dpToPx(this, thresholdDp)) {
    			ret = true;
    		}
    	}
    	return ret;
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(ShareActivity.class.getName());
        super.onStart();
        // When the guide is off the hint runs on every start, but scrollOnce lets it scroll only
        // once.
        if (!showScrollGuide) {
            scrollOnce();
        }
    }
    
    private void scrollOnce() {
        // Reads the "isScroll" flag from the private "share_scroll" preferences; 0 means the hint
        // has not run yet.
        int scrolled = getSharedPreferences("share_scroll", MODE_PRIVATE).getInt("isScroll", 0);
        if (scrolled == 0) {
        	scrollToEnds();
        }
        // Sets the flag to 1 even when no scroll happened, so the hint shows once per install;
        // apply writes the value asynchronously.
        getSharedPreferences("share_scroll", MODE_PRIVATE).edit().putInt("isScroll", 1).apply();
    }
    
    private int delayMs = 300;
    private int pageSize = 100;
    private int gapSize = 150;
    private int minGap = 50;
    /**
     * Posts two delayed scrolls on the inherited handler: at 800 ms toward the adapter's item
     * count, which is the end of the list, and at 1500 ms back to position 0.
     */
    private void scrollToEnds(){
    	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				overlayView.recyclerView.smoothScrollToPosition(overlayView.adapter.getItemCount());
			}
		}, 800);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				overlayView.recyclerView.smoothScrollToPosition(0);
			}
		}, 1500);
    }
    
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(ShareActivity.class.getName());
        super.onResume();
        
        try {
            // Settings.Global exists only from API 17; the catch keeps onResume running if the
            // class cannot be loaded.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            	alwaysFinishActivities = Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
            }
            
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
		AnalyticsLogger.logEvent(getApplicationContext(), "share_onresume");
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the overlay's resources and the ad loader after the base class is destroyed.
        overlayView.release();
        AdLoader.release();
    }

   
    /**
     * Sets the banner image and makes a tap open the shop with "shopNewFilterEn" set, under
     * request code 4931, which onActivityResult handles.
     */
    private void setupNewFilterBanner() {
		ImageView newFilterImageView = (ImageView) findViewById(com.ufotosoft.share.R.id.try_something_new);
		newFilterImageView.setImageResource(com.ufotosoft.share.R.drawable.new_filter_func);
		tryNewLayout = (RelativeLayout) findViewById(com.ufotosoft.share.R.id.try_something_new_relativelayout);
		tryNewLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ShareActivity.this, ShopActivity.class);
				it.putExtra("shopNewFilterEn", true);
				startActivityForResult(it, 4931);

                HashMap<String, String> params = new HashMap<>();
                params.put("banner_event", "FILTER");
                AnalyticsLogger.logEvent(ShareActivity.this, "share_activity", params);
                // Collage callers also get a banner-item event naming the shop.
                if (callSource == 3) {
                	HashMap<String, String> collageParams = new HashMap<>();
                	collageParams.put("banneritem", "Shop");
                    AnalyticsLogger.logEvent(getApplicationContext(), "collage_sharepage_banneritem", collageParams);
                }
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // For request 23, a "toback" naming another class is passed up to this screen's caller and
        // the screen finishes; a "toback" naming this class keeps the screen open.
        switch (requestCode) {
        case 23:
        	if (data != null && data.hasExtra("toback")) {
        		if (!getClass().getCanonicalName().equals(data.getStringExtra("toback"))) {
        			Intent i = new Intent();
    				i.putExtra("toback", data.getStringExtra("toback"));
    				setResult(RESULT_OK, i);
    		        finish();
        		}
        	}
			break;
        default:
        	break;
        }
		// Every result also goes to the Facebook callback manager, even after request 23 called
		// finish(); if the manager does not handle it, a shop result with data sends code 5, which
		// returnHandler turns into a finish with return type 5.
		if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
			Log.v("ShareActivity", "onActivityResult:" + requestCode + "@" + resultCode + "@");
        } else {
            switch (requestCode){
            case 4931:
            	if(data != null) {
            		Message msg = new Message();
            		msg.what = 5;
            		returnHandler.sendMessage(msg);
            	}
            	break;
            	
			default:
				break;
            }
        }
	}

	boolean showScrollGuide = true;
	
	/**
	 * Values used as the "share_channel" parameter in button click events.
	 */
	private static final String CAMERA_CHANNEL = "from_camera";
	private static final String GALLERY_CHANNEL = "from_gallery";
	private static final String BROWSE_CHANNEL = "from_browse";
	private static final String GALLERYCOLLAGE_CHANNEL = "from_gallerycollage";
	
	/**
	 * Does nothing when the app is ad-free. When an ad loads, its root and the split area are
	 * shown and the divider is made INVISIBLE, so it keeps its space; on failure the views stay as
	 * the layout set them.
	 */
	private void setupAd() {
		adSplitArea = findViewById(com.ufotosoft.share.R.id.ad_splite_area);
		if (!AppConfig.getInstance().isAdFree()) {
			AdLoader.loadAd(this, overlayView.getAdRootView(), new AdManager.AdListener() {
				
				@Override
				public void onAdFailed() {
				}
				
				@Override
				public void onAdLoaded() {
					overlayView.getAdRootView().setVisibility(View.VISIBLE);
					adSplitArea.setVisibility(View.VISIBLE);
					findViewById(com.ufotosoft.share.R.id.view_divider).setVisibility(View.INVISIBLE);
				}
			});
		}
	}
}
