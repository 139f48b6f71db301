/*
 * Builds the tools screen: ToolButtons in a grid inside a vertical ScrollableContainer, placed in
 * the center of a BorderLayout. init reads the button width from the theme and works out how many
 * columns fit, capped at 3 in portrait and 4 in landscape. It puts full rows into a GridLayout
 * container and any leftover buttons into a centered flow row below. Button lists are built lazily
 * and cached per orientation. When the orientation changes, through sizeChanged or a mismatch
 * found in onShowScreen, every container is emptied and init runs again before the header is
 * reset.
 */
package inca.app.gui.touch.screens.tools.screens;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.AbstractSocialHandler;
import inca.app.resources.IncaResourceManager;

import java.util.Vector;

public class ToolScreen extends BaseScreen
{
	/**
	 * Taken from the first value of the button style's "size" theme extension and used as the
	 * column width when counting columns.
	 */
	private int							m_eachBtnWidth;
	/**
	 * Null until a layout leaves a partial row; after that it is kept and emptied on each rebuild.
	 */
	private Container					m_lastRowContainer;
	/**
	 * Each list is built once while its orientation is current, so its buttons carry the matching
	 * portrait or landscape style, and it is reused on every later rebuild.
	 */
	private Vector						m_vecButtonLandscape;
	private	Vector						m_vecButtonPortrait;				
	private ScrollableContainer	m_scrollableContainer;
	private Container				m_centralComponent;
	
	public ToolScreen()
    {
		super(Polaris.m_app, 555);
		m_bAddBackToHomeCommand = false;
		// Both containers must exist before init, which styles and fills them.
		m_scrollableContainer = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
		m_centralComponent = new Container();
		setLayout(new BorderLayout());
		init();
	}
	
	private void init()
	{
		boolean 	isPortrait = isPortraitDisplay();
		String styleName = isPortrait ? "ToolsScreenPortrait" : "ToolsScreenLandscape";
		setUIID(styleName);
		
		String centerContStyleName = isPortrait ? "ToolsScreenPortraitCenterContainer" : "ToolsScreenLandscapeCenterContainer";
		m_scrollableContainer.setUIID(centerContStyleName);

		UIManager um = UIManager.getInstance(); 
		String style = isPortrait ? "ToolsScreenBtnPortrait" : "ToolsScreenBtnLandscape";
		final int[] 	sizeArr = um.getExtensionIntArr(style, "size");
		m_eachBtnWidth = sizeArr[0];
		
		Vector vecButton = getToolsScreenButtons();
		int 	margin;
		// Width left for buttons: display width minus the central container's margins, then minus
		// screen padding and the scroll container's margin and padding. This is divided by one
		// button width plus the first button's horizontal margins. Example: 480 - 0 - 10 - 0 - 10
		// = 460, and 460 / (100 + 10) = 4 columns, then capped to 3 in portrait.
		int 	displayWidth = Display.getInstance().getDisplayWidth(this) - getTotalMarginWidth(m_centralComponent);
		// elementAt(0) is safe here because the list always holds at least the six buttons added
		// unconditionally.
		ToolButton toolBtn = (ToolButton)vecButton.elementAt(0);
		margin = getTotalMarginWidth(toolBtn);
		int colAmount = (displayWidth - getTotalPaddingWidth(this)
				-getTotalMarginWidth(m_scrollableContainer) - getTotalPaddingWidth(m_scrollableContainer)) /
				(m_eachBtnWidth + margin);
		if (isPortrait)
		{
			colAmount = Math.min(3, colAmount);
		}
		else
		{
			colAmount = Math.min(4, colAmount);
		}
		
		// buttons that do not fill a whole row go to a separate centered row
		int rowAmount = vecButton.size()/colAmount;
		m_centralComponent.setLayout(new GridLayout(rowAmount, colAmount));
		
		addRows(rowAmount, colAmount);
	}
	
	@Override
	public void sizeChanged(int w, int h)
	{
		super.sizeChanged(w,h);
		removeComponent(m_centralComponent);
		if (m_lastRowContainer != null)
		{
			removeComponent(m_lastRowContainer);
			m_lastRowContainer.removeAll();
		}
		m_centralComponent.removeAll();
		m_scrollableContainer.removeAll();
		removeComponent(m_scrollableContainer);
		init();
		setHeader(TouchLookAndFeel.getInstanceTouch().getMainHeader(false,false,!isPortraitDisplay()),
				(byte) 1,"TabBarBottomShadow");
		getHeader(false).setAnchor(isPortraitDisplay() ? 2 : 8);
	}

