/*
 * Runs the route planner: the user picks an origin and a destination, can swap them, and then
 * starts navigation. All state lives in m_app.m_locationRepository and in a few fields on this
 * screen. show(loc, state) sets the mode, the destination and the origin before the screen is
 * shown. onShowScreen then builds the layout through sizeChanged and initScreen, registers for
 * reverse-geocoding callbacks, and requests names for unresolved locations; the callbacks rewrite
 * the button texts. Button commands come into actionPerformed and end in startNavigation. In
 * non-zero states, onGps either starts real navigation at once or offers it in a dialog whose
 * command also comes back through actionPerformed.
 */
package inca.app.gui.touch.screens.planning;

import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.Component;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TabBar;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.LocationAuditHandler;
import inca.app.interfaces.IReverseGeoCodingListener;

/**
 * m_state zero selects the planning layout, with manual/simulate toggles and walk/drive buttons.
 * Any other value selects the layout with the GPS-waiting banner and a single GO button, and in
 * that layout state 1 versus the other values picks which navigation type is started.
 */
public class RoutePlannerScreen extends BaseScreen implements IReverseGeoCodingListener
{
    /** State in which route planner is in */
    private byte m_state;

    /** Is screen displayed in landscape mode*/
    private boolean m_isLandscape;

    /** Bar where toggle buttons are added */
    private TabBar m_toggleBtns;

    /** Button for walk */
    private ExTouchButton m_walk;

    /** Button for drive */
    private ExTouchButton m_drive;

    /**
     * Created only when m_state is non-zero; enableGoButton dereferences it, so it is called only
     * after this button is built in the same layout pass.
     */
    private ExTouchButton m_go;

    /** Is toggle has simulate selected */
    private boolean m_isSimulate;

    /** Is toggle has manual selected */ 
    private boolean m_isManual;

    /** Sprite that we show while we are waiting for GPS fix */
    private TMSprite m_waitingForGpsSprite;
    
    /** Set to true when the screen is shown,
     * set to false once a GPS fix was handled or when the screen is hidden */
    private boolean m_enableAutoRealNavFlow;

    /**
     * The same key goes to m_app.forceBackLight in onShowScreen (hold on) and onHideScreen
     * (release), so both calls refer to one backlight hold.
     */
    private final String BACKLIGHT_ID = "RoutePlannerScreen";

    /** A flag indicating if we are showing the dialog suggesting the user to start real navigation */
    private boolean m_showingStartRealNavDialog = false;

    /**
     * Both location buttons are recreated on every layout pass; initFromText and initToText write
     * into whichever instance is current, so they must not run before the first layout.
     */
    ExTouchButton m_originButton;
    ExTouchButton m_destButton;


    /**
     * Passes the app and the number 523 to BaseScreen and adds the title command 100059, which
     * actionPerformed handles by clearing both locations and popping the screen.
     */
    public RoutePlannerScreen()
    {
        super(Polaris.m_app,523);
         
        setUIID("RoutePlannerScreen");
        setTitle(Translator.getText(1204), new Command(null,100059));
    }
 
    /**
     * Writes the origin's name into the origin button, or the choose prompt when no origin is set;
     * rgcFailed matters only when the name is empty, through checkLocationName.
     */
    private void initFromText(boolean rgcFailed)
    {
        if (m_app.m_locationRepository.m_currOrigin != null)
        {
            String name = checkLocationName(m_app.m_locationRepository.m_currOrigin.getName(),rgcFailed);
            m_originButton.setText(2, name,1,1);
        }
        else
        {
            m_originButton.setText(2, Translator.getText(853),1,1); //Choose FROM
        }
    }

    /**
     * Destination counterpart of initFromText, with its own prompt for a missing destination.
     */
    private void initToText(boolean rgcFailed)
    {
        if (m_app.m_locationRepository.m_currDestination != null)
        {
            String name = checkLocationName(m_app.m_locationRepository.m_currDestination.getName(),rgcFailed);
            m_destButton.setText(2, name,1,1);
        }
        else
        {
            m_destButton.setText(2,Translator.getText(1800),1,1); //Select DESTINATION
        }
    }

