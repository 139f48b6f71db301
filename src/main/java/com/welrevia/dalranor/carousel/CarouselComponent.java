/*
 * Label that shows one widget in the carousel. It displays the focused image when it is the center
 * item and the disabled image otherwise. While centered, it refreshes a tooltip label from the
 * widget and hands all drawing to the look and feel. The description colour is read once from the
 * style of the first instance and shared by all instances.
 */
package com.welrevia.dalranor.carousel;

import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

public class CarouselComponent extends TMLabel
{
	private Carousel m_carousel;
	private Widget m_widget;

	private Image m_imgFocused;
	private Image m_imgDisable;
	/**
	 * -1 means not yet read; the first constructed component fills it in.
	 */
	public static int s_fgColorDescription = -1;

	private boolean m_isCenter;

	private Dimension m_dimFocused;
	private Dimension m_dimDisabled;
	int m_id;
	public int m_align;
	private TMLabel m_tooltip;

	public CarouselComponent(Carousel carousel, Widget widget, Image imageFocused, Image imageDisabled, int id)
	{
		super();
		setUIID("CarouselComponent");
		m_carousel = carousel;
		m_widget = widget;
		m_id = id;
		// Tooltip alignment and y offset come from the "CarouselToolTip" theme extension.
		m_align = UIManager.getInstance().getExtensionInt("CarouselToolTip", "align");
		m_y = UIManager.getInstance().getExtensionInt("CarouselToolTip", "y");
		
		if (s_fgColorDescription == -1)
		{
			s_fgColorDescription = getStyle().getFgColor();
		}	

		m_tooltip = new TMLabel();
		m_tooltip.setUIID("CarouselToolTip");
		
		setImages(imageFocused, imageDisabled);
		setIsCenter(false);
	}

	/**
	 * A missing disabled image falls back to the focused one, and with no images both sizes are
	 * 0×0. A disabled image without a focused one makes getWidth() throw on the null focused
	 * image.
	 */
	public void setImages(Image imageFocused, Image imageDisabled)
	{
		m_imgDisable = imageDisabled;
		m_imgFocused = imageFocused;
		
		if (m_imgDisable == null)
			m_imgDisable = m_imgFocused;
		
		if (m_imgDisable != null)
		{
			m_dimFocused = new Dimension(m_imgFocused.getWidth(), m_imgFocused.getHeight());
			m_dimDisabled = new Dimension(m_imgDisable.getWidth(), m_imgDisable.getHeight());
		}
		else
		{
			m_dimFocused = m_dimDisabled = new Dimension(0, 0);
		}
	}

	/**
	 * Off-center components show the disabled image and the center one shows the focused image.
	 */
	public void setIsCenter(boolean isCenter)
	{
		m_isCenter = isCenter;
		if (!isCenter && m_imgDisable != null)
			setIcon(m_imgDisable);
		else
			setIcon(m_imgFocused);
	}

	/**
	 * Returns half the width of the image matching the state; for example, a 64-pixel-wide focused
	 * image gives 32 when selected.
	 */
	public int getCenterW(boolean selected)
	{
		if (m_dimFocused == null)
			calcPreferredSize();
		return ((selected || m_dimDisabled ==null) ? m_dimFocused.getWidth() / 2: m_dimDisabled.getWidth() / 2 );
	}
	
	public int getCenterH(boolean selected)
	{
		return ((selected || m_dimDisabled ==null)  ? m_dimFocused.getHeight() / 2: m_dimDisabled.getHeight() / 2 );
	}

	public void paint(Graphics g)
	{
		// Update tool tip only for center.
		if (m_isCenter && m_widget.shouldUpdateTooltip())
		{
			m_tooltip.setText(getTooltipText());
			m_tooltip.setSize(m_tooltip.getPreferredSize());
		}
		TMLookAndFeel.getInstance().drawCarouselComponent(g, m_carousel, this, m_widget, m_tooltip, 
			m_isCenter, getBounds());
	}

	public String getDescription()
	{
		return m_widget.getDescription();
	}
	
	public String getTooltipText()
	{
		return m_widget.getTooltip();
	}
	
	public Font getTooltipFont()
	{
		return m_widget.getTooltipFont();
	}

	protected String paramString()
	{
		return super.paramString() + m_widget.toString();
	}
}