	private void addRows(int rowAmount, int colAmount)
	{
		// Count of buttons that fill whole grid rows; index lastIdx onward goes to the centered
		// row.
		int 	lastIdx = rowAmount*colAmount;
		Vector vecButton = getToolsScreenButtons();
		int vecSize = vecButton.size();
		for (int i = 0; i < lastIdx; i++)
		{
			ToolButton toolBtn = (ToolButton)vecButton.elementAt(i);
			m_centralComponent.addComponent(toolBtn);
		}
		m_scrollableContainer.addComponent(m_centralComponent);
		if (vecSize > lastIdx)
		{
			// The last row is as tall as the first button plus its vertical margins, and copies
			// that button's top margin so its spacing matches the grid rows.
			ToolButton btn = (ToolButton)vecButton.elementAt(0);
			m_lastRowContainer = new Container(new FlowLayout(Component.CENTER));
			// Spanning the full display width lets the centered FlowLayout center the leftovers
			// across the screen.
			m_lastRowContainer.setPreferredSize(new Dimension(Display.getInstance().getDisplayWidth(this),
					btn.getPreferredH()+getTotalMarginHeight(btn)));
			m_lastRowContainer.getStyle().setMargin(Component.TOP,btn.getStyle().getMargin(Component.TOP));
			for (int i = lastIdx; i < vecSize; i++)
			{
				ToolButton toolBtn = (ToolButton)vecButton.elementAt(i);
				m_lastRowContainer.addComponent(toolBtn);
			}
			
			m_scrollableContainer.addComponent(m_lastRowContainer);
		}
		addComponent(BorderLayout.CENTER,m_scrollableContainer);
	}
	
	private Vector getToolsScreenButtons()
	{
		Vector vecButton;
		boolean 	isPortrait = isPortraitDisplay();
		
		if ((isPortrait && m_vecButtonPortrait == null) || (!isPortrait && m_vecButtonLandscape == null))
		{
			vecButton = new Vector();
			ToolButton button;
			if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_STORE_OPTION"))
			{
				button = new ToolButton(new Command(Translator.getText(1582),
						100085), this, Images.getImage("/i/tools/tools_btn_store_icon.png"));
				vecButton.addElement(button);
			}
			if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_MY_ACCOUNT_OPTION"))
			{
				button = new ToolButton(new Command(Translator.getText(60),
						100081), this, Images.getImage("/i/tools/tools_btn_my_account_icon.png"));
				vecButton.addElement(button);
			}
			
			button = new ToolButton(new Command(Translator.getText(781),
					100084), this, Images.getImage("/i/tools/tools_btn_call_icon.png"));
			vecButton.addElement(button);
			
			ToolButton button1 = new ToolButton(new Command(Translator.getText(1550),
					100074), this, Images.getImage("/i/tools/tools_btn_settings_icon.png"));
			vecButton.addElement(button1);
			
			ToolButton button2 = new ToolButton(new Command(Translator.getText(1455),
					100080), this, Images.getImage("/i/tools/tools_btn_minimize_icon.png"));
			vecButton.addElement(button2);
			
			ToolButton button3 = new ToolButton(new Command(Translator.getText(1164),
					100076), this, Images.getImage("/i/tools/tools_btn_exit_icon.png"));
			vecButton.addElement(button3);
			
			if (IncaResourceManager.getInstance().getCustomization().isTrue("HELP_BUTTON_ENABLED"))
			{
				ToolButton button4 = new ToolButton(new Command(Translator.getText(1351),
						100083), this, Images.getImage("/i/tools/tools_btn_help_icon.png"));
				vecButton.addElement(button4);
			}
			
			if (AbstractSocialHandler.areNetworksAvilable())
			{
				ToolButton button4 = new ToolButton(new Command(Translator.getText(750),
						100101), this, Images.getImage("/i/tools/tools_my_profiles.png"));
				vecButton.addElement(button4);
			}
			
			ToolButton button4 = new ToolButton(new Command(Translator.getText(1221),
					100082), this, Images.getImage("/i/tools/tools_btn_about_icon.png"));
			vecButton.addElement(button4);
			
			ToolButton button5 = new ToolButton(new Command(Translator.getText(493),
					100075), this, Images.getImage("/i/tools/tools_btn_support_icon.png"));
			vecButton.addElement(button5);
			
			if (isPortrait)
			{
				m_vecButtonPortrait = vecButton;
			}
			else
			{
				m_vecButtonLandscape = vecButton;
			}
		}
		else
		{
			if (isPortrait)
			{
				vecButton = m_vecButtonPortrait;
			}
			else
			{
				vecButton = m_vecButtonLandscape;
			}
		}
		
		return vecButton;
	}
	
	public void onShowScreen()
	{
		int w = Display.getInstance().getFullScreenWidth();
		int h = Display.getInstance().getFullScreenHeight();
		if ((w<h) != isPortraitDisplay())
		{
			sizeChanged(w,h);
		}
		else
		{
			setHeader(TouchLookAndFeel.getInstanceTouch().getMainHeader(false,false,!isPortraitDisplay()),
					(byte) 1,"TabBarBottomShadow");
			getHeader(false).setAnchor(isPortraitDisplay() ? 2 : 8);
		}
		super.onShowScreen();
	}
	
	private int getTotalMarginWidth(Component c)
	{
		Style s = c.getStyle();
		return s.getMargin(Component.LEFT)+s.getMargin(Component.RIGHT);
	}

	private int getTotalMarginHeight(Component c)
	{
		Style s = c.getStyle();
		return s.getMargin(Component.TOP)+s.getMargin(Component.BOTTOM);
	}
	
	private int getTotalPaddingWidth(Component c)
	{
		Style s = c.getStyle();
		return s.getPadding(Component.LEFT)+s.getPadding(Component.RIGHT);
	}
}
