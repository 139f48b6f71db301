package com.welrevia.dalranor.lookAndFeel;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.ExBoxLayout;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.carousel.CarouselComponentTouch;
import com.welrevia.dalranor.carousel.CarouselLayout;
import com.welrevia.dalranor.carousel.CarouselTouchLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TabBar;
import com.welrevia.dalranor.touch.TouchButton;

public class TouchLookAndFeel extends TMLookAndFeel
{
    // singleton methods
    protected static TouchLookAndFeel s_instanceTouch = null;		//! singleton instace

    /** Main navigation container instances provided for remembering/resetting state of buttons from any place. */
    private Container m_titleBar;
    private Container m_restBtnsCont;
    private Container m_fixedBtnCont;
    private Container m_centerBar;
    private TabBar m_tabBarStates;
    private Component m_leftSeparator;
    private Component m_rightSeparator;

    private Image m_carouselCompCloseSign;

    @Override
    public void initAdvanced(){}

    /**
 	 * Singleton's creator -- use this as a common interface
 	 */
 	public static TouchLookAndFeel getInstanceTouch()
 	{
 		if (s_instanceTouch == null)
 		{
 			s_instanceTouch = new TouchLookAndFeel();
 			// The inherited singleton field is pointed at the same object, so code that reaches
 			// the base singleton gets this touch look and feel.
 			s_instance = s_instanceTouch;
 		}

 		return s_instanceTouch;
 	}

    /**
     * Create and style dialog for Touch devices
     * @param tmDialog dialog to style
     * @param body body component
     * @param posCommand positive action command
     * @param negCommand negative action command
     */
 	@Override
	public void createDialog(TMDialog tmDialog ,Component body, Command posCommand
			, Command negCommand) {

 		tmDialog.setLayout(new BorderLayout());

 		if (body!=null) {
 			tmDialog.addComponent(BorderLayout.CENTER, body);
 		}

 		// create buttons
 		ExTouchButton pos = null;
 		ExTouchButton neg = null;

 		if (posCommand!=null) {
 			pos = new ExTouchButton(posCommand, tmDialog, tmDialog.m_popupButtonStyle);
 			pos.setText(2, posCommand.getCommandName(), 1);
 		}
 		if (negCommand!=null) {
 			neg = new ExTouchButton(negCommand, tmDialog, tmDialog.m_popupButtonStyle);
 			neg.setText(2, negCommand.getCommandName(), 1);
 		}

 		// Two buttons share a one-row grid and get half the width each. A single button fills a
 		// one-cell grid, and with no commands the south region stays empty.
 		if (pos!=null && neg!=null) {
 			Container cont = new Container(new GridLayout(1, 2));
 			cont.addComponent(pos);
 			cont.addComponent(neg);
 			tmDialog.addComponent(BorderLayout.SOUTH, cont);
 		}
 		else {
 			Container cont = new Container(new GridLayout(1, 1));
 			if (pos!=null) {
 				cont.addComponent(pos);
 				tmDialog.addComponent(BorderLayout.SOUTH, cont);
 			} else if (neg!=null) {
 				cont.addComponent(neg);
 				tmDialog.addComponent(BorderLayout.SOUTH, cont);
 			}
 		}

 		tmDialog.getScreen().setFocused(tmDialog);
 		// Every focus direction points back at the dialog, so key navigation cannot move focus out
 		// of it.
 		tmDialog.setNextFocusDown(tmDialog);
 		tmDialog.setNextFocusLeft(tmDialog);
 		tmDialog.setNextFocusUp(tmDialog);
 		tmDialog.setNextFocusRight(tmDialog);
 		tmDialog.setFocus(false);
	}

    /**
     * Creates text area for popups
     * @param text text area contents
     * @param isMain whether text area contains main text
     * @param hasNoButtons whether popup has no buttons
     * @return text area
     */
    @Override
	public TMTextArea createTextArea(String text, boolean isMain, boolean hasNoButtons)
	{
    	TMTextArea msg = new TMTextArea(text, 4);

    	msg.setConstraint(6);
    	// Growing by content lets the text exceed its initial 4 rows.
    	msg.setGrowByContent(true);
    	msg.setEditable(false);

    	// The no-buttons style only applies to main text; tip text uses one style either way.
    	if (isMain) {
    		if (hasNoButtons) {
    			msg.setUIID("TMDialogMainTextNB");
    		} else {
    			msg.setUIID("TMDialogMainText");
    		}
    	} else {
    		msg.setUIID("TMDialogTipText");
    	}

    	return msg;
	}

