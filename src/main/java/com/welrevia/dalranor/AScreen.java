/*
 * AScreen is an abstract LWUIT Form that every application screen builds on. Its own BorderLayout
 * holds one layered ContentPane in the center. That pane stacks named layers: header, banner,
 * widget, carousel, notification, dialog, popup, tooltip and custom layers. Two bitmasks in the
 * pane record which layers exist and which still need layout. The usual Form add, remove and
 * layout calls are redirected to m_contentPane, which a subclass supplies. Key events pass through
 * the notification, the banner, the onKey* hooks, the registered key listeners, scroll handling
 * and finally the Form defaults, stopping at the first one that consumes them. Static commands and
 * key codes are shared by all screens, and initTextualCommands must run before the text commands
 * are used.
 */
package com.welrevia.dalranor;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.animations.Transition;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.Layout;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.curtain.Curtain;

import java.util.Enumeration;
import java.util.Vector;

public abstract class AScreen extends Form implements IAlarmWaiter, ActionListener
{
	/**
	 * Marks the navigation as backward and pops the current screen through ScreenManager. It
	 * consumes the event, so keyReleased does not also pass it to the screen's command listener.
	 */
	private final static class AScreenBackCommand extends Command
	{
		AScreenBackCommand(String command)
		{
			super(command);
		}

		@Override
		public void actionPerformed(final ActionEvent ev)
		{
			AScreen.setIsBack(true);
			ScreenManager.pop(true);
			ev.consume();
		}
	}

	/**
	 * Behaves exactly like the back command; it exists so cancel is a distinct command object with
	 * its own label.
	 */
	private final static class AScreenCancelCommand extends Command
	{

		AScreenCancelCommand(String command)
		{
			super(command);
		}

		@Override
		public void actionPerformed(final ActionEvent ev)
		{
			AScreen.setIsBack(true);
			ScreenManager.pop(true);
			ev.consume();
		}
	}

	/**
	 * These stay null until initTextualCommands has run.
	 */
	public static Command BACK_COMMAND;
	public static Command OK_COMMAND;
	protected static Command CANCEL_COMMAND;
	
	public static Command CLOSE_MENU_COMMAND;

	/**
	 * Resolved once, in the static initializer below, from Display's game-action key mapping; they
	 * are final, so that block is the only place they are assigned.
	 */
	public static final int TM_UP_ARROW;
	public static final int TM_DOWN_ARROW;
	public static final int TM_LEFT_ARROW;
	public static final int TM_RIGHT_ARROW;
	public static final int TM_FIRE_KEY;

	/**
	 * Holds the same five codes in the order up, down, left, right, fire.
	 */
	static int[] portableKeyCodes = new int[5];

	public static Command SEPERATOR_COMMAND;

	/**
	 * Shared by all screens. The back and cancel commands set it to true just before popping, and
	 * onDisplay clears it, so it reads true only between such a pop and the next screen's display.
	 */
	private static boolean s_isBack = true;
	public static boolean m_hasSubMenu = false;
	/**
	 * Copied into each instance's m_allowedNotifications by initMembers, so changing it affects
	 * only screens created afterwards.
	 */
	protected static int DEFAULT_ALLOWED_NOTIFICATIONS = 7;

	static
	{
		final Display display = Display.getInstance();

		portableKeyCodes[0] = display.getKeyCode(Display.GAME_UP);
		portableKeyCodes[1] = display.getKeyCode(Display.GAME_DOWN);
		portableKeyCodes[2] = display.getKeyCode(Display.GAME_LEFT);
		portableKeyCodes[3] = display.getKeyCode(Display.GAME_RIGHT);
		portableKeyCodes[4] = display.getKeyCode(Display.GAME_FIRE);

		TM_UP_ARROW = portableKeyCodes[0];
		TM_DOWN_ARROW = portableKeyCodes[1];
		TM_LEFT_ARROW = portableKeyCodes[2];
		TM_RIGHT_ARROW = portableKeyCodes[3];
		TM_FIRE_KEY = portableKeyCodes[4];

		SEPERATOR_COMMAND = new Command(" ", 1001);
	}

	/**
	 * Re-exposes the soft-key codes, which are not declared in this class, as public constants.
	 */
	public final static int TM_leftSK = leftSK;
	public final static int TM_RIGHT_SK = rightSK;
	public final static int TM_RIGHT_SK2 = rightSK2;
	public final static int TM_CLEAR_SK = clearSK;

	/**
	 * Read from the Display singleton when the class is initialized, not per screen.
	 */
	public final static int TM_SEND_KEY = Display.getInstance().getCallKeyCode();
	public final static int TM_VOLUME_UP_KEY = Display.getInstance().getVolumeUpKeyCode();
	public final static int TM_VOLUME_DOWN_KEY = Display.getInstance().getVolumeDownKeyCode();
	public final static int TM_MUTE_KEY = Display.getInstance().getMuteKeyCode();

	/**
	 * Created per instance in initMembers, with labels from Translator.
	 */
	Command MENU_CANCEL_COMMAND;
	Command MENU_SELECT_COMMAND;

