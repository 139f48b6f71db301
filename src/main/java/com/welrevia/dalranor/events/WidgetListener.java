package com.welrevia.dalranor.events;

import com.welrevia.dalranor.Widget;

/**
 * Widget lifecycle callbacks. widgetClosed fires when closing starts, before the animation, not
 * after it ends.
 */
public interface WidgetListener {
  /**
   * Evented when widget is starting to animate entering
   */
  public void widgetEntering(Widget widget);

  /**
   * Evented when widget is opened (after animate entering)
   */
  public void widgetOpened(Widget widget);

  /**
   * Evented when widget is closing i.e. when calling <code>closeWidget()</code>
   * but before the actual animation begins
   */
  public void widgetClosed(Widget widget);

}
