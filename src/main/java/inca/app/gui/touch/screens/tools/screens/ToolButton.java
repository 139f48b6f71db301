/*
 * A touch button for the tools screen that picks its style from the display shape, shows an icon
 * in slot 2 and the command name in slot 1. The text can wrap to at most two lines, within the
 * button width minus the style's horizontal padding. The style switches to a two-line variant with
 * a theme row gap when the text wraps.
 */
package inca.app.gui.touch.screens.tools.screens;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;

public class ToolButton extends ExTouchButton
{
	public ToolButton(Command cmd, ActionListener al, Image image)
	{
		super(cmd,al,null);

		final String mainStyle;
		if (isPortraitDisplay())
		{
			mainStyle = "ToolsScreenBtnPortrait";
		}
		else
		{
			mainStyle = "ToolsScreenBtnLandscape";
		}
		
		setUIID(mainStyle);
		initDimensions();
		setImage(2, image);

		setText(1, cmd.getCommandName(), 2);
	}

	@Override
	protected Label createImage(Image image)
	{
		Label 	icon = new TMLabel(image);
		icon.setUIID("ToolsScreenBtnIcon");
		icon.setAlignment(Component.CENTER);

		return icon;
	}
	
	@Override
	protected Component createTextComponent(String text, int numOfRows, int oneRowAlign)
	{
		UIManager um = UIManager.getInstance();
		
		boolean 	isPortrait = isPortraitDisplay();
        int width;
		// Orientation is checked again here, so the text width follows the display shape at the
		// moment the text component is built.
		if (isPortrait)
		{
			width = m_portraitW;
		}
		else
		{
			width = m_landscapeW;
		}
		
		// padding of the button style: index 2 and 3 are the horizontal sides
		int[] padding = (int[])um.getTypeOfStyle(isPortrait ? "ToolsScreenBtnPortrait" : "ToolsScreenBtnLandscape",
				0, 3);
		// Example: a 120 px button with horizontal paddings of 6 and 6 gives the text area 108 px
		// to wrap in.
		width -= (padding[2] + padding[3]);
		
		TMTextArea	textArea;
		textArea = new TMTextArea(text,1,width,2);
		textArea.setUIID("ToolsScreenBtnInnerText1Line");
		textArea.setGrowByContent(true);
		textArea.setMaxDisplayedLines(2);
		int	rowsCount = textArea.getLines();
		// Only the exact two-line case swaps the style and applies the "Rg" rows gap; a single
		// line keeps the one-line style with no gap.
		if (rowsCount == 2)
		{
			textArea.setUIID("ToolsScreenBtnInnerText2Line");
			int gap = um.getExtensionInt("ToolsScreenBtnInnerText2Line", "Rg");
			textArea.setRowsGap(gap);
		}
		textArea.setConstraint(2);
		
		return textArea;
	}
	
	@Override
	public void addComponent(int index, Component c)
	{
		// Indices outside 0..4 are dropped without adding anything, and valid ones are translated
		// through LAYOUT_CONSTS rather than used as constraints directly.
		if (index >= 0 && index <= 4)
		{
			super.addComponent(LAYOUT_CONSTS[index], c);
		}
	}
	
	protected boolean isPortraitDisplay()
	{
		// A square screen counts as landscape, since portrait needs a strictly smaller width.
		return Display.getInstance().getFullScreenWidth() < Display.getInstance().getFullScreenHeight();
	}
}