	/*** MEMBERS ***/
	protected int m_allowedNotifications;
	Banner m_banner;
	Vector m_bannerListeners;
	TMDialog m_dialog;
	Tooltip m_tooltip;
	Widget m_widget;
	Carousel m_carousel;
	Component m_guiNtfy;
	Notification m_notification;
	Header m_header;

	private Vector m_keyListeners;

	Component m_popup;

	public int m_id;
	/**
	 * Dirty rectangle built up by addDirty, reset by zeroDirty and repainted by paintDirty.
	 */
	protected int m_dirtyX;
	protected int m_dirtyY;
	protected int m_dirtyW;
	protected int m_dirtyH;
	protected boolean m_hasDirty;

	/**
	 * Each array has four entries indexed by Component.TOP, BOTTOM, LEFT and RIGHT.
	 */
	protected int[] m_paneMarginBanner;
	public int[] m_paneMarginScreen;
	public int[] m_paneMarginWidget;

	/**
	 * The container callers see as the content pane: getContentPane returns it and the add,
	 * remove, replace and setLayout overrides forward to it. This class only sets it to null, so a
	 * subclass must assign it before any of those calls.
	 */
	Container m_contentPane;
	private ContentPane m_contentPaneForm;
	/**
	 * When true, keyPressed and keyReleased skip the Form default handling at the end of their
	 * chains.
	 */
	boolean m_isSoftKey;
	boolean m_isDialog;

	/*** DECLARATION ***/
	public AScreen(int id)
	{
		// initMembers resets m_id to -1 and m_contentPaneForm to null, so it must run before both
		// are assigned below.
		super(false);

		setUIID("Screen");
		initMembers();
		m_id = id;
		Display.getInstance().setThirdSoftButton(false);
		m_contentPaneForm = new ContentPane(this);
		// super is used here because this class's setLayout and addComponent forward to
		// m_contentPane, which is still null at this point.
		super.setLayout(new BorderLayout());
		super.addComponent(BorderLayout.CENTER, m_contentPaneForm);
		// getContentPane is overridden to return m_contentPane, so the Form's real content pane is
		// reached through super.
		super.getContentPane().setScrollable(false);
		super.setTitle(null);
		setSmoothScrolling(false);
		// The screen is its own command listener; actionPerformed here is empty, so subclasses
		// override it to react to commands.
		setCommandListener(this);
	}

	/**
	 * Floating screens take their margins from the "<UIID>.floatingFrame" style, or from
	 * "Screen.floatingFrame" when the theme has no such style. Widget margins come from the theme
	 * extension for this UIID, or for "Screen" as a fallback. Banner margins come only from this
	 * UIID. An array is applied only when it has exactly four entries, in the order top, bottom,
	 * left, right.
	 */
	@Override
	protected void initComponent()
	{
		if (isFloatingScreen())// Update paneMarginScreen
		{
			final String uiid = getUIID() + ".floatingFrame";
			final Style stWide = UIManager.getInstance().getTypeOfStyle(uiid, 0, 4) != null ? UIManager.getInstance().getComponentStyle(uiid)
					: UIManager.getInstance().getComponentStyle("Screen.floatingFrame");
			m_paneMarginScreen[Component.TOP] = stWide.getMargin(Component.TOP);
			m_paneMarginScreen[Component.LEFT] = stWide.getMargin(Component.LEFT);
			m_paneMarginScreen[Component.RIGHT] = stWide.getMargin(Component.RIGHT);
			m_paneMarginScreen[Component.BOTTOM] = stWide.getMargin(Component.BOTTOM);
		}
		{// Read paneMarginWidget from the theme, falling back to the "Screen" entry
			int[] paneMarginWidget = UIManager.getInstance().getExtensionIntArr(getUIID(), "paneMarginWidget");
			if (paneMarginWidget == null)
				paneMarginWidget = UIManager.getInstance().getExtensionIntArr("Screen", "paneMarginWidget");

			if (paneMarginWidget != null && paneMarginWidget.length == 4)
				initPaneMarginsWidget(paneMarginWidget[0], paneMarginWidget[1], paneMarginWidget[2], paneMarginWidget[3]);
		}
		{
			final int[] panMarginBanner = UIManager.getInstance().getExtensionIntArr(getUIID(), "paneMarginBanner");
			if (panMarginBanner != null && panMarginBanner.length == 4)
				initPaneMarginsBanner(panMarginBanner[0], panMarginBanner[1], panMarginBanner[2], panMarginBanner[3]);
		}
	}

	private void initMembers()
	{
		m_contentPaneForm = null;
		m_guiNtfy = null;
		m_notification = null;
		m_header = null;
		m_carousel = null;
		m_widget = null;
		m_banner = null;
		m_tooltip = null;
		m_dialog = null;
		m_popup = null;
		m_id = -1;
		m_contentPane = null;
		m_isSoftKey = false;
		m_isDialog = false;

		MENU_CANCEL_COMMAND = new Command(Translator.getText(609));
		MENU_SELECT_COMMAND = new Command(Translator.getText(995));
		m_paneMarginBanner = new int[4];
		m_paneMarginWidget = new int[4];
		m_paneMarginScreen = new int[4];
		m_allowedNotifications = DEFAULT_ALLOWED_NOTIFICATIONS;
	}

	

