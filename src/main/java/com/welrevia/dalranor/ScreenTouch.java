package com.welrevia.dalranor;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.TextField;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.ToggleButton;

import java.util.Vector;

/**
 * A touch screen which is displayed over the entire display.
 * Its elements (content pane, header, widget, carousel, dialog, popup etc.)
 * are arranged in layers by a <code>ScreenTouchLayout</code>.
 * The methods <code>addCommand()</code> , <code>removeCommand()</code>,
 * <code>getCommandCount()</code>,<code>getCommand()</code>,
 * <code>getCommandByID()</code>,<code>removeAllCommands()</code>
 * modify and query the commands that are related to this screen object.
 * The <code>setTitle()</code> methods set a title to the the top bar
 * of the screen.
 *
 */
public class ScreenTouch extends AScreen{
	
	/**
	 * Flag that indicate if to draw a red hot zone Box over the hot zone
	 * in debug mode
	 */
	public static boolean IS_HOTZONE_DEBUG = false;
	
	/**
	 * Holds the menu vector of commands
	 */
	private Vector m_menuCommands = new Vector();

	/**
	 * Holds the component that was focused right before the pointer was pressed
	 */
	private Component m_pressedFocused = null;
	
	/**
	 * Holds the carousel opener button
	 */
	public ToggleButton m_carouselOpener; 
	
	/**
	 * The layout layer
	 */
	private ScreenTouchLayout m_layout;
	
	/**
	 * Specifies if scale gesture is in progress
	 */
	private boolean m_scaleGestureInProgress;
	
	/**
	 * Specifies if a multi pointer has started but not ended yet
	 */
	private boolean m_multiPointerInProgress;
	
	/**
	 * Holds true after a multi pointer or scale gesture operation has been
	 * completed. When a new interaction with the screen occurs (pointer press
	 * for example) it is set to false.
	 */
	private boolean m_MultiOrScaleCompleted;
	
	/**
	 * The command that opens the carousel
	 */
	public Command m_cmdOpen;
	
	/**
	 * The command that closes the carousel
	 */
	public Command m_cmdClose;
	

	/**
	 * Constructs the screen giving it an Id.
	 * Sets the layout, the default back command and the carousel opener.
	 */
	public ScreenTouch(int id)
	{
		super(id);
		
		// Sets the layout
        init(new ScreenTouchLayout(this, this.getContentPaneLayers()));
        
        // Sets default back command
        setBackCommand(AScreen.BACK_COMMAND);
        
        // There is no menu bar
        setMenuBar(null);
        
        // Initialize the commands
        m_cmdOpen = new Command("", 1004);
        // These ids must match the 1004 and 1005 cases in actionPerformed. Both commands must
        // exist before addCarouselBtn binds them to buttons.
        m_cmdClose = new Command("", 1005);
        
        // The opener always starts in day style. sizeChanged restyles it according to the look and
        // feel's mode.
        addCarouselBtn(true);
	}
	
    
    /**
     * Overriden to add floatingBody support.
     */
    protected void initComponent() 
    {
    	super.initComponent();
        
        // In case this screen is floating, we set a different body style
        if (isFloatingScreen()) 
        {
        	// Choose what style to set
        	if (UIManager.getInstance().
        			getExtension(getUIID(), "floatingBody") != null)
    		{
        		// For example, UIID "Map" uses "Map.floatingBody" when the theme defines that
        		// extension, and the shared "Screen.floatingBody" otherwise.
        		m_contentPane.setUIID(getUIID() + ".floatingBody");
    		}
        	else
    		{
        		m_contentPane.setUIID("Screen.floatingBody");
    		}
        }
    }

    /**
     * Adds the carousel button
     * @param isDayMode whether to use the day mode style
     */
    protected void addCarouselBtn(boolean isDayMode)
    {
    	String cssPreffix = isDayMode ? "CarouselOpener" : "CarouselOpenerNight";
    	String orientation = isPortraitDisplay()? ".port" : ".land";
		// The open-command button takes the ".off" style and the close-command button the ".on"
		// style. In day mode on a portrait display, the open button's style is
		// "CarouselOpener.port.off".
		ExTouchButton carouselOpenerBtnOn = new ExTouchButton(m_cmdOpen, this,
        		cssPreffix + orientation + ".off");
		carouselOpenerBtnOn.setContentFromStyle(4);
		ExTouchButton carouselOpenerBtnOff = new ExTouchButton(m_cmdClose, this, 
				cssPreffix  + orientation + ".on");
		carouselOpenerBtnOff.setContentFromStyle(4);
        m_carouselOpener = new ToggleButton(carouselOpenerBtnOff,carouselOpenerBtnOn,false);
    }
    