    /**
     * A null or empty name means reverse geocoding has not supplied one. With rgcFailed false the
     * user sees the lookup text, and with true the failure text; a non-empty name is returned
     * unchanged whatever the flag.
     */
    private String checkLocationName(String name,boolean rgcFailed)
    {
        if (name == null || name.equals(""))
        {
            if (rgcFailed)
            {
                name = Translator.getText(1098); //Could not determine location 
            }
            else
            {
                name = Translator.getText(131);  //Looking up your location
            }
        }
        return name;
    }

    /** Swap the dest and origin locations in the LocationRepository so that the 'global' dest and origin change properly */
    private void swapDestOrigin()
    {
        // Both references are read before either setter runs. Setting the origin first without
        // these copies would hand the new origin to the destination. Either side may be null, and
        // that side then shows its prompt.
        Location orig = m_app.m_locationRepository.m_currOrigin;
        Location dest = m_app.m_locationRepository.m_currDestination;

        m_app.m_locationRepository.setNewOrigin(dest);
        m_app.m_locationRepository.setNewDestination(orig);

        // False is passed, so a swapped location that is still unresolved shows the lookup text
        // even if its earlier lookup had failed.
        initFromText(false);
        initToText(false);
        revalidate();
      
    }

    /**
     * The base class sees each event first, and only events it leaves unconsumed are dispatched
     * here by command id. Each recognised id consumes the event at the end, while the default
     * branch returns and leaves it unconsumed.
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        super.actionPerformed(evt);
        if (!evt.isConsumed())
        {
            switch(evt.getCommand().getId())
            {
                case 100059:
                    // Leaving through the title command clears both repository locations, so the
                    // next planning session starts empty.
                    m_app.m_locationRepository.setNewOrigin(null);
                    m_app.m_locationRepository.setNewDestination(null);
                    ScreenManager.pop(true);
                    break;

                case 1007:
                    swapDestOrigin();
                    break;

                case 1009:
                    // Both location buttons open the same chooser screen: true for the origin
                    // button, false for the destination button, with the current m_state passed
                    // along.
                    RoutePlannerChooseLocationScreen chooseFromLocation = (RoutePlannerChooseLocationScreen) m_app.getScreen(560);
                    chooseFromLocation.show(true,m_state);
                    break;

                case 1010:
                    RoutePlannerChooseLocationScreen chooseToLocation = (RoutePlannerChooseLocationScreen) m_app.getScreen(560);
                    chooseToLocation.show(false,m_state);
                    break;

                case 1011:
                    // The toggle commands only record the choice. initScreen reads these flags to
                    // reselect the matching toggle when the layout is rebuilt after a size change.
                    m_isSimulate = true;
                    m_isManual = false;
                    break;

                case 1012:
                    m_isManual = true;
                    m_isSimulate = false;
                    break;
                    
                // Walk / drive in planning mode (manual or simulated navigation).
                case 1014:
                    // The audit report is filed before navigation is attempted, so it is recorded
                    // even when startNavigation then shows an error.
                    LocationAuditHandler.addGeneralAuditReport(
                            m_app.m_locationRepository.m_currDestination, 4, 2);
                    // Walk sets 15 for manual or 17 for simulate, while drive below sets 14 or 16.
                    // If neither flag is set, m_navType keeps its previous value.
                    if (m_isManual)
                    {
                        m_app.m_navType = 15;
                    }
                    else if (m_isSimulate)
                    {
                        m_app.m_navType = 17;
                    }
                    startNavigation();
                    break;

                case 1015:
                    LocationAuditHandler.addGeneralAuditReport(
                            m_app.m_locationRepository.m_currDestination, 3, 2);
                    if (m_isManual)
                    {
                        m_app.m_navType = 14;
                    }
                    else if (m_isSimulate)
                    {
                        m_app.m_navType = 16;
                    }
                    startNavigation();
                    break;

                case 1016:
                    
                    // GO exists only in non-zero states. State 1 sets type 14 and every other
                    // state sets 15, the same values the manual drive and walk commands use.
                    if (m_state == 1)
                    {
                       m_app.m_navType = 14; 
                    }
                    else
                    {
                       m_app.m_navType = 15; 
                    }

                    startNavigation();

                    break;

                // User confirmed starting real navigation after a GPS fix was found.
                case 1017:
                    
                    // On this command we first will stop the waiting for GPS animation.
                    if (m_waitingForGpsSprite != null)
                    {
                        // Stopping here ends the waiting animation before navigation starts; the
                        // null check keeps a later onHideScreen from stopping it again.
                        m_waitingForGpsSprite.stopAnimation();
                        m_waitingForGpsSprite = null;    
                    }

                    // The types 10 and 11 match the ones onGps uses when it starts real navigation
                    // automatically.
                    if (m_state == 1)
                    {
                        m_app.m_navType = 10; 
                    }
                    else
                    {
                        m_app.m_navType = 11; 
                    }

                    startNavigation();

                    break;

                default:
                    // Unknown command, return here and don't consume.
                    return;
            }

            evt.consume();
        }
    }

    /**
     * Start navigation with the current navigation type.
     * Shows an error dialog if navigation could not be started.
     */
    private void startNavigation()
    {
    	// startNavigate returns null on success, or a message that is shown in a dialog while this
    	// screen stays as it is.
    	String startNavError = m_app.startNavigate();
        if(startNavError != null)
        {
        	TMDialog.show(startNavError,false);
        }
       
    }