	/** INTERNAL LAYOUT HANDLING **/
	public final LayersContainer getContentPaneLayers()
	{
		return m_contentPaneForm;
	}

	/**
	 * The content pane is laid out at once. Any other layer is only flagged for later layout: a
	 * component at index 3, for example, sets bit 0b1000 in m_bmLayerShouldLayout. Components that
	 * are not in the layer pane are ignored.
	 */
	public final void reLayout(final Component comp)
	{
		if (m_contentPane == comp)
		{
			m_contentPane.invalidate();
			m_contentPaneForm.reLayout();
		}
		else
		{
			final int layerId = m_contentPaneForm.getComponentIndex(comp);
			if (layerId != -1)// If comp belongs to this layout
				m_contentPaneForm.m_bmLayerShouldLayout |= (1 << layerId);
		}
	}

	@Override
	protected Style createUnselectedStyle()
	{
		final Style s = super.createUnselectedStyle();
		// Forces a fully opaque background on the screen's unselected style.
		s.setBgTransparency(0xff);
		return s;
	}

	/**
	 * With true the layer pane is invalidated and laid out on a later pass; with false it is laid
	 * out immediately.
	 */
	public void reLayout(final boolean invalidate)
	{
		if (invalidate)
			m_contentPaneForm.invalidate();
		else
			m_contentPaneForm.reLayout();
	}

	/**
	 * Adds the component under the named layer and records the layer's number in m_bmLayersExist.
	 * It then flags the component's layer for layout through reLayout.
	 */
	protected final void setLayer(final String layer, final Component comp)
	{
		final int layerId = m_contentPaneForm.getLayerNum(layer);
		m_contentPaneForm.addComponent(layer, comp);
		m_contentPaneForm.m_bmLayersExist |= (1 << layerId);
		reLayout(comp);
	}

	public final void removeLayer(final Component comp)
	{
		// A popup has to go through removePopup so that m_popup is cleared as well.
		if (m_popup != null && m_popup == comp)
			throw new RuntimeException("Popup must be removed by calling removePopup and not by calling removeLayer.");
		removeLayerInternal(comp);
	}

	/**
	 * The index is read before removal, because afterwards the component can no longer be found.
	 * An index of 2, for example, gives the mask ~0b100, which clears only bit 2.
	 */
	final void removeLayerInternal(final Component comp)
	{
		final int layerId = m_contentPaneForm.getComponentIndex(comp);
		final int bm = ~(1 << layerId);
		m_contentPaneForm.m_bmLayersExist &= bm;
		m_contentPaneForm.removeComponent(comp);
	}

	// OVERRIDE THIS

	public boolean isFloatingScreen()
	{
		return false;
	}

	/** NOTIFICATION AREA **/
	public boolean isNotificationDisplayed()
	{
		return m_notification != null && m_notification.isDisplayed();
	}

	/**
	 * A null notification is ignored. A new GUI component is generated each time, and the
	 * animation starts from the notification's current mode if it is already displayed, otherwise
	 * from 0.
	 */
	public void setNotification(final Notification n)
	{
		if (n != null)
		{
			m_notification = n;
			m_guiNtfy = n.createGUIComponent(); // generate new GUI
			setLayer("Notification", m_guiNtfy);
			reLayout(m_guiNtfy);
			n.startAnimation(n.isDisplayed() ? n.m_mode : 0);
		}
	}

	public Component getGuiComponent()
	{
		return m_guiNtfy;
	}

	public Notification getNotification()
	{
		return m_notification;
	}

	/**
	 * The GUI layer is removed first. The notification is then taken off the animation loop, told
	 * to remove itself from this screen, and NotificationManager is informed before the field is
	 * cleared.
	 */
	public void removeNotification()
	{
		if (m_guiNtfy != null)
		{
			removeLayer(m_guiNtfy);
			repaint();
			m_guiNtfy = null;
		}

		if (m_notification != null)
		{
			deregisterAnimated(m_notification);
			m_notification.removeNotification(this);
			NotificationManager.getInstance().notifyStateChanged(m_notification, 4);

			m_notification = null;
		}
	}

	public int getAllowedNotifications()
	{
		return m_allowedNotifications;
	}

	/** TEXTUAL COMMANDS HANDLER INTERFACE **/
	public static void initTextualCommands()
	{
		// Creating these uses Translator, so this must run once texts are available. Calling it
		// again makes new objects, and screens keep any commands they already hold.
		AScreen.BACK_COMMAND = new AScreen.AScreenBackCommand(Translator.getText(1625));
		AScreen.CANCEL_COMMAND = new AScreen.AScreenCancelCommand(Translator.getText(609));
		AScreen.OK_COMMAND = new Command(Translator.getText(1065), -101);
		AScreen.CLOSE_MENU_COMMAND = new Command(Translator.getText(609), -102);
	}