    public void keyPressed(int keyCode)
    {
        notifyKeyEvent(0, keyCode);

        super.keyPressed(keyCode);
    }
    
    public void keyReleased(int keyCode)
    {    	
    	notifyKeyEvent(1, keyCode);
    	
    	
	    if (keyCode == backSK)
		{
    		TMDialog dialog = ScreenManager.getCurrentDialog(); 
    		if (dialog != null) 
	    	{
	    		// When a dialog is open, the back key is handled here and never reaches super. It
	    		// fires the negative command if there is one, otherwise the positive command,
	    		// otherwise it disposes the dialog. A disabled back key is swallowed.
	    		if (dialog.isBackKeyDisabled())
	    			return;
	    		
	    		if(dialog.m_negCommand != null)
	    			dialog.actionPerformed(new ActionEvent(dialog.m_negCommand));
	    		else if(dialog.m_posCommand != null)
	    			dialog.actionPerformed(new ActionEvent(dialog.m_posCommand));
	    		else
	    			dialog.dispose();
	    		return;
	    	}
		}
	    super.keyReleased(keyCode);
    }


	/**
	 * Inits the screen's layout manager.Called as part of the constructor.
	 * @param layout The layout manager that we are going to use.
	 */
	private void init(ScreenTouchLayout layout)
	{
		m_layout = layout;
		getContentPaneLayers().setLayout(layout);
		Container contentPane = new Container(new FlowLayout());
		contentPane.setScrollable(false);
		setContentPane(contentPane);
	}
	
	/**
	 * Notifies to the carousel opener, carousel and dialog in the screen
	 * that the main display size has changed, so that they can relayout.
	 */
	public void sizeChanged(int w, int h)
	{	
		super.sizeChanged(w,h);
		
		// change the Carousel Opener's style to match the orientation
		changeCarouselOpenerStyle();
		
		m_carouselOpener.sizeChanged(w,h);
		if(m_carousel!=null)
			m_carousel.sizeChanged(w,h);
		if(m_dialog!=null)
			m_dialog.sizeChanged(w, h);
	}
	
	public void changeCarouselOpenerStyle()
	{
		ExTouchButton[] buttons = m_carouselOpener.getButtons();
		String cssPrefix = TMLookAndFeel.getInstance().isDayMode() ? "CarouselOpener" : "CarouselOpenerNight";
		String orientation = isPortraitDisplay()? ".port" : ".land";
		// The suffixes must match those in addCarouselBtn: the close-command button, passed first
		// to ToggleButton there, takes ".on".
		buttons[0].setUIID(cssPrefix + orientation + ".on");
		buttons[1].setUIID(cssPrefix + orientation + ".off");
		buttons[0].setContentFromStyle(4);
		buttons[1].setContentFromStyle(4);
	}
	
	/**
	 * Overriden to define the layer priorities
	 */
	protected String[] getLayersPriorities()
	{
        // These names must match the constraints given to setLayer, such as "Center" and
        // "CarouselOpener".
        String sortedLayers[] = { "Center", //CONTENT PANE
    			      		 "Notification",//NOTIFICATION
    			      		 "Tooltip",//TOOLTIP
    			      		 "Widget",//WIDGET
    			      		 "Header", //HEADER -- title, back button, etc...
    			      		 "Carousel", //CAROUSEL,
    			      		 "CarouselOpener", //CAROUSEL OPENER
    			      		 "Banner", //BANNER
    			      		 "Dialog",
    			      		 "CustLayer",
    			      		 "PopUp" }; //POPUP_BOX
        return sortedLayers;
	}

