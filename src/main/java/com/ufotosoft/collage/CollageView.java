/*
 * Draws a template's cells into a collage sized to the template's aspect, using drawCollage for
 * both onDraw and getCollageBitmap. Because they share it, the saved picture matches the screen
 * minus the selection frame. images, rotations and alphas are parallel arrays, sized by
 * setTemplate to the template's cell count and emptied by release. getCellAt turns touches into
 * cell indices: a tap selects or deselects a cell, and a drag swaps two cells. Each of these is
 * reported to the OnCellListener, with the cell's rect in view coordinates when a cell is
 * selected.
 */
package com.ufotosoft.collage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ufotosoft.template.CollageTemplate;

/**
 * Draws the photos into the cells of a template, each centre-cropped and turned by its cell's
 * rotation, with a border (0..3) between the cells and the template's cover on top. A tap selects
 * a cell (or deselects it), a drag from one cell to another swaps their photos.
 */
public class CollageView extends View {

	public interface OnCellListener {
		void onCellSelected(int index);

		void onShowBounder(boolean showBounder, RectF rect);

		void onModified(boolean modified);

		void onCellsSwapped(int index1, int index2);
	}

	/** Width of the saved picture in pixels. */
	private static final int OUTPUT_WIDTH = 1080;

	private CollageTemplate template = null;
	private Bitmap cover = null;
	/**
	 * Indexed by cell; a null entry leaves that cell showing the white background.
	 */
	private Bitmap[] images = new Bitmap[0];
	private int[] rotations = new int[0];
	/**
	 * Per-cell opacity from 0 to 1; it starts at 0 after setTemplate and becomes 1 when a photo is
	 * set, or rises gradually in replaceImage.
	 */
	private float[] alphas = new float[0];
	/**
	 * Border step, multiplied by 1% of the collage's short side in getCellRect.
	 */
	private int bounder = 1;
	/**
	 * Index of the framed cell, or -1 for none; getRotate and setRotate act on this cell.
	 */
	private int selectedCell = -1;
	/**
	 * Cell under the finger at ACTION_DOWN, or -1; read on ACTION_UP to decide between swap,
	 * select and deselect.
	 */
	private int downCell = -1;
	private float downX, downY;
	private OnCellListener listener = null;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CollageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(4);
		framePaint.setColor(Color.rgb(255, 120, 0));
	}

	public void setOnCellListener(OnCellListener listener) {
		this.listener = listener;
	}

	public CollageTemplate getTemplate() {
		return template;
	}

	/** Takes the template's cells (emptied, unrotated); false when it has none. */
	public boolean setTemplate(CollageTemplate template) {
		if (template == null || template.getImageCount() == 0) {
			return false;
		}
		this.template = template;
		if (cover != null) {
			// The old cover is recycled before the new one loads, so it must not be used anywhere
			// else afterwards.
			cover.recycle();
		}
		cover = template.loadCover(getContext());
		int count = template.getImageCount();
		images = new Bitmap[count];
		rotations = new int[count];
		alphas = new float[count];
		// The new arrays hold null photos and zero rotations, so any earlier selection is dropped.
		selectedCell = -1;
		invalidate();
		return true;
	}

	public void setImage(Bitmap bitmap, int index) {
		setImage(bitmap, index, true);
	}

	public void setImage(Bitmap bitmap, int index, boolean refresh) {
		// An index outside the cells is ignored, including every index before a template is set,
		// when the arrays are empty.
		if (index >= 0 && index < images.length) {
			images[index] = bitmap;
			alphas[index] = 1f;
			if (refresh) {
				invalidate();
			}
		}
	}

	/** Fills every cell, photo i % n going to cell i. */
	public void setImage(Bitmap[] bitmaps) {
		// With 2 photos and 3 cells the cells get photos 0, 1, 0; an empty array sets nothing and
		// only redraws.
		for (int i = 0; i < images.length && bitmaps.length > 0; i++) {
			setImage(bitmaps[i % bitmaps.length], i, false);
		}
		invalidate();
	}

	/** Puts a new photo into the cell and fades it in. */
	public void replaceImage(Bitmap bitmap, final int index) {
		setImage(bitmap, index, true);
		// setImage has just set the alpha to 1; the animator then restarts it at 0 and raises it
		// to 1 over 300 ms.
		if (index < 0 || index >= images.length) {
			return;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// setTemplate or release may replace the arrays while the animation runs; this
				// check keeps the write within the current array.
				if (index < alphas.length) {
					alphas[index] = (Float)animation.getAnimatedValue();
					invalidate();
				}
			}
		});
		animator.start();
	}

	public void setBounder(int bounder) {
		this.bounder = bounder;
		invalidate();
	}

	/** The selected cell's rotation in degrees (0 with none selected). */
	public int getRotate() {
		return selectedCell >= 0 && selectedCell < rotations.length ? rotations[selectedCell] : 0;
	}

	public void setRotate(int degrees) {
		if (selectedCell >= 0 && selectedCell < rotations.length) {
			rotations[selectedCell] = degrees;
			invalidate();
		}
	}

	public void deselectCell() {
		// The listener is told only when a cell was actually selected.
		if (selectedCell != -1) {
			selectedCell = -1;
			invalidate();
			if (listener != null) {
				listener.onCellSelected(-1);
				listener.onShowBounder(false, null);
			}
		}
	}

	public void release() {
		if (cover != null) {
			cover.recycle();
			cover = null;
		}
		// The template stays set, so onDraw still paints the white background, now without photos
		// or cover.
		images = new Bitmap[0];
		rotations = new int[0];
		alphas = new float[0];
	}

	/** The collage at full size (OUTPUT_WIDTH wide), drawn as on the screen without the selection. */
	public Bitmap getCollageBitmap() {
		if (template == null) {
			return null;
		}
		// The aspect is width over height; for example, an aspect of 0.75 gives a 1080 x 1440
		// bitmap.
		int height = Math.round(OUTPUT_WIDTH / template.getAspect());
		Bitmap bitmap = Bitmap.createBitmap(OUTPUT_WIDTH, height, Bitmap.Config.ARGB_8888);
		drawCollage(new Canvas(bitmap), OUTPUT_WIDTH, height);
		return bitmap;
	}

	/** Where the collage sits in the view: the template's aspect, centred. */
	private RectF getContentRect() {
		float w = getWidth(), h = getHeight();
		float aspect = template == null ? 1f : template.getAspect();
		// Fits the aspect inside the view: a 1000 x 800 view with aspect 1.5 gives 1000 x 667,
		// leaving about 67 px above and below.
		float cw = Math.min(w, h * aspect), ch = cw / aspect;
		return new RectF((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
	}

	/** A cell in a w x h collage: the border is 1% of the short side a step, halved between cells. */
	private RectF getCellRect(int index, float w, float h) {
		RectF cell = template.getCells()[index];
		// Outer edges get the full gap and shared edges half, so neighbouring cells sit one full
		// gap apart: a 1080-px square at border 2 gives a gap of 21.6, and a cell spanning 0 to
		// 0.5 runs from 21.6 to 529.2.
		float gap = bounder * Math.min(w, h) * 0.01f;
		return new RectF(cell.left * w + (cell.left <= 0 ? gap : gap / 2), cell.top * h + (cell.top <= 0 ? gap : gap / 2),
				cell.right * w - (cell.right >= 1 ? gap : gap / 2), cell.bottom * h - (cell.bottom >= 1 ? gap : gap / 2));
	}

	private void drawCollage(Canvas canvas, float w, float h) {
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < images.length; i++) {
			Bitmap bitmap = images[i];
			if (bitmap == null || bitmap.isRecycled()) {
				continue;
			}
			RectF rect = getCellRect(i, w, h);
			// A 90 or 270 degree turn swaps the photo's width and height for fitting.
			boolean turned = rotations[i] % 180 != 0;
			float bw = turned ? bitmap.getHeight() : bitmap.getWidth();
			float bh = turned ? bitmap.getWidth() : bitmap.getHeight();
			// The larger ratio fills the cell and the clip crops the overflow: a 400 x 300 photo
			// in a 200 x 200 cell scales by 0.667 to 267 x 200, trimming its sides.
			float scale = Math.max(rect.width() / bw, rect.height() / bh);
			canvas.save();
			canvas.clipRect(rect);
			canvas.translate(rect.centerX(), rect.centerY());
			canvas.rotate(rotations[i]);
			canvas.scale(scale, scale);
			paint.setAlpha((int)(alphas[i] * 255));
			// Drawn centred on the origin, which the translate moved to the cell centre, so
			// rotation and scaling pivot about the cell centre.
			canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
			canvas.restore();
		}
		// Reset so the cover is drawn opaque whatever the last cell's fade value was.
		paint.setAlpha(255);
		if (cover != null && !cover.isRecycled()) {
			canvas.drawBitmap(cover, null, new RectF(0, 0, w, h), paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (template == null) {
			return;
		}
		RectF content = getContentRect();
		canvas.save();
		canvas.translate(content.left, content.top);
		drawCollage(canvas, content.width(), content.height());
		// The frame is drawn only here, not in drawCollage, so the saved bitmap never shows it.
		if (selectedCell >= 0) {
			canvas.drawRect(getCellRect(selectedCell, content.width(), content.height()), framePaint);
		}
		canvas.restore();
	}

	/** The cell under a point of the view, or -1. */
	public int getCellAt(float x, float y) {
		if (template == null) {
			return -1;
		}
		RectF content = getContentRect();
		// Cells are tried in index order, and the first one containing the point wins.
		for (int i = 0; i < images.length; i++) {
			RectF rect = getCellRect(i, content.width(), content.height());
			rect.offset(content.left, content.top);
			if (rect.contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downCell = getCellAt(event.getX(), event.getY());
			downX = event.getX();
			downY = event.getY();
			// Returning true on ACTION_DOWN is what lets this view receive the matching ACTION_UP.
			return true;
		case MotionEvent.ACTION_UP:
			int upCell = getCellAt(event.getX(), event.getY());
			// Movement is the x distance plus the y distance; more than 20 px counts as a drag,
			// for example 15 across and 10 down makes 25.
			boolean moved = Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > 20;
			// A drag between two different cells swaps them. A tap on an unselected cell selects
			// it, and a tap on the selected cell or off all cells deselects. Any other drag does
			// nothing.
			if (moved && downCell >= 0 && upCell >= 0 && upCell != downCell) {
				swapCells(downCell, upCell);
			} else if (!moved && downCell >= 0 && downCell != selectedCell) {
				selectCell(downCell);
			} else if (!moved) {
				deselectCell();
			}
			downCell = -1;
			return true;
		default:
			return true;
		}
	}

	private void selectCell(int index) {
		selectedCell = index;
		invalidate();
		if (listener != null) {
			RectF content = getContentRect();
			// The rect is shifted into view coordinates before it goes to onShowBounder.
			RectF rect = getCellRect(index, content.width(), content.height());
			rect.offset(content.left, content.top);
			listener.onCellSelected(index);
			listener.onShowBounder(true, rect);
		}
	}

	private void swapCells(int index1, int index2) {
		// Deselecting first notifies the listener, so onCellSelected(-1) arrives before
		// onCellsSwapped.
		deselectCell();
		Bitmap bitmap = images[index1];
		images[index1] = images[index2];
		images[index2] = bitmap;
		// Each photo keeps its own rotation as it moves to the other cell.
		int rotation = rotations[index1];
		rotations[index1] = rotations[index2];
		rotations[index2] = rotation;
		invalidate();
		if (listener != null) {
			listener.onCellsSwapped(index1, index2);
			listener.onModified(true);
		}
	}
}