	public void setDialog(final TMDialog d)
	{
		setLayer("Dialog", d);
		m_dialog = d;
		reLayout(d);
		// The dialog's onShow runs only after it has been placed in its layer and flagged for
		// layout.
		d.onShow();

	}

	public void setPopup(final Component popup)
	{
		setLayer("PopUp", popup);
		m_popup = popup;
		reLayout(m_popup);
		repaint();
	}

	/**
	 * Only the area the popup covered is repainted, not the whole form, before the reference is
	 * dropped.
	 */
	public void removePopup()
	{
		if (m_popup != null)
		{
			removeLayerInternal(m_popup);
			repaint(m_popup.getAbsoluteX(), m_popup.getAbsoluteY(), m_popup.getWidth(), m_popup.getHeight());
			m_popup = null;
		}
	}

	public boolean hasPopup()
	{
		// Also false when a popup is referenced but no longer attached to a parent.
		return m_popup != null && m_popup.getParent() != null;
	}

	/**
	 * Sets the banner's pane margin on the top, bottom, left or right side
	 * 
	 * @param orientation
	 *            one of the constants top, bottom right or left
	 * @param margin
	 */
	public void setPaneMarginBanner(final int orientation, final int margin)
	{
		// The orientation indexes the four-entry margin array directly. A relayout happens only
		// when a banner is showing.
		m_paneMarginBanner[orientation] = margin;

		if (m_banner != null)
		{
			reLayout(m_banner);
			repaint();
		}
	}

	/**
	 * Sets the widget's pane margin on the top, bottom, left or right side
	 * 
	 * @param orientation
	 *            one of the constants top, bottom right or left
	 * @param margin
	 */
	public void setPaneMarginWidget(final int orientation, final int margin)
	{
		// Only indices 0 to 3 are accepted, matching the four-entry margin array.
		if (orientation < 0 || orientation >= m_paneMarginWidget.length)
			throw new IllegalArgumentException("Orientation must be one of Component.TOP,BOTTOM,LEFT,RIGHT");
		m_paneMarginWidget[orientation] = margin;
		if (m_widget != null)
		{
			reLayout(m_widget);
			repaint();
		}
	}

	/** CHECK TO SHOW BANNER **/
	public void checkAdvBanner()
	{
	}

	public byte getBannerAdvertiseScreenType()
	{
		return 0;
	}

	/*** BANNER AREA HANDLER INTERFACE ***/
	protected void showBanner(final Banner b)
	{
		if (m_banner == null)
		{
			m_banner = b;
			m_banner.m_screen = this;
			setLayer("Banner", m_banner);
			reLayout(m_banner);

			if (b.m_animateEntry)
				m_banner.startAnimation(0);
			else
				repaint();
		}
	}

	public Banner getBanner()
	{
		return m_banner;
	}

	/**
	 * Immediate removal marks the banner terminated, drops its inner component from the key
	 * listeners, stops its animation and removes its layer. Otherwise an exit animation is started
	 * only for banners with an animated entry; any other banner stays in place.
	 */
	public void removeBanner(final boolean immediately)
	{
		if (m_banner != null)
			if (immediately)
			{
				m_banner.m_terminated = true;

				removeKeyListener(m_banner.m_internalComponent);
				deregisterAnimated(m_banner);
				removeLayer(m_banner);
				// We are removing banner animation while it could be doing something
				m_banner = null;
				repaint();
			}
			else if (m_banner.m_animateEntry)
				m_banner.startAnimation(1);
	}

	@Override
	public Container getContentPane()
	{
		// Returns the subclass-supplied pane, not the Form's own content pane.
		return m_contentPane;
	}

	/**
	 * Sets the header content. The header is treated as opaque when the content's background is fully opaque.
	 * 
	 * @param headerContent
	 */
	public void setHeader(final Component headerContent)
	{
		setHeader(headerContent, headerContent != null && (headerContent.getStyle().getBgTransparency() & 0xFF) >= 0xfe ? (byte) 1 : (byte) 0);
	}

	public void setHeader(final Component headerContent, final byte type)
	{
		setHeader(headerContent, type, null);
	}

	public void setHeader(final Component headerContent, final byte type, final String transpBg)
	{
		// The first call creates the Header and its layer; later calls only swap the content
		// inside the existing header.
		if (m_header == null)
		{
			m_header = new Header(this, headerContent, type, transpBg);
			setLayer("Header", m_header);
		}
		else
		{
			m_header.setInternalComponent(headerContent, type, transpBg);
			repaint();
		}
	}

	public Carousel getCarousel()
	{
		return m_carousel;
	}

	public void setCarousel(final Carousel carousel)
	{
		// The previous carousel's layer is removed first; passing null just clears it.
		if (m_carousel != null)
			removeLayer(m_carousel);
		m_carousel = carousel;
		if (carousel != null)
			setLayer("Carousel", m_carousel);
	}

