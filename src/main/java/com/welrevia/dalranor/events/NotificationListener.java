package com.welrevia.dalranor.events;

import com.welrevia.dalranor.Notification;

/**
 * Lifecycle callbacks for a Notification, each passed the notification involved. Finished only
 * means its animations stopped, not that it was removed, so it may still be drawn.
 */
public interface NotificationListener {
  /**
   * Called after the notification is shown on the screen.
   * 
   * @param t
   *          Notification which is shown.
   */
  void notificationEntering(Notification t);

  /**
   * Called before the notification should bump.
   * 
   * @param t
   *          the notification to bump.
   */
  void notificationWaiting(Notification t);

  /**
   * Called before the notification is going to be removed from the screen.
   * 
   * @param t
   *          the notifcation to be removed.
   */
  void notificationExiting(Notification t);

  /**
   * Called when the notification finished its 'bump' animation
   * 
   * @param t
   *          the notification.
   */
  void notificationBumped(Notification t);

  /**
   * Called after the notification is removed from the screen.
   * 
   * @param t
   *          the notification.
   */
  void notificationRemoved(Notification t);

  /**
   * Called when the notifacation stops its animations. This might mean it is
   * still drawn.
   * 
   * @param t
   *          the notification.
   */
  void notificationFinished(Notification t);
}
