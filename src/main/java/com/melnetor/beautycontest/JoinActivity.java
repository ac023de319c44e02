/*
 * Lets the user enter an Instagram ID for a contest entry whose image path arrives as the
 * "img_path" intent extra, previews that image, and uploads the ID and image through JoinUploader.
 * onCreate closes the screen when there is no path; otherwise initViews fills the ID field from a
 * file through InidStorage and sizes the preview once layout has run. onSubmitClick validates the
 * ID, shows a loading dialog, starts the upload and arms a 30 second timeout. The uploader then
 * calls onUploadResult or onUploadLimitReached, and those callbacks share the submitting and
 * uploadFinished flags with the timeout runnable.
 */
package com.melnetor.beautycontest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.beautycontest.upload.UploadCallback;
import com.melnetor.beautycontest.upload.impl.JoinUploader;
import com.melnetor.beautycontest.model.resp.BooleanResponse;
import com.melnetor.beautycontest.ui.join.callback.UploadResultCallback;
import com.melnetor.common.R;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.ToastUtil;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.dialog.DialogFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JoinActivity extends BaseActivity implements UploadResultCallback {
	/**
	 * File that keeps the last entered ID between visits; it is read in initViews and rewritten or
	 * deleted on submit.
	 */
	private static final String INID_FILE_PATH = //
			Environment.getExternalStorageDirectory().toString() + "/.DEV/bct.inid";
	private TextView submitView = null;
	private EditText instagramIdEdit = null;
	private ImageView contentImageView = null;
	private Dialog loadingDialog = null;
	/**
	 * ID read from the file at startup; on submit it decides whether the file must be rewritten.
	 */
	private String savedInstagramId = null;
	private Bitmap contentBitmap = null;
	String imagePath;
	/**
	 * Set when an upload result arrives, so a timeout that fires afterwards does nothing.
	 */
	private boolean uploadFinished = false;

	private TextView errorMsgView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.melnetor.beautycontest.JoinActivity");
		super.onCreate(savedInstanceState);
		setContentView(com.taldetix.autostamper.R.layout.activity_join);
		Intent intent = getIntent();
		if (intent != null)
			imagePath = intent.getStringExtra("img_path");
		// Without an image there is nothing to submit, so the screen closes. finish() does not
		// stop the rest of onCreate, which is why initViews sits in the else branch.
		if (imagePath == null)
			finish();
		else
			initViews();
	}

	private void initViews() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			findViewById(com.taldetix.autostamper.R.id.top_line).setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(com.taldetix.autostamper.R.id.tv_title_center)).setText(R.string.text_bct_account);
		findViewById(com.taldetix.autostamper.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		submitView = (TextView) findViewById(com.taldetix.autostamper.R.id.tv_submit);
		instagramIdEdit = (EditText) findViewById(com.taldetix.autostamper.R.id.edit_instagram_id);
		instagramIdEdit.setSingleLine();
		savedInstagramId = InidStorage.read(INID_FILE_PATH);
		if (!TextUtils.isEmpty(savedInstagramId)) {
			instagramIdEdit.setText(savedInstagramId);
			// The selected state tracks whether the field holds text, and the text watcher below
			// keeps it in sync while typing.
			instagramIdEdit.setSelected(true);
		}else{
			instagramIdEdit.setFocusable(true);
			instagramIdEdit.setFocusableInTouchMode(true);
			instagramIdEdit.requestFocus();
			// With no stored ID the field takes focus, and the soft keyboard is requested 200 ms
			// later rather than at once.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(instagramIdEdit, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 200);
		}
		instagramIdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					instagramIdEdit.setSelected(false);
				} else {
					instagramIdEdit.setSelected(true);
				}
			}
		});

		instagramIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Any focus change hides the format error that validateInstagramId shows.
				errorMsgView.setVisibility(View.INVISIBLE);
			}
		});
		contentImageView = (ImageView) findViewById(com.taldetix.autostamper.R.id.iv_imagecontent);
		final View baselineView = findViewById(com.taldetix.autostamper.R.id.tv_baseline_to_scroll);
		// Sizing needs measured view positions, so it waits for the first layout pass. The
		// listener removes itself so the work runs only once.
		baselineView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				baselineView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				int baselineBottom = baselineView.getBottom();
				int screenHeight = deviceInfo.screenHeight;
				// Height left below the baseline view after the title bar is taken off. Example:
				// screen 1920, baseline bottom 600 and title bar 144 give 1920 - 600 - 144 = 1176.
				int availHeight = (int) (screenHeight - baselineBottom - getResources().getDimension(com.taldetix.autostamper.R.dimen.activity_titlebar_height));
				Rect imgSize = BitmapUtil.getImageSize(imagePath);
				int horizontalMargin = (int)getResources().getDimension(com.melnetor.makeup.R.dimen.activity_horizontal_margin) * 2;
				int availWidth = deviceInfo.screenWidth - horizontalMargin;
				// Only the fitted height is used; the width is set to the full available width,
				// and FIT_CENTER later centers the bitmap inside it.
				RectF targetRect = BitmapUtil.fitRect(availWidth, availHeight, imgSize.width(), imgSize.height());
				ViewGroup.LayoutParams lp = contentImageView.getLayoutParams();
				lp.width = availWidth;
				lp.height = (int) targetRect.height();
				int bottomLayoutHeight = findViewById(com.taldetix.autostamper.R.id.layout_bottom).getHeight();
				if(lp instanceof ViewGroup.MarginLayoutParams){
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
					// A bottom margin equal to the bottom layout's height keeps the image clear of
					// that layout.
					mlp.bottomMargin = bottomLayoutHeight;
				}
				contentImageView.setLayoutParams(lp);

				try {
					// The image is decoded within 1024 by 1024 bounds. A failure is only printed,
					// which leaves the sized view without an image.
					contentBitmap = BitmapUtil.decodeFile(imagePath, 1024, 1024);
					contentImageView.setImageBitmap(contentBitmap);
					contentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Assigned after the focus listener that uses it is registered; that listener reads it
		// only when focus changes later.
		errorMsgView = (TextView)findViewById(com.taldetix.autostamper.R.id.tv_instagram_id_error_msg);
		errorMsgView.setVisibility(View.INVISIBLE);
	}

	/**
	 * True from the start of an upload until a callback arrives, so repeated taps do not start a
	 * second upload.
	 */
	boolean submitting = false;
	public void onSubmitClick(View v) {
		if (submitting)
			return;
		AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_joinpage_done_click");
		String newInstagramId = instagramIdEdit.getText().toString();
		// An ID in the wrong format stops the submit with the error shown. An empty ID passes
		// validation and is uploaded.
		if(!validateInstagramId(newInstagramId)){
			return;
		}
		// The file is rewritten only when an ID was stored before and the new one differs from it.
		if (savedInstagramId != null && !savedInstagramId.equals(newInstagramId)) {
			InidStorage.write(INID_FILE_PATH, newInstagramId);
		}
		if (loadingDialog == null)
			loadingDialog = DialogFactory.createLoadingDialog(this);
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}

		UploadCallback uploader = new JoinUploader(this);
		uploader.prepare();
		uploader.upload(newInstagramId, imagePath);
		// The timeout is 30 * 1000 = 30000 ms and is scheduled after the upload has been started.
		handler.postDelayed(timeoutRunnable, 30 * 1000);
		submitting = true;
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.melnetor.beautycontest.JoinActivity");
		super.onResume();
		AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_joinpage_onresume");
		AnalyticsLogger.startTiming("challengeActivity_join_time");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsLogger.endTiming(getApplicationContext(), "challengeActivity_join_time");
	}

	@Override
	public void onUploadResult(BooleanResponse result) {
		submitting = false;
		uploadFinished = true;
		dismissLoading();
		if (result == null) {
			showNetworkError();
		} else if (result.isSuccess()) {
			Map<String, String> ext = new HashMap<>();
			String instagramId = instagramIdEdit == null ? null : instagramIdEdit.getText().toString();
			ext.put("instagram", TextUtils.isEmpty(instagramId) ? "no" : "yes");
			AnalyticsLogger.logEvent(getApplicationContext(), "challengeActivity_joinpage_upload_ok", ext);
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			showNetworkError();
		}
	}

	/**
	 * isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions check isFinishing
	 * before dismissing.
	 */
	private void dismissLoading(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if(!isDestroyed()){
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
			}
		} else {
			if(!isFinishing()){
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
			}
		}
	}

	@Override
	public void onUploadLimitReached() {
		// uploadFinished is not set here. The pending timeout is removed, so it cannot close the
		// screen during a later submit.
		submitting = false;
		handler.removeCallbacks(timeoutRunnable);
		dismissLoading();
		String btnText = getResources().getString(R.string.text_bct_ok);
		String msgText = getResources().getString(R.string.text_bct_upload_limit_alter);
		DialogFactory.showAlertDialog(this, btnText, msgText);
	}

	/**
	 * Each network failure shows a toast and then closes the screen.
	 */
	private void showNetworkError() {
		Toast.makeText(JoinActivity.this, R.string.common_network_error, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Closes the screen only when no result has arrived and the loading dialog is still showing.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (!uploadFinished) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					ToastUtil.show(getApplicationContext(), R.string.common_network_error);
					finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is freed once the activity is destroyed.
		if (contentBitmap != null && !contentBitmap.isRecycled()) {
			contentBitmap.recycle();
			contentBitmap = null;
		}
		// The pending timeout is removed so that it cannot run after destruction.
		if(timeoutRunnable != null){
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * Returns false only for non-empty text that contains characters other than letters, digits,
	 * underscore and dot. For example, "my.id_1" passes and "my id" fails on the space. Empty text
	 * deletes the stored file and shows the rules toast, but it still returns true.
	 */
	private boolean validateInstagramId(String newInstagramId){
		boolean result = true;
		if (TextUtils.isEmpty(newInstagramId)) {
			InidStorage.delete(INID_FILE_PATH);
			Toast.makeText(this, getString(R.string.text_bct_rules_alter2), Toast.LENGTH_SHORT).show();
		}else {
			// matches() requires the whole string to be made of these characters, not just a
			// prefix.
			Pattern p = Pattern.compile("^[a-zA-Z0-9_.]+");
			Matcher m = p.matcher(newInstagramId);
			if(!m.matches()){
				instagramIdEdit.clearFocus();
				errorMsgView.setVisibility(View.VISIBLE);
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.melnetor.beautycontest.JoinActivity");
		super.onStart();
	}
}