    /**
     * Entry point that sets the mode and the destination. When the navigation engine has a valid
     * packet, it replaces the origin with the current position; otherwise the repository keeps its
     * previous origin.
     */
    public void show(Location loc,byte state)
    {
        m_state = state;
        m_app.m_locationRepository.setNewDestination(loc);

        // Use our current location as origin if a valid GPS packet is available.
        GPSPacket packet = m_app.m_navEngine.getValidGpsPacketForNavigation();
        if (packet != null)
        {
            Location org = new Location(packet);
            m_app.m_locationRepository.setNewOrigin(org);
        }

        // Each entry resets the toggle to manual and re-arms the automatic real-navigation flow.
        // The layout methods and onShowScreen read these fields, so they are set before
        // super.show().
        m_isManual = true;
        m_isSimulate = false;
        m_enableAutoRealNavFlow = true;

        super.show();
    }

    @Override
    public void onShowScreen()
    {
        super.onShowScreen();

        // Building the layout here lets the same path serve the first display and later size
        // changes; the orientation comes from the current display size.
        Display d = Display.getInstance();
        sizeChanged(d.getDisplayWidth(this),d.getDisplayHeight(this));
        // Registration happens before the lookups below are requested, so their callbacks reach
        // this screen.
        m_app.m_locationRepository.setRgcListener(this);

        // Only unresolved locations are sent for reverse geocoding. Until an answer arrives, their
        // buttons show the lookup text from checkLocationName.
        if (m_app.m_locationRepository.m_currOrigin != null &&
            !m_app.m_locationRepository.m_currOrigin.m_isResolved)
        {
            m_app.reverseGeoCode(m_app.m_locationRepository.m_currOrigin);
        }
        if (m_app.m_locationRepository.m_currDestination != null &&
            !m_app.m_locationRepository.m_currDestination.m_isResolved)
        {
            m_app.reverseGeoCode(m_app.m_locationRepository.m_currDestination);
        }

        // Keep the backlight on while waiting for a GPS fix.
        if (m_enableAutoRealNavFlow && m_state != 0)
        {
            // Uses the same condition that makes the layouts build the waiting banner. The hold is
            // released only in onHideScreen, even after onGps clears the flag.
            m_app.forceBackLight(BACKLIGHT_ID,true);
        }
        
        revalidate();
        
    }
   
