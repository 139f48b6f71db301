/*
 * Shows a set of widgets as a layered, animated carousel: widgets are built from property tables,
 * each gets a component from the look and feel, and those components live in a "Comps" layer,
 * while the previous layer is kept under "CompsPrev" for the replace animation. CarouselLayout
 * holds the selection and drives every open, close, replace and move animation through animate().
 * Selecting a widget either executes it, closes it if it is already open, or locks keys while the
 * widget animates its own selection. An alarm closes the carousel after m_timeOut of inactivity,
 * and the last opened widget id is kept in the CarouselStore under the carousel's name. Listeners
 * get state codes 0 (moved), 1 (opened) and 2 (closed).
 */
package com.welrevia.dalranor.carousel;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.events.ICarouselListener;
import com.welrevia.dalranor.events.WidgetListener;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Carousel extends LayersContainer implements IAlarmWaiter, ActionListener, WidgetListener
{
	/**
	 * Indexes match the component indexes handed to the layout and the command ids of touch
	 * components.
	 */
	Widget m_widgets[];
	Container m_carouselCompsLayer;
	/**
	 * Layer that was current before the last setCarouselComponents call; it is shown under
	 * "CompsPrev" during the replace animation.
	 */
	Container m_carouselCompsLayerPrev;
	private Vector m_listeners;
	AScreen m_screen;
	private String m_name;
	protected CarouselStore m_store;
	/**
	 * Set while a widget runs its own selection animation; while true, arrow and fire keys are
	 * ignored.
	 */
	public boolean m_keysLocked;
	/**
	 * Inactivity delay before auto-close; 0 means no alarm is ever set.
	 */
	private int m_timeOut;
	public int m_origX;
	public int m_origY;
	private CarouselLayout m_layout;
	private IncaAlarm m_waitAlarm;
	/**
	 * Focus owner before the carousel opened, restored by onClosed.
	 */
	public Component m_lastFocused;
	private TMCommand m_closeCarouselCommand;
	/**
	 * Widget whose execute() last succeeded; selecting it again closes it instead of running it.
	 */
	private Widget m_openWidget;

	/**
	 * The inactivity timeout comes from the "CarouselWait" animation duration.
	 */
	public Carousel(String name, Hashtable[] widgesProperties, AScreen form, Object app, CarouselStore store)
	{
		m_name = name;
		m_store = store;
		Widget[] widgets = Widget.createWidgetsFromProperties(widgesProperties, form, app);
		init(widgets, form, AnimDuration.get("CarouselWait"));
	}
	
	/**
	 * Layer names: the background, then the previous component layer, then the current component
	 * layer.
	 */
	protected String[] getLayersPriorities()
	{
		String[] layers = {"BG", "CompsPrev","Comps"};				  
		return layers;
	}
	
	/**
	 * @param widgets
	 * @param form
	 * @param timeOut The time out duration
	 * after which the carousel will always hide.
	 * 0 value doesn't activate the automatic hide.
	 */
	public void init(Widget[] widgets, AScreen form, int timeOut)
	{
		setFocusable(false);
		String style;
		if (TMLookAndFeel.getInstance().isDayMode())
			style = "Carousel";
		else
			style = "CarouselNight";

		// On the first call m_screen is still null, since it is assigned below, so the portrait
		// style is used until dayModeChanged or sizeChanged applies it again.
		if ((m_screen == null) || m_screen.isPortraitDisplay())
			setUIID( style + ".port");
		else
			setUIID( style + ".land");
		
		m_listeners = null;
		m_timeOut = timeOut;
		m_screen = form;
		setVisible(false);
		
		if (widgets == null)
			throw new IllegalArgumentException("The widgets array must contain at least 3 widgets");

		setHandlesInput(true);
		setSmoothScrolling(false);
		// The layout has to exist before setCarouselComponents runs, because that method asks it
		// for a new component layer.
		m_layout = TMLookAndFeel.getInstance().getCarouselLayout(this);
		setLayout(m_layout);
		m_layout.init();
		// This command is installed as the screen's negative command in open(), and
		// actionPerformed closes the carousel when it fires.
		m_closeCarouselCommand=new TMCommand(Translator.getText(1743));
		m_closeCarouselCommand.setActionListener(this);


		m_widgets = widgets;
		m_waitAlarm = new IncaAlarm(1);

		// m_widgets already holds these widgets, so this call unsubscribes them and subscribes
		// them again; the first call leaves m_carouselCompsLayerPrev null.
		setCarouselComponents(widgets);
		setLayer("Comps", m_carouselCompsLayer);
	}

	/**
	 * Any command other than close comes from a touch component whose command id is its widget
	 * index; for example, tapping the third component sends id 2 to updatePrevNext, and the widget
	 * the layout then reports as selected is run.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getCommand() == m_closeCarouselCommand)
		{
			close(false);
			e.consume();
		}
		else
		{
			int cmdId = e.getCommand().getId();
			m_layout.updatePrevNext(cmdId);				 
			selectWidget(m_layout.m_selected);
			e.consume();
		}
	}
	
	public void setLayer(String layer, Component comp)
	{
		addComponent(layer,comp);
	}
	
	/**
	 * Forwards the pop event to all the widgets of the carousel.
	 */
	public void onPop()
	{
		for (int i = 0 ; i < m_widgets.length ; i++)
		{
			m_widgets[i].onPop();
		}		
	}
	
	/**
	 * @param timeOut The time out before the
	 * carousel will hide automatically.
	 */
	public void setWaitTimeOut(int timeOut)
	{
		m_timeOut = timeOut;
	}

	public void open()
	{
		open(false);
	}
	
	/**
	 * Keeps the previous focus owner unless the carousel already has focus, so closing never
	 * restores focus to itself. Passing a null open widget to setSelected keeps the current
	 * selection. The entry motion (type 0) takes zero time when immediately is true.
	 */
	public void open(boolean immediately)
	{
		setVisible(true);
		if (m_screen.getFocused() != this)
		{
			m_lastFocused = m_screen.getFocused();
		}
		m_screen.setNegativeCommand(m_closeCarouselCommand);
		 
		//If there is an open widget, then select it. Otherwise the current selection is kept.
		setSelected(m_openWidget);
		dayModeChanged(TMLookAndFeel.getInstance().isDayMode());
		
		m_screen.registerAnimated(this);		
		Motion m = m_layout.initAnimationMotion(this, null,
				immediately ? 0 : AnimDuration.get("CarouselEntry"),
						(byte) 0);
		m.start();	
		
		m_layout.onOpened();
		setShouldCalcPreferredSize(true);
		// init makes the carousel non-focusable, so focus only moves here if that was changed
		// later.
		if (isFocusable())	
		{
			m_screen.setFocused(this);
		}
		
		for (int i = 0 ; i < m_widgets.length ; i++)
			m_widgets[i].resetShownAfterCarouselOpened();
	}

	public void setCarouselOpenerVisible(boolean visible)
	{
		Component opener = ((ScreenTouch)m_screen).m_carouselOpener;
		if (opener != null)
			opener.setVisible(visible);
	}
	
	/**
	 * An unknown id does nothing. With execute true, the widget runs without the carousel-closing
	 * rules of openWidget.
	 */
	public void showWidget(String id, boolean execute)
	{
		int idToShow = -1;
		for (int i = 0 ; i < m_widgets.length; i++)
		{
			if (id.equals(m_widgets[i].getId()))
			{
				idToShow = i;
				break;
			}
		}
		if (idToShow >= 0)
		{
			m_carouselCompsLayer.scrollComponentToVisible(m_layout.getCarouselComponent(idToShow));
			if (execute)
				executeWidget(m_widgets[idToShow]);
		}
	}
	
	/**
	 * Cancels the inactivity alarm first. An immediate close skips the animation, drops the
	 * previous layer and calls onClosed directly; otherwise the exit motion (type 1) is started.
	 */
	public void close(boolean immediately)
	{
		setWaitState(false);
		if (immediately)
		{
			m_carouselCompsLayerPrev = null;
			onClosed();
			m_screen.reLayout(this);
		}
		else
		{
			m_screen.registerAnimated(this);
			Motion m = m_layout.initAnimationMotion(this, null,
					AnimDuration.get("CarouselEntry"),
					(byte) 1);
			m.start();
		}
	}

	/**
	 * Focus goes to the open widget if it needs focus; otherwise it returns to m_lastFocused only
	 * when the carousel itself holds focus.
	 */
	public void onClosed()
	{
		//Carousel is now in closed state.
		notifyState(2);

		setVisible(false);

		m_screen.deregisterAnimated(this);

		//If there is an opened widget, then the focus will be given to it.
		if (m_openWidget != null && m_openWidget.needFocusOnExecute())
		{
			m_screen.setFocused(m_openWidget);
		} 
		else if (m_screen.getFocused() == this)
		{
			m_screen.setFocused(m_lastFocused);
		}

		m_layout.onClosed();
	}

	/**
	 * Always removes the carousel from the animation loop and cancels any pending alarm; a new
	 * alarm is set only when BDoStart is true and m_timeOut is nonzero.
	 */
	void setWaitState(boolean BDoStart)
	{	
		//Remove the screen from the animation loop and cancel the pending alarm.
		m_screen.deregisterAnimated(this);
		if (m_waitAlarm != null)
		{
			IncaTimer.cancelAlarm(m_waitAlarm);
			m_waitAlarm = null;
		}
		if ((m_timeOut != 0) && (BDoStart))
		{
			m_waitAlarm = IncaTimer.setAlarm(m_waitAlarm, this, m_timeOut);
		}
	}
	
	/**
	 * The new widgets become the current layer and the old one becomes the previous layer. The
	 * selection resets to index 0, both layers are added again under their names, and the replace
	 * motion (type 2) is started.
	 */
	public void replaceWidgets(Widget[] newWidgets)
	{
		setCarouselComponents(newWidgets);
		m_layout.updatePrevNext(0);
		m_layout.setSelected(0);		
		removeComponent(m_carouselCompsLayerPrev);
		setLayer("CompsPrev", m_carouselCompsLayerPrev);
		setLayer("Comps", m_carouselCompsLayer);
		m_screen.reLayout(this);
		//Register screen for animation loop.
		m_screen.registerAnimated(this);
		Motion m = m_layout.initAnimationMotion(this, null,
				AnimDuration.get("CarouselReplace"),
				(byte) 2);
		m.start();
	}

	private void move(int i)
	{
		// The carousel joins the animation loop only when the layout accepts the move.
		if (m_layout.move(i))
			//Register screen for animation loop.
			m_screen.registerAnimated(this);
	}
	
	public boolean animate()
	{
		boolean res = false;		
		res |= m_layout.onAnimate(this);
		return res;
	}

	public int getPushValue()
	{
		return m_layout.getPushValue();
	}

	/**
	 * h is the carousel's bottom edge plus the current entry animation offset. Listeners are
	 * walked from last to first, so one that removes itself during its callback does not cause
	 * another to be skipped.
	 */
	void notifyState(int state)
	{
		if (m_listeners != null)
		{
			int h = getY() + getHeight() + m_layout.m_animValueEntry;
			int len = m_listeners.size();
			ICarouselListener cl;
			for (int i = len - 1; i >= 0; i--)
			{
				cl = (ICarouselListener) m_listeners.elementAt(i);
				if (state == 0)
				{
					cl.carouselMoved(h);
				}
				else if (state == 1)
				{
					cl.carouselOpened();
				}
				else if (state == 2)
				{					
					cl.carouselClosed();
				}
			}
		}
	}

	public Widget[] getWidgets()
	{
		return m_widgets;
	}

	/**
	 * Rebuilds the component layer. Old widgets are unsubscribed, the layout's component slots are
	 * reset, and each new widget gets a look-and-feel component whose index i is both its layout
	 * slot and its touch command id. A null array throws at the length check.
	 */
	public void setCarouselComponents(Widget[] widgets)
	{
		m_carouselCompsLayerPrev = m_carouselCompsLayer;
		m_carouselCompsLayer = m_layout.createCompsLayer();
		
		int i;
		//remove ancient widgets and recreate
		for (i = 0 ; (m_widgets != null) && (i < m_widgets.length) ; i++)
		{
			m_widgets[i].removeWidgetListener(this);
		}
		
		m_widgets = widgets;
		m_layout.setCarouselComponent(-1, null);

		//add new widgets
		for (i = 0 ; i < m_widgets.length  ; i++)
		{
			m_widgets[i].addWidgetListener(this);
			m_widgets[i].setCarousel(this);
			Component comp = TMLookAndFeel.getInstance().createCarouselComponent(
					this, m_widgets[i], m_widgets[i].getFocusedImage(), m_widgets[i].getDisabledImage(), i,TMLookAndFeel.getInstance().isDayMode());
			m_layout.setCarouselComponent(i, comp);
			m_carouselCompsLayer.addComponent(comp);
		}
		dayModeChanged(TMLookAndFeel.getInstance().isDayMode());
		m_screen.reLayout(this);
	}

	/**
	 * Cancels the inactivity alarm before acting on the selection.
	 */
	public void selectWidget(int selected)
	{
		setWaitState(false); // Reset alarm. 

		// Selecting the open widget again closes it: the screen widget is cleared, the carousel
		// closes with animation, and the store forgets the opened entries.
		if (m_widgets[selected] == m_openWidget)
		{
			m_openWidget = null;
			m_screen.setWidget(null);
			close(false);
			m_store.removeAllOpened(m_name,true);
		}
		else if (!m_widgets[selected].animateSelection(this))
		{
			// Widget has no animation
			openWidget(m_widgets[selected]);
		}
		else
		{	//Widget has animation inside click so is getting to run it now and user should not use keys.
			m_keysLocked= true;
		}
	}
	
	
	/**
	 * A null or empty stored id, or one that matches no widget, does nothing. Restoring the widget
	 * shows it on the screen but does not set m_openWidget.
	 */
	public void reloadLastWidget()
	{
		String id = m_store.getLastOpened(m_name);	
		if (id !=null && id.length()>0)
		{
			Widget w = getWidgetById(id);
			if (w!=null)
			{
				if(w != m_openWidget)
				{
						setSelected(w);
						m_screen.setWidget(w,false);
				}
				else
				{
					w.onShow();
				}
			}			
		}
		
	}
	
	/**
	 * m_closeCarousel 0 closes with animation, 2 closes immediately, and any other value keeps the
	 * carousel open. Re-running the widget that is already open never closes it.
	 */
	public void openWidget(Widget selectedWidget)
	{
		if (selectedWidget != m_openWidget)
		{
			if (selectedWidget.m_closeCarousel == 0)
				close(false);
			else if (selectedWidget.m_closeCarousel == 2)
				close(true);
		}
		executeWidget(selectedWidget);

	}

	/**
	 * State changes only if execute() returns true; a widget without an id is not recorded in the
	 * store.
	 */
	private void executeWidget(Widget selectedWidget)
	{
		if (selectedWidget.execute())
		{
			m_openWidget = selectedWidget;
			m_screen.setWidget(selectedWidget);
			// On manual click: can only select, never unselect
			if (selectedWidget.getId() != null)
				m_store.setSingleOpened(m_name,selectedWidget.getId());
			m_openWidget.repaint();
		}
	}

	/**
	 * Left arrow moves by +1 and right arrow by -1. Keys are ignored while animating or while keys
	 * are locked.
	 */
	public void keyPressed(int keyCode)
	{
		if ((!m_layout.isAnimate()) && (!m_keysLocked))
		{
			if (AScreen.TM_LEFT_ARROW == keyCode)
			{
				move(1);
			}
			else if (AScreen.TM_RIGHT_ARROW == keyCode)
			{
				move(-1);
			}
		}
	}
	
	public void keyReleased(int keyCode)
	{
		if ((!m_layout.isAnimate()) && (!m_keysLocked))
		{
			if (AScreen.TM_FIRE_KEY == keyCode)
			{	
				selectWidget(m_layout.m_selected);
			}
		}
	}
	
	protected Dimension calcPreferredSize()
	{
		return m_layout.getPreferredSize(this);
	}


	/**
	 * The list is created on first use; a listener added twice is notified twice.
	 */
	public void addCarouselListener(ICarouselListener cl)
	{
		if (m_listeners == null)
		{
			m_listeners = new Vector();
		}
		m_listeners.addElement(cl);
	}
	
	public void removeCarouselListener(ICarouselListener cl)
	{
		if ((m_listeners != null) && (cl != null))
		{
			m_listeners.removeElement(cl);
		}
	}
	
	/**
	 * The open state is cleared only when the widget that closed is the open one, but listeners
	 * always get the close notice.
	 */
	public void widgetClosed(Widget widget)
	{
		if (widget == m_openWidget)
		{
			m_openWidget = null;
			m_store.removeAllOpened(m_name, true);
		}
		notifyWidgetState(widget, 2);
	}

	public void widgetEntering(Widget widget)
	{
		notifyWidgetState(widget, 0);
	}

	public void widgetOpened(Widget widget)
	{
		notifyWidgetState(widget, 1);
	}

	/**
	 * Auto-close is skipped if the carousel is hidden or still animating.
	 */
	public boolean doAlarm(int alarmId)
	{
		if (isVisible() && (!m_layout.isAnimate()))
		{
			close(false);
		}
		return false;
	}

	public void dayModeChanged(boolean dayMode)
	{
		m_layout.dayMode(dayMode);
		
		int size = m_widgets.length;
		for(int i = 0 ; i < size ; i++)
		{
			m_widgets[i].dayModeChanged(dayMode);
		}
		String style;
		if (dayMode)
			style = "Carousel";
		else
			style = "CarouselNight";

		if ((m_screen == null) || m_screen.isPortraitDisplay())
			setUIID( style + ".port");
		else
			setUIID( style + ".land");
		
		refreshTheme();
	}

	public void onGps()
	{
		for (int i = 0 ; i < m_widgets.length ; i++)
		{
			m_widgets[i].onGps();
		}
	}	

	public void onNavigationData(Object navData)
	{
		for (int i = 0 ; i < m_widgets.length ; i++)
		{
			m_widgets[i].onNavigationData(navData);
		}
	}

	private Widget getWidgetById(String id)
	{
		Widget widget = null;
		for(int i = 0 ; i < m_widgets.length ; i++)
		{
			if (id.equals(m_widgets[i].getId()))
			{
				widget = m_widgets[i];
				break;
			}
		}
		return widget;
	}

	/**
	 * A null widget, or one not in m_widgets, keeps the layout's current selection.
	 */
	public void setSelected(Widget widget)
	{
		int selected = m_layout.m_selected;
		for(int i = 0 ; i < m_widgets.length ; i++)
		{
			if (widget == m_widgets[i])
			{
				selected = i;
				break;
			}
		}
		m_layout.setSelected(selected);
	}

	/**
	 * The screen lays the carousel out again before the preferred-size flag is set.
	 */
	protected void setShouldCalcPreferredSize(boolean shouldCalcPreferredSize)
	{
		if (shouldCalcPreferredSize)
			m_screen.reLayout(this);
		super.setShouldCalcPreferredSize(shouldCalcPreferredSize);
	}

	/**
	 * Because the current layer is nulled first, setCarouselComponents leaves no previous layer,
	 * so no replace animation is possible. The selection index is not reset here.
	 */
	public void restoreWidgets(Widget[] widgets)
	{
		removeComponent(m_carouselCompsLayer);
		m_carouselCompsLayer = null;
		setCarouselComponents(widgets);
		m_layout.updatePrevNext(0);
		setLayer("Comps", m_carouselCompsLayer);
	}

	/**
	 * Every registered listener must also implement WidgetListener, or the cast below throws
	 * ClassCastException.
	 */
	private void notifyWidgetState(Widget widget, int state)
	{
		if (m_listeners != null)
		{
			Enumeration e = m_listeners.elements();
			WidgetListener wl;
			while (e.hasMoreElements())
			{
				wl = (WidgetListener) e.nextElement();
				if (state == 0)
				{
					wl.widgetEntering(widget);
				}
				else if (state == 1)
				{
					wl.widgetOpened(widget);
				}
				else if (state == 2)
				{					
					wl.widgetClosed(widget);
				}
			}
		}
	}

	public void setOpenedWidget(Widget widget)
	{
		m_openWidget = widget;
	}

	/**
	 * Lays out on every paint, then draws the description of the component at the layout's
	 * m_gotSelection index on top.
	 */
	public void paint(Graphics g)
	{
		layoutContainer();
		super.paint(g);
		
		//Painting the widget description.
		TMLookAndFeel.getInstance().drawCarouselDescription(g, this, m_carouselCompsLayer.getComponentAt(m_layout.m_gotSelection));
	}

	public void sizeChanged(int w, int h)
	{
		//Update the carousel's scroll.
		int x, y;
		if (m_screen.isPortraitDisplay())
		{
			// Carries the scroll position over to the other axis in proportion. For example,
			// scrollY 100 with preferred size 600×300 gives x = 100·600/300 = 200. A zero
			// preferred height (or width below) makes the division throw.
			x = m_carouselCompsLayer.getScrollY() * m_carouselCompsLayer.getPreferredW() / m_carouselCompsLayer.getPreferredH();
			m_carouselCompsLayer.setScrollX(x);
			m_carouselCompsLayer.setScrollY(0);
		}
		else
		{	
			y = m_carouselCompsLayer.getScrollX() * m_carouselCompsLayer.getPreferredH() / m_carouselCompsLayer.getPreferredW();
			m_carouselCompsLayer.setScrollY(y);
			m_carouselCompsLayer.setScrollX(0);
		}
		String style;
		if (TMLookAndFeel.getInstance().isDayMode())
			style = "Carousel";
		else
			style = "CarouselNight";
		
		boolean isPortrait = m_screen.isPortraitDisplay();
		if ((m_screen == null) || isPortrait)
			setUIID( style + ".port");
		else
			setUIID( style + ".land");
		
		Component opener = ((ScreenTouch)m_screen).m_carouselOpener;
		int margin = isPortrait ? opener.getPreferredW() : opener.getPreferredH();

		// Leave room for the opener on the side it is shown, clear the other side.
		Style compStyle = m_carouselCompsLayer.getStyle();
		// Using LWUIT's side constants, portrait gives the right padding the opener's width and
		// clears the bottom; landscape gives the bottom the opener's height and clears the right.
		compStyle.setPadding(isPortrait ? 3 : 2, margin);
		compStyle.setPadding(isPortrait ? 2 : 3, 0);
		
		TMLookAndFeel.getInstance().sizeChangeCarousel(this, m_layout.m_bgLabel, w, h);
		m_layout.sizeChanged(w, h);
	}

	/**
	 * The inactivity timer is paused while the user scrolls and restarted when scrolling ends.
	 */
	public void onScrollStart()
	{
		setWaitState(false);
		super.onScrollStart();
	}
	
	public void onScrollDone()
	{
		super.onScrollDone();
		setWaitState(true);
	}

	/**
	 * While animating, any hit inside the carousel returns the carousel itself, so child
	 * components get no touches mid-animation.
	 */
	public Component getComponentAt(int x, int y)
	{
		Component comp = super.getComponentAt(x, y);
		if (m_layout.isAnimate())
		{
			if (comp != null)
			{
				comp = this;
			}
			else
			{
				comp = null;
			}
		}
		return comp;
	}

	public boolean isAnimate()
	{
		return m_layout.isAnimate();
	}

}