	/**
	 * Adds a command to this screen's menu commands.
	 * If this method is called and the command already set to the screen, nothing 
	 * will happen.
	 * 
	 */
	public void addCommand(Command cmd)
	{
		//define a screen command.
		if (null == cmd)	throw new IllegalArgumentException("cmd is null");
		// Vector.contains compares with equals, so a command equal to one already present is
		// ignored.
		if(!m_menuCommands.contains(cmd))
		{
			m_menuCommands.addElement(cmd);
		}
		
	}
	/**
	 * Adds a command to the screen commands vector in a fixed index
	 * 
	 * @param cmd The command to set to the screen options menu commands list
	 * @param index The index of the position in the list to add the command
	 */
	public void addCommand(Command cmd, int index)
	{
		if (null == cmd)	throw new IllegalArgumentException("cmd is null");
		if(!m_menuCommands.contains(cmd))
		{
			// insertElementAt throws when index is negative or greater than the current count.
			m_menuCommands.insertElementAt(cmd, index);
		}
	}

	
	/**
	 * Removes a command From the screen's commands vector
	 * If the command does not exist - nothing happens
	 * 
	 * @param cmd The command to remove from the commands list
	 */
	public void removeCommand(Command cmd)
	{
		
		if(m_menuCommands.contains(cmd))
		{
			m_menuCommands.removeElement(cmd);
		}
		
	}
	
	/**
	 * Returns the number of commands that are associated with the screen.
	 * 
	 * @return The size of the screenCommands vector - the number of commands
	 */
	public int getCommandCount()
	{
		
		return  m_menuCommands.size();
		
	}
	
	/**
	 * Returns a command from the command's vector at the specified index
	 * 
	 * @return The requested command at the specified index 
	 */
	public Command getCommand(int index)
	{
			return (Command)m_menuCommands.elementAt(index);
	}
	
    /**
     * Gets the command by its id. If no such command found, returns null.
     * @param commandID id of requested command
     * @return command by id or null
     */
    public Command getCommandByID(int commandID) {
        Command cmd = null;
        if (m_menuCommands != null) {
            // Returns the first command with the id.
            for (int currIndex = 0; currIndex < m_menuCommands.size(); currIndex++) {
                if ( ((Command)m_menuCommands.elementAt(currIndex)).getId() == commandID) {
                    cmd = ((Command)m_menuCommands.elementAt(currIndex));
                    break;
                }
            }
        }
        return cmd;
    }


    /**
	 * removes all the commands from the commands vector
	 */
	public void removeAllCommands()
	{
		m_menuCommands.removeAllElements();
	}
	
	/**
	 * Return all the commands associated with this screen.
	 * 
	 * @return A vector containing all the commands that are associated with
	 * this screen
	 */
	public Vector  getAllCommands()
	{
		// This is the live vector, so a caller's changes affect the screen's commands.
		return m_menuCommands;
	}
	
	/**
	 * set the menu commands vector with a new vector of commands. 
	 * This method throws away the previous vector and set the new commands
	 */
	public void setAllCommands(Vector commands)
	{
		// The vector is stored as given. A null vector makes getCommandCount and getCommand throw,
		// while getCommandByID returns null.
		m_menuCommands = commands;
	}
	
	/**
	 * Returns the height of the menu of this screen. A touch screen has no
	 * menu bar, so the height is always 0.
	 * 
	 * @return 0
	 */
	public int getMenuHeight()
	{
		return 0;
	}
	
	////////////////////////////////
	//  Handles different layers  //
	////////////////////////////////
	
	/**
	 * Sets the carousel.
	 * The parameter carousel is null when we remove a carousel from the
	 * screen.
	 * When a carousel is set, the carousel opener is added to its layer if
	 * it is not there yet; otherwise the carousel opener is removed.
	 * 
	 * @param carousel The object representing the carousel that we are going to display
	 */
	public void setCarousel(Carousel carousel)
	{
		super.setCarousel(carousel);
		if(carousel!=null)
		{
			// The parent check keeps the opener from being added to its layer twice. A null
			// carousel removes it.
			if (m_carouselOpener.getParent() == null)
			{
				setLayer("CarouselOpener", m_carouselOpener);
			}
		}
		else
		{
			removeComponent(m_carouselOpener);
		}
	}
	
	/**
	 * Sets the received container as this screen's content pane
	 * The content pane type is container, but in fact it can be everything that
	 * inherits from container, such as <code>UIList</code> form example.
	 * 
	 */
	public void setContentPane(Container contentPane) 
	{
		// The old pane is removed before the new one is placed. A null pane only clears the slot.
		if(m_contentPane != null)
			removeLayer(m_contentPane);
		
		if(contentPane != null)
			setLayer("Center", contentPane);
		m_contentPane = contentPane;
		
	}
	