	public Header getHeader(final boolean createIfNeeded)
	{
		// Creating a header on demand passes null content, which gives header type 0.
		if (m_header == null && createIfNeeded)
			setHeader(null);
		return m_header;

	}

	/***
	 * Override to handle key events; returning true consumes the event.
	 */
	public boolean onKeyPressed(final int keyCode)
	{
		return false;
	}

	public boolean onKeyReleased(final int keyCode)
	{
		return false;
	}

	public boolean onKeyRepeated(final int keyCode)
	{
		return false;
	}

	public Widget getWidget()
	{
		return m_widget;
	}

	public void setWidget(final Widget w)
	{
		setWidget(w, false);
	}

	public void setWidget(final Widget w, final boolean doAnim)
	{
		if (m_widget != null)
		{
			// A widget closed with animation is handed to closeWidget and the method returns at
			// once, so m_widget is not cleared here.
			if (w == null && doAnim)
			{
				m_widget.closeWidget();
				return;
			}
			m_widget.onClosed();
		}

		// The old widget's layer is removed only if it is still attached, and just its bounds are
		// repainted.
		if (m_widget != null && m_widget.getParent() != null)
		{
			removeLayer(m_widget);
			repaint(m_widget.getX(), m_widget.getY(), m_widget.getWidth(), m_widget.getHeight());
		}

		m_widget = w;
		if (m_widget != null)
		{
			setLayer("Widget", m_widget);
			m_widget.open(doAnim);
			// The carousel is told which widget is now open.
			if (m_carousel != null)
				m_carousel.setOpenedWidget(m_widget);
		}

		repaint();
	}

	/**
	 * The parameters follow the same top, bottom, left, right order as the theme arrays read in
	 * initComponent.
	 */
	public void initPaneMarginsWidget(final int marginTop, final int marginBottom, final int marginLeft, final int marginRight)
	{
		m_paneMarginWidget[Component.TOP] = marginTop;
		m_paneMarginWidget[Component.BOTTOM] = marginBottom;
		m_paneMarginWidget[Component.LEFT] = marginLeft;
		m_paneMarginWidget[Component.RIGHT] = marginRight;

		if (m_widget != null)
			reLayout(m_widget);
	}

	public void initPaneMarginsBanner(final int marginTop, final int marginBottom, final int marginLeft, final int marginRight)
	{
		m_paneMarginBanner[Component.TOP] = marginTop;
		m_paneMarginBanner[Component.BOTTOM] = marginBottom;
		m_paneMarginBanner[Component.LEFT] = marginLeft;
		m_paneMarginBanner[Component.RIGHT] = marginRight;

		if (m_banner != null)
			reLayout(m_banner);
	}

	public int getScreenID()
	{
		return m_id;
	}

	@Override
	public void actionPerformed(final ActionEvent evt)
	{
	}

	@Override
	public abstract void addCommand(Command cmd);

	public abstract void setNegativeCommand(Command cmd);

	protected abstract String[] getLayersPriorities();

	/** GET MENU HEIGHT **/
	public abstract int getMenuHeight();

	public abstract void onDialogShow();

	/** A hook to prepare your animations in AScreen.onAnimate(). **/
	public abstract Motion initAnimationMotion(Component component, Motion m, int time, byte type);

	public abstract boolean onAnimate(Animation a);

	/**
	 * A hook. Remove the current dialog
	 */
	public abstract void removeDialog();

	/**
	 * Standard mechanism for scrolling
	 */
	abstract boolean handleScroll(int keyCode);

	/**
	 * Absent parts count as idle, so this is true only when no present carousel, widget, banner or
	 * notification is animating.
	 */
	public boolean isIdle()
	{
		boolean res = true;
		res &= m_carousel == null || !m_carousel.isAnimate();
		res &= m_widget == null || !m_widget.isAnimate();
		res &= m_banner == null || !m_banner.isAnimate();
		res &= m_notification == null || !m_notification.isAnimate();

		return res;
	}

	@Override
	public void show()
	{
		ScreenManager.show(this);
	}

	// To prevent infinite recursion in show() (method was called from manager)
	void showSuper()
	{
		super.show();
	}

	/**
	 * Final so subclasses hook onShowScreen instead of onShow.
	 */
	@Override
	protected final void onShow()
	{
		onShowScreen();
	}

	public void onShowScreen()
	{
		if (m_carousel != null)
		{
			m_carousel.reloadLastWidget();
		}

		if (m_tooltip != null)
			m_tooltip.onShow();
	}

	// Called when the screen is no longer shown; releases the screen's animated parts.
	public void onHideScreen()
	{
		closeAllMenus();// close all menus

		// Deregister all included animeds
		if (m_header != null)
			m_header.onHide();
		if (m_notification != null)
			removeNotification();
		if (m_carousel != null && m_carousel.isAnimate())
			m_carousel.onClosed();
	}

	public void onDisplay()
	{
		// Clearing the flag here ends the back state set by the back or cancel commands.
		AScreen.setIsBack(false);

		// update current Menu commands:
		final ISysServices ss = sysServices();
		// The base sysServices returns null, so this step runs only in subclasses that supply
		// services.
		if (ss != null)
			ss.doMenuAction(1002);
	}

