/*
 * Shows a full-screen splash form: a startup image centred by hand and a progress bar placed near
 * the bottom edge, both positioned absolutely through a CoordinateLayout. The constructor first
 * reads the fill mode and bar geometry from application properties, then builds the image and the
 * bar. sizeChanged repeats the image and bar placement for the new size. Progress comes in from
 * outside through setSplashMessage, which only forwards the percent to the bar.
 */
package inca.app.gui.shared;

import bradavik.common.util.TMStringTokenizer;

import com.sun.lwuit.Font;
import com.sun.lwuit.Form;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.layouts.CoordinateLayout;
import com.welrevia.dev.api.ISysServices;

import java.io.IOException;

public class SplashScreen extends Form
{
  private Label m_splashLabel;
  /**
   * 0 or any unknown value stretches the image to the screen, 1 fits it keeping its aspect ratio,
   * 2 shows it unscaled.
   */
  private int m_fillMode = 0;
  /**
   * Bar width, then bottom offset in pixels, kept when Splash-Vars is absent; calcSplashVars fills
   * and returns this same array.
   */
  private int[] m_vars = { 50, 30 };

  public ProgressBar m_progressBar;


  public SplashScreen(ISysServices sysServices)
  {
    // Progress bar width and bottom offset from the application properties
    m_vars = calcSplashVars(sysServices);

    setLayout(new CoordinateLayout(getWidth(), getHeight()));

    m_splashLabel = new Label();
    m_splashLabel.getStyle().setFont(Font.createSystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // initSplash reads m_fillMode, so calcSplashVars has to run before it; initSplash also sets
    // the label's x and y.
    m_splashLabel.setIcon(initSplash(getWidth(), getHeight()));

    m_progressBar = new ProgressBar("/i/gui/prog_bar/progbar_left_full.png", "/i/gui/prog_bar/progbar_full.png", "/i/gui/prog_bar/progbar_tip.png", "/i/gui/prog_bar/progbar_empty.png", "/i/gui/prog_bar/progbar_right.png", "/i/gui/prog_bar/progbar_right_full.png");
    initProgressBar(getWidth(), getHeight());

    addComponent(m_splashLabel);
    addComponent(m_progressBar);
  }


  private void initProgressBar(int w, int h)
  {
    m_progressBar.setPreferredW(m_vars[0]);
    // Centres the bar horizontally and lifts it m_vars[1] pixels above the bottom; for w 240 and
    // width 50, x is 95.
    m_progressBar.setX((w - m_vars[0]) / 2);
    m_progressBar.setY(h - m_progressBar.getPreferredH() - m_vars[1]);
  }


  protected void sizeChanged(int w, int h)
  {
    super.sizeChanged(w, h);

    // The coordinate space is rebuilt with the new size so the absolute positions set below match
    // the screen.
    this.setLayout(new CoordinateLayout(w, h));
    Image tmpImg = initSplash(w, h);
    m_splashLabel.setIcon(tmpImg);

    initProgressBar(w, h);

    revalidate();
  }


  private int[] calcSplashVars(ISysServices sysServices)
  {
    String splashVars = sysServices.getTNAppProperty("Splash-Vars");

    // A missing property is only logged and the defaults stay in m_vars.
    if (splashVars == null)
    {
      System.err.println("Splash-Vars: loaded from jar failed");
    }

    // Missing or invalid fill mode keeps the default
    try
    {
      m_fillMode = Integer.parseInt(sysServices.getTNAppProperty("Splash-Fill-Mode"));
    }
    catch (Exception e)
    { }

    // Without the property the default values are kept
    if (splashVars != null)
    {
      TMStringTokenizer token = new TMStringTokenizer(splashVars, ",");
      // Expects at least two comma-separated integers, bar width first, then bottom offset.
      m_vars[0] = Integer.parseInt(token.nextToken());
      m_vars[1] = Integer.parseInt(token.nextToken());
    }

    return m_vars;
  }


  private Image initSplash(int width, int height)
  {
    Image splashImg = null;

    try
    {
      // With a width or height of 0 or 1 nothing is loaded and null is returned; the icon is set
      // again when sizeChanged supplies a larger size.
      if (width > 1 && height > 1)
      {
        String imageId;
        // A square screen takes the landscape image.
        if (height > width)
        {
          imageId = "/i/splash_screen/splash_screen_portrait/splash_screen_portrait.png";
        }
        else
        {
          imageId = "/i/splash_screen/splash_screen_landscape/splash_screen_landscape.png";
        }

        Image image = Image.createImage(imageId);
        if (image != null)
        {
          int imageWidth = image.getWidth();
          int imageHeight = image.getHeight();

          // Optimize scaling
          if (m_fillMode == 2 || (imageWidth == width && imageHeight == height))
          {
            splashImg = image;
          }
          else
          {
            // Scale image
            switch (m_fillMode)
            {
              case 1: // Fit to the largest side
              {
                // Example: a 480x800 image on a 240x320 screen gives ratio 2.0 and height 400,
                // which is too tall, so height becomes 320, the ratio 2.5 and the width 192.
                float widthAspectRatio = (float)imageWidth / width;
                int targetHeight = (int)(imageHeight / widthAspectRatio);
                int targetWidth = width;

                // Check if fitted image's height fits within the screen's boundaries
                if (targetHeight > height)
                {
                  // Fit to the height instead
                  targetHeight = height;

                  float heightAspectRatio = (float)imageHeight / height;
                  targetWidth = (int)(imageWidth / heightAspectRatio);
                }

                if (targetWidth > 0 && targetHeight > 0)
                {
                  splashImg = image.scaled(targetWidth, targetHeight);
                }

                break;
              }

              default:
              {
                splashImg = image.scaled(width, height);
                break;
              }
            }
          }
        }

        // Centres the label; with the 192x320 example on a 240x320 screen it sits at x 24, y 0.
        m_splashLabel.setX((width - splashImg.getWidth()) / 2);
        m_splashLabel.setY((height - splashImg.getHeight()) / 2);
      }
    }
    catch (IOException ioexp)
    {
      ioexp.printStackTrace();
    }

    return splashImg;
  }


  public void setSplashMessage(int percent)
  {
    m_progressBar.setPercent(percent);
  }
}
