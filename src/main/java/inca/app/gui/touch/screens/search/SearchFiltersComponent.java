/*
 * Builds a full-screen overlay that lists the search filter commands as buttons in a scrollable
 * group, with an optional back button above it; every button reports to the search screen. The
 * controls are built lazily on the first initComponent, and updateCenterComponentY centers the
 * group vertically through its top margin. Because contains always returns true, the overlay
 * claims every touch, and points outside its real bounds resolve to the overlay itself.
 */
package inca.app.gui.touch.screens.search;

import bradavik.common.app.IAlarmWaiter;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.shared.search.SearchCommand;

import java.util.Vector;

/**
* Search filters component
*
*/
public class SearchFiltersComponent extends Container implements IAlarmWaiter, Animation {

    /**
     * Each element is cast to SearchCommand in createControls and becomes one button.
     */
    private Vector       m_menuActions; // of SearchCommands

    private Container      m_btnContainer;
    /**
     * Besides holding the layout, a non-null m_shade marks that the controls have already been
     * built.
     */
    private Container      m_shade;
    private ExTouchButton  m_backButton;

    private SearchScreen   m_screen;

    /**
     * The ctor for the class
     * 
     * @param app The Polaris application
     * @param screen The search screen that receives the filter commands
     * @param menuActions The vector of SearchCommands
     */
    public SearchFiltersComponent( Polaris app, SearchScreen screen, Vector menuActions ) {
        // The app argument is not stored, and no controls are built until initComponent.
        m_screen = screen;
        m_menuActions = menuActions;
    }

    /**
     * Create the visual component for the object
     */
    public void createControls()
    {
        this.setLayout( new BorderLayout() );

        m_shade = new Container( new BorderLayout() );
        m_shade.setUIID( "SearchPopUpScreen" );

        // This may return null, in which case no header row is added and the centering math treats
        // the back button height as zero.
        m_backButton = TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(1033, m_screen, true);
        if ( m_backButton != null ) {
            Container headerCont = new Container( new BorderLayout() );
            headerCont.addComponent( BorderLayout.WEST, m_backButton );
            m_shade.addComponent( BorderLayout.NORTH, headerCont );
        }

        m_btnContainer = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
        m_btnContainer.setFocusable(false);

        for ( int i = 0; i < m_menuActions.size(); i++ ) {
            SearchCommand cmd = (SearchCommand)m_menuActions.elementAt( i );
            ExTouchButton btn = new ExTouchButton( cmd, m_screen, "MultiOptionBtnFilter" );
            btn.setText( 2, cmd.getCommandName(), 1, 1 );
            btn.setContentFromStyle( Component.CENTER );
            
            m_btnContainer.addComponent( btn );
        }

        // The decorated wrapper replaces the field, so the later height and margin calculations
        // apply to the wrapper.
        m_btnContainer = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(m_btnContainer, "ButtonGroupBox");
        m_shade.addComponent( BorderLayout.CENTER, m_btnContainer );

        // This must run after the buttons are added, because it uses the group's preferred height.
        updateCenterComponentY();

        this.addComponent( BorderLayout.CENTER, m_shade );

        layoutContainer();
        this.setScrollable( false );
    }

    /**
     * Example: screen height 800, back button 60 and group 300 give shadeH=740 and
     * yPos=max(220,60)=220, then height=min(300, 740-220-bottom).
     */
    public void updateCenterComponentY() {
        int shadeH = m_screen.getHeight();
        int prefH = m_btnContainer.getPreferredH();

        if ( null != m_backButton ) {
            shadeH  -= m_backButton.getPreferredH();
        }
        // The lower bound keeps the group below the back button when the group is taller than the
        // free space.
        int yPos = Math.max( ( shadeH - prefH ) / 2, null != m_backButton ? m_backButton.getPreferredH() : 0 );

        int left = m_btnContainer.getStyle().getMargin( Component.LEFT );
        int right = m_btnContainer.getStyle().getMargin( Component.RIGHT );
        int bottom = m_btnContainer.getStyle().getMargin( Component.BOTTOM );

        m_btnContainer.getStyle().setMargin( yPos, bottom, left, right );

        m_btnContainer.setHeight( Math.min( m_btnContainer.getPreferredH(), shadeH - yPos - bottom  ) );
    }

    protected void initComponent() {
        super.initComponent();
        // The guard stops a second initComponent call from adding a duplicate set of controls.
        if ( m_shade == null ) {
            createControls();
        }
    }

    protected Dimension calcPreferredSize()
    {
        // The overlay always takes the whole search screen size, whatever its content.
        return new Dimension(m_screen.getWidth(), m_screen.getHeight());
    }

    public boolean doAlarm( int alarmID ) {
        return false;
    }

    public boolean contains( int x, int y ) {
        return true;
    }

    /**
     * Points outside the real bounds return this, so no touch reaches the components underneath.
     */
    public Component getComponentAt( int x, int y ) {
        return super.contains( x, y ) ? super.getComponentAt( x, y ): this;

    }

    public boolean isFocusable() {
        return true;
    }

}
