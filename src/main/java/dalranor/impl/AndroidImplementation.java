package dalranor.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import com.sun.lwuit.Font;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.impl.LWUITImplementation;

import j2ab.android.lang.ResourceAsStreamClassLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * The LWUIT port to Android. Forms are painted through AndroidGraphics onto AndroidView's
 * off-screen bitmap, which the view copies to the screen on flush. Native images are Bitmaps and
 * native fonts are Paints.
 */
public class AndroidImplementation extends LWUITImplementation {

	/**
	 * Text sizes in scaled pixels for small, medium and large fonts.
	 */
	private static final float TEXT_SIZE_SMALL = 13;
	private static final float TEXT_SIZE_MEDIUM = 16;
	private static final float TEXT_SIZE_LARGE = 20;

	private Activity m_activity;
	private AndroidView m_view;
	private Paint m_defaultFont;

	/**
	 * Painted into while the view has no bitmap yet, so early paints go nowhere.
	 */
	private AndroidGraphics m_scratchGraphics;

	public void init(Object context) {
		if (context instanceof Activity) {
			m_activity = (Activity) context;
		}
	}

	/**
	 * The view is created by the activity after Display.init, so it is looked up on first use.
	 */
	private AndroidView getView() {
		if (m_view == null && m_activity != null) {
			m_view = AndroidView.createInstance(m_activity);
		}
		return m_view;
	}

	private DisplayMetrics getMetrics() {
		if (m_activity != null) {
			return m_activity.getResources().getDisplayMetrics();
		}
		return Resources.getSystem().getDisplayMetrics();
	}

