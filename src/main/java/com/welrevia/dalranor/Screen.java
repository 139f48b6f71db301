package com.welrevia.dalranor;

import com.sun.lwuit.Button;
import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Dialog;
import com.sun.lwuit.Display;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.curtain.Curtain;

import java.util.Vector;

/**
 * A layered screen with a menu bar, an options menu, a context (center) options menu and a
 * vertically scrollable content pane with its own key scrolling logic.
 */
public class Screen extends AScreen
{
    private ScreenLayout      m_layout;

    // Save previous menu commands while entering into options menu
    // in order to restore them when leaving options menu
    private Command[]         m_prevCommands;

    // Vector of all non-container components in the content pane (currently displayed and overflowed)
    protected Vector          m_contentPaneComps       = null;

    // Stores the index of the component that is most visible (by ratio of its visible pixel amount versus
    // the amount of non-visible pixels)
    // Part of the implementation of the key event handling inner logic
    private int               m_scrollVisComp          = -1;

    // The last scrolled to component before a pause or other cases in which the logic for calculating the
    // component that is most visible is not available; when resuming from such state, this value is used
    // to set the last most visible (out of view) component.
    private Component         m_lastScrolledTo         = null;

    // Indicates the height inside the most visible component that is currently out of view
    private int               m_innerScrollHeightFromTop = -1;

    // Indicates whether the currently most visible component is inner-scrolled to its top or bottom
    private boolean           m_innerScrolledAtTop     = false;
    private boolean           m_innerScrolledAtBottom  = false;

    Curtain                   m_curtain                = null;

    /**
     * -1 until getMenuHeight measures the menu bar.
     */
    public int                m_hMenu                  = -1;

    // Part of the curtain management, records whether the curtain was visible before
    // the optionsmenu was opened
    private boolean           m_restoreCurtain         = false;

    // When true, inner scrolling moves by one line of the component's font instead of a whole page
    protected boolean         m_isSlowScroll           = false;

    private TMMenuBar         m_menuBar;
    // Standard options menu
    public OptionsMenu        m_optionsMenu;
    // Context (center) options menu
    public OptionsMenu        m_optionsCenterMenu;

    /**
     * Construct a screen
     * @param id of screen
     */
    public Screen( int id ) {
        super( id );

        // The layout is installed before setContentPane puts the pane on the "Center" layer.
        init( new ScreenLayout( this, getContentPaneLayers() ) );

        m_menuBar = new TMMenuBar( this );
        setMenuBar( m_menuBar );

        m_optionsMenu = new OptionsMenu( this, "" );
        m_optionsCenterMenu = new OptionsMenu( this, "" );
        // The second menu is the context (center) menu. Both menus start with an empty title.
        m_optionsCenterMenu.setCenterMenu( true );
    }

    protected void initComponent() {
        super.initComponent();

        // A floating screen styles its content pane as "<UIID>.floatingBody" when the theme
        // defines that extension, and as "Screen.floatingBody" otherwise.
        if( isFloatingScreen() ) {
            if( UIManager.getInstance().getExtension( getUIID(), "floatingBody" ) != null ) {
                m_contentPane.setUIID( getUIID() + ".floatingBody" );
            } else {
                m_contentPane.setUIID( "Screen.floatingBody" );
            }
            m_contentPane.invalidate();
        }
    }

    private void init( ScreenLayout layout ) {
        m_layout = layout;

        getContentPaneLayers().setLayout( layout );
        Container contentPane = new Container( new FlowLayout() );
        contentPane.setScrollableY( true );
        setContentPane( contentPane );
    }

    /**
     * @see AScreen#getLayersPriorities()
     */
    protected String[] getLayersPriorities() {
        // These layer names must match the names passed to setLayer, such as "Center" and
        // "Curtain".
        return new String[]{
            "Center",
            "Header",
            "Notification",
            "Tooltip",
            "Widget",
            "Carousel",
            "Curtain",
            "Banner",
            "Dialog",
            "OptonsMenu",
            "OptionsSubMenu",
            "PopUp",
            "CustLayer"
        };
    }

    /**
     * Sets the Screen content pane specified so that all the content is enclosed within the
     * given content pane. The previous content pane layer is removed and the new one is put
     * on the center layer.
     * 
     * @param contentPane Content pane to set as the Screen.
     */
    public void setContentPane( Container contentPane ) {
        // Passing null removes the current content pane and leaves m_contentPane null.
        if( m_contentPane != null ) {
            removeLayer( m_contentPane );
        }

        if( contentPane != null ) {
            setLayer( "Center", contentPane );
        }

        this.m_contentPane = contentPane;
        reLayout( m_contentPane );
        repaint();
    }

    /**
     * {@inheritDoc}
     */
    public int getMenuHeight() {
        
        // -1 means not measured yet. The menu bar is measured once with a throwaway command so it
        // has content. Setting the public field back to -1 forces a new measurement.
        if (m_hMenu == -1) {
            // Measure the menu bar with a temporary command in it
            Command cmd = new Command("stub");
            addCommand(cmd);
            m_hMenu = m_menuBar.getPreferredH();
            removeCommand(cmd);
        }
        return m_hMenu;
    }

