package com.melnetor.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher shortcut's target: opens the gallery to edit a photo, then closes. */
public class ShortCutEmptyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, GalleryActivity.class).putExtra("enter_edit", "gallery"));
		finish();
	}
}