	/**
	 * The view holds 1x1 until its first layout, which the main thread does once the activity shows. A
	 * form built before it (the first-run language popup) would size itself for the whole screen, the
	 * action bar included, and lose its touches once laid out again: off the main thread the layout is
	 * waited for a while (the main thread can't wait for its own layout).
	 */
	private AndroidView getLaidOutView() {
		AndroidView view = getView();
		for (int i = 0; view != null && (view.getViewWidth() <= 1 || view.getViewHeight() <= 1) && i < 100
				&& Looper.myLooper() != Looper.getMainLooper(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		return view;
	}

	public int getDisplayWidth() {
		AndroidView view = getLaidOutView();
		if (view != null && view.getViewWidth() > 1) {
			return view.getViewWidth();
		}
		return getMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		AndroidView view = getLaidOutView();
		if (view != null && view.getViewHeight() > 1) {
			return view.getViewHeight();
		}
		return getMetrics().heightPixels;
	}

	public Object getNativeGraphics() {
		AndroidView view = getView();
		if (view != null && view.getGraphics().canvas != null) {
			return view.getGraphics();
		}
		if (m_scratchGraphics == null) {
			m_scratchGraphics = new AndroidGraphics(this, new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
		return m_scratchGraphics;
	}

	/**
	 * The whole bitmap is copied to the view, so the area is not used.
	 */
	public void flushGraphics(int x, int y, int width, int height) {
		AndroidView view = getView();
		if (view != null && view.isReadyToDraw()) {
			view.flushGraphics();
		}
	}

	public Object getDrawingLock() {
		return AndroidView.mDrawingLock;
	}

	public void showNotifyPublic() {
		showNotify();
	}

	public void hideNotifyPublic() {
		hideNotify();
	}

	// ---- text editing ----

	public boolean editInProgress() {
		return InPlaceEditView.isEditing();
	}

	public boolean isEditingText() {
		return InPlaceEditView.isEditing();
	}

	public String editString(TextArea textArea, int constraint) {
		return InPlaceEditView.edit(m_activity, textArea, constraint);
	}

	public void setShowVirtualKeyboard(final boolean show) {
		final AndroidView view = getView();
		if (view == null) {
			return;
		}
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				InputMethodManager manager = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (show) {
					view.requestFocus();
					manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				} else if (InPlaceEditView.isEditing()) {
					// the keyboard hidden is the in-place editor closed: its text would stay drawn
					InPlaceEditView.endEdit();
				} else {
					manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Resources are the app's raw resources, named after their J2ME paths.
	 */
	public InputStream getResourceAsStream(String resourceName) {
		return ResourceAsStreamClassLoader.getResourceAsStream(resourceName);
	}

	// ---- drawing ----

	public void setColor(Object graphics, int rgb) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		// The alpha set by setAlpha is kept.
		g.setColor((g.paint.getAlpha() << 24) | (rgb & 0xffffff));
	}

	public void setAlpha(Object graphics, int alpha) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		g.paint.setAlpha(alpha);
	}

	public void setNativeFont(Object graphics, Object font) {
		((AndroidGraphics) graphics).setFont((Paint) font);
	}

	public void setClip(Object graphics, int x, int y, int width, int height) {
		Canvas canvas = ((AndroidGraphics) graphics).canvas;
		// Back to the unclipped state saved first, then clip anew: Canvas can only narrow a clip.
		canvas.restoreToCount(1);
		canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}

	/**
	 * The paint for outlines: one pixel wide through the pixel centres, with square ends, so
	 * lines cover the pixels of both end points and rectangles their corners.
	 */
	private static Paint stroke(AndroidGraphics g) {
		g.paint.setStyle(Paint.Style.STROKE);
		g.paint.setStrokeWidth(1);
		g.paint.setStrokeCap(Paint.Cap.SQUARE);
		return g.paint;
	}

	private static Paint fill(AndroidGraphics g) {
		g.paint.setStyle(Paint.Style.FILL);
		return g.paint;
	}

	public void drawLine(Object graphics, int x1, int y1, int x2, int y2) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		g.canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke(g));
	}

	public void fillRect(Object graphics, int x, int y, int width, int height) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		g.canvas.drawRect(x, y, x + width, y + height, fill(g));
	}

	/**
	 * The outline covers width + 1 by height + 1 pixels, as in J2ME.
	 */
	public void drawRect(Object graphics, int x, int y, int width, int height) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		g.canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, stroke(g));
	}

	public void drawRoundRect(Object graphics, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		RectF rect = new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f);
		g.canvas.drawRoundRect(rect, arcWidth / 2f, arcHeight / 2f, stroke(g));
	}

	public void fillRoundRect(Object graphics, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		RectF rect = new RectF(x, y, x + width, y + height);
		g.canvas.drawRoundRect(rect, arcWidth / 2f, arcHeight / 2f, fill(g));
	}

	/**
	 * J2ME angles turn counter-clockwise and Android's clockwise, so both are negated.
	 */
	public void drawArc(Object graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		RectF oval = new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f);
		g.canvas.drawArc(oval, -startAngle, -arcAngle, false, stroke(g));
	}

	public void fillArc(Object graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		RectF oval = new RectF(x, y, x + width, y + height);
		g.canvas.drawArc(oval, -startAngle, -arcAngle, true, fill(g));
	}

	/**
	 * x, y is the top-left corner; Android draws text on its baseline.
	 */
	public void drawString(Object graphics, String str, int x, int y) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		// Fonts are shared between graphics objects, so the color is set again for this one.
		g.font.setColor(g.paint.getColor());
		g.canvas.drawText(str, x, y - g.font.ascent(), g.font);
	}

	public void drawImage(Object graphics, Object image, int x, int y) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		g.canvas.drawBitmap((Bitmap) image, x, y, g.paint);
	}

	public void drawImage(Object graphics, Object image, int srcX, int srcY, int srcWidth, int srcHeight,
			int dstX, int dstY, int dstWidth, int dstHeight) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		Rect src = new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		Rect dst = new Rect(dstX, dstY, dstX + dstWidth, dstY + dstHeight);
		g.paint.setFilterBitmap(true);
		g.canvas.drawBitmap((Bitmap) image, src, dst, g.paint);
		g.paint.setFilterBitmap(false);
	}

	public void drawRGB(Object graphics, int[] rgbData, int offset, int x, int y, int width, int height,
			boolean processAlpha) {
		AndroidGraphics g = (AndroidGraphics) graphics;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (processAlpha) {
			bitmap.setPixels(rgbData, offset, width, 0, 0, width, height);
		} else {
			int[] row = new int[width];
			for (int i = 0; i < height; i++) {
				int start = offset + i * width;
				for (int j = 0; j < width; j++) {
					row[j] = rgbData[start + j] | 0xff000000;
				}
				bitmap.setPixels(row, 0, width, 0, i, width, 1);
			}
		}
		g.canvas.drawBitmap(bitmap, x, y, g.paint);
		bitmap.recycle();
	}

	// ---- images ----

	/**
	 * An opaque fill makes an RGB_565 bitmap, which takes half the memory; any other fill an
	 * ARGB_8888 one.
	 */
	public Object createMutableImage(int width, int height, int fillColor) {
		if ((fillColor >>> 24) == 0xff) {
			return GraphUtils.createMutableImage(width, height, fillColor);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(fillColor);
		return bitmap;
	}

	public Object createImage(int[] rgb, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(rgb, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * @return the decoded bitmap, or null when the bytes are no image
	 */
	public Object createImage(byte[] bytes, int offset, int length) {
		return BitmapFactory.decodeByteArray(bytes, offset, length);
	}

	/**
	 * @return the decoded bitmap, or null when the stream holds no image
	 */
	public Object createImage(InputStream in) throws IOException {
		return BitmapFactory.decodeStream(in);
	}

	public int getImageWidth(Object image) {
		return ((Bitmap) image).getWidth();
	}

	public int getImageHeight(Object image) {
		return ((Bitmap) image).getHeight();
	}

	/**
	 * Bitmaps decoded without an alpha channel, and RGB_565 ones, report no alpha.
	 */
	public boolean isOpaque(Object image) {
		return !((Bitmap) image).hasAlpha();
	}

	/**
	 * Each call makes a new graphics on the image; the image must be mutable.
	 */
	public Object getNativeGraphics(Object image) {
		return new AndroidGraphics(this, new Canvas((Bitmap) image));
	}

	public void getRGB(Object image, int[] rgbData, int offset, int x, int y, int width, int height) {
		((Bitmap) image).getPixels(rgbData, offset, width, x, y, width, height);
	}

	public Object scale(Object image, int width, int height) {
		return Bitmap.createScaledBitmap((Bitmap) image, width, height, true);
	}

	public Object rotate(Object image, int degrees) {
		Bitmap bitmap = (Bitmap) image;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	public Object flip(Object image, boolean vertically, int x, int y, int width, int height) {
		Matrix matrix = new Matrix();
		if (vertically) {
			matrix.preScale(1, -1);
		} else {
			matrix.preScale(-1, 1);
		}
		return Bitmap.createBitmap((Bitmap) image, x, y, width, height, matrix, false);
	}

	// ---- fonts ----

	/**
	 * Every face is the platform's sans serif; the style is plain or bold.
	 */
	public Object createFont(int face, int style, int size) {
		Paint font = new Paint(Paint.ANTI_ALIAS_FLAG);
		font.setTypeface((style & Font.STYLE_BOLD) != 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

		float textSize = TEXT_SIZE_MEDIUM;
		if (size == Font.SIZE_SMALL) {
			textSize = TEXT_SIZE_SMALL;
		} else if (size == Font.SIZE_LARGE) {
			textSize = TEXT_SIZE_LARGE;
		}
		font.setTextSize(textSize * getMetrics().scaledDensity);
		return font;
	}

	/**
	 * The medium plain system font; AndroidGraphics starts with it.
	 */
	public Object getDefaultFont() {
		if (m_defaultFont == null) {
			m_defaultFont = (Paint) createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
		return m_defaultFont;
	}

	/**
	 * The distance between two baselines.
	 */
	public int getHeight(Object font) {
		return ((Paint) font).getFontMetricsInt(null);
	}

	public int charWidth(Object font, char ch) {
		return (int) Math.ceil(((Paint) font).measureText(String.valueOf(ch)));
	}

	public int stringWidth(Object font, String str) {
		return (int) Math.ceil(((Paint) font).measureText(str));
	}
}
