package inca.app.gui.shared;

import bradavik.common.util.Images;

import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;

public class ProgressBar extends Component
{
  public int m_currentPercent;
  private Image[] m_imgProgBar = new Image[8];

  public ProgressBar(String left_full, String full, String anchor, String empty, String right, String right_full)
  {
    this(null, left_full, full, anchor, empty, right, right_full, null);
  }


  public ProgressBar(String left, String left_full, String full, String anchor, String empty, String right, String right_full, String progress_pointer)
  {
    if (left != null)
    {
      m_imgProgBar[0] = Images.getImage(left);
    }
    m_imgProgBar[1] = Images.getImage(left_full);
    m_imgProgBar[2] = Images.getImage(full);
    m_imgProgBar[3] = Images.getImage(anchor);
    m_imgProgBar[4] = Images.getImage(empty);
    m_imgProgBar[5] = Images.getImage(right);
    m_imgProgBar[6] = Images.getImage(right_full);

    if (progress_pointer != null)
    {
      m_imgProgBar[7] = Images.getImage(progress_pointer);
    }

    // no need for a background image
    getStyle().setBgPainter(null);
  }


  public void paint(Graphics g)
  {
    // Drawing below uses component-relative coordinates; the translation is undone at the end of
    // paint.
    g.translate(getX(), getY());

    // store the graphics state
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    int paddingLeft = getStyle().getPadding(Component.LEFT);
    int paddingRight = getStyle().getPadding(Component.RIGHT);
    int paddingTop = getStyle().getPadding(Component.TOP);
    int paddingBottom = getStyle().getPadding(Component.BOTTOM);

    int width = this.getWidth() - paddingLeft - paddingRight;
    int height = this.getHeight() - paddingTop - paddingBottom;

    // full width, calculated based on the percentage
    int partial = (m_currentPercent * (width - m_imgProgBar[1].getWidth() - m_imgProgBar[5].getWidth())) / 100;

    // vertical center of the progress bar
    int yCenter = (height / 2) + paddingTop;

    // start painting at the leftmost coordinate
    if (m_imgProgBar[0] != null && m_currentPercent < 0)
    {
      g.drawImage(m_imgProgBar[0], paddingLeft, yCenter - (m_imgProgBar[0].getHeight() / 2));
    }
    else
    {
      g.drawImage(m_imgProgBar[1], paddingLeft, yCenter - (m_imgProgBar[1].getHeight() / 2));
    }

    // clip the progress rect
    g.clipRect(m_imgProgBar[1].getWidth() + paddingLeft, 0, width - m_imgProgBar[1].getWidth() - m_imgProgBar[5].getWidth(), height);

    // next we need to paint the main part of the progress bar
    // using the image in m_imgProgBar[2]
    int xStart = paddingLeft + m_imgProgBar[1].getWidth();
    int xEnd = paddingLeft + partial;

    for (int i = xStart; i < xEnd; i += m_imgProgBar[2].getWidth())
    {
      g.drawImage(m_imgProgBar[2], i, yCenter - (m_imgProgBar[2].getHeight() / 2));
    }

    // draw the anchor icon
    int j = xEnd;
    // No anchor for a negative percent, so empty tiles start right where the full tiles end.
    if (m_currentPercent >= 0)
    {
      g.drawImage(m_imgProgBar[3], xEnd, yCenter - (m_imgProgBar[3].getHeight() / 2));
      j = j + m_imgProgBar[3].getWidth();
    }

    // Draw partial empty icons
    xEnd = paddingLeft + width - m_imgProgBar[5].getWidth();
    for (int i = j; i < xEnd; i += m_imgProgBar[4].getWidth())
    {
      g.drawImage(m_imgProgBar[4], i, yCenter - (m_imgProgBar[4].getHeight() / 2));
    }


    // next step is to draw the right edge, this is changed to a different
    // image when done so this edge has to be painted separately... first we
    // reset the clip region:
    g.setClip(clipX, clipY, clipW, clipH);

    // At 100% or more the filled right cap replaces the plain one.
    if (m_currentPercent < 100)
    {
      g.drawImage(m_imgProgBar[5], xEnd, yCenter - (m_imgProgBar[5].getHeight() / 2));
    }
    else
    {
      g.drawImage(m_imgProgBar[6], xEnd, yCenter - (m_imgProgBar[6].getHeight() / 2));
    }

    // draw pre-attached progress indication
    if (m_imgProgBar[7] != null && m_currentPercent >= 0)
    {
      int x = paddingLeft + partial;
      int y = yCenter - (m_imgProgBar[7].getHeight() / 2);
      g.drawImage(m_imgProgBar[7], x, y);
    }

    g.translate(-getX(), -getY());
  }


  /**
   * Preferred width is only the padding; the real width comes from setPreferredW. Height is the
   * tallest loaded image.
   */
  protected Dimension calcPreferredSize()
  {
    int height = 0;

    for (int i = 0 ; i < m_imgProgBar.length ; i++)
    {
      if (m_imgProgBar[i] != null)
      {
        height = Math.max(height, m_imgProgBar[i].getHeight());
      }
    }

    return new Dimension(getStyle().getPadding(Component.LEFT) + getStyle().getPadding(Component.RIGHT), getStyle().getPadding(Component.TOP) + height + getStyle().getPadding(Component.BOTTOM));
  }


  /**
   * The value is not clamped; values below 0 and of 100 or more select the alternate cap images in
   * paint.
   */
  public void setPercent(int percent)
  {
    m_currentPercent = percent;
    repaint();
  }
}
