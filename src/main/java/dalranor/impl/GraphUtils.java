package dalranor.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class GraphUtils
{
    /**
     * One canvas serves every call, so the method is synchronized to keep two callers from
     * retargeting it mid-fill.
     */
    private static Canvas mCanvas = new Canvas();

   /**
    * Provides the means to create Mutable Images
    * @param width Image Width
    * @param height Image Height
    * @param fillColor Fill Color
    * @return Mutable Image
    */
   public static synchronized Bitmap createMutableImage(final int width, final int height, final int fillColor)
   {
      final Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

      // Fill the new bitmap with the requested color.
      mCanvas.setBitmap(img);

      mCanvas.drawColor(fillColor);

      return img;
   }
}