	public void clearMainHeader() {

		// Dropping these references makes the next createMainHeader build a fresh header instead
		// of reusing the old one.
		m_titleBar = null;
		m_centerBar = null;
		m_tabBarStates = null;
		m_leftSeparator = null;
		m_rightSeparator = null;
		m_restBtnsCont = null;
		m_fixedBtnCont = null;
	}

	/**
	 * Creates main navigation menu header.
	 * @param listener listener to be added to all top navigation menu buttons
	 * @param addSeparatorsOnEdges edge separators should be added
	 * @param useToolText not used
	 * @param cmdIdMap map command
	 * @param cmdIdWhereTo place navigation command
	 * @param cmdIdMyPlaces my places commands
	 * @param cmdIdTools tools command (not used)
	 * @param mapPos map tab position in main nav menu (0-3)
	 * @param whereToPos place navigation tab position in main nav menu (0-3)
	 * @param myPlacesPos my places tab position in main nav menu (0-3)
	 * @param toolsPos tools tab position in main nav menu (0-3), left empty
	 * @param whereToBtnStyle place navigation button style
	 * @param whereToText place navigation button text
	 * @return new main navigation menu header
	 */
	public Container createMainHeader(ActionListener listener,
			boolean addSeparatorsOnEdges, boolean useToolText, int cmdIdMap,
			int cmdIdWhereTo, int cmdIdMyPlaces, int cmdIdTools, int mapPos,
			int whereToPos, int myPlacesPos, int toolsPos,
			String whereToBtnStyle, String whereToText) {

		Container mainHeader = null;

		// This component is reused once it has been created.
		if (m_titleBar != null) {

			// Reset the button states according to the options.
			mainHeader = getMainHeader(true, true, addSeparatorsOnEdges);
		} else {

			// Create the button bar.
			m_tabBarStates = new TabBar();

			// Create the titlebar container.
			m_titleBar = new Container(new BorderLayout());

			// Add the buttons.
			final Container allButtonsCont = new Container(new ExBoxLayout(
					new BoxLayout(BoxLayout.X_AXIS),
					ExBoxLayout.SHARE_THE_REST));
			m_leftSeparator = createTitleBarSeparator(false);
			m_restBtnsCont = allButtonsCont;
			allButtonsCont.setUIID("TitleUpperBar");

			// Create the map button.
			final ExTouchButton mapButton = new ExTouchButton(new Command(null,
					cmdIdMap), listener, "TitleBarBtn");
			mapButton.setDrawingCache(true);
			mapButton.setContentFromStyle(2, "MapBtn");
			mapButton.setStateListener(m_tabBarStates);

			// Create the 'Where To' button.
			final ExTouchButton whereToButton = new ExTouchButton(new Command(
					null, cmdIdWhereTo), listener, "TitleBarBtn");
			whereToButton.setDrawingCache(true);
			whereToButton.setContentFromStyle(2,
					whereToBtnStyle);
			whereToButton.setStateListener(m_tabBarStates);

			// Create the My Places button.
			final ExTouchButton myPlacesButton = new ExTouchButton(
					new Command(null, cmdIdMyPlaces), listener, "TitleBarBtn");
			myPlacesButton.setDrawingCache(true);
			myPlacesButton.setContentFromStyle(2,
					"MyPlacesBtn");
			myPlacesButton.setStateListener(m_tabBarStates);

			// Place the buttons at their tab positions; the tools slot stays empty.
			final TouchButton[] buttons = new TouchButton[4];
			// Slots are indexed by tab position, so mapPos, whereToPos, myPlacesPos and toolsPos
			// must each lie in 0-3 or the store throws. If two positions are equal, the later
			// assignment wins, and toolsPos is written last, so a button sharing its slot with
			// toolsPos is dropped.
			buttons[mapPos] = mapButton;
			buttons[whereToPos] = whereToButton;
			buttons[myPlacesPos] = myPlacesButton;
			buttons[toolsPos] = null;

			Component lastSeparator = null;

			int firstButton = -1;
			// Each present button is followed by a separator and registered with the tab bar under
			// its slot index, not its count. With slots map=0, whereTo=1, myPlaces=3, the bar
			// holds indexes 0, 1 and 3, which is what isCurrentTab and resetMainHeader compare
			// against.
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] != null) {
					if (firstButton < 0) {
						firstButton = i;
					}

					m_restBtnsCont.addComponent(buttons[i]);
					lastSeparator = createTitleBarSeparator(false);
					m_restBtnsCont.addComponent(lastSeparator);
					m_tabBarStates.setButton(i, buttons[i]);
				}
			}

			// Remove separator behind last added button.
			if (lastSeparator != null) {
				// Each button was followed by a separator, so the last one would trail the final
				// button.
				m_restBtnsCont.removeComponent(lastSeparator);
			}

			// The edge separators are only created here. On the first build they are not added
			// whatever addSeparatorsOnEdges says; getMainHeader adds or removes them later.
			m_rightSeparator = createTitleBarSeparator(false);

			final String mapText = Translator.getText(1700);
			final String myPlacesText = Translator.getText(101);

			mapButton.setText(1, mapText,
					1);
			whereToButton.setText(1,
					whereToText, 1);
			myPlacesButton.setText(1,
					myPlacesText, 1);

			// The guard covers the case where every slot was emptied through colliding positions.
			if (firstButton >= 0) {
				m_tabBarStates.setCurrentButton(buttons[firstButton]);
			}

			m_titleBar.setUIID("TitleBar");
			m_titleBar.getStyle().setBackgroundType((byte) 0);

			// Create the titlebar bottom.
			m_centerBar = new Container(new BorderLayout());

			// m_restBtnsCont's parent is m_centerBar, which getMainHeader restyles through
			// getParent().
			m_centerBar.addComponent(BorderLayout.NORTH, allButtonsCont);

			m_titleBar.addComponent(BorderLayout.CENTER, m_centerBar);

			mainHeader = m_titleBar;
		}

		return mainHeader;
	}

	public Component createTitleBarSeparator(final boolean withShadow) {
		Component component = new TMLabel(Images.getImage(
				"/i/titlebar/title_bar_common/title_btn_sep.png", true));
		((TMLabel) component).setGap(0);
		// With a shadow, the separator image sits on top and the shadow label fills the rest of
		// the wrapper.
		if (withShadow) {
			final TMLabel shadow = new TMLabel();
			shadow.setUIID("TabBarBottomShadow");

			final Container cont = new Container(new BorderLayout());
			cont.addComponent(BorderLayout.NORTH, component);
			cont.addComponent(BorderLayout.CENTER, shadow);
			component = cont;
		}

		return component;
	}

	/**
	 * Resets the main buttons of the header if it was modified.
	 *
	 * @param selectedItem
	 *            Index of selected item.
	 */
	public void resetMainHeader(final int selectedItem) {
		if ((m_titleBar != null) && (m_tabBarStates != null)) {

			// Reset default state. 'selectedItem' defines selected button.
			if (selectedItem < 0) {
				m_tabBarStates.restoreDefault();
			} else {
				m_tabBarStates.resetButtonsState(selectedItem);
			}
		}
	}

	/**
	 * Gets the main navigation header.
	 * @param transparent makes the header background transparent
	 * @param reset reset all of the nav components
	 * @param addSeparatorsOnEdges add separators on edges
	 * @return main navigation header container, or null if it was not created
	 */
	public Container getMainHeader(boolean transparent, boolean reset, boolean addSeparatorsOnEdges) {
		// 0 makes the background fully transparent and 255 fully opaque.
		final int transBGColorValue = transparent ? 0 : 255;
		if (m_titleBar == null) {
			return null;
		}

		if(reset)
		{
			// reset default state
			m_tabBarStates.restoreDefault();
		}

		// Detaching from the old parent removes every other child of that parent too, not just the
		// header.
		final Container parent = m_titleBar.getParent();
		if (parent != null) {
			parent.removeAll();
		}

		if (addSeparatorsOnEdges) {
			// The right separator having no parent marks the edge separators as absent, so
			// repeated calls never add them twice.
			if (m_restBtnsCont != null && m_rightSeparator.getParent() == null) {
				m_restBtnsCont.addComponent(0, m_leftSeparator);
				if (m_fixedBtnCont != null) {
					m_fixedBtnCont.addComponent(1, m_rightSeparator);
				} else {
					m_restBtnsCont.addComponent(m_rightSeparator);
				}
			}
		} else {
			if ((m_rightSeparator != null) && (m_restBtnsCont != null) && (m_rightSeparator.getParent() != null)) {
				m_restBtnsCont.removeComponent(m_leftSeparator);
				m_rightSeparator.getParent().removeComponent(m_rightSeparator);
			}
		}

		// This relies on m_restBtnsCont being non-null and inside m_centerBar whenever m_titleBar
		// is set. createMainHeader sets them together and clearMainHeader clears them together.
		m_restBtnsCont.getParent().getStyle().setBgTransparency(transBGColorValue);
		m_titleBar.getStyle().setBgTransparency(transBGColorValue);
		m_titleBar.getStyle().setBackgroundType(transparent ? (byte) 0
				: (byte) 4);

		// The separators may have changed, so the layout is recalculated.
		m_titleBar.invalidate();

		return m_titleBar;
	}

	/**
	 * Creates container for group of multiple options.
	 * @param preferredW preferred width in pixels
	 * @param txtTitle title contents
	 * @param txtTitleStyle title UIID
	 * @param comp component to put below the title
	 * @return new options group container
	 */
    public Container createMultiOptionGroup(int preferredW, String txtTitle, String txtTitleStyle,
                                                Component comp) {

                Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
                // The title is added only for non-empty text, so comp may be the only child.
                if (txtTitle!=null && txtTitle.length()>0) {

                        TMTextArea title = new TMTextArea(txtTitle);
                        title.setUIID(txtTitleStyle);
                        title.setAlignment(Component.LEFT);

                        cont.addComponent(title);
                }


                cont.addComponent(comp);


                Container centerCont = decorateContainerAsGroup(cont, "PackagesGroup");

                return centerCont;

        }

    /**
	 * Decorate container as group.
	 *
	 * @param container container to decorate
	 * @param styleName style name to use
	 * @return new decorated container (if container parent is null new one is returned wrapping container)
	 */
    public Container decorateContainerAsGroup(Container container, String styleName) {

    	Container groupContainer = null;

    	// A container that already has a parent is not wrapped: its parent is restyled and
    	// returned instead.
    	if (container.getParent() == null) {
    		groupContainer=new Container(new BorderLayout());
    	} else {
    		groupContainer=container.getParent();
    	}

 		groupContainer.setUIID(styleName);

 		Border b = groupContainer.getStyle().getBorder();
 		// Border images 0-3 are taken as top, bottom, left and right. The padding is set to their
 		// sizes so content starts inside the border art, and a missing image counts as 0.
 		if (b!=null && b.images!=null) {
        	int top = b.images[0]==null ?
        			0 : b.images[0].getHeight();
        	int bot = b.images[1]==null ?
        			0 : b.images[1].getHeight();
        	int left = b.images[2]==null ?
        			0 : b.images[2].getWidth();
        	int right = b.images[3]==null ?
        			0 : b.images[3].getWidth();

        	// Sets padding according border
        	groupContainer.getStyle().setPadding(top, bot, left, right);
		}

 		// The parent check is repeated so the container is only added into a wrapper created here.
 		if (container.getParent() == null) {
 			groupContainer.addComponent(BorderLayout.CENTER, container);
 		}

 		container.setFocusable(false);

 		return groupContainer;

    }

	@Override
	public void setCarouselBGImage(Carousel carousel, Component bgComp, boolean isDayMode, boolean isPortrait) {
		if (isDayMode) {
			// The suffix picks the orientation variant, e.g. night landscape gives
			// "CarouselBgNight.land".
			bgComp.setUIID("CarouselBg"+ (isPortrait ? ".port" : ".land"));
		} else {
			bgComp.setUIID("CarouselBgNight"+ (isPortrait ? ".port" : ".land"));
		}
	}

	@Override
	public CarouselLayout getCarouselLayout(Carousel carousel) {
		return new CarouselTouchLayout(carousel);
	}

	@Override
	public Component createCarouselComponent(Carousel c, Widget widget,
			Image focusedImage, Image nonFocusedImage, int id,
			boolean dayMode) {

		CarouselComponentTouch	cct = new CarouselComponentTouch(c, widget, focusedImage,
				nonFocusedImage, id, dayMode);

    	return cct;
	}

	@Override
	public void drawCarouselComponent(Graphics g, Carousel carousel,
			Component comp, Widget w, TMLabel toolTip, boolean selected,
			Rectangle rect) {

		if (w != null) {
			w.paintOnCarousel(g, selected, rect);
		}

		// Draw the close sign if the widget is selected or should always show close sign.
		if ((selected) || (w != null && w.paintCloser())) {
			drawWidgetCloseSign(g, comp);
		}
	}



	@Override
	protected void drawWidgetCloseSign(final Graphics g, final Component comp) {
		// The image is loaded lazily and kept. If loading yields null, it is retried on every
		// paint.
		if (m_carouselCompCloseSign == null) {
			m_carouselCompCloseSign = Images.getImage(
			"/i/carousel/carousel_portrait_day/carousel_closing_icon.png");
		}
		if (m_carouselCompCloseSign != null) {
			// The close sign is drawn against the icon of the first child, so comp must be a
			// Container whose first child is a TMLabel with an icon. The top is offset so the
			// preferred height sits centred in comp. With y=10, height=100 and preferred height
			// 60, this gives y=30.
			final int y = comp.getY()
				+ (comp.getHeight() - comp.getPreferredH()) / 2;
			Image image = ((TMLabel)((Container)comp)
					.getComponentAt(0)).getIcon();
			// The sign's right edge lines up with the right edge of the horizontally centred icon.
			// With x=0, width=200, icon 80 and sign 20, x=120: the sign spans 120-140 and the icon
			// spans 60-140.
			final int x = comp.getX() + comp.getWidth() / 2
				+ image.getWidth() / 2 - m_carouselCompCloseSign.getWidth();
			g.drawImage(m_carouselCompCloseSign, x, y);
		}
	}

	@Override
	public void drawCarouselDescription(Graphics g, Carousel carousel,
			Component component) {
		// No description is used for the touch LaF.
	}

	/**
	 * Create the touch screen specific header.
	 * @param txt - Title text or null.
	 * @param backBtn - Back button container if applicable or null.
	 * @return - Header container.
	 */
	public Container createHeaderComponent(String txt, ExTouchButton backBtn
			, boolean isBorderVisible, boolean narrowBorder, boolean dayMode) {

		TMLabel formTitleLabel = null;
		if (txt!=null) {
			formTitleLabel = new TMLabel(txt);
			formTitleLabel.setAlignment(TMLabel.CENTER);
		}

		return createHeaderComponent(formTitleLabel, backBtn, isBorderVisible, narrowBorder,
				dayMode);
	}

	/**
	 * Create the touch screen specific header.
	 * @param txt - Title text component or null.
	 * @param backBtn - Back button container if applicable or null.
	 * @return - Header container.
	 */
	public Container createHeaderComponent(Component txt, ExTouchButton backBtn
			, boolean isBorderVisible, boolean narrowBorder, boolean dayMode) {

		return createHeaderComponent(txt, backBtn, isBorderVisible,
				narrowBorder, dayMode, null);
	}

	/**
	 * Create the touch screen specific header.
	 * @param txt - Title text component or null.
	 * @param backBtn - Back button container if applicable or null.
	 * @param headerConstraint - specific position for title text or null.
	 * @return - Header container.
	 */
	public Container createHeaderComponent(Component txt, ExTouchButton backBtn
			, boolean isBorderVisible, boolean narrowBorder, boolean dayMode,
			String headerConstraint) {

		String strStyle = null;

		// Night mode always uses the short style; narrowBorder only matters in day mode.
		if (dayMode) {
			if (narrowBorder) {
				strStyle = "HeaderContainerShort";
			} else {
				strStyle = "HeaderContainer";
			}
		} else {
			strStyle = "HeaderContainerShortNight";
		}

		// Create the header element.
		final Container header = new Container(new ExtBorderLayout());
		header.setUIID(strStyle);

		final Style style = header.getStyle();
		// The border is read before it may be cleared, so a hidden border still sets the header
		// height from border.images[8].
		final Border border = style.getBorder();
		if (!isBorderVisible) {
			style.setBorder(null);
			style.setBgTransparency(0);
		}

		if ((border != null) && (border.images != null) && (border.images[8] != null)) {
			header.setPreferredH(border.images[8].getHeight());
		}

		if (txt != null) {
			txt.setUIID("HeaderTitleLabel");
			// A null or invalid constraint falls back to "CenterToDisplay".
			header.addComponent(
					!ExtBorderLayout.isConstraintValid(headerConstraint)
							? "CenterToDisplay"
							: headerConstraint, txt);
		}

		if (backBtn != null) {
			header.addComponent(BorderLayout.WEST, backBtn);
		}

		return header;
	}

	/**
	 * Create the touch navigation screen specific header.
	 * @param headerComp - Header container to be styled.
	 */
	public void styleNavHeaderComponent(Component headerComp, boolean dayMode) {

		headerComp.setUIID(dayMode? "HeaderContainerShort" : "HeaderContainerShortNight");

		final Border border = headerComp.getStyle().getBorder();
		if ((border != null) && (border.images != null) && (border.images[8] != null)) {
			headerComp.setPreferredH(border.images[8].getHeight());
		}
	}

	/**
	 * Creates top navigation bar button for Touch devices
	 * @param commandId command identifier
	 * @param al associated action listener
	 * @param dayMode whether we are in "day" mode
	 * @return button
	 */
	public ExTouchButton createTopBarBackButton(int commandId, ActionListener al,
			boolean dayMode) {
		return createTopBarBackButton(commandId, al, dayMode, null);
	}

	/**
	 * Creates top navigation bar button for Touch devices
	 * @param commandId command identifier
	 * @param al associated action listener
	 * @param dayMode whether we are in "day" mode
	 * @param backBtnStle back button style
	 * @return button
	 */
	public ExTouchButton createTopBarBackButton(int commandId, ActionListener al,
			boolean dayMode, String backBtnStle)
	{
		Command cmd = new Command(null, commandId);
		return createTopBarBackButton(cmd, al, dayMode, backBtnStle);
	}

	/**
	 * Creates top navigation bar button for Touch devices
	 * @param cmd command
	 * @param al associated action listener
	 * @param dayMode whether we are in "day" mode
	 * @return new button
	 */
	public ExTouchButton createTopBarBackButton(Command cmd, ActionListener al,
			boolean dayMode) {
		return createTopBarBackButton(cmd, al, dayMode, null);
	}

	/**
	 * Creates top navigation bar button for Touch devices
	 * @param cmd command
	 * @param al associated action listener
	 * @param dayMode whether we are in "day" mode
	 * @param backBtnStle back button style
	 * @return new button
	 */
	public ExTouchButton createTopBarBackButton(Command cmd, ActionListener al,
			boolean dayMode, String backBtnStle)
	{
		String style;
		// An explicit style overrides the day/night choice.
		if (backBtnStle != null) {
			style = backBtnStle;
		} else if (dayMode) {
			style = "TopBarBackBtn";
		} else {
			style = "TopBarBackBtnNight";
		}
		ExTouchButton backBtn = new ExTouchButton(cmd, al, style);

		backBtn.setRTL(false);
		backBtn.setContentFromStyle(3);

		return backBtn;
	}

	/**
	 * Creates top navigation bar button that looks like a bubble for Touch devices
	 * @param commandId command identifier
	 * @param al associated action listener
	 * @return new button
	 */
	public ExTouchButton createBubbleBackButton(int commandId, ActionListener al) {
		Command cmd = new Command(null, commandId);
		ExTouchButton backBtn = new ExTouchButton(cmd, al, "TopBubbleBackBtn");

		backBtn.setContentFromStyle(3);

		return backBtn;
	}

	/**
	 * Creates top navigation bar options button for Touch devices
	 * @param command the command
	 * @param al associated action listener
	 * @param dayMode whether we are in "day" mode
	 * @return new options button
	 */
	public ExTouchButton createTopBarOptionsButton(Command command, ActionListener al,
			boolean dayMode) {

		String s = dayMode ? "TopBarOptionsBtn" : "TopBarOptionsBtnNight";
		ExTouchButton optBtn = new ExTouchButton(command, al, s);

		optBtn.setRTL(false);
		optBtn.setContentFromStyle(3);

		return optBtn;
	}

	/**
	 * Creates option menu button for Touch devices
	 * @param command the command
	 * @param al associated action listener
	 * @param text button text to be used
	 * @param icon button icon to be used
	 * @return new option menu button
	 */
	public ExTouchButton createOptionMenuButton(Command command, ActionListener al,
			String text, Image icon) {

		ExTouchButton button = new ExTouchButton(command, al, "NavScreenChocolateOptionsMenuItem");
		button.setImage(0, icon);
		button.setText(1, text, 2);

		return button;
	}

	/**
	 * Creates option menu button for Touch devices
	 * @param command the command with name
	 * @param al associated action listener
	 * @param icon button icon to be used
	 * @return new option menu button
	 */
	public ExTouchButton createOptionMenuButton(Command command, ActionListener al,
			Image icon) {

		return createOptionMenuButton(command, al, command.getCommandName(), icon);
	}

	/**
	 * Creates "Widget Set Dialog" widget for Touch devices
	 * @param cmdId command identifier
	 * @param listener action listener
	 * @param text text caption to be used
	 * @param icon the icon
	 * @return new "Widget Set Dialog" widget
	 */
	public ExTouchButton createWidgetSetDialogWidget(int cmdId, ActionListener listener,
			String text, Image icon) {

		return createStyledWidget(cmdId, listener, text, icon, "WidgetSetDialogComponent");
	}

	/**
	 * Creates home screen widget for Touch devices
	 * @param cmdId command identifier
	 * @param listener action listener
	 * @param text text caption to be used
	 * @param icon the icon
	 * @return new home screen widget
	 */
	public ExTouchButton createHomeScreenWidget(int cmdId, ActionListener listener,
			String text, Image icon)
	{
		return createStyledWidget(cmdId, listener, text, icon, "HomeScreenComponent");
	}

	/**
	 * Creates styled widget for Touch devices
	 * @param cmdId command identifier
	 * @param listener action listener
	 * @param text text caption to be used
	 * @param icon the icon
	 * @param styleId style identifier
	 * @return new styled widget
	 */
	private ExTouchButton createStyledWidget(int cmdId, ActionListener listener,
			String text, Image icon, String styleId)
	{
		ExTouchButton homeScreenComponent = new ExTouchButton(new Command(null, cmdId),
				listener, styleId);

		TMLabel widgetIcon = new TMLabel(icon);
		widgetIcon.setAlignment(Component.CENTER);

		TMLabel widgetText = new TMLabel(text);
		widgetText.setTextPosition(TMLabel.BOTTOM);
		widgetText.setAlignment(Component.CENTER);
		// Matching the caption's preferred width to the icon's keeps long text from widening the
		// widget.
		widgetText.setPreferredW(widgetIcon.getPreferredW());

		homeScreenComponent.addComponent(2, widgetText);

		TMLabel mask = new TMLabel();
		mask.setAlignment(Component.CENTER);
		mask.setUIID("HomeScreenComponentOverlay");
		// The overlay has the icon's size and is added after it, so it paints over the icon in the
		// XY layout.
		mask.setPreferredSize(widgetIcon.getPreferredSize());

		Container widgetIconCont = new Container(new XYLayout());
		widgetIconCont.addComponent(widgetIcon);
		widgetIconCont.addComponent(mask);

		Container centerContainer = new Container(new ExtBorderLayout());
		centerContainer.addComponent("CenterToDisplay",
				widgetIconCont);
		homeScreenComponent.addComponent(0,
				centerContainer);

		homeScreenComponent.setFocusable(true);

		return homeScreenComponent;
	}

	@Override
	public void sizeChangeCarousel(Carousel carousel, Component bg, int width, int height){
		// A square screen counts as portrait.
		if(width > height){
			setCarouselBGImage(carousel, bg, isDayMode(), false);
			carousel.refreshTheme();
		} else {
			setCarouselBGImage(carousel, bg, isDayMode(), true);
		}
	}

	@Override
	public Dimension getDialogPrefSize(int screenWidth, int screenHeight, boolean isPortrait,
			Dimension prefSize, int titleHeight, int[] paddingMaximum, int[] paddingMinimum) {

		// calculate ideal dialog width
		int w = prefSize.getWidth();
		// Padding arrays are indexed top, bottom, left, right. With screen 480, maximum padding
		// 40+40 and minimum 10+10, the width is clamped to 400-460, so a preferred width of 300
		// becomes 400.
		int wMin = screenWidth - paddingMaximum[2] - paddingMaximum[3];
		int wMax = screenWidth - paddingMinimum[2] - paddingMinimum[3];

		if (w < wMin) {
			w = wMin;
		}

		// The upper clamp runs last, so if wMin exceeds wMax the result is wMax. The height clamp
		// below behaves the same, with hMax beating minHeight.
		if (w > wMax) {
			w = wMax;
		}

		prefSize.setWidth(w);

		// calculate ideal dialog height
		int h = prefSize.getHeight();
		int hMax = screenHeight - titleHeight - paddingMinimum[0] - paddingMinimum[1];
		int minHeight = UIManager.getInstance().getExtensionInt("TMDialogContainer", "minHeight");

		if (h < minHeight) {
			h = minHeight;
		}
		if (h > hMax) {
			h = hMax;
		}

		// prefSize is modified in place and also returned.
		prefSize.setHeight(h);

		return prefSize;
	}

	/**
     * Creates the switch bar as container to hold the two buttons to switch between the map view
     * and the other view.
     *
     * @param mapCmd - Command for the map button.
     * @param switchCmd - Command for the switch button.
     * @param mapBtnStyle - Style for the map button.
     * @param switchBtnStyle - Style for the switch button.
     * @param mapTextResIdx - Text String resource index for the map button.
     * @param switchTextResIdx - Text String resource index for the switch button.
     * @param listener - Action listener for the buttons.
     * @param focosLeft - Whether the right button starts as the current one.
     * @return Container - Container as switch bar.
     */
    public Container createSwitchBarCont(Command mapCmd, Command switchCmd, String mapBtnStyle,
    		String switchBtnStyle, int mapTextResIdx, int switchTextResIdx, ActionListener listener
    		, boolean focosLeft) {

		// create tabbar for listenere
		TabBar switchBar = new TabBar();

		final ExTouchButton mapButton = new ExTouchButton(mapCmd
				, listener, mapBtnStyle);
		mapButton.setText(2
				, Translator.getText(mapTextResIdx), 1);
		// Only the button that starts as current is registered with the tab bar. The other one
		// never reports state changes to it.
		if (!focosLeft) {
			mapButton.setStateListener(switchBar);
		}

		final ExTouchButton listButton = new ExTouchButton(switchCmd
				, listener, switchBtnStyle);
		listButton.setText(2
				, Translator.getText(switchTextResIdx), 1);
		if (focosLeft) {
			listButton.setStateListener(switchBar);
		}

		switchBar.setCurrentButton(focosLeft ? listButton : mapButton);

		final Container switchBarCont = new Container(new BoxLayout(BoxLayout.X_AXIS));
		switchBarCont.setUIID("SwitchBarCont");

		switchBarCont.addComponent(mapButton);
		switchBarCont.addComponent(listButton);

		return switchBarCont;
    }

    /**
	 * Checks whether the tab with the given index is the current one.
	 * @param index the index of the tab
	 * @return whether the currently selected button has the given index
	 */
	public boolean isCurrentTab(int index){
		// Before the header is built, or after it is cleared, no tab is current.
		if (m_tabBarStates != null) {
			return (m_tabBarStates.getCurrentButtonIndex() == index);
		}
		return false;
	}
}
