/*
 * Stand-in for the face SDK's manual face-point screen: it shows CommonUtil.faceBitmap (mirrored
 * when the "mirror" extra asks), the user taps the centre of the face, and the result carries a
 * FaceInfo around that point (half the picture's smaller side) under "mk_face_info".
 */
package com.thundersoft.hz.selfportrait.makeup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melnetor.util.CommonUtil;
import com.thundersoft.hz.selfportrait.detect.FaceInfo;

public class MKFacePointActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bitmap bitmap = CommonUtil.faceBitmap;
        final ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        // a mirrored view still hands its touches over in the picture's own coordinates
        view.setScaleX(getIntent().getBooleanExtra("mirror", false) ? -1 : 1);
        setContentView(view);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP || bitmap == null) {
                    return true;
                }
                float[] p = {event.getX(), event.getY()};
                Matrix inverse = new Matrix();
                view.getImageMatrix().invert(inverse);
                inverse.mapPoints(p);
                int half = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 4;
                Rect face = new Rect((int) p[0] - half, (int) p[1] - half, (int) p[0] + half, (int) p[1] + half);
                setResult(RESULT_OK, new Intent().putExtra("mk_face_info", new FaceInfo(face)));
                finish();
                return true;
            }
        });
    }
}