    @Override
    public void onHideScreen()
    {
        // Undoes onShowScreen: releases the backlight, stops the sprite and removes the geocoding
        // listener. It also disarms the automatic flow, so a later onGps takes the dialog branch
        // instead of starting navigation by itself.
        m_app.forceBackLight(BACKLIGHT_ID,false);
        
        if (m_waitingForGpsSprite != null)
        {
            m_waitingForGpsSprite.stopAnimation();
            m_waitingForGpsSprite = null;
        }

        super.onHideScreen();
        m_app.m_locationRepository.setRgcListener(null);
        m_enableAutoRealNavFlow = false;
    }

    @Override
    public void onRevGeoCode(Location location)
    {
        // Matching is by client id, not object identity. The two checks are independent, so a
        // result matching both origin and destination updates both buttons.
        if (m_app.m_locationRepository.m_currOrigin != null &&
            location.getClientID().equals(m_app.m_locationRepository.m_currOrigin.getClientID()))
        {
            initFromText(false);
            revalidate();
        }
        if (m_app.m_locationRepository.m_currDestination != null &&
            location.getClientID().equals(m_app.m_locationRepository.m_currDestination.getClientID()))
        {
            initToText(false);
            revalidate();
        }
    }

    @Override
    public void onRevGeoCodeError(Location location,byte code, String msg)
    {
        String cID = location.getClientID();
        // Unlike onRevGeoCode this uses else-if, so when origin and destination share a client id
        // only the origin button shows the failure text.
        if (m_app.m_locationRepository.m_currOrigin != null &&
            cID.equals(m_app.m_locationRepository.m_currOrigin.getClientID()))
        {
            initFromText(true);
            revalidate();
        }
        else if (m_app.m_locationRepository.m_currDestination != null &&
                 cID.equals(m_app.m_locationRepository.m_currDestination.getClientID()))
        {
            initToText(true);
            revalidate();
        }
    }

    @Override
    public void sizeChanged(int w, int h)
    {
        super.sizeChanged(w,h);

        // Width greater than height counts as landscape, and a square size counts as portrait.
        // Every size change rebuilds the whole content pane.
        m_isLandscape = w > h;

        initScreen();
    }

    /**
     * Also called from onGps after m_enableAutoRealNavFlow has been cleared, which rebuilds the
     * current orientation without the waiting banner.
     */
    private void initScreen()
    {
        if (m_isLandscape)
        {
            initLandscapeConf();
        }
        else
        {
            initPortaratCont();
        }
        revalidate();
    }