	/**
	 * Sets a dialog to the top layer of the screen, marking this screen as a dialog
	 * @param d dialog to be set to the Z top of the screen
	 */
	public void setDialog(TMDialog d) 
    {
		super.setDialog(d);
		
		// d must be non-null. If d belongs to a screen that is not current, that screen is shown.
		// Otherwise only a repaint is needed.
		if (d.getScreen() != ScreenManager.current())
		{
			d.getScreen().show();
		} else {
		    repaint();
		}
    }
	
	/******************************************************************************************************************
	 * 	Screen Pointer Events 
	 ******************************************************************************************************************/
	/**
	 * Passes a single pointer press on, unless a multi pointer or scale
	 * gesture is in progress.
	 */
	public final void pointerPressed(int x,int y)
	{
		m_MultiOrScaleCompleted = false;
		
		if(!m_scaleGestureInProgress && !m_multiPointerInProgress)
			onPointerPressed(x,y);
	}
	
	public final void pointerDragged(int x,int y)
	{
		// After a multi pointer or scale gesture ends, drags are ignored until the next single
		// press clears m_MultiOrScaleCompleted. This keeps a leftover finger from dragging
		// content.
		if(!m_scaleGestureInProgress && !m_MultiOrScaleCompleted && !m_multiPointerInProgress)
			onPointerDragged(x,y);
	}
	
	public final void pointerReleased(int x,int y)
	{
		// A single release during a multi pointer operation is wrapped into arrays so that it ends
		// that operation. During a scale gesture it completes the gesture. After either one
		// completes, the release is dropped.
		if(m_multiPointerInProgress)
			pointerReleased(new int[]{x}, new int[]{y});
		else if(m_scaleGestureInProgress)
		{
			scaleGestureCompleted(x,y);
		}
		else if(!m_MultiOrScaleCompleted)
			onPointerReleased(x,y);		
	}
	
	public void onPointerPressed(int x,int y)
	{		
		Component cmp = this.getComponentAt(x,y);
		
		// initialize the field holding the focused component
		m_pressedFocused = null;
		
		// The dragged component is set even when cmp is null or this screen. onPointerReleased
		// then uses the else branch only when it is null or this.
		getComponentForm().setDraggedComponent(cmp);
		
		// If there is a component under these coordinates, it receives this
		if(cmp!=null && cmp != this && cmp.isEnabled() && cmp.isVisible())
		{
			// set the focus to the component under the pointer
			if (cmp.isFocusable())
			{
				// save the component that was focused before the press
				if (!(cmp instanceof TextField))
				{
					m_pressedFocused = this.getFocused();
				}
				setFocused(cmp);
			}
			cmp.pointerPressed(x, y);				
		}
		
	}

	public void onPointerDragged(int x,int y)
	{
		Component cmp = null;

		if(dragged!=null)
		{
			if(dragged.isEnabled() && dragged.isVisible())
			{
				dragged.pointerDragged(x, y);
			}
		}
		else
		{
			
			cmp = this.getComponentAt(x,y);
			// to avoid recursive overriding
			if(cmp!=null && cmp != this && cmp.isEnabled() && cmp.isVisible())
			{
				cmp.pointerDragged(x, y);				
			}
		}
	}

	public void onPointerReleased(int x,int y)
	{		
		Component cmp  = null;
		if(dragged!=null && dragged!=this )
		{
			if(dragged.isEnabled() && dragged.isVisible())
			{
				// The saved focus is restored before the release is delivered, and it is cleared
				// so that it is restored only once.
				if(dragged.isFocusable() && m_pressedFocused != null)
				{
					setFocused(m_pressedFocused);
					m_pressedFocused = null;
				}
				
				dragged.pointerReleased(x,y);
			}
			getComponentForm().setDraggedComponent(null);
		}
		else
		{				
			cmp = this.getComponentAt(x,y);

			// to avoid recursive overriding
			if(cmp!=null && cmp != this  && cmp.isEnabled() && cmp.isVisible())
				cmp.pointerReleased(x, y);
			
		}
	}
	
	public void pointerPressed(int[] x, int[] y)
	{
		// Both arrays must hold more than one point to start a multi operation.
		if(x.length>1 && y.length>1)
		{
			m_multiPointerInProgress = true;
			multiPointerPressed(x, y);
		}
		else
		{
			super.pointerPressed(x, y);
		}

	}
	
