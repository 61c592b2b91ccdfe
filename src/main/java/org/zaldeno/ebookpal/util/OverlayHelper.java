/*
 * Draws a full-screen hint layer over an activity's root view: a translucent backdrop with a hole
 * cut around a target view, and a hint image painted beside it. State lives in static fields, so
 * each showOverlay call replaces the references from the previous one. A touch calls dismiss,
 * which removes the layer and recycles the hint bitmap. It then moves stepIndex on through the
 * parallel targetViews, imageResIds and sides arrays, showing the next entry or clearing running
 * after the last one.
 */
package org.zaldeno.ebookpal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class OverlayHelper {

	static private Context context;
	static private ViewGroup rootView;
	static private RelativeLayout overlayLayout;
	static private ImageView imageView;
	static private int screenHeight, screenWidth;
	static private Canvas canvas;

	private static Animation showAnimation, hideAnimation;
	private static View anchorView;
	/**
	 * Entry i of targetViews, imageResIds and sides together describe step i.
	 */
	private static View targetViews[];
	private static int imageResIds[];
	private static Side sides[];
    private static int offsetY;
	private static boolean circular;
	private static Bitmap bitmap;
    private static boolean darkTheme;
	private static boolean running;
	/**
	 * True only for API 11 to 13; on those releases showOverlay refuses any overlay that targets a
	 * view.
	 */
	static private boolean isLegacyDevice() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2);
	}
	public static boolean isRunning() {
		return running;
	}

	private static int stepIndex;

    static void advance() {
		showNextStep();
	}

	private static void showNextStep() {
		// Incrementing first means an index past the end finishes the run: running is cleared and
		// nothing more is shown.
		stepIndex++;
		if (stepIndex < targetViews.length)
			showOverlay(context, anchorView, targetViews[stepIndex],
					imageResIds[stepIndex], sides[stepIndex]);
		else
			running = false;
	}

	public static void removeOverlay() {
		// Both references are checked and then nulled, so a second call does nothing until
		// showOverlay sets them again.
		if (rootView != null && overlayLayout != null) {
			rootView.removeView(overlayLayout);
			rootView = null;
			overlayLayout = null;
			// drawBitmap has already copied the hint's pixels into the backdrop bitmap, so the
			// source can be freed with the layer.
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
	}
    public static void dismissNow() {
		hide(false);
    }
	static void dismiss(boolean animated) {
		hide(animated);
	}

	private static void hide(boolean animated) {
		// The listener is replaced on every hide; when the animation ends it removes the layer and
		// shows the next step.
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				removeOverlay();
				advance();
			}
		});

		// Without animation, the same removal and step advance run at once.
		if (animated)
			overlayLayout.startAnimation(hideAnimation);
		else {
			removeOverlay();
			showNextStep();
		}
	}

	public static boolean showOverlay(Context context, View anchorView,
			View srcView, int imageResId, Side side) {
		// Returns false before any state is touched; a null srcView still goes ahead and gets a
		// centred image.
		if (isLegacyDevice() && srcView != null)
			return false;

		// The layer goes on the window's root view so it covers everything, not only anchorView's
		// parent.
		rootView = (ViewGroup) anchorView.getRootView();

		// Add a view covering the screen to detect if user has touched
		// anything...
		overlayLayout = new RelativeLayout(context);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);

		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		overlayLayout.setLayoutParams(layoutParams);

		// Each call allocates a full-screen ARGB_8888 bitmap; at 1080x1920 that is about 8 MB.
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;


		final Bitmap workingBitmap = Bitmap.createBitmap(screenWidth,
				screenHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(workingBitmap);
		final ShapeDrawable backdrop = new ShapeDrawable(new RectShape());
		
		Paint fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		if (darkTheme)
			fillPaint.setARGB(240, 90, 90, 140);
		else
			fillPaint.setARGB(220, 255, 255, 255);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setFilterBitmap(true);

		backdrop.getPaint().set(fillPaint);

		// Stays empty when srcView is null, which computePosition reads as a request to centre the
		// image.
		Rect srcRect = new Rect(0, 0, 0, 0);

		backdrop.setBounds(0, 0, screenWidth, screenHeight);
		if (srcView != null) {
			srcView.getGlobalVisibleRect(srcRect);
		}
        // offsetY shifts the hole vertically before the path is built from it.
        srcRect.offset(0, offsetY);
		srcRect.inset(0, 0);

		// the highlighted view area is cut out of the backdrop
		Path border = new Path();
		if (circular)
			border.addOval(new RectF(srcRect), Path.Direction.CCW);
		else
			border.addRoundRect(new RectF(srcRect), 5, 5, Path.Direction.CCW);

		// DIFFERENCE clipping keeps the fill out of the path, so the target view shows through the
		// hole.
		canvas.clipPath(border, Region.Op.DIFFERENCE);
		backdrop.draw(canvas);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				imageResId);

		int imageMargin = 10;

		// The 10 px margin sets both the gap to the hole and the minimum distance from the screen
		// edges.
		Matrix matrix = computePosition(bitmap, srcRect, side, imageMargin);

		imageView = new ImageView(context);
		imageView.setImageBitmap(bitmap);

		// The clip is still active, so any part of the hint that overlaps the hole is left out as
		// well.
		canvas.drawBitmap(bitmap, matrix, fillPaint);
		overlayLayout.setBackgroundDrawable(new BitmapDrawable(workingBitmap));

		overlayLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The first touch is consumed and unhooks the listener, so more touches during the
				// hide animation can't start a second dismissal.
				overlayLayout.setOnTouchListener(null);
				OverlayHelper.dismiss(true);
				return true;

			}
		});

		rootView.addView(overlayLayout);

		overlayLayout.startAnimation(showAnimation);
		return true;
	}

	/**
	 * Returns a translation that places the hint bitmap on the given side of viewArea, kept inside
	 * the screen by imageMargin.
	 */
	private static Matrix computePosition(Bitmap bitmap, Rect viewArea,
			Side side, int imageMargin) {
		Matrix matrix = new Matrix();
		int x = 0, y = 0;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// An empty area centres the image: a 200x100 image on a 1080x1920 screen goes to (440,
		// 910).
		if (viewArea.width() == 0 && viewArea.height() == 0) {
			x = (screenWidth - width) / 2;
			y = (screenHeight - height) / 2;

			matrix.setTranslate(x, y);
			return matrix;
		}
		switch (side) {
		case N:
			x = (viewArea.left + viewArea.right - width) / 2;
			y = viewArea.top - height - imageMargin;
			break;
		case S:
			x = (viewArea.left + viewArea.right - width) / 2;
			y = viewArea.bottom + imageMargin;
			break;
		case E:
			x = viewArea.right + imageMargin;
			y = (viewArea.top + viewArea.bottom - height) / 2;
			break;
		case W:
			x = viewArea.left - width - imageMargin;
			y = (viewArea.top + viewArea.bottom - height) / 2;
			break;
		case SW:
			// Diagonal cases start from the centred x and shift by half the image width, the
			// margin and the full area width; for an area spanning 100..300 and an image 200 wide,
			// SW gives 100 - 100 - 10 - 200 = -210, which is later clamped to 10.
			x = (viewArea.left + viewArea.right - width) / 2 - width / 2
					- imageMargin - viewArea.width();
			y = viewArea.bottom + imageMargin;
			break;
		case SE:
			x = (viewArea.left + viewArea.right - width) / 2 + width / 2
					+ imageMargin + viewArea.width();
			y = viewArea.bottom + imageMargin;
			break;
		case NW:
			x = (viewArea.left + viewArea.right - width) / 2 - width / 2
					- imageMargin - viewArea.width();
			y = viewArea.top - height - imageMargin;
			break;
		case NE:
			x = (viewArea.left + viewArea.right - width) / 2 + width / 2
					+ imageMargin + viewArea.width();
			y = viewArea.top - height - imageMargin;
			break;
		}

		if (x < imageMargin)
			x = imageMargin;
		if (y < imageMargin)
			y = imageMargin;
		// The far-edge checks run last, so they win when the image is wider or taller than the
		// screen minus both margins.
		if (x > screenWidth - width - imageMargin)
			x = screenWidth - width - imageMargin;
		if (y > screenHeight - height - imageMargin)
			y = screenHeight - height - imageMargin;

		matrix.setTranslate(x, y);
		return matrix;

	}

	public enum Side {
		N, E, W, S, NE, NW, SW, SE
	}

}