    private void initPortaratCont()
    {
        // removeAll and a fresh content pane discard the previous build, so every component field
        // used later is reassigned in this pass.
        removeAll();
        setContentPane(new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS),true));

        if (m_enableAutoRealNavFlow && m_state != 0)
        {
            String waitingForGpsHeaderText = null;
            String waitingForGpsMgsText = null;

            // When m_app or its position engine is null, both texts stay null and the labels are
            // built with null text.
            if (m_app != null && m_app.m_posEngine != null)
            {
                // The error texts are chosen only when the GPS reports disconnected and
                // getLastValidGpsPacket(false) is null; a disconnected GPS that still has a valid
                // packet shows the waiting texts.
                if (m_app.m_posEngine.gpsDisconnected() && m_app.m_posEngine.getLastValidGpsPacket(false) == null)
                {
                    waitingForGpsHeaderText = Translator.getText(39); //Error
                    waitingForGpsMgsText = Translator.getText(1244);
                }
                else
                {
                    waitingForGpsHeaderText = Translator.getText(178);
                    waitingForGpsMgsText = Translator.getText(939);
                }
            }            
                
            TMLabel waitingForGpsHeader = new TMLabel(waitingForGpsHeaderText);
            waitingForGpsHeader.setUIID("RoutePlannerWaitingForGpsHeader");

            TMLabel waitingForGpsMgs = new TMLabel(waitingForGpsMgsText);
            waitingForGpsMgs.setUIID("RoutePlannerWaitingForGpsMgs");

        
            Container waitingForGpsTxtContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
            waitingForGpsTxtContainer.setUIID("RoutePlannerWaitingForGpsTxtContainer");
            waitingForGpsTxtContainer.addComponent(waitingForGpsHeader);
            waitingForGpsTxtContainer.addComponent(waitingForGpsMgs);

            UIManager um = UIManager.getInstance();
            // The sprite takes its frame rate from the theme extension of the FindMeBtn style.
            m_waitingForGpsSprite = new TMSprite(null,"/i/loading_sprite_small/loading_sprite_small_<frame>.png",um.getExtensionInt("FindMeBtn","spriteFrameRate"));
            m_waitingForGpsSprite.setUIID("RoutePlannerWitingForGpsSprite");
            
            Container waitingForGpsContainer = new Container(new BorderLayout());
            waitingForGpsContainer.setUIID("RoutePlannerWaitingForGpsContainer");
            waitingForGpsContainer.addComponent(BorderLayout.CENTER,waitingForGpsTxtContainer);
            waitingForGpsContainer.addComponent(BorderLayout.EAST,m_waitingForGpsSprite);

            addComponent(waitingForGpsContainer);

            // The animation starts once the sprite is in the container. Command 1017 and
            // onHideScreen stop it.
            m_waitingForGpsSprite.startAnimation(true);

        }

        TMLabel fromLabel = new TMLabel(Translator.getText(1477)); //FROM
        fromLabel.setAlignment(Component.LEFT);
        fromLabel.setUIID("RoutePlannerFromLabel");
        m_originButton = new ExTouchButton(new Command(null,1009),this,"RoutePlannerFromLocationCommand");
        // Captured here and used below so the action buttons are enabled only when both origin and
        // destination are set.
        Location origin = m_app.m_locationRepository.m_currOrigin;
        // Runs only after m_originButton is assigned above, because initFromText writes into that
        // field.
        initFromText(false);
        m_originButton.setContentFromStyle(4);

        addComponent(fromLabel);
        addComponent(m_originButton);

        Container swapContainer = new Container(new BorderLayout());
        TouchButton swapButton = new TouchButton(new Command("", 1007),this);
        swapButton.setUIID("RoutePlannerSwapButton");
        Image swap = Images.getImage("/i/flip_btn/flip_pbtn.png");
        // The swap button is sized to the flip image, and the border layout places it at the east
        // edge of its row.
        swapButton.setPreferredSize(new Dimension(swap.getWidth(),swap.getHeight()));
        swapContainer.addComponent(BorderLayout.EAST,swapButton);
        addComponent(swapContainer);

        TMLabel lowerLabel = new TMLabel(Translator.getText(627)); //TO
        lowerLabel.setAlignment(Component.LEFT);
        lowerLabel.setUIID("RoutePlannerToLabel");
        m_destButton = new ExTouchButton(new Command(null,1010),this,"RoutePlannerToLocationCommand");
        Location destination = m_app.m_locationRepository.m_currDestination;
        initToText(false);
        m_destButton.setContentFromStyle(4);

        addComponent(lowerLabel);
        addComponent(m_destButton);

        // State zero builds the planning controls; any other state builds only GO.
        if (m_state == 0)
        {
            m_toggleBtns = new TabBar();

            ExTouchButton simulateButton = new ExTouchButton(new Command(null,1011),this,"RoutePlannerToggel_right");
            simulateButton.setText(2,Translator.getText(1291), 1); //SIMULATE
            simulateButton.setStateListener(m_toggleBtns);

            ExTouchButton manualButton = new ExTouchButton(new Command(null,1012),this,"RoutePlannerToggel_left");
            manualButton.setText(2,Translator.getText(356), 1); //MANUAL
            manualButton.setStateListener(m_toggleBtns);

            // The selection is restored from m_isSimulate, so a rebuild after rotation keeps the
            // user's choice; otherwise manual is selected.
            if (m_isSimulate)
            {
                m_toggleBtns.setCurrentButton(simulateButton);
            }
            else
            {
                m_toggleBtns.setCurrentButton(manualButton);    
            }
            Container toggleBtnsBar = new Container(new GridLayout(1, 2));
            toggleBtnsBar.setUIID("RoutePlannerToggelButtonCont");
            // Manual goes in first so it takes the left grid cell, matching its _left style, and
            // simulate takes the right.
            toggleBtnsBar.addComponent(manualButton);//Left
            toggleBtnsBar.addComponent(simulateButton);//Right

            addComponent(toggleBtnsBar);

            m_drive = new ExTouchButton(new Command(null,1015),this,"RoutePlannerActionButton");
            m_drive.setText(2, Translator.getText(1568), 1); //DRIVE
            m_walk = new ExTouchButton(new Command(null,1014),this,"RoutePlannerActionButton");
            m_walk.setText(2,Translator.getText(1664), 1); //WALK
            // Walk and drive stay disabled unless both locations were present when this layout was
            // built.
            if (origin != null && destination != null)
            {
                enableWalkDriveButtons(true);
            }
            else
            {
                enableWalkDriveButtons(false);
            }

            Container buttonsContainer = new Container(new GridLayout(1, 2));
            buttonsContainer.addComponent(m_drive);
            buttonsContainer.addComponent(m_walk);
            buttonsContainer.setUIID("RoutePlannerActionButtonCont");

            addComponent(buttonsContainer);
        }// end type simulation

        else
        {
            m_go = new ExTouchButton(new Command(null,1016), this,"RoutePlannerActionButton");
            m_go.setText(2,Translator.getText(253), 1); //GO
            addComponent(m_go);
            if (origin != null && destination != null)
            {
                enableGoButton(true);
            }
            else
            {
                enableGoButton(false);
            }
        }
    }

    /**
     * Needs m_walk and m_drive from the current build, so it is called only after both exist in
     * state zero.
     */
    private void enableWalkDriveButtons(boolean enabled)
    {
        m_walk.setEnabled(enabled);
        m_drive.setEnabled(enabled);
    }

    /**
     * Needs m_go from the current build, so it is called only in non-zero states after GO is
     * created.
     */
    private void enableGoButton(boolean enabled)
    {
        m_go.setEnabled(enabled);
    }

    /**
     * Builds the same controls as the portrait layout in border layouts. The upper part holds the
     * optional banner, the labels on the west, the location buttons in the center and the swap
     * button on the east; the lower part holds the toggles and actions or GO.
     */
    private void initLandscapeConf()
    {
        removeAll();
        setContentPane(new ScrollableContainer(new BorderLayout(),true));

        Container upperContainer = new Container(new BorderLayout());
        Container lowerContainer = new Container(new BorderLayout());

        // While waiting for a GPS fix, show a waiting message and sprite.
        if (m_enableAutoRealNavFlow && m_state != 0)
        {
            String waitingForGpsHeaderText;
            String waitingForGpsMgsText;

            // Same error-versus-waiting choice as the portrait build, made without first checking
            // m_app and its position engine for null.
            if (m_app.m_posEngine.gpsDisconnected() && m_app.m_posEngine.getLastValidGpsPacket(false) == null)
            {
                waitingForGpsHeaderText = Translator.getText(39); //Error
                waitingForGpsMgsText = Translator.getText(1244);
            }
            else
            {
                waitingForGpsHeaderText = Translator.getText(178);
                waitingForGpsMgsText = Translator.getText(939);
            }
                
            TMLabel waitingForGpsHeader = new TMLabel(waitingForGpsHeaderText);
            waitingForGpsHeader.setUIID("RoutePlannerWaitingForGpsHeader");

            TMLabel waitingForGpsMgs = new TMLabel(waitingForGpsMgsText);
            waitingForGpsMgs.setUIID("RoutePlannerWaitingForGpsMgs");

        
            Container waitingForGpsTxtContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
            waitingForGpsTxtContainer.setUIID("RoutePlannerWaitingForGpsTxtContainer");
            waitingForGpsTxtContainer.addComponent(waitingForGpsHeader);
            waitingForGpsTxtContainer.addComponent(waitingForGpsMgs);

            UIManager um = UIManager.getInstance();
            m_waitingForGpsSprite = new TMSprite(null,"/i/loading_sprite_small/loading_sprite_small_<frame>.png",um.getExtensionInt("FindMeBtn","spriteFrameRate"));
            m_waitingForGpsSprite.setUIID("RoutePlannerWitingForGpsSprite");
            
            Container waitingForGpsContainer = new Container(new BorderLayout());
            waitingForGpsContainer.setUIID("RoutePlannerWaitingForGpsContainer");
            waitingForGpsContainer.addComponent(BorderLayout.CENTER,waitingForGpsTxtContainer);
            waitingForGpsContainer.addComponent(BorderLayout.EAST,m_waitingForGpsSprite);

            upperContainer.addComponent(BorderLayout.NORTH, waitingForGpsContainer);

            m_waitingForGpsSprite.startAnimation(true);

        }

        Container labelsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        labelsContainer.setUIID("RoutePlannerLablesContainer");

        TMLabel fromLabel = new TMLabel(Translator.getText(1477)); //FROM
        fromLabel.setAlignment(Component.RIGHT);
        fromLabel.setUIID("RoutePlannerFromLabel_L");

        TMLabel toLabel = new TMLabel(Translator.getText(627)); //TO
        toLabel.setAlignment(Component.RIGHT);
        toLabel.setUIID("RoutePlannerToLabel_L");

        labelsContainer.addComponent(fromLabel);
        labelsContainer.addComponent(toLabel);

        Container locationCommandsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        locationCommandsContainer.setUIID("RoutePlannerCommandsContainer");

        m_originButton = new ExTouchButton(new Command(null,1009),this,"RoutePlannerFromLocationCommand_L");
        // Captured for the enable decision further down, as in the portrait build.
        Location origin = m_app.m_locationRepository.m_currOrigin;
        // As in portrait, the text is set only after the new origin button exists.
        initFromText(false);
        m_originButton.setContentFromStyle(4);

        m_destButton = new ExTouchButton(new Command(null,1010),this,"RoutePlannerToLocationCommand_L");
        Location destination = m_app.m_locationRepository.m_currDestination;
        initToText(false);
        m_destButton.setContentFromStyle(4);

        locationCommandsContainer.addComponent(m_originButton);
        locationCommandsContainer.addComponent(m_destButton);

        Container swapContainer = new Container(new ExtBorderLayout());
        TouchButton swapButton = new TouchButton(new Command("", 1007),this);
        swapButton.setUIID("RoutePlannerSwapButton");
        Image swap = Images.getImage("/i/flip_btn/flip_pbtn.png");
        swapButton.setPreferredSize(new Dimension(swap.getWidth(),swap.getHeight()));
        // The swap button uses the CenterNoStretch constraint of ExtBorderLayout rather than a
        // BorderLayout edge.
        swapContainer.addComponent("CenterNoStretch",swapButton);

        upperContainer.addComponent(BorderLayout.WEST,labelsContainer);
        upperContainer.addComponent(BorderLayout.CENTER,locationCommandsContainer);
        upperContainer.addComponent(BorderLayout.EAST,swapContainer);

        if (m_state == 0)
        {
            m_toggleBtns = new TabBar();

            ExTouchButton simulateButton = new ExTouchButton(new Command(null,1011),this,"RoutePlannerToggel_right");
            simulateButton.setText(2,Translator.getText(1291), 1); //SIMULATE
            simulateButton.setStateListener(m_toggleBtns);

            ExTouchButton manualButton = new ExTouchButton(new Command(null,1012),this,"RoutePlannerToggel_left");
            manualButton.setText(2,Translator.getText(356), 1); //MANUAL
            manualButton.setStateListener(m_toggleBtns);

            if (m_isSimulate)
            {
                m_toggleBtns.setCurrentButton(simulateButton);
            }
            else
            {
                m_toggleBtns.setCurrentButton(manualButton);
            }
            Container toggleBtnsBar = new Container(new GridLayout(1, 2));
            toggleBtnsBar.setUIID("RoutePlannerToggelButtonContL");
            toggleBtnsBar.addComponent(manualButton);//Left
            toggleBtnsBar.addComponent(simulateButton);//Right

            Container CommandsContainter = new Container(new ExtBorderLayout());

            m_drive = new ExTouchButton(new Command(null,1015),this,"RoutePlannerActionButton_L_right");
            m_drive.setText(2,Translator.getText(1568), 1); //DRIVE
            m_walk = new ExTouchButton(new Command(null,1014),this,"RoutePlannerActionButton_L_right");
            m_walk.setText(2,Translator.getText(1664), 1); //WALK
            // Same rule as portrait: the action buttons are enabled only when both ends were set
            // at build time.
            if (origin != null && destination != null)
            {
                enableWalkDriveButtons(true);
            }
            else
            {
                enableWalkDriveButtons(false);
            }

            Container buttonsContainer = new Container(new ExtBorderLayout());
            // Drive sits on the west and walk on the east, in the same order as the portrait grid.
            buttonsContainer.addComponent("West",m_drive);
            buttonsContainer.addComponent("East",m_walk);

            CommandsContainter.addComponent("CenterNoStretch",buttonsContainer);

            lowerContainer.addComponent(BorderLayout.NORTH,toggleBtnsBar);
            lowerContainer.addComponent(BorderLayout.SOUTH,CommandsContainter);
        }
        else
        {
            m_go = new ExTouchButton(new Command(null,1016), this,"RoutePlannerGo_L");
            m_go.setText(2,Translator.getText(253), 1); //GO
            lowerContainer.addComponent(BorderLayout.CENTER,m_go);
            if (origin != null && destination != null)
            {
                enableGoButton(true);
            }
            else
            {
                enableGoButton(false);
            }
        }

        // The upper container goes north and the actions south inside the scrollable border-layout
        // content pane.
        addComponent(BorderLayout.NORTH,upperContainer);
        addComponent(BorderLayout.SOUTH,lowerContainer);
        
    }

    @Override
    public void onGps()
    {
        super.onGps();

        // The branch is skipped while a start dialog is showing, once the app has recorded an
        // automatic suggestion, in state zero, or when the app has no navigation fix.
        if (!m_showingStartRealNavDialog &&
                !m_app.m_manualNavSuggestedRealNav &&
                m_state != 0 &&
                m_app.hasFixForNav())
        {
            // A fix can be reported while the engine still returns no valid packet; nothing
            // changes then, and a later update is checked again.
            GPSPacket packet = m_app.m_navEngine.getValidGpsPacketForNavigation();

            if (packet != null)
            {
                if (m_enableAutoRealNavFlow)
                {
                    // Armed flow, meaning no packet has been handled since show: the app records
                    // the suggestion, the origin moves to the current position, and real
                    // navigation starts without asking.
                    m_app.m_manualNavSuggestedRealNav = true;

                    m_app.m_locationRepository.setNewOrigin(new Location(packet));
 
                    if (m_state == 1)
                    {
                    	m_app.m_navType = 10;                    	
                    }
                    else
                    {
                    	m_app.m_navType = 11;
                    }

                    startNavigation();
                }
                else
                {

                    // Flow no longer armed: the layout is rebuilt without the banner, because the
                    // flag is already false, and a dialog offers command 1017, which
                    // actionPerformed handles as the real-navigation start.
                    Command startNavCmd = new Command(Translator.getText(330),1017);

                    // Remove the sprite information from screen.
                    initScreen();
                    // Set before the dialog opens, so later GPS updates do not open a second one.
                    m_showingStartRealNavDialog = true;
                    TMDialog dialog = new TMDialog(Translator.getText(1697),startNavCmd,TMDialog.getDialogCommand(3)); //GPS Signal Found!
                    dialog.setCommandListener(this);
                    dialog.show();
                }

                // Disarms the automatic start after any usable packet, so later updates never
                // start navigation without the dialog.
                m_enableAutoRealNavFlow = false;
            }
        }
    }
}
