/*
 * Provides a button for a group of options that shows either text or an icon and swaps its slot-3
 * content between a selected and an unselected style. It starts unselected. Text layout always
 * uses one-row alignment 1, and images are placed in a TMLabel centred vertically.
 */
package inca.app.gui.touch.screens.misc;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.touch.ExTouchButton;

public class MultiOptionButton extends ExTouchButton {

	public MultiOptionButton(Image icon, String text, Command cmd, ActionListener al, String styleName) {
		super(cmd, al, styleName);
		selected(false);
		// When both are given, the text is shown and the icon is ignored.
		if (text != null) {
			setText(2, text, 1);
		} else if (icon != null) {
			setImage(2, icon);
		}

	}

	protected Component createTextComponent(String text, int numOfRows, int oneRowAlign) {
		// The caller's oneRowAlign is ignored and 1 is always passed on.
		return super.createTextComponent(text, numOfRows, 1);
	}

	protected Label createImage(Image image) {
		Label icon = new TMLabel();
		icon.setTextPosition(Component.LEFT);
		icon.setVerticalAlignment(Component.CENTER);
		icon.setIcon(image);
		return icon;
	}

	public void selected(boolean selected) {
		if (selected) {
			setContentFromStyle(3, "ButtonGroupButtonIconSelected");
		} else {
			setContentFromStyle(3, "ButtonGroupButtonIconUnselected");
		}
	}

}