    /**
     * {@inheritDoc}
     */
    public Curtain getCurtain( boolean createIfNeeded ) {
        // Get or create curtain
        if( m_curtain == null && createIfNeeded ) {
            // The curtain is created once, on the first request that allows it, and later calls
            // reuse it.
            m_curtain = new Curtain( this );
            setLayer( "Curtain", m_curtain );
        }

        return m_curtain;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCurtainVisible() {
        return m_curtain != null && m_curtain.isVisible();
    }

    public void onHideScreen() {
        super.onHideScreen();
        if( m_curtain != null ) {
            m_curtain.onHide();
        }
        // This screen's curtain is recorded as the previous curtain even when it is null.
        Curtain.setPrevCurtain( m_curtain );
    }

    public boolean isIdle() {
        // The screen counts as idle unless a visible curtain is animating.
        return super.isIdle() && ( !isCurtainVisible() || !m_curtain.isAnimate() );
    }

    public void onShowScreen() {
        super.onShowScreen();
        if( m_curtain != null ) {
            m_curtain.onShow();
        }
    }

    public boolean isReverseSoftButtons() {
        return super.isReverseSoftButtons();
    }

    /**
     * {@inheritDoc}
     */
    public void keyPressed( int keyCode ) {
        // While a curtain animates, key events are dropped entirely; neither listeners nor the
        // base class see them.
        if( m_curtain == null || !m_curtain.isAnimate() ) {
            // notifyKeyEvent type codes: 0 press, 1 release, 2 repeat.
            notifyKeyEvent( 0, keyCode );

            // m_isSoftKey marks soft key codes but never the fire action, even when fire arrives
            // on one of those codes.
            m_isSoftKey = false;
            int game = Display.getInstance().getGameAction( keyCode );
            if( keyCode == leftSK || keyCode == rightSK || keyCode == rightSK2 || keyCode == backSK
                    || ( keyCode == clearSK ) || ( keyCode == backspaceSK ) || game == Display.GAME_FIRE ) {
                if( game != Display.GAME_FIRE ) {
                    m_isSoftKey = true;
                }
            }

            super.keyPressed( keyCode );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void keyReleased( int keyCode ) {
        if( m_curtain == null || !m_curtain.isAnimate() ) {
            notifyKeyEvent( 1, keyCode );

            m_isSoftKey = false;
            int game = Display.getInstance().getGameAction( keyCode );
            // Unlike keyPressed, clear and backspace count as soft keys on release only when a
            // clear command exists.
            if( keyCode == leftSK || keyCode == rightSK || keyCode == rightSK2 || keyCode == backSK
                    || ( keyCode == clearSK && this.clearCommand != null )
                    || ( keyCode == backspaceSK && this.clearCommand != null ) || game == Display.GAME_FIRE ) {
                if( game != Display.GAME_FIRE ) {
                    m_isSoftKey = true;
                }
            }

            super.keyReleased( keyCode );
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void keyRepeated( int keyCode ) {
        // keyRepeated is final, so subclasses cannot bypass the curtain guard.
        if( m_curtain == null || !m_curtain.isAnimate() ) {
            notifyKeyEvent( 2, keyCode );
            super.keyRepeated( keyCode );
        }
    }

    /**
     * @see AScreen#showMenuDialog(Dialog)
     */
    protected final Command showMenuDialog( Dialog menu ) {
        return showOptionsMenu( menu, m_optionsMenu );
    }

    /**
     * Invoked by show menu dialog when user clicks on the menu softkey
     * @param menu Menu dialog
     * @param optsMenu Options menu
     * @return a dummy command
     */
    protected Command showOptionsMenu( Dialog menu, OptionsMenu optsMenu ) {
        beforeMenuShow();

        if( m_carousel != null && m_carousel.isVisible() ) {
            m_carousel.close( true );
        }
        if( m_tooltip != null ) {
            m_tooltip.setVisible( false );
        }

        // Paste command should be set before showing the options menu
        Component focComp = getFocused();
        optsMenu.m_lastFocused = focComp;
        if( focComp != null && ( focComp instanceof TMTextField ) && sysServices() != null ) {
            ( (TMTextField) focComp ).addPasteCommand( sysServices().getDeviceClipboardText() );
        }

        // isOpen is set before showMenu, so showMenu can clear it. Focus moves to the menu only if
        // it is still set afterwards.
        OptionsMenu.isOpen = true;

        // This must run before the menu bar commands are replaced below, because
        // restoreMenuBarCommands reads this saved copy.
        storeMenuBarCommands();

        // Set commands on MenuBar
        m_menuBar.setCenterCommand( null );
        m_menuBar.setMenuCommand( MENU_SELECT_COMMAND );
        m_menuBar.setNegativeCommand( MENU_CANCEL_COMMAND );

        // Show options menu
        optsMenu.showMenu();
        if( OptionsMenu.isOpen ) {
            // The options menu now handles the key events
            setFocused( optsMenu );
        }

        onMenuShow();

        // Return a dummy command so that command name won't be used
        return new Command( "", -100 );
    }

    /**
     * Do anything before menu shows
     */
    protected void beforeMenuShow() {
        if( m_banner != null && m_banner.isVisible() ) {
            m_banner.stopAnimation();
        }
    }

    /**
     * Do anything after menu show
     */
    public void onMenuShow() {
    }

    /**
     * Do anything after menu close
     * @param cause close cause
     */
    public void onMenuClose( int cause ) {
        if( m_curtain != null && m_restoreCurtain ) {
            m_curtain.setVisible( true );
            m_restoreCurtain = false;
        }
        if( m_tooltip != null ) {
            m_tooltip.setVisible( true );
        }
    }

    /**
     * Adds a command to the options menu and updates the menu bar; null is ignored
     * @param cmd Command
     */
    public void addCommand( Command cmd ) {
        if( cmd != null ) {
            m_optionsMenu.addCommand( cmd );
            m_menuBar.updateCommands();
        }
    }

    void storeMenuBarCommands() {
        // The array entries are copied, so later setters on the menu bar do not alter the saved
        // set.
        m_prevCommands = new Command[ m_menuBar.softCommand.length ];
        for( int i = 0; i < m_prevCommands.length; i++ ) {
            m_prevCommands[ i ] = m_menuBar.softCommand[ i ];
        }
    }

    void restoreMenuBarCommands() {
        // The indices follow the copy made by storeMenuBarCommands: 0 center, 1 menu, 2 negative.
        // storeMenuBarCommands must have run first, otherwise m_prevCommands is null.
        m_menuBar.setMenuCommand( m_prevCommands[ 1 ] );
        m_menuBar.setNegativeCommand( m_prevCommands[ 2 ] );
        m_menuBar.setCenterCommand( m_prevCommands[ 0 ] );
    }

    public void setNegativeCommand( Command cmd ) {
        m_menuBar.setNegativeCommand( cmd );
        // The command is also registered as the back command, so the back key triggers the same
        // command as the negative soft button.
        setBackCommand( cmd );
    }

    /**
     * Adds a command to the optionsMenu at the given index
     * @param cmd command to add
     * @param index position in the options menu
     */
    public void addCommand( Command cmd, int index ) {
        m_optionsMenu.addCommand( cmd, index );
        m_menuBar.updateCommands();
    }

    public void removeAllCommands() {
        m_menuBar.setCenterCommand( null );
        // Unlike removeAllMenuCommands, this also clears the center and negative soft commands.
        m_menuBar.setNegativeCommand( null );
        removeAllMenuCommands();
    }

    public void removeAllMenuCommands() {
        m_optionsMenu.removeAllCommands();
        m_optionsCenterMenu.removeAllCommands();
        m_menuBar.updateCommands();
    }

    /**
     * {@inheritDoc}
     */
    public void removeCommand( Command cmd ) {
        m_optionsMenu.removeCommand( cmd );
        // In case command appeared in both options & context menu
        m_optionsCenterMenu.removeCommand( cmd );
        m_menuBar.updateCommands();
    }

    /**
     * {@inheritDoc}
     */
    public Button getSoftButton( int offset ) {
        return m_menuBar.soft[ offset ];
    }

    /**
     * {@inheritDoc}
     */
    public int getSoftButtonCount() {
        return m_menuBar.getSoftButtons().length;
    }

    /**
     * {@inheritDoc}
     */
    public void refreshTheme() {
        if( m_menuBar != null && m_menuBar.getParent() == null ) {
            m_menuBar.refreshTheme();
        }
        super.refreshTheme();
    }

    protected void restoreMenu() {
        // Re-attaching only when detached avoids adding the same menu bar twice.
        if( m_menuBar.getParent() == null ) {
            setMenuBar( m_menuBar );
        }
    }

    /**
     * {@inheritDoc}
     * gets the amount of commands registered with this form
     */
    public int getCommandCount() {
        return m_optionsMenu.commands.size();
    }

    /**
     * {@inheritDoc}
     * @param index 0 based index
     * @return gets the command at the given index
     */
    public Command getCommand( int index ) {
        // Indices at or past the count return null instead of throwing.
        return index < getCommandCount() ? (Command) m_optionsMenu.commands.elementAt( index ) : null;
    }

    /**
     * {@inheritDoc}
     * @param commandID Command ID
     * @return the command with the given ID, or null if there is none
     */
    public Command getCommandByID( int commandID ) {
        // Only the standard options menu is searched. The first command with the id is returned,
        // or null if there is none.
        Command cmd = null;
        if( m_optionsMenu.commands != null ) {
            for( int i = 0; i < m_optionsMenu.commands.size(); i++ ) {
                if( ( (Command) m_optionsMenu.commands.elementAt( i ) ).getId() == commandID ) {
                    cmd = (Command) m_optionsMenu.commands.elementAt( i );
                    return cmd;
                }
            }
        }
        return cmd;
    }

    /**
     * {@inheritDoc}
     */
    public void closeAllMenus() {
        // Only menus currently attached to a parent are closed.
        if( m_optionsMenu.getParent() != null ) {
            m_optionsMenu.closeAll();
        }
        if( m_optionsCenterMenu.getParent() != null ) {
            m_optionsCenterMenu.closeAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasOptionMenuOpen() {
        return m_optionsMenu.getParent() != null || m_optionsCenterMenu.getParent() != null;
    }

    /***************** Auto scrolling code ********************/

    // Analyze deeply into the content pane and add every
    // component that is not of container type to the collection
    private void addInnerVisibleComponents( Container currContainer ) {
        // Components are collected depth-first in container order. Containers themselves are never
        // added, so an empty container contributes nothing.
        int size = currContainer.getComponentCount();
        for( int i = 0; i < size; i++ ) {
            Component tmpComponent = currContainer.getComponentAt( i );
            if( tmpComponent instanceof Container ) {
                addInnerVisibleComponents( (Container) tmpComponent );
            } else {
                m_contentPaneComps.addElement( tmpComponent );
            }
        }
    }

    /**
     * Part of the menu traversal functionality
     * @param keyCode the pressed key code
     * @return true if the key was consumed by the scrolling logic
     */
    boolean handleScroll( int keyCode ) {
        boolean consumed = false;
        // Calculate the default action
        int keyCodeAction = Display.getInstance().getGameAction( keyCode );

        // Horizontal keys forget the most visible index. The next vertical key restarts it from 0.
        if( keyCodeAction != Display.GAME_LEFT && keyCodeAction != Display.GAME_RIGHT ) {
            // Grab the content pane for scrolling behavior
            boolean isPaneScrollableY = m_contentPane != null && m_contentPane.isScrollableY();

            // Initialize the content pane components related fields and
            // the most visible component index
            initContentPaneIndexers();

            // Can the center pane be scrolled?
            if( isPaneScrollableY && m_contentPane != null && m_contentPaneComps.size() > 0
                    && ( keyCodeAction == Display.GAME_DOWN || keyCodeAction == Display.GAME_UP ) ) {
                // Is it down
                boolean isDown;
                if( keyCodeAction == Display.GAME_DOWN ) {
                    isDown = true;
                } else {
                    isDown = false;
                }

                // In case this is the 1st time we access the content pane
                // components
                if( m_scrollVisComp == -1 ) {
                    // -1 also comes from initContentPaneIndexers when neither the cached component
                    // nor the focused component is in the list.
                    m_scrollVisComp = 0;
                }
                // Find the current most visible component
                Component currComponent = (Component) m_contentPaneComps.elementAt( m_scrollVisComp );
                // Calculate the current component's height
                int currCompHeight = calcHeight( currComponent );
                // calculate the remaining height (the amount of pixels the
                // component exceeds in the visible area)
                int compExtraHeight = currCompHeight - getCenterHeight();

                // The component is already inner scrolled all the way
                // in the requested direction
                if( ( isDown && m_innerScrolledAtBottom ) || ( !isDown && m_innerScrolledAtTop ) ) {
                    // At the inner edge the flags are cleared, so the next component starts fresh.
                    // For the first component they are kept, so further up presses there keep
                    // skipping inner scrolling.
                    if( m_scrollVisComp != 0 ) {
                        m_innerScrolledAtTop = false;
                        m_innerScrolledAtBottom = false;
                    }
                } else {
                    consumed = handleInnerScroll( isDown, currComponent, compExtraHeight, true );

                }
                // Perform outer scrolling
                if( !consumed ) {
                    // Get the next inner component index
                    int nextCompIndex = getNextCompIndex( isDown );
                    // If the most visible index has changed - we
                    // handle the outer logic of the scroll
                    if( m_scrollVisComp != nextCompIndex ) {
                        // Since now it's a new most visible component - the
                        // height inside it previously scrolled is reset
                        m_innerScrollHeightFromTop = -1;
                        m_scrollVisComp = nextCompIndex;
                        // Scroll to make sure the new component is visible
                        Component nextComponent = (Component) m_contentPaneComps.elementAt( m_scrollVisComp );
                        currCompHeight = calcHeight( nextComponent );
                        compExtraHeight = currCompHeight - getCenterHeight();
                        // main is false here, so the newly reached component scrolls only if it
                        // overflows. Otherwise handleOuterScroll positions it.
                        consumed = handleInnerScroll( isDown, nextComponent, compExtraHeight, false );

                        if( !consumed ) {
                            consumed = handleOuterScroll( isDown, nextComponent );
                        }
                    } else {
                        // The index did not move, because an end of the list was reached or no
                        // step was allowed. The key is still reported as consumed.
                        consumed = true;
                    }
                }
            }
        } else {
            // Assuming this is not a scrolling keyEvent
            m_scrollVisComp = -1;
        }

        return consumed;
    }

    // Perform the inner scrolling algorithm - if there is no more room to
    // scroll the logic will return false, else it will return true.
    private boolean handleInnerScroll( boolean isDown, Component currComponent, int compExtraHeight,
        boolean main ) {
        boolean consumed = false;
        // Only the already current component (main) may scroll its own text. A component being
        // newly entered may not.
        if( main && currComponent instanceof TMTextField ) {
            consumed = ( (TMTextField) currComponent ).handleInnerScroll( isDown );
        }

        // A component no taller than the pane has nothing to scroll inside, so consumed only
        // reflects the text field's own result. When it is taller, consumed is forced to true even
        // if the text field declined the key.
        if( compExtraHeight > 0 ) {
            // If this is an overflowing component - one that needs to be scrolled
            // then we need to scroll this inside to reveal the hidden rows
            consumed = true;
            int contentPaneHeight = getCenterHeight();
            // If we need to scroll down
            if( isDown ) {
                // -2 marks an overflowing component found while indexing the content pane
                if( m_innerScrollHeightFromTop == -2 ) {
                    // initContentPaneIndexers sets -2 for an overflowing component that was
                    // already current when indexing. Turning it into 0 rather than -1 makes the
                    // first down press scroll inside it at once, instead of only aligning its top.
                    m_innerScrollHeightFromTop = 0;
                }
                // -1 means the component was just entered, so the first press only aligns its top
                // and later presses advance. Valid offsets run from 0 to compExtraHeight; a 500 px
                // component in a 300 px pane allows 0..200.
                if( m_innerScrollHeightFromTop == -1 ) {
                    // Entering this component - show its top
                    m_innerScrollHeightFromTop = 0;
                } else if( m_innerScrollHeightFromTop < compExtraHeight ) { // Might be more to scroll
                    // A step never passes the bottom and never exceeds one page. With 200 px
                    // extra, offset 150 and a 300 px pane, the step is 50 and lands exactly on
                    // 200, which sets m_innerScrolledAtBottom.
                    int delta = Math.min( compExtraHeight - m_innerScrollHeightFromTop, contentPaneHeight );
                    //If is slow scroll (follow) rows
                    if( this.m_isSlowScroll ) {
                        // Take the smallest of :
                        // 1. How much is left below the component that is scrolled
                        // below the visible region
                        // 2. The center pane height
                        // 3. The height of a line inside the component
                        delta = Math.min( delta, currComponent.getStyle().getFont().getHeight() );
                    }
                    m_innerScrollHeightFromTop += delta;
                }
            } else { // If should scroll up
                     // Entering this component from below - show its bottom
                if( m_innerScrollHeightFromTop == -1 ) {
                    // Entering from below aligns the component's bottom, at offset
                    // compExtraHeight.
                    m_innerScrollHeightFromTop = compExtraHeight;
                } else if( m_innerScrollHeightFromTop < contentPaneHeight ) {
                    // Less than a page remains above - move towards position 0 inside the component
                    if( this.m_isSlowScroll ) {
                        m_innerScrollHeightFromTop -= currComponent.getStyle().getFont().getHeight();
                        // If might otherwise go negative since we might
                        // normally substract more than the remaining height left
                        if( m_innerScrollHeightFromTop < 0 ) {
                            m_innerScrollHeightFromTop = 0;
                        }
                    } else {
                        // Less than a page remains above, so the offset goes straight to 0. For
                        // example, 120 with a 300 px pane becomes 0, which sets
                        // m_innerScrolledAtTop.
                        m_innerScrollHeightFromTop = 0;
                    }
                } else {
                    // Take the smallest of :
                    // 1. The center pane height
                    // 2. The height of a line inside the component
                    int delta = contentPaneHeight;
                    if( this.m_isSlowScroll ) {
                        delta = Math.min( delta, currComponent.getStyle().getFont().getHeight() );
                    }
                    // This is only reached when at least a full page remains above, so the offset
                    // cannot go below 0. For example, 800 with a 300 px pane becomes 500.
                    m_innerScrollHeightFromTop -= delta;
                }
            }

            // The rectangle is one pane tall and starts at the inner offset, so exactly that slice
            // of the component is brought into view.
            Rectangle innerScrollRec = new Rectangle( currComponent.getX(), currComponent.getY()
                + m_innerScrollHeightFromTop, currComponent.getWidth(), contentPaneHeight );
            // Both flags are recomputed after every inner step. handleScroll reads them on the
            // next key to decide whether to skip inner scrolling and move on to the next
            // component.
            m_innerScrolledAtTop = ( m_innerScrollHeightFromTop == 0 );
            m_innerScrolledAtBottom = ( m_innerScrollHeightFromTop == compExtraHeight );
            // Reveal the part of the component at the new inner offset
            m_contentPane.scrollRectToVisible( innerScrollRec, currComponent );

            // Make sure the formerly focused component is no longer focused
            Component focusedComp = getFocused();
            if( focusedComp != null && focusedComp != currComponent ) {
                setFocused( null );
            }

        }
        return consumed;
    }

    // If the current component cannot be focused - we remove focus,
    // unless the focused component is at the first/last focus position and
    // can be reached by scrolling.
    private boolean handleOuterScroll( boolean isDown, Component currComponent ) {
        boolean consumed = false;
        // Bring the component into view
        scrollComponentToVisible( currComponent );

        //Element not focusable remove focus and try using its siblings focus
        if( !currComponent.isFocusable() ) {
            consumed = true;
            // Reset the inside component scroll height
            m_innerScrollHeightFromTop = -1;
            // Grab current focused element
            Component focuComponent = getFocused();

            // Focus is dropped unless it sits on the last focus position while moving down, or on
            // the first while moving up. Only then can the focused component stay focused.
            if( ( focuComponent == null )
                    || ( !isDown && !isFirstFocusPosition( focuComponent ) || isDown
                            && !isLastFocusPosition( focuComponent ) ) ) {
                setFocused( null );
            } else {
                // Height above (scrolling up) or below (scrolling down) the focused
                // component that exceeds the content pane
                int extraComponentHeight = calcComponentsHeightAboveOrUnder( isDown, focuComponent )
                    - getCenterHeight();
                // With 450 px of content beyond the focused component and a 300 px pane, 150 px
                // remain, so focus is dropped and scrolling continues. With 200 px it stays
                // focused.
                boolean hasScrollingExtraHeight = extraComponentHeight > 0;
                // Still more to scroll - so remove focus from it and continue scrolling
                if( hasScrollingExtraHeight ) {
                    setFocused( null );
                }
                else {
                    // Make sure the desired focussed element is visible
                    scrollComponentToVisible( focuComponent );
                    // The index is resynced to the focused component so the next key starts from
                    // it. indexOf yields -1 if that component is not in the list.
                    m_scrollVisComp = m_contentPaneComps.indexOf( focuComponent );
                }
            }
        } else {
            // A focusable component while nothing is focused - focus it
            if( getFocused() == null ) {
                // Focus is given to the reached focusable component only when nothing is focused.
                // An existing focus is left alone and the key is not consumed.
                consumed = true;
                setFocused( currComponent );
            }
        }
        return consumed;
    }

    private int calcComponentsHeightAboveOrUnder( boolean isDown, Component focuComponent ) {
        int calculatedHeight = 0;
        if( m_contentPane != null ) {
            // Example: with a preferred pane height of 1000 px after padding, and a component at y
            // 400 that is 150 px tall with margins, 450 px lie below it.
            if( isDown ) {
                // Sum of content pane height
                int paneHeight =
                    m_contentPane.getPreferredH()
                        - ( m_contentPane.getStyle().getPadding( Component.TOP ) + m_contentPane.getStyle().getPadding( Component.BOTTOM ) );
                // Sum of focussed component height
                int compHeight = calcHeight( focuComponent );
                // Bottom of the component in the pane
                int compYRelToPane =
                    focuComponent.getY() + compHeight;
                // Height below the component
                calculatedHeight = paneHeight - compYRelToPane;
            } else {
                // focussed component Y position
                int focuComponentAbsY = focuComponent.getAbsoluteY();
                // Content pane Y position
                int centerAbsY = getContentPane().getAbsoluteY();
                calculatedHeight = focuComponentAbsY - centerAbsY;
                // Component Y position in pane
                focuComponentAbsY = focuComponent.getY();
                // Height of comps over it
                centerAbsY = getContentPane().getY();
                calculatedHeight = Math.max( calculatedHeight, focuComponentAbsY - centerAbsY );
            }
        }
        return calculatedHeight;
    }

    private void initContentPaneIndexers() {
        // The list is built lazily and kept until clearFocusVectors sets it to null. Content
        // changes are picked up only then, or when the focused component is missing from the list.
        if( m_contentPaneComps == null) {
            m_contentPaneComps = new Vector();
            if( m_contentPane != null ) {
                addInnerVisibleComponents( m_contentPane );
            }

            m_scrollVisComp = 0;
            // Resume from the last most visible element if one was cached
            if( m_lastScrolledTo != null ) {
                // indexOf gives -1 if the cached component is no longer in the pane.
                m_scrollVisComp = m_contentPaneComps.indexOf( m_lastScrolledTo );
                // Let it be garbage collected since out usage of this reference is just a one time thing anyway
                m_lastScrolledTo = null;
            }
            // This will index a focused component
            Component tmpComponent = getFocused();
            if( tmpComponent != null ) {
                // If the focused component cannot be found the content
                // has probably changed - so we refresh the vector of components
                int focusedCompIndex = m_contentPaneComps.indexOf( tmpComponent );
                // A focused component missing from the list triggers one rebuild. If it is still
                // missing, the index ends up -1.
                if( focusedCompIndex == -1 ) {
                    m_contentPaneComps.removeAllElements();
                    if( m_contentPane != null ) {
                        addInnerVisibleComponents( m_contentPane );
                    }
                }
                m_scrollVisComp = m_contentPaneComps.indexOf( tmpComponent );
            }
            // With an index of -1 no overflow check is made, which keeps elementAt from being
            // called with -1.
            if( m_scrollVisComp != -1 && m_contentPaneComps.size() > 0 ) {
                if( calcHeight( (Component) m_contentPaneComps.elementAt( m_scrollVisComp ) ) > getCenterHeight() ) {
                    // Special case in which this is an overflowing component
                    m_innerScrollHeightFromTop = -2;
                }
            }
        }
    }

    public void clearFocusVectors() {
        super.clearFocusVectors();
        // Cache the currently most visible component
        if( m_contentPaneComps != null ) {
            // Only a valid index is cached. Otherwise any earlier cached component stays.
            if( m_scrollVisComp >= 0 && m_scrollVisComp < m_contentPaneComps.size() ) {
                m_lastScrolledTo = (Component) m_contentPaneComps.elementAt( m_scrollVisComp );
            }
        }
        // Setting the list to null makes initContentPaneIndexers rebuild it on the next scroll or
        // focus init.
        m_contentPaneComps = null;
    }

    // Attempts to find a component that is suitable to scroll to (when in overflowing scroll mode)
    // It walks the components in the relevant direction within the allowed scroll height and stops
    // at the first focusable one or where a component no longer fits.
    // If none are found - it simple returns the current component
    private int getNextCompIndex( boolean isDown ) {
        // Start with the current component
        int componentIndex = m_scrollVisComp;
        Component currComponent = (Component) m_contentPaneComps.elementAt( componentIndex );
        // If we are outer scrolling to the end of the content pane
        boolean isEdge = false;

        // Checks if the current component is the first or last focus position in the scroll direction
        boolean isFirstLastComp = currComponent.isFocusable()
            && ( ( !isDown && isFirstFocusPosition( currComponent ) ) || ( isDown && isLastFocusPosition( currComponent ) ) );
        if( isFirstLastComp ) {
            isEdge = true;
        }

        // Get the height of the content pane
        int paneHeight = getCenterHeight();
        // The absolute position of the component
        int lastAbsoluteY = currComponent.getAbsoluteY();
        // The absolute Y position of the content pane
        int centerY = getContentPane().getAbsoluteY();

        // Whether the previously checked component lies fully inside the content pane
        boolean isLastCompVisible = true;
        // The position of the component inside the pane
        int compInScreenY;

        // Calculate the position of the current component relative to the content pane
        if( isDown ) {
            // Free space below the component in the pane (not negative)
            compInScreenY = paneHeight - ( lastAbsoluteY - centerY + calcHeight( currComponent ) );
            // Clamped at 0, so a component already reaching past the pane's bottom adds no budget.
            if( compInScreenY < 0 ) {
                compInScreenY = 0;
            }
        } else {
            // Reverse
            compInScreenY = lastAbsoluteY - centerY;
            // Clamped at 0, so only the part of the component above the pane's top reduces the
            // budget.
            if( compInScreenY > 0 ) {
                compInScreenY = 0;
            }
        }
        // On the first or last focus position a whole pane may be scrolled, otherwise half of it
        int height;
        float multiplier = 0.5f;
        if( isEdge ) {
            multiplier = 1f;
        }
        // The height in which we are allowed to scroll for a component
        height = (int) ( paneHeight * multiplier ) + compInScreenY;

        int size = m_contentPaneComps.size();
        // The scroll budget is half the pane height, or the whole pane at the first or last focus
        // position, plus compInScreenY. With a 300 px pane and no edge, scrolling down with 50 px
        // free below the current component gives 150 + 50 = 200 px. Scrolling up with the
        // component starting 40 px above the pane gives 150 - 40 = 110 px.
        while( height >= 0 ) {
            if( isDown ) {
                // Dont allow going out of the bottom edge
                if( componentIndex == size - 1 ) {
                    // At either end of the list the current index is returned, even if budget
                    // remains.
                    return componentIndex;
                }
                componentIndex++;
            } else {
                // Dont allow going out of the top edge
                if( componentIndex == 0 ) {
                    return componentIndex;
                }
                componentIndex--;
            }

            // Check whether the previous component is fully inside the content pane
            int currAbsStartY = currComponent.getAbsoluteY();
            // This uses the laid-out height, unlike calcHeight, which uses the preferred height
            // plus margins.
            int currAbsEndY = currAbsStartY + currComponent.getHeight();
            if( ( currAbsStartY < centerY || currAbsEndY > centerY + paneHeight ) ) {
                isLastCompVisible = false;
            } else {
                isLastCompVisible = true;
            }

            // Get the component we are about to compare to
            currComponent = (Component) m_contentPaneComps.elementAt( componentIndex );

            // Skip components that do not lie beyond the last position in the scroll direction
            if( isDown ) {
                // This skips components whose top does not lie beyond the last counted position,
                // such as ones sharing a row, so a row is counted once.
                while( componentIndex < size - 1 && lastAbsoluteY >= currComponent.getAbsoluteY() ) {
                    componentIndex++;
                    currComponent = (Component) m_contentPaneComps.elementAt( componentIndex );
                }
            } else {
                // Converse of first case
                while( componentIndex > 0 && lastAbsoluteY <= currComponent.getAbsoluteY() ) {
                    componentIndex--;
                    currComponent = (Component) m_contentPaneComps.elementAt( componentIndex );
                }
            }

            // Whether the component does not lie beyond the last position
            boolean heightCompaire;

            int compHeight = this.calcHeight( currComponent );
            // A focusable component is the target
            if( currComponent.isFocusable() ) {
                // A focusable component ends the search whatever budget is left.
                return componentIndex;
            }

            // The component still fits into the remaining scroll height
            if( compHeight < height ) {

                heightCompaire =
                    isDown ? lastAbsoluteY >= currComponent.getAbsoluteY() : lastAbsoluteY <= currComponent
                            .getAbsoluteY();

                // Budget is spent only on components lying beyond the last counted position, and
                // lastAbsoluteY then advances to that component.
                if( !heightCompaire ) {
                    height -= compHeight;
                    lastAbsoluteY = currComponent.getAbsoluteY();
                }
                continue;
            }

            // The component does not fit - go back to the one before it, unless that is the
            // current component or the previous component is fully visible
            int backCompIndex = componentIndex + ( isDown ? -1 : 1 );
            // Stepping back is skipped when it would land on the current component, or when the
            // previous component fits fully in the pane.
            if( backCompIndex == m_scrollVisComp || isLastCompVisible ) {
                backCompIndex = componentIndex;
            }
            return backCompIndex;
        }
        // The scroll height is used up - go back one component, unless that is the
        // current component or the previous component is fully visible
        componentIndex += ( isDown ? -1 : 1 );
        // The loop only ends through a return, because height is reduced only while compHeight <
        // height. So this line is reached only when the starting budget is negative, for example
        // scrolling up with the component's top more than half a pane above the pane.
        // isLastCompVisible is still true then, so the current index comes back unchanged.
        if( ( m_scrollVisComp == componentIndex ) || ( isLastCompVisible ) ) {
            componentIndex -= ( isDown ? -1 : 1 );
        }
        return componentIndex;
    }

    // Get the height of the content pane without its top and bottom padding
    private int getCenterHeight() {
        Component contentPaneForm = getContentPane();
        return
            contentPaneForm.getHeight()
                - ( contentPaneForm.getStyle().getPadding( Component.TOP ) + contentPaneForm.getStyle().getPadding( Component.BOTTOM ) );
    }

    private int calcHeight( Component currComponent ) {
        // The real full height of the component (including margin above and below the component)
        return
            currComponent.getPreferredSize().getHeight() + currComponent.getStyle().getMargin( Component.TOP )
                + currComponent.getStyle().getMargin( Component.BOTTOM );
    }

    protected synchronized void initFocusDown() {
        super.initFocusDown();
        // Indexing runs after the base class has set up focus.
        initContentPaneIndexers();
    }

    /**
     * {@inheritDoc}
     */
    public void dayModeChanged( boolean isDayMode ) {
        // Change light/dark UIID for the menu/option menus components
        String styleId = "OptionsMenu" + ( isDayMode ? "" : "Night" );
        // Day mode uses the plain UIID and night mode adds the "Night" suffix, as in
        // "OptionsMenuNight".
        m_optionsMenu.setUIID( styleId );
        m_optionsMenu.m_isDayMode = isDayMode;

        styleId = "TMMenuBar" + ( isDayMode ? "" : "Night" );
        m_menuBar.setUIID( styleId );
        m_menuBar.dayModeChanged( isDayMode );
    }

    public void removeDialog() {

        // Only dialog screens are removed. The flag passed is true only when this screen is the
        // top of the stack.
        if( ScreenManager.size() > 0 ) {
            if( m_isDialog ) {
                if( ScreenManager.peek() == this ) {
                    ScreenManager.removeScreen( this, true );
                } else {
                    ScreenManager.removeScreen( this, false );
                }
            }
        }

    }

    public void onDialogShow() {
        if( this.isCurtainVisible() ) {
            // The curtain is non-null here because isCurtainVisible checked it.
            this.getCurtain( false ).stopTransition();
        }
    }

    public void setDialog( TMDialog d ) {
        super.setDialog( d );
        d.getScreen().show();
    }

    /**
     * Hook deciding which layers of the parent should be laid out.
     * 
     * @param parent Parent container to layout.
     * @param bmShouldLayoutLayers Bit mask of the layers that should be laid out.
     * @param bmGenericLayers Bit mask of the generic layers.
     * @return the given bmShouldLayoutLayers unchanged
     */
    public int doLayoutLayers( Container parent, int bmShouldLayoutLayers, int bmGenericLayers ) {
        // Every requested layer is laid out; the mask is returned unchanged.
        return bmShouldLayoutLayers;
    }

    /**
     * Generates the motions for any of the animations used within the system including transitions
     * 
     * @param comp a component for which motion will be created
     * @param currMotion currently used motion
     * @param duration the expected motion duration
     * @param type the motion type being used
     * @return a new motion for the widget, otherwise the given motion
     */
    public Motion initAnimationMotion( Component comp, Motion currMotion, int duration, byte type ) {
        // Widget enter/exit animation
        if( comp == m_widget ) {
            // Laying out the widget first makes its width and height current before they are used
            // as offsets.
            m_layout.layoutWidget( m_widget );

            int src = 0;
            int dest = 0;
            int entryAnimationDirection = m_widget.m_entryAnimationDirection;
            // The widget slides from its entry direction only when a direction is set and the 0x40
            // anchor bit is clear. Otherwise it starts one height above, at -height.
            if( entryAnimationDirection != 0
                    && ( m_widget.getValidAnchor() & 0x40 ) == 0 ) {
                // Slide in from the entry direction
                if( entryAnimationDirection == 2 ) {
                    // Direction 2 starts one height down, 1 one width to the left and 3 one width
                    // to the right. Any other non-zero value leaves src and dest at 0, so nothing
                    // moves.
                    src = m_widget.getHeight();
                    dest = 0;
                } else if( entryAnimationDirection == 1 ) {
                    src = -m_widget.getWidth();
                    dest = 0;
                } else if( entryAnimationDirection == 3 ) {
                    src = m_widget.getWidth();
                    dest = 0;
                }
            } else {
                // handle default animation type:
                src = -m_widget.getHeight();
                dest = 0;
            }
            // An exit motion runs the same path backwards, from dest to src.
            if( !m_widget.m_isExitMotion ) {
                currMotion = Motion.createLinearMotion( src, dest, duration );
            } else {
                currMotion = Motion.createLinearMotion( dest, src, duration );
            }
        }
        return currMotion;
    }

    /**
     * {@inheritDoc}
     */
    public boolean onAnimate( Animation anim ) {
        return m_layout.onAnimate( anim );
    }
}