	public void onPop()
	{
		if (m_carousel != null)
			m_carousel.onPop();
	}

	public void onPush()
	{
	}

	public void onGps()
	{
	}

	public void onHideDialogScreen()
	{
		// refresh focus
		final Component focused = getFocused();
		// Re-applying the current focus goes through the setFocused override below, which may
		// trigger a repaint.
		setFocused(focused);

	}

	/* general */
	@Override
	public void addComponent(final Component cmp)
	{
		m_contentPane.addComponent(cmp);
	}

	@Override
	public void addComponent(final int index, final Component cmp)
	{
		m_contentPane.addComponent(index, cmp);
	}

	@Override
	public void addComponent(final Object constraints, final Component cmp)
	{
		m_contentPane.addComponent(constraints, cmp);
		// Unlike the other add overloads, this one also invalidates the pane after adding.
		m_contentPane.invalidate();
	}

	@Override
	public void removeAll()
	{
		m_contentPane.removeAll();
	}

	@Override
	public void removeComponent(final Component cmp)
	{
		m_contentPane.removeComponent(cmp);
	}

	@Override
	public void replace(final Component current, final Component next, final Transition t)
	{
		m_contentPane.replace(current, next, t);
	}

	@Override
	public void setLayout(final Layout layout)
	{
		m_contentPane.setLayout(layout);
	}

	public void addLayer(final Component cmp)
	{
		// Every custom component added here goes into the same "CustLayer" layer.
		setLayer("CustLayer", cmp);
	}

	@Override
	public void setFocused(final Component cmp)
	{
		final Component curComp = getFocused();
		super.setFocused(cmp);

		// Repaints the whole form when either the old or the new focus sits inside a vertically
		// scrolling container.
		if (getScrollParentY(cmp) != null || getScrollParentY(curComp) != null)
			repaint();
	}

	@Override
	public int getCommandCount()
	{
		// Reports no commands, whatever the Form holds.
		return 0;
	}

	public void setTooltip(final Tooltip toolTip)
	{
		// Any current tooltip is removed before the new one takes its layer.
		if (m_tooltip != null)
			removeTooltip();

		m_tooltip = toolTip;
		setLayer("Tooltip", toolTip);
		reLayout(toolTip);
		repaint();
	}

	public Tooltip getToolTip()
	{
		return m_tooltip;
	}

	public void removeTooltip()
	{
		if (m_tooltip != null)
		{
			removeLayer(m_tooltip);
			repaint();
			m_tooltip = null;
			// Invalidates the layer pane so the remaining layers are laid out again on a later
			// pass.
			reLayout(false);
		}
	}

	protected void notifyKeyEvent(final int event, final int keyCode)
	{
	}

	public String getHelpId()
	{
		return String.valueOf(m_id);
	}

	public void closeAllMenus()
	{
	}

	protected boolean isFirstFocusPosition(final Component c)
	{
		return getFocusPosition(c) == 0;
	}

	protected boolean isLastFocusPosition(final Component c)
	{
		// focusDownSequence is inherited. With five focusable components, for example, position 4
		// is the last.
		return getFocusPosition(c) == focusDownSequence.size() - 1;
	}

	public boolean hasOptionMenuOpen()
	{
		return false;
	}

	@Override
	public void scrollComponentToVisible(final Component c)
	{
		// default implementation
		final Container parent = getScrollParentY(c);
		if (parent != null)
			parent.scrollRectToVisible(new Rectangle(c.getX(), c.getY(), c.getWidth(), c.getHeight()), c);
	} 

	// Nearest ancestor that scrolls vertically
	public Container getScrollParentY(final Component c)
	{
		// Walks up from the parent, so a scrollable c itself is never returned; a null c gives
		// null.
		if (c != null)
			for (Container parent = c.getParent(); parent != null; parent = parent.getParent())
				if (parent.isScrollableY())
					return parent;
		return null;
	}

	protected ISysServices sysServices()
	{
		return null;
	}

	public static void setIsBack(final boolean isBack)
	{
		s_isBack = isBack;
	}

	public static boolean isBack()
	{
		return s_isBack;
	}

	public boolean isDialog()
	{
		return m_isDialog;
	}

	public Curtain getCurtain(final boolean createNew)
	{
		return null;
	}

	public boolean isCurtainVisible()
	{
		return false;
	}