	public final void pointerDragged(int[] x, int[] y)
	{
			// Several pointers dragged without an earlier multi press start the multi operation.
			// When the count falls to one pointer, the multi operation ends first and the drag is
			// then passed on as a single drag.
			if(x.length>1 && y.length>1)
			{
				if(m_multiPointerInProgress)
					multiPointerDragged(x, y);
				else
					pointerPressed(x,y);
			}
			else
			{
				if(m_multiPointerInProgress)
					pointerReleased(x, y);

				super.pointerDragged(x, y);
			}
	}
	
	
	/**
	 * Ends a multi pointer operation if one is in progress or several
	 * pointers are released; otherwise passes the release on.
	 */
	public void pointerReleased(int[] x, int[] y)
	{		
		// && binds tighter than ||, so this reads as: a multi operation is in progress, or several
		// pointers are released at once.
		if(m_multiPointerInProgress || x.length >1 && y.length > 1)
		{
			multiPointerReleased(x,y);
			m_multiPointerInProgress = false;
		}
		else
		{
			super.pointerReleased(x, y);
		}
	}
	
	/**************************  Touch Pointer Events  ***************************************************/
	
	/**
	 * An handler for multi pointerPressed (@see Component.pointerPressed(int[] x, int[] y) ).
	 * When this function is called the last single pointer press is reset.
	 * override this function to change that.
	 */
	public void multiPointerPressed(int[] x, int[] y)
	{
		resetPointerPressedEvent();
		// Overrides should call super to keep this reset.
		m_MultiOrScaleCompleted = false;
	}
	
	/**
	 * An handler for multi pointer drag event. A drag event is occurred presumably only after 
	 * a multi pointer press occured.
	 * 
	 * override this function to change that.
	 */
	public void multiPointerDragged(int[] x, int[] y)
	{
	}
	
	/**
	 * An handler for multi pointer press/drag released.
	 * 
	 * override this function to change that.
	 */		
	public void multiPointerReleased(int[] x, int[] y)
	{
		
		m_MultiOrScaleCompleted = true;
	}
	
	/**
	 * An handlers for scale gesture occurred (pinchOpen,pinchClose events).
	 * 
	 */
	public void scaleGestureOccured(int x, int y, int multiplierX, int multiplierY)
	{	
		// Only the first scale event of a gesture resets the pending press. Later events go
		// straight to super.
		if(!m_scaleGestureInProgress)
		{
			m_MultiOrScaleCompleted = false;
			m_scaleGestureInProgress = true;
			resetPointerPressedEvent();
		}
		
		super.scaleGestureOccured(x,y, multiplierX, multiplierY);
		
	}
	
	/**
	 * Reset the last pointer pressed event
	 */
	private void resetPointerPressedEvent()
	{
		// The pending press target is sent onPointerExit(-1, -1), the focus from before the press
		// is restored, and the dragged component is cleared, so a press that turned into a gesture
		// does not end as a click.
		if(dragged!=null )
		{
			if(dragged.isEnabled() && dragged.isVisible())
			{
				if(dragged.isFocusable() && m_pressedFocused != null)
				{
					m_pressedFocused.onPointerExit(-1, -1);
					setFocused(m_pressedFocused);
					m_pressedFocused = null;
				}
				
				dragged.onPointerExit(-1,-1);
			}
			getComponentForm().setDraggedComponent(null);
		}
	}
	
	public void scaleGestureCompleted(int totalMultiplierX, int totalMultiplierY)
	{
		super.scaleGestureCompleted(totalMultiplierX, totalMultiplierY);
        
        // The flags are set only after super returns.
        m_scaleGestureInProgress = false;
        m_MultiOrScaleCompleted = true;
	}

	// We do not want the form to handle scrolling at all
	boolean handleScroll(int keyCode){return false;}
	
	/**
	 * We remove the dialog box (glassPane) from the screen and call repaint
	 */
	public void removeDialog()
	{
		if(m_dialog != null)
		{
			repaint();
			removeLayer(m_dialog);
			m_dialog = null;
		}
	}

	/**
	 * Removes the popup
	 */
	public void removePopup()
	{
		if(m_popup != null)
		{
			removeLayerInternal(m_popup);
			repaint();
			m_popup = null;
		}
	}
	
	/**
	 * This function is called every time this screen is the top dialog
	 * and shown
	 */
	public void onDialogShow()
	{
		
	}
	
