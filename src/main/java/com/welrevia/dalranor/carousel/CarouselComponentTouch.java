/*
 * Touch button that shows one widget's icon with its description below it. The button's command id
 * is the widget index and its listener is the carousel, so taps reach Carousel.actionPerformed.
 * The look and feel draws on top of the base paint. The preferred width is fixed by the theme,
 * while the height follows the content.
 */
package com.welrevia.dalranor.carousel;

import com.sun.lwuit.Command;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.touch.TouchButton;

public class CarouselComponentTouch extends TouchButton

{
	private Carousel m_carousel;
	private Widget m_widget;


	public CarouselComponentTouch(Carousel carousel, Widget widget, Image focusedImage, Image nonFocusedImage, int id, boolean dayMode)
	{
		// The id is the widget's index from setCarouselComponents, which Carousel.actionPerformed
		// passes to the layout.
		super(new Command(null,id),carousel);
		m_carousel = carousel;
		m_widget = widget;
		String uiid;
		
		if (dayMode)
			uiid = "CarouselComponent";
		else
			uiid = "CarouselComponentNight";
		
		setUIID(uiid);
		setLayout(new BorderLayout());
		
		TMLabel text = new TMLabel(widget.getDescription());
		text.setIcon(focusedImage);
		text.setTextPosition(BOTTOM); // text below the icon
		text.setUIID(uiid + ".center");
		text.setAlignment(CENTER); // centered
		addComponent(BorderLayout.CENTER, text);
		
		
	}
	

	public void paint(Graphics g)
	{
		super.paint(g);
		// The component counts as centered whenever its widget has a parent.
		TMLookAndFeel.getInstance().drawCarouselComponent(g, m_carousel, this, m_widget, null, 
			m_widget.getParent() != null, getBounds());
	}

	/**
	 * Only the height comes from the content; the width always comes from the "WIDTH" extension of
	 * the "CarouselComponent" theme entry.
	 */
	protected Dimension calcPreferredSize()
	{
		Dimension size = super.calcPreferredSize();
		int width = UIManager.getInstance().getExtensionInt("CarouselComponent", "WIDTH");
		size.setWidth(width);
		return size;
	}

	protected String paramString()
	{
		return super.paramString() + m_widget.toString();
	}


}
