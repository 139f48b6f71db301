/*
 * Callback for a MultiOptionPopup that was consumed, with whether by touch.
 */
package inca.app.gui.touch.screens.misc;

public interface IPopupListener{

	public void popupConsumed(MultiOptionPopup popup, boolean isTouch);

}