	/**
	 * Does nothing on a touch screen.
	 * @param cmd the negative command
	 */
	public void setNegativeCommand(Command cmd)
	{
	}
	
	
	public int doLayoutLayers(Container parent, int bmShouldLayoutLayers, int bmGenericLayers)
	{
		return bmShouldLayoutLayers;
		
	}
	
	/**
	 * Handles the event where a command was issued or a button was clicked.
	 * 
	 */
	public void actionPerformed(ActionEvent evt)
	{
		super.actionPerformed(evt);
		// Do not handle an event which was consumed
		if(evt.isConsumed())
			return;
		
		int key = evt.getCommand().getId();
		boolean consumed = true;
		switch(key)
		{
			// This assumes m_carousel is set. The opener is placed on a layer only by setCarousel
			// with a non-null carousel.
			case 1004:			// ON command caption clicked, display the toolbox
				
				reLayout(m_carousel);
				m_carousel.open();
				m_carouselOpener.setState(1);
				break;

			// Unlike opening, closing here does not change the opener's state.
			case 1005:			// OFF command caption clicked, hide the toolbox
				reLayout(m_carousel);
				m_carousel.close(false);
				break;
				
 			default:
 				consumed = false;
		}
		
 		if(consumed)
 		{
 			evt.consume();
 		}
	}
	
	/**
	 * Opens the carousel 
	 * @param immediately is true
	 * when we should open the carousel without animation
	 * @param widgetIdToShow id of the widget to show, or null
	 * @param isByUser passed on to the carousel when showing the widget
	 */
	public void openCarousel(boolean immediately, String widgetIdToShow, boolean isByUser)
	{
		reLayout(m_carousel);
		m_carousel.open(immediately);
		m_carouselOpener.setState(1);
		// m_carousel must be non-null. A null widgetIdToShow only opens the carousel.
		if(widgetIdToShow != null)
			m_carousel.showWidget(widgetIdToShow, isByUser);
		
	}
	
	/**
	 * Sets a header to the screen from his default look with the given parameters
	 * @param txt The text Title of the top bar
	 * @param backCmd The command of the back button
	 * @return The container holding the top bar
	 */
	public Container setTitle(String txt, Command backCmd)
	{
		Container internalHeader;
		internalHeader = getHeader(txt, backCmd, true, true, this, false, "TopBarBackBtn");
		setHeader(internalHeader);
		// The header falls back to BACK_COMMAND when backCmd is null, but setBackCommand receives
		// backCmd exactly as given.
		setBackCommand(backCmd);
		return internalHeader;
	}
	
	/***
	 * Sets the title for the top bar, with a back button if requested, 
	 * having default style. 
	 * 
	 * @param txt The text Title of the top bar
	 * @param addBackBtn Determines if adding a back button is needed
	 * 
	 * @return The container holding the top bar
	 */
	public Container setTitle(String txt, boolean addBackBtn)
	{
		return setTitle(txt, addBackBtn, "TopBarBackBtn");
	}

	/**
	 * Same as setTitle(String txt, boolean addBackBtn), with the option to override back reset the back button style.
	 * for example with a "Cancel" button instead of "Back" button.
	 * 
	 * @param txt The text Title of the top bar
	 * @param addBackBtn Determines if adding a back button is needed
	 * @param backBtnStyle The back button style
	 * 
	 * @return The container holding the top bar
	 */
	public Container setTitle(String txt, boolean addBackBtn, String backBtnStyle)
	{
		Container internalHeader;
		internalHeader = getHeader(txt, BACK_COMMAND, addBackBtn, true, this, false, backBtnStyle);
		setHeader(internalHeader);
		return internalHeader;
	}
	