	/* key events */
	@Override
	public void keyReleased(final int keyCode)
	{
		// Fire commands associated with soft keys.
		Command c = null;
		// Back, search and call soft keys fire their command first. The command listener gets the
		// event only if the command did not consume it, and the method returns in either case. The
		// back and cancel commands always consume, so the listener never sees them.
		if (keyCode == backSK)
			c = getBackCommand();
		else if (keyCode == searchSK)
			c = getSearchCommand();
		else if (keyCode == callSK)
			c = getCallCommand();
		if (c != null)
		{
			final ActionEvent e = new ActionEvent(c, keyCode);
			c.actionPerformed(e);
			if (!e.isConsumed())
			{
				if (getCommandListener() != null)
					getCommandListener().actionPerformed(e);
			}
			return;
		}

		// A displayed notification that handles the key stops all further processing.
		if (m_notification != null && m_notification.isDisplayed() && m_notification.onKeyReleased(keyCode))
			return;

		boolean consumed = false;
		// The banner's inner component takes the key; its handlesInput result after receiving the
		// key decides whether the key was consumed.
		if (m_banner != null && m_banner.handlesInput())
		{
			m_banner.m_internalComponent.keyReleased(keyCode);
			consumed = m_banner.m_internalComponent.handlesInput();
		}
		if (!consumed && !onKeyReleased(keyCode))
		{
			if (m_keyListeners != null)
			{
				final Enumeration e = m_keyListeners.elements();
				final Vector toRemove = new Vector();
				// Listeners are visited newest first, because addKeyListener inserts at index 0,
				// and the loop stops at the first one that handles input. Detached listeners are
				// skipped and collected, then pruned after the loop, because removing elements
				// during the Enumeration would skip elements.
				while (!consumed && e.hasMoreElements())
				{
					final Component cmp = (Component) e.nextElement();
					if (cmp.getParent() == null)
					{
						toRemove.addElement(cmp);
						continue;
					}

					cmp.keyReleased(keyCode);
					if (cmp.handlesInput())
						consumed = true;
				}

				final Enumeration eRemove = toRemove.elements();
				while (eRemove.hasMoreElements())
					m_keyListeners.removeElement(eRemove.nextElement());
			}

			if (!consumed && !m_isSoftKey)
				super.keyReleased(keyCode);
		}
	}

	@Override
	public void keyPressed(final int keyCode)
	{
		// Global screen functions
		if (m_notification != null && m_notification.isDisplayed() && m_notification.onKeyPressed(keyCode))
			return;

		boolean consumed = false;
		if (m_banner != null && m_banner.handlesInput())
		{
			m_banner.m_internalComponent.keyPressed(keyCode);
			consumed = m_banner.m_internalComponent.handlesInput();
		}

		if (!consumed && !onKeyPressed(keyCode))
		{
			if (m_keyListeners != null)
			{
				final Enumeration e = m_keyListeners.elements();
				final Vector toRemove = new Vector();
				while (!consumed && e.hasMoreElements())
				{
					final Component cmp = (Component) e.nextElement();
					if (cmp.getParent() == null)
					{
						toRemove.addElement(cmp);
						continue;
					}

					cmp.keyPressed(keyCode);
					if (cmp.handlesInput())
						consumed = true;
				}

				final Enumeration eRemove = toRemove.elements();
				while (eRemove.hasMoreElements())
					m_keyListeners.removeElement(eRemove.nextElement());
			}

			// Scrolling gets the key before the Form's own handling does.
			if (!consumed)
				consumed = handleScroll(keyCode);

			if (!consumed && !m_isSoftKey)
				super.keyPressed(keyCode);
		}
	}

	@Override
	public void keyRepeated(final int keyCode)
	{
		// Global screen functions
		if (m_notification != null && m_notification.isDisplayed() && m_notification.onKeyRepeated(keyCode))
			return;

		boolean consumed = false;
		if (m_banner != null && m_banner.handlesInput())
		{
			m_banner.m_internalComponent.keyRepeated(keyCode);
			consumed = m_banner.m_internalComponent.handlesInput();
		}
		if (!consumed && !onKeyRepeated(keyCode))
		{
			if (m_keyListeners != null)
			{
				final Enumeration e = m_keyListeners.elements();
				final Vector toRemove = new Vector();
				while (!consumed && e.hasMoreElements())
				{
					final Component cmp = (Component) e.nextElement();
					if (cmp.getParent() == null)
					{
						toRemove.addElement(cmp);
						continue;
					}

					cmp.keyRepeated(keyCode);
					if (cmp.handlesInput())
						consumed = true;
				}

				final Enumeration eRemove = toRemove.elements();
				while (eRemove.hasMoreElements())
					m_keyListeners.removeElement(eRemove.nextElement());
			}

			// Unlike keyPressed, repeats are not offered to handleScroll, and they reach the Form
			// handler regardless of m_isSoftKey.
			if (!consumed)
				super.keyRepeated(keyCode);
		}
	}

	public void addKeyListener(final Component cmp)
	{
		// Screens are refused. Any other non-Widget must have m_contentPane or the layer pane
		// among its ancestors, which the empty-bodied loop checks by walking up the parents.
		if (cmp instanceof AScreen)
			throw new IllegalArgumentException("Can't add AScreen as a KeyListener, use onKey* methods instead.");
		else if (!(cmp instanceof Widget))
		{
			Container cont;
			for (cont = cmp.getParent(); cont != null && cont != m_contentPane && cont != m_contentPaneForm; cont = cont.getParent())
				;
			if (cont == null)
				throw new IllegalArgumentException("KeyListeners must be contained within the center component, or be a Widget.");
		}
		if (m_keyListeners == null)
			m_keyListeners = new Vector(1);
		// Inserted at the front so the newest listener receives keys first; adding the same
		// component twice adds it twice.
		m_keyListeners.insertElementAt(cmp, 0);
	}

