/*
 * Keeps the Android canvas with one paint for shapes and one for text, and keeps the two in the
 * same color.
 */
package dalranor.impl;

import android.graphics.Canvas;
import android.graphics.Paint;

class AndroidGraphics {

	protected Canvas canvas;
	protected Paint paint;

	protected Paint font;

	AndroidGraphics(AndroidImplementation impl, Canvas canvas) {
		this.canvas = canvas;
		this.paint = new Paint();
		this.font = (Paint) impl.getDefaultFont();
	}

	void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	void setFont(Paint font) {
		this.font = font;

		// The new text paint takes the current drawing color, so a font change keeps the color set
		// earlier.
		this.font.setColor(this.paint.getColor());
	}

	void setColor(int color) {
		this.paint.setColor(color);
		this.font.setColor(color);
	}

}