	/**
	 * Same as setTitle(String txt, boolean addBackBtn), with a component as the title.
	 * 
	 * @param txt The component shown as title of the top bar
	 * @param addBackBtn Determines if adding a back button is needed
	 * @param headerConstraint The header constraint
	 * 
	 * @return The container holding the top bar
	 */
	public Container setTitle(Component txt, boolean addBackBtn, String headerConstraint)
	{
		Container internalHeader;
		internalHeader = getHeader(txt, AScreen.BACK_COMMAND, addBackBtn, true, this, false, "TopBarBackBtn", headerConstraint);
		setHeader(internalHeader);
		return internalHeader;
	}

	
	/**
	 * Get title bar with parameters :
	 * @param txt the title, a String or a Component
	 * @param backBtnCmd The optional command to attach to the back button
	 * @param addBackBtn whether to add a back button
	 * @param isBorderVisible whether the border is visible
	 * @param listener the listener of the back button
	 * @param narrowBorder whether to use a narrow border
	 * @param backBtnStyle the back button style
	 * @return the header container
	 */
	public Container getHeader(Object txt, Command backBtnCmd, boolean addBackBtn, boolean isBorderVisible, ActionListener listener, boolean narrowBorder, String backBtnStyle)
	{
		return getHeader(txt, backBtnCmd, addBackBtn, isBorderVisible, listener, narrowBorder, backBtnStyle, null);
	}
	
	/**
	 * Get title bar with parameters :
	 * @param txt the title, a String or a Component
	 * @param backBtnCmd The optional command to attach to the back button
	 * @param addBackBtn whether to add a back button
	 * @param isBorderVisible whether the border is visible
	 * @param listener the listener of the back button
	 * @param narrowBorder whether to use a narrow border
	 * @param backBtnStyle the back button style
	 * @param headerConstraint the header constraint for a component title
	 * @return the header container
	 */
	public Container getHeader(Object txt, Command backBtnCmd, boolean addBackBtn, boolean isBorderVisible, ActionListener listener, boolean narrowBorder, String backBtnStyle, String headerConstraint)
	{
		ExTouchButton backBtn = null;
		if(addBackBtn)
		{
			// Sets the BACK_COMMAND unless specified otherwise
			Command command = (backBtnCmd == null)?BACK_COMMAND:backBtnCmd;
			backBtn = new ExTouchButton(command,
	        									listener,
	        									backBtnStyle);
			
			
			backBtn.setContentFromStyle(3);
		}
		
		Container internalHeader;
		
		// Build a String type header
		if (txt instanceof String)
		{
			internalHeader = TouchLookAndFeel.getInstanceTouch().createHeaderComponent((String) txt,
															   backBtn,
	    													   isBorderVisible,
	    													   narrowBorder,
	    													   true);
		}
		// Build a Container type header
		else if (txt == null || txt instanceof Component)
		{
			internalHeader = TouchLookAndFeel.getInstanceTouch().createHeaderComponent((Component) txt, 
															   backBtn, 
	    													   isBorderVisible, 
	    													   narrowBorder,
	    													   true,
	    													   headerConstraint);
		}
		
		// Note that this is a developer mistake - Not the result of an exception.
		else
		{
			throw new IllegalArgumentException("GetHeader " +
			"method support only a argument that is a string or component !");
		}
		
		
		return internalHeader;
		
	}
	
	/**
	 * Lays out the widget and creates its entry animation motion according
	 * to its entry animation direction. A widget with no direction or with
	 * the 0x40 anchor bit set enters from above.
	 */
	public Motion initAnimationMotion(Component comp, Motion currMotion, int duration, byte type)
	{
		if(comp == m_widget)
		{
			// The widget is laid out first so that the getWidth and getHeight values used for the
			// offsets are current.
			m_layout.layoutWidget(m_widget);
			int entryAnimationDirection = m_widget.m_entryAnimationDirection;
			
			// A widget with no direction, or with bit 0x40 set in its anchor, always takes the
			// else branch.
			if(entryAnimationDirection != 0 && 
					(m_widget.getValidAnchor() & 0x40)==0)
			{	
				// Motion runs from the offset to 0. For a widget 80 high, direction 2 starts at
				// 80, and the fallback below starts at -80. A nonzero direction other than 1, 2 or
				// 3 leaves currMotion unchanged.
				if(entryAnimationDirection == 2)
				{
					currMotion = Motion.createLinearMotion(m_widget.getHeight(),0,
							duration);
				}
				else if(entryAnimationDirection == 1)
				{
					currMotion = Motion.createLinearMotion(-m_widget.getWidth(),0,
							duration);
				}
				else if(entryAnimationDirection == 3)
				{
					currMotion = Motion.createLinearMotion(m_widget.getWidth(),0,
							duration);
				}
			}
			else
			{
				currMotion = Motion.createLinearMotion(-(m_widget.getHeight()),
						0, duration);
			}
		}
		
		return currMotion;
	}
	
	public boolean onAnimate(Animation anim)
	{
		return m_layout.onAnimate(anim);
	}


}