	public void removeKeyListener(final Component cmp)
	{
		if (m_keyListeners != null)
			m_keyListeners.removeElement(cmp);
	}

	/** ACTION HANDLERS **/
	@Override
	public boolean doAlarm(final int alarmID)
	{
		// Alarm 1 disposes the current dialog. Every alarm returns false.
		if (alarmID == 1)
		{
			if (m_dialog != null)
				m_dialog.dispose();
		}
		return false;
	}

	// Announce a change in the day mode
	public void dayModeChanged(final boolean isDayMode)
	{
	}

	public int getPushCarouselH()
	{
		final Carousel carousel = getCarousel();
		// A carousel counts only while it is visible.
		return carousel != null && carousel.isVisible() ? carousel.getPushValue() : 0;
	}

	public int getPushHeaderH(final boolean considerOpaq)
	{
		int hHeader = 0;
		final Header header = getHeader(false);
		if (header != null)
		{
			hHeader = header.getHeight();
			// Without considerOpaq, the header's overlap area is subtracted from its height.
			if (!considerOpaq)
				hHeader -= header.getOverlapArea();
		}
		return hHeader;
	}

	public int getPushWidgetH(final boolean considerOpaq)
	{
		int hWidget = 0;
		final int anchor = m_widget != null ? m_widget.getValidAnchor() : 0;
		// This is nonzero only when considerOpaq is false, a widget exists, anchor bit 0x40 is set
		// and bit 0x80 is clear. While the widget animates, its animation value is added: a push
		// of 40 with m_animValue 12 gives 52.
		if (m_widget != null && (anchor & 0x40) != 0 && (anchor & 0x80) == 0 && !considerOpaq)
			hWidget = m_widget.isAnimate() ? m_widget.getPushHValue() + m_widget.m_animValue : m_widget.getPushHValue();
		return hWidget;
	}

	public int getPushNtfyH(final boolean includeY)
	{
		int hNtfy = 0;
		// Height plus bottom margin, plus y when requested. For example, y 20, height 30 and
		// margin 4 give 54 with includeY and 34 without.
		if (m_notification != null && m_notification.isDisplayed() && m_guiNtfy != null)
			hNtfy = (includeY ? m_guiNtfy.getY() : 0) + m_guiNtfy.getHeight() + m_guiNtfy.getStyle().getMargin(false, Component.BOTTOM);
		return hNtfy;
	}

	@Override
	public void sizeChanged(final int w, final int h)
	{
		// The Form resizes first, then a displayed notification and any dialog are told the new
		// size.
		super.sizeChanged(w, h);

		if (m_notification != null && m_notification.isDisplayed())
			m_notification.sizeChanged(w, h);

		if (m_dialog != null)
			m_dialog.sizeChanged(w, h);
	}

	public boolean isPortraitDisplay()
	{
		// Remember! This is FULL SCREEN!
		return Display.getInstance().getFullScreenWidth() < Display.getInstance().getFullScreenHeight();
	}

	public void zeroDirty()
	{
		m_hasDirty = false;
		// The origin is set to the far corner with zero size, ready for addDirty to grow the
		// rectangle.
		m_dirtyX = getWidth();
		m_dirtyY = getHeight();
		m_dirtyW = 0;
		m_dirtyH = 0;
	}

	protected void addDirty(final Component comp)
	{
		m_hasDirty = true;
		// Grows the rectangle to the union with the component's bounds. For example, (10,20,50,30)
		// joined with a component at (40,10) of size 100x20 gives x 10, y 10, width 130 and height
		// 40.
		final int x1 = Math.min(comp.getX(), m_dirtyX);
		final int y1 = Math.min(comp.getY(), m_dirtyY);
		final int x2 = Math.max(m_dirtyX + m_dirtyW, comp.getX() + comp.getWidth());
		final int y2 = Math.max(m_dirtyY + m_dirtyH, comp.getY() + comp.getHeight());
		m_dirtyX = x1;
		m_dirtyY = y1;
		m_dirtyW = x2 - x1;
		m_dirtyH = y2 - y1;
	}

	public void paintDirty()
	{
		// Does not reset the rectangle; call zeroDirty before collecting the next set.
		repaint(m_dirtyX, m_dirtyY, m_dirtyW, m_dirtyH);
	}

	@Override
	protected void showNotify()
	{
		super.showNotify();
		// Revalidates after the superclass has finished its own show handling.
		revalidate();
	}

	@Override
	protected void addPasteCommand()
	{
	}

	protected void doAudit(final ActionEvent e)
	{
	}

	public Command getCommandByID(final int id)
	{
		// The base class resolves no ids; subclasses that map ids to commands override it.
		return null;
	}
}// ~AScreen
