/*
 * Renders one options-menu row in one of three forms: an item with an indicator image such as a
 * submenu arrow, a plain text or command item, or a separator image. Every form stores a
 * horizontal offset for its image and a nesting layer, and layer values above 0 get the sub-menu
 * style. paint draws the indicator image first, normal or selected by focus, and then lets the
 * label draw its text over it.
 */
package com.welrevia.dalranor;

import bradavik.common.util.Images;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

/**
 * a subclass of Label for OptionsMenu
 *
 */
class MenuLabel extends TMLabel
{
	/**
	 * The submenu this row opens, when the row was built from an OptionsMenu.
	 */
	OptionsMenu m_subMenu;
	Command	    m_command;
	Image       m_image, m_imageSel;
	/**
	 * Horizontal offset from the label's x where the indicator is drawn.
	 */
	int         m_offset;
	int			m_layer;
	
	public MenuLabel(String txt, Image indicatorUnSelected, Image indicatorSelected, int layer, boolean haveScroll)
	{
		super(txt);

        if (isRTL())
        {
             // In right-to-left mode the indicators are mirrored so they point the other way.
             m_image = Images.mirror(indicatorUnSelected);
             m_imageSel = Images.mirror(indicatorSelected);
        }
        else
        {
            m_image = indicatorUnSelected;
            m_imageSel = indicatorSelected;
        }
		
		// Example: a 10 px indicator plus 15 px gap, plus an 8 px scroll image, gives 33, which is
		// stored as -33.
		int leftIdent = m_image.getWidth()+15;

		if(haveScroll)
			leftIdent += ((TMLookAndFeel)UIManager.getInstance().getLookAndFeel()).getScrollImageWidth();
			
		internalInit(layer, -leftIdent);
	}
	
	public MenuLabel(OptionsMenu subMenu, Image indicatorUnSelected, Image indicatorSelected, int layer, boolean haveScroll)
	{
		this(subMenu.m_title, indicatorUnSelected, indicatorSelected, layer, haveScroll);
		m_subMenu = subMenu;
	}
	
	public MenuLabel(Command cmd, int layer)
	{
		this(cmd.getCommandName(), layer);
		m_command = cmd;
		// The icon comes from the command, with the text placed to its left.
		if (m_command != null)
		{
			setIcon(m_command.getIcon());
			setTextPosition(LEFT);
		}
	}
	
	public MenuLabel(String txt, int layer)
	{
		super(txt);
		internalInit(layer, 0);
	}
	
	public MenuLabel(Image sep, int layer)
	{
		// The offset is the left padding, read before setUIID switches the style to the separator
		// one.
		int dx = getStyle().getPadding(Component.LEFT);
		internalInit(layer, dx);
		m_image = sep;
		setUIID("OptionsMenuSeperator");
		// Example: a 2 px image with 3 px top and bottom padding gives a height of 8.
		int h = 
		sep.getHeight() + getStyle().getPadding(Component.TOP) + getStyle().getPadding(Component.BOTTOM);
		setPreferredSize(new Dimension(sep.getWidth(), h));
	}
	
	private void internalInit(int layer, int offset)
	{
		m_offset = offset;
		m_layer = layer;
		setFocusable(true);
		setFocus(false);
		if (m_layer > 0)
			setUIID("OptionsSubMenuItem");
		else
			setUIID("OptionsMenuItem");
	}
	
	public void paint(Graphics g)
	{
		if (m_image != null)
		{
			// The offset is measured from the right edge of the menu, which is why w calculate the 
			// x position according to it being RTL or LTR 
			int y = getY() + (getHeight() - m_image.getHeight())/2;
			int x = getX() + m_offset;
			// When the item has text, the indicator is placed relative to the item's far edge
			boolean haveScroll = getText().length() > 0;
			// A row without text, such as a separator, draws at x plus the offset.
			if (haveScroll)
			{
				if (isRTL())
					x += (-m_offset*2);
				else
					x += getWidth();				
			}
			
			if (hasFocus())
			{
				g.drawImage(m_imageSel, x, y );
			}
			else
			{
				g.drawImage(m_image, x, y );
			}
		}

		// The text is drawn after the indicator so it appears on top.
		super.paint(g);

	}
}
