/*
 * Builds a map bubble for a location, sized by screen orientation and laid out as a vertical
 * stack. On top is a details button carrying command 100054, holding a title, a two-line text, an
 * optional time label, the location icon and an arrow icon. Under it, an optional row of action
 * buttons is built from two parallel arrays, one of command ids and one of icon style names.
 * Unconsumed command 100051 opens a post screen for the location and records an audit report.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.location.Location;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.handlers.FacebookHandler;
import inca.app.handlers.LocationAuditHandler;

public class FlexibleBubble extends LocBubble{



	
	/**
	 * Parallel to m_commandIconsList: entry i gives the command id of action button i, and the
	 * other array gives the style id of its icon.
	 */
	private int[] m_commandIdList ;
	String[] m_commandIconsList;
	
	public FlexibleBubble(Polaris app,Location loc, int pinHeight, AMapScreen screen,int[] commandIdList,String[] commandIconsList) 
	{
		super(app, loc, pinHeight, screen, false);
		
		
		m_commandIdList = commandIdList;
		m_commandIconsList = commandIconsList;
		
		
		setUIID("FlexibleBubble");
		
		UIManager um = UIManager.getInstance();
		
		m_PortraitW = um.getExtensionInt("FlexibleBubble", "Pw");
		m_landscapeW = um.getExtensionInt("FlexibleBubble", "Lw");
		
		int w = Display.getInstance().getDisplayWidth(m_screen);
		int h = Display.getInstance().getDisplayHeight(m_screen);
		
		// Wider than tall counts as landscape, so an 800x480 display uses the Lw width and 480x800
		// uses Pw.
		m_w = w > h ? m_landscapeW : m_PortraitW;
		setWidth(m_w);

		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		
		//DETAILS CONT
		
		m_detailsButton = new TouchButton(new Command(null, 100054), this);
		m_detailsButton.setUIID("InlayBtn");
		m_detailsButton.setLayout(new BorderLayout());
		
		
		m_detailsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		
		
		//adding title 
		boolean isCheckin = m_loc.isFaceBookCheckin();
		TMLabel title,label;
		// A check-in shows the reporter's name as the title; any other location shows its
		// single-line place name.
		title = label = new TMLabel (isCheckin ? m_loc.getReporterName() : m_loc.getSingleLinePoiName());
		title.setUIID("FlexibleBubbleTitle");
		m_detailsContainer.addComponent(title);
		
		//adding top TA
		m_topTA = new TMTextArea();
		m_topTA.setUIID("FlexibleBubbleTopTA");
		m_topTA.setIsScrollVisible(false); 
		// Setting both the minimum and maximum to two fixes the text area at exactly two lines.
		m_topTA.setMaxDisplayedLines(2);
		m_topTA.setMinDisplayedLines(2); //2 lines top ta
		m_topTA.setTickerEnabled(false); 
		String topTaText;
		// For a check-in, text template 154 is filled by replacing <name> with the place name and
		// <adrs> with the address, with null values turned into empty strings; other locations
		// show the address directly.
		if (isCheckin)
		{
			String text = m_loc.getSingleLinePoiName();
			if (text == null) text = "";
			topTaText = Translator.getText(154, "<name>",text);
			
			text = m_loc.getActualAddress();
			if (text == null) text = "";
			topTaText = Translator.replaceText(topTaText, "<adrs>",text);
		}
		else
		{
			topTaText = m_loc.getActualAddress();
		}
		m_topTA.setText(topTaText);
		m_detailsContainer.addComponent(m_topTA);
		
		if (isCheckin)
		{
			//add the location time ago 
			String timeText = GuiUtil.formatTimeAgo(m_loc.getAbsoluteReportTime(), m_app.m_sysServices.getDeviceTime());
			// The elapsed-time label is added only when the formatter returns text.
			if (timeText!=null)
			{
				TMLabel eventTime = new TMLabel(timeText);
				eventTime.setUIID("FlexibleBubbleEventTime");
				m_detailsContainer.addComponent(eventTime);
			}
		}
		
				
		m_detailsButton.addComponent(BorderLayout.CENTER, m_detailsContainer);
		
		// The arrow is added only when its image loads.
		Image arrowIconImage =  Images.getImage(":r/i/inlay_btn/inlay_more_icon.png",false);
		if (arrowIconImage!=null)
		{
			m_arrowIcon = new TMLabel(arrowIconImage);
			m_arrowIcon.setUIID("InlayBtnArrow");
			m_arrowIcon.setAlignment(Label.CENTER);
			m_detailsButton.addComponent(BorderLayout.EAST, m_arrowIcon);
		}
		
		
		addComponent(m_detailsButton);
		
		m_iconLable = new TMLabel();
		boolean isFBplace = m_loc.isFaceBookPlaces();
		if(isFBplace)
			m_iconLable.setUIID("FlexibleBubblePlaceIcon");
		else
			m_iconLable.setUIID("FlexibleBubbleIcon");
			
		//icon  
		Image iconImg;
		// Place locations use a fixed place image; others use the location's own icon. The icon
		// container is added only when an image was obtained.
		if(isFBplace)
		{
			iconImg	= Images.getImage("/i/widgets/facebook/facebook_places.png",false);
		}
		else
		{
			iconImg = m_loc.getIcon(true, (byte)1);
		}
		if (iconImg != null)
		{
			m_iconLable.setIcon(iconImg);
			Container iconCont = new  Container(new BoxLayout(BoxLayout.Y_AXIS));
			iconCont.addComponent(m_iconLable);
			m_detailsButton.addComponent(BorderLayout.WEST,iconCont);
		}
		
		// The action row is built only when both arrays exist and have equal length; two empty
		// arrays still add an empty row.
		if (m_commandIdList !=null && m_commandIconsList!=null && (m_commandIconsList.length == m_commandIdList.length))
		{
		
			Container buttonsContainer = new Container(new BoxLayout(BoxLayout.X_AXIS));
			buttonsContainer.setUIID("FlexibleBubblebutnsCont");
		
			for (int i=0; i < m_commandIdList.length ;i++)
			{
				ExTouchButton   btn = new ExTouchButton(new Command(null, m_commandIdList[i]), this , "FlexibleBubbleActionBtn");
				Label icon = new TMLabel();
				
		       
				btn.addComponent(2, icon);
	       
				icon.setAlignment(Label.CENTER);
				icon.setUIID(m_commandIconsList[i]);
	       
				// The last button's right margin is set to zero so the row ends flush.
				if(i == m_commandIdList.length-1)
				{
					btn.getStyle().setMargin(Label.RIGHT, 0);
				}
				buttonsContainer.addComponent(btn);
			}
	
			addComponent(buttonsContainer);
		
		}
		
	}
	
	
	/**
	 * Does nothing; the constructor builds every component.
	 */
	@Override
	protected void init() 
	{
		
	}

	@Override
	protected void initStyleAndBasicComponents() 
	{
		
	}
	
	public void resetLocation()
	{
	}

	/**
	 * Reloads the location's icon and keeps the current one when none is returned.
	 */
	public void resetIcon() 
	{
		Image iconImg = m_loc.getIcon(true, (byte)1);
		if (iconImg != null)
		{
			m_iconLable.setIcon(iconImg);
		}
	}

	protected void initAlarms() 
	{
		
	}
	

	
	/**
	 * The base bubble handles the event first; only unconsumed events reach the switch.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		super.actionPerformed(evt);
		if(!evt.isConsumed())
		{
			final int cmdId = evt.getCommand().getId();
			switch (cmdId)
			{
			
				case 100051:
					// Audit type 6 is used by default and 4 for check-ins; the post screen gets
					// this type, the audit report is filed under the command id, and the event is
					// consumed.
					int screenAuditType = 6;
					if(m_loc.isFaceBookCheckin())
						screenAuditType = 4;	
					FacebookHandler.getInstance().openPostScreen(false, m_loc, 2, screenAuditType, false, null);
					LocationAuditHandler.addGeneralAuditReport(m_loc, 100051 ,2) ;
					evt.consume();
					break;
				
					
			}
		}
		
	}
}
