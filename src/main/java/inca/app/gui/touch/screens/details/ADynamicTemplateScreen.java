/*
 * Abstract base for details screens whose body is built from a binary template resource plus a
 * table of dynamic values. The template is read into a ContainerNode, turned into components by
 * the ComponentBuilder and placed as a scrollable container in the center of the content pane. The
 * subclass's initializeScreenContent rebuilds that content on orientation change, theme refresh
 * and arrival of more info. Command events are audited and then dispatched by id to open another
 * details screen, run an external handler class, start a category search whose two response chunks
 * end on a map screen, or go back. Flags shared between actionPerformed, onMoreInfo,
 * onCancelPressed, handleDetailsLooping and onPop coordinate waiting and cleanup.
 */
package inca.app.gui.touch.screens.details;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.component.ContainerNode;
import bradavik.common.imageDownloader.IUrlImageBasedReciver;
import bradavik.common.imageDownloader.ImageDownloader;
import bradavik.common.location.Location;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Label;
import com.sun.lwuit.Painter;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Tooltip;

import inca.app.Polaris;
import inca.app.gui.shared.misc.ComponentBuilder;
import inca.app.gui.shared.misc.GenericExtendedCommand;
import inca.app.gui.shared.misc.IComponentBuilderListener;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.results.IResultListener;
import inca.app.gui.touch.screens.results.SearchResultsOnMapScreen;
import inca.app.gui.touch.screens.search.GenericSearchScreen;
import inca.app.handlers.LocationAuditHandler;
import inca.app.handlers.MultipleSearchResultsHandler;
import inca.app.interfaces.IExternalHandler;
import inca.app.interfaces.ILocationMoreInfoListener;
import inca.app.protocol.search.SearchResponse;
import inca.app.protocol.search.SearchResponsePage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as its own response, image-download, component-builder, result and more-info listener, so
 * every callback from these collaborators lands on the screen itself.
 */
public abstract class ADynamicTemplateScreen extends BaseScreen implements IResponseListener, IUrlImageBasedReciver, IComponentBuilderListener, IResultListener, ILocationMoreInfoListener {

    /**
     * Turns the template node and m_dynamicDataHashtable into components in initScreenComponents.
     */
    protected ComponentBuilder m_componentBuilder = null;
    /**
     * Holds the page parsed from a type 38 search chunk until the type 39 chunk arrives and
     * completes it.
     */
    private SearchResponsePage m_searchResponsePage = null;
    public AScreen m_previousScreen = null;
    /**
     * Null means the template content still has to be built; sizeChanged, onMoreInfo and
     * resetScreenOnNextShow remove it and set it to null to force a rebuild.
     */
    protected Container m_templateBasedGuiContainer = null;
    /**
     * Passed to setFocused each time the screen is shown.
     */
    protected Component m_firstFocusedComponent = null;
    protected String m_phoneNumber = null;
    /**
     * Copy of the parameters from the last case 8 command, kept so onMoreInfo can open the new
     * screen after a delayed response.
     */
    private Hashtable m_newInfoHash = null;
    /**
     * True only while a case 8 press is waiting for a pending more-info response; onCancelPressed
     * clears it.
     */
    private boolean m_newScreenButtonWasPressed = false;
    /**
     * Decides in case 8 whether the new screen must wait; onMoreInfo clears it once the response
     * has been handled.
     */
    protected boolean m_moreInfoRequestWasSentAndResponseIsOnTheWay = false;
    /**
     * Cleared by resetScreenOnNextShow together with the template container.
     */
    protected boolean m_screenContentInitialized = false;
    /**
     * When true, bringUrlBasedImages starts one download run and clears it.
     */
    protected boolean m_hasUrlImageComponent = false;
    /**
     * When true, the next onHideScreen and onPop skip their cleanup; onPop resets it after
     * skipping once.
     */
    protected boolean m_disableNextOnHideClean;
    /**
     * Filled in case 8 from the LOC_KEY entry only when still null, and replaced by onMoreInfo.
     */
    protected Location m_location;
    /**
     * Supplies values to the template; onMoreInfo adds MOREINFO_ARRIVED and
     * handleNewDetailsScreenAction compares its xdt entry.
     */
    protected Hashtable m_dynamicDataHashtable;
    /**
     * Time of the last revalidate done by onDownloaderFinished; starts at 0 so the first throttle
     * check passes.
     */
    private long m_imageDownloaderUpdateTime;
    /**
     * Orientation when the content was last built; sizeChanged rebuilds only when the display
     * differs from it.
     */
    public boolean m_lastOrientationPortrait;

    // ---------------------------------------------
    // Constructor
    // ---------------------------------------------
    public ADynamicTemplateScreen(Polaris app, int id, AScreen previous) {
        // The template is not built here; sizeChanged or the subclass builds it later, so only the
        // builder and the previous screen are set up.
        super(app, id);
        fullScreen = false;
        setUIID("DetailsScreen");
        m_previousScreen = previous;
        m_componentBuilder = new ComponentBuilder();
        // A floating screen draws the application's map painter behind its unselected style.
        if (isFloatingScreen())
            getUnselectedStyle().setBgPainter(m_app.getMapPainter());
    }
    
    public boolean onKeyPressed(int keyCode){
    	// Up and down arrows move focus inside the scrolling template, so the whole form is
    	// repainted before the base class handles the key and its result is returned.
    	if(keyCode == AScreen.TM_DOWN_ARROW || keyCode == AScreen.TM_UP_ARROW)
    		getComponentForm().repaint();
    	
    	return super.onKeyPressed(keyCode);
    }

    // ---------------------------------------------
    // cloneHash
    // ---------------------------------------------
    protected Hashtable cloneHash(Hashtable origHash) {
        Hashtable retValHash;

        if (origHash == null) {
            retValHash = null;
        } else {
            Enumeration keys = origHash.keys();
            int size = origHash.size();
            // Sized to the source count so the copy needs no rehash while filling.
            retValHash = new Hashtable(size);
            // -----------------------------------------------
            // while
            // -----------------------------------------------
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object val = origHash.get(key);
                retValHash.put(key, val);
            }
        }

        return retValHash;
    }

    // ---------------------------------------------
    // onShowScreen
    // ---------------------------------------------
    public void onShowScreen() {
        // Base show logic runs first, then the remembered component takes focus.
        super.onShowScreen();
        // focus on the specific item when adding the screen
    	setFocused(m_firstFocusedComponent);
    }

    // ---------------------------------------------
    // loadContainerNodeFromBinary
    // ---------------------------------------------
    public static ContainerNode loadContainerNodeFromBinary(String binaryTemplatePath) {
        // We have the data - create a container from it
        // get input stream
    	ContainerNode contNode;
        InputStream inStream = ResourceFiles.getFile(binaryTemplatePath, 0);

        if (inStream == null) {
            contNode = new ContainerNode();
        } else {
            DataInputStream binDis = new DataInputStream(inStream);

            contNode = new ContainerNode();

            try {
                // read all components from stream
                contNode.read(binDis);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    binDis.close();
                } catch (Exception e) {
                }
            }
        }

        return contNode;
    }

    // ---------------------------------------------
    // initScreenComponents
    // ---------------------------------------------
    protected void initScreenComponents(ContainerNode contNode) {
        // The container is built only once; later calls reuse it but still reset scrolling and add
        // it again to the center.
        if (m_templateBasedGuiContainer == null) {
            m_templateBasedGuiContainer = m_componentBuilder.generateGuiContainerFromNodeAndDynamicInfo(contNode, m_dynamicDataHashtable, this, false);
        }
        m_templateBasedGuiContainer.setScrollableY(true);
        m_templateBasedGuiContainer.setScrollableX(false);
        m_templateBasedGuiContainer.setSmoothScrolling(true);

        // A fresh BorderLayout is set before adding so the template fills the CENTER region.
        getContentPane().setLayout(new BorderLayout());
        addComponent(BorderLayout.CENTER, m_templateBasedGuiContainer);
    }

    // ---------------------------------------------
    // addMenuCommands
    // ---------------------------------------------
    protected void addMenuCommands() {
        // Id 100015 is the same id actionPerformed handles by popping this screen.
        TMCommand cmd = new TMCommand(Translator.getText(1625), 100015);
        setBackCommand(cmd);
    }

    /**
     * Builds a header carrying the same back command id, installs it and returns it so the caller
     * can add more to it.
     */
    public Container setTitle(Component txt, boolean addBackBtn, String headerConstraint) {
		TMCommand cmd = new TMCommand(Translator.getText(1625), 100015);
		Container internalHeader = getHeader(txt, cmd, addBackBtn, true, this, false, "TopBarBackBtn", headerConstraint);
		setHeader(internalHeader);

		return internalHeader;
	}

    // ---------------------------------------------
    // doAudit
    // ---------------------------------------------
    protected void doAudit(ActionEvent e) {
        // Base audit first, then a location audit for this event, using m_location even if it is
        // still null.
        super.doAudit(e);
        // audit we are here
        LocationAuditHandler.addGeneralAuditReport(m_location, e, 1);
    }

    // ---------------------------------------------
    // actionPerformed()
    // ---------------------------------------------
    public void actionPerformed(ActionEvent evt) {
        // Every event is audited before dispatch; only events the base class leaves unconsumed are
        // routed by command id.
        boolean needWaitForMoreInfo = false;
        doAudit(evt);
        super.actionPerformed(evt);
        if (!evt.isConsumed()) {
            Command srcCmd = evt.getCommand();
            int cmdId = srcCmd.getId();

            switch (cmdId) {
                // -------------------------------------------------------
                // show new details screen
                // -------------------------------------------------------
                case 8: {
                    // The command's parameter table is copied so later additions do not change the
                    // command itself.
                    m_newInfoHash = cloneHash((Hashtable) ((GenericExtendedCommand) srcCmd).m_genericParamsObject);

                    // An existing location is kept; only a screen without one takes it from
                    // LOC_KEY, or a new empty Location when that key is absent.
                    if (m_location == null) {
                        if (m_newInfoHash != null && m_newInfoHash.containsKey("LOC_KEY")) {
                            m_location = (Location) m_newInfoHash.get("LOC_KEY");
                        } else {
                            m_location = new Location();
                        }
                    }

                    // Only the exact string "true" turns waiting on; any other value or a missing
                    // entry means open at once.
                    String needWaitForMoreInfoString = (String) (m_newInfoHash.get("waitMoreInfo"));
                    if (needWaitForMoreInfoString != null && needWaitForMoreInfoString.equals("true")) {
                        needWaitForMoreInfo = true;
                    }
                    // Remembered only while waiting, so onMoreInfo goes on to the new screen when the
                    // pending response arrives.
                    m_newScreenButtonWasPressed = needWaitForMoreInfo && m_moreInfoRequestWasSentAndResponseIsOnTheWay;

                    // if need to wait more info, wait if more info request was
                    // sent!-------------
                    if (needWaitForMoreInfo && m_moreInfoRequestWasSentAndResponseIsOnTheWay) {
                        // show tooltip
                        addWaitTooltipAndHideMenu(Translator.getText(1837));
                    } else {
                        // if no need to wait for more info, or more info request
                        // wasn't sent - push new screen
                        handleNewDetailsScreenAction(m_newInfoHash);
                    }
                    // consume the event
                    evt.consume();
                }
                    // Case 8 always consumes the event, whether it waits or opens the screen.
                    break;

                    // -------------------------------------------------------
                    // external handler
                    // -------------------------------------------------------
                case 27: {
                    // The parameter string is split at its first semicolon, e.g. "a.B;x;y" gives
                    // class "a.B" and handler parameters "x;y".
                    String params = (String) ((GenericExtendedCommand) evt.getCommand()).m_genericParamsObject;
                    String className = params.substring(0, params.indexOf(";"));
                    String externalCommandParams = params.substring(params.indexOf(";") + 1);

                    try {
                        // The class is loaded by name and built with its no-argument constructor;
                        // any failure there or in the handler is printed and ignored, and this
                        // case leaves the event unconsumed.
                        IExternalHandler handler = (IExternalHandler) Class.forName(className).newInstance();
                        handler.handleExternalCommand(externalCommandParams, m_location, this);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                    break;

                    // -------------------------------------------------------
                    // category search
                    // -------------------------------------------------------
                case 31: {
                    // Screen 600 is reused as the search runner and reports back to this screen
                    // through the result listener.
                    GenericSearchScreen listScreen = (GenericSearchScreen) (m_app.getScreen(600));
                    listScreen.setResultListener(this);

                    // Anchor all the params for the search
                    Hashtable hashToSend = new Hashtable();
                    // Location parameters go in first and command parameters second, so on a
                    // shared key such as a category the command's value wins.
                    copyHash(m_location.m_locationParamsHash, hashToSend);
                    copyHash((Hashtable) ((GenericExtendedCommand) evt.getCommand()).m_genericParamsObject, hashToSend);
                    listScreen.setRequestParams(hashToSend);
                    listScreen.startSearch();
                    evt.consume();
                }
                    break;

                    // -------------------------------------------------------
                    // back
                    // -------------------------------------------------------
                case 100015: {
                    // Back pops this screen; onPop then performs the cleanup unless
                    // m_disableNextOnHideClean is set.
                    ScreenManager.pop(true);
                }
                    break;

                default:
                    break;
            }
        }
    }

    // ---------------------------------------------
    // copyHash()
    // ---------------------------------------------
    private void copyHash(Hashtable source, Hashtable dest) {
        // A null table on either side makes this a no-op; keys already in dest are overwritten by
        // the source values.
        if (source != null && dest != null) {
            for (Enumeration e = source.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Object val = source.get(key);
                dest.put(key, val);
            }
        }
    }

    // ---------------------------------------------
    // onCancelPressed()
    // ---------------------------------------------
    public void onCancelPressed() {

        // Clearing the wait flag makes a later onMoreInfo rebuild this screen instead of opening
        // the requested one; the pending-response flag stays set.
        m_newScreenButtonWasPressed = false;
        removeWaitTooltipAndRestoreMenu();
    }

    // ---------------------------------------------
    // removeWaitTooltipAndRestoreMenu()
    // ---------------------------------------------
    protected void removeWaitTooltipAndRestoreMenu() {

        // The tooltip is removed and the layout revalidated so the hidden content shows again.
        removeTooltip();
        revalidate();
    }

    // ---------------------------------------------
    // addWaitTooltipAndHideMenu()
    // ---------------------------------------------
    protected void addWaitTooltipAndHideMenu(String waitMsg) {

        // add cancel command
        TMCommand cmdCancel = new TMCommand(Translator.getText(1444));
        // The cancel command reports to this screen's actionPerformed.
        cmdCancel.setActionListener(this);
        setNegativeCommand(cmdCancel);
        Tooltip t = new Tooltip(this, waitMsg, null, true, 2, 0);
        setTooltip(t);
    }

    // ---------------------------------------------
    // responseReceived()
    // ---------------------------------------------
    public boolean responseReceived(Request request, byte type, byte[] chunk) {
        // Chunk type 38 parses the first page with no page table; type 39 completes it and shows
        // the results; other types are ignored; any failure, including a 39 with no earlier 38, is
        // printed, and true is always returned.
        try {
            if (type == 38) {
                // We got the first part of the search result
                m_searchResponsePage = (SearchResponsePage) SearchResponse.construct(new DataInputStream(new ByteArrayInputStream(chunk)), null);
            } else if (type == 39) {
                // kill tool tip
                removeWaitTooltipAndRestoreMenu();

                // Clear all saved searches
                m_app.clearSavedSearchStack();

                // The page parsed from the type 38 chunk is passed, keyed by its page id, into the
                // second construct call.
                Hashtable pages = new Hashtable(1);
                pages.put(m_searchResponsePage.m_Page.m_ID, m_searchResponsePage);
                // Now we can construct it
                SearchResponse.construct(new DataInputStream(new ByteArrayInputStream(chunk)), pages);

                // Screen 544 shows the completed page's locations around this screen's location.
                SearchResultsOnMapScreen resultsMapScreen = (SearchResultsOnMapScreen) (m_app.getScreen(544));
                resultsMapScreen.show(m_location, "@addCategory", m_searchResponsePage.getLocations(), (byte) 1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    public void errorReceived(Request request, byte code, String message) {

        // Server errors are shown to the user in a dialog with the received message.
        TMDialog errorDialog = new TMDialog(message, false);
        errorDialog.show();
    }

    /**
     * No action is needed for a cancelled request.
     */
    public void requestCancelled(Request request, boolean resend) {

    }

    /**
     * No action is needed at end of response.
     */
    public void endOfResponse(Request request) {

    }

    // *********************************************************************
    // setFixedSelection()
    // *********************************************************************
    public void setFixedSelection() {
        // Makes focus stop at the edges: the deepest last leaf points down and right to itself,
        // the deepest first leaf up and left to itself; an empty content pane is left alone.
        Container cont = getContentPane();

        int compCount = cont.getComponentCount();
        if (compCount != 0) {
            Component lastComp = getLastNonContainerComponentFromContainer(cont);
            lastComp.setNextFocusDown(lastComp);
            lastComp.setNextFocusRight(lastComp);

            Component firstComp = getFirstNonContainerComponentFromContainer(cont);
            firstComp.setNextFocusUp(firstComp);
            firstComp.setNextFocusLeft(firstComp);
        }
    }

    // *********************************************************************
    // getFirstNonContainerComponentFromContainer()
    // *********************************************************************
    private Component getFirstNonContainerComponentFromContainer(Container cont) {
        // Walks first children downward until a non-container, e.g. pane [Container[A, B], C]
        // gives A; an empty container returns itself.
        Component retVal;

        if (cont.getComponentCount() == 0) {
            retVal = cont;
        } else {
            Component firstComp = cont.getComponentAt(0);

            if (firstComp instanceof Container) {
                retVal = getFirstNonContainerComponentFromContainer((Container) firstComp);
            } else {
                retVal = firstComp;
            }
        }

        return retVal;
    }

    // *********************************************************************
    // getLastNonContainerComponentFromContainer()
    // *********************************************************************
    private Component getLastNonContainerComponentFromContainer(Container cont) {
        Component retVal;

        // Mirror of the first-component walk using the last child, e.g. pane [Container[A, B], C]
        // gives C and [A, Container[B]] gives B.
        int componentsCount = cont.getComponentCount();

        if (componentsCount == 0) {
            retVal = cont;
        } else {
            Component lastComp = cont.getComponentAt(componentsCount - 1);

            if (lastComp instanceof Container) {
                retVal = getLastNonContainerComponentFromContainer((Container) lastComp);
            } else {
                retVal = lastComp;
            }
        }

        return retVal;
    }

	/**
	 * Menu items offered by the builder are not added on these screens.
	 */
	public void addMenuItemToScreenForComponentBuilder(Command menuCommand, boolean isCenterMenu) {
		
	}
	
	// ---------------------------------------------
    // sizeChanged
    // ---------------------------------------------
    public void sizeChanged(int w, int h) {
        // With no container yet the content is built; with one, it is rebuilt only when
        // orientation flipped, e.g. portrait to landscape rebuilds, while a resize staying
        // portrait keeps the current content.
        super.sizeChanged(w, h);

        if (m_templateBasedGuiContainer != null) {
            if (isPortraitDisplay() != m_lastOrientationPortrait) {
                m_lastOrientationPortrait = isPortraitDisplay();
                removeComponent(m_templateBasedGuiContainer);
                m_templateBasedGuiContainer = null;
                initializeScreenContent();
            }
        } else {
            initializeScreenContent();
        }
    }
    
    // ---------------------------------------------
    // onHideScreen
    // ---------------------------------------------
    public void onHideScreen() {
        // When the flag is set, the screen keeps its focus and skips the base hide logic; the flag
        // itself is reset in onPop.
        if (!m_disableNextOnHideClean) {
        	setFocused(null);
            super.onHideScreen();
        }
    }

    /**
     * A normal pop cleans this screen and, if no other screen of this kind remains on the stack,
     * stops image downloads and clears their cache for this listener.
     */
    public void onPop() {
        if (!m_disableNextOnHideClean) {
            super.onPop();
            cleanUp();
            int numScreens = ScreenManager.size();
            
            // verify that there aren't any more screen of ADTS
            boolean hasADTS = false;
            // The scan skips this screen itself, since it may still be counted in the stack.
            for (int i =0; i<numScreens;i++){ 
            	AScreen scrn = ScreenManager.getScreenAt(i);
            	if (scrn != this && scrn instanceof ADynamicTemplateScreen){
            		hasADTS = true;
            		break;
            	}
            }
            if (!hasADTS){
            	ImageDownloader.getInstance(m_app.getAppServices()).stopDownloadAndCleanCach(this, 1);
            }
        } else {
            // A skipped pop consumes the flag so only one pop bypasses cleanup.
            m_disableNextOnHideClean = false;
        }
    }

    // ---------------------------------------------
    // handleDetailsLooping
    // ---------------------------------------------
    public void handleDetailsLooping() {
        // Sets the skip flag, repeats popUntil on this screen's id followed by one more pop while
        // popUntil reports true, then pushes this same instance back on top and shows it.
        m_disableNextOnHideClean = true;
        while (ScreenManager.popUntil(m_id, false) == true) {
            ScreenManager.pop(false);
        }

        ScreenManager.push(this);
        ScreenManager.showTop();
    }

    // ---------------------------------------------
    // Interface implementation
    // ---------------------------------------------
    public Location getLocationForComponentBuilder() {
        // The builder callbacks below hand it this screen's location, no map painter and this
        // screen as action listener.
        return m_location;
    }

    public Painter getMapPainterForComponentBuilder() {
        return null;
    }

    public ActionListener getActionListenerForComponentBuilder() {
        return this;
    }

    /**
     * The builder's image, key-binding and advertisement hooks need no action on these screens.
     */
    public void addUrlBasedImageComponentForComponentBuilder(Label imgLabel, String url) {}
    
    public void addKeyBindComponent(Component editComponent, String keyBind) {}
    
    public void addAdvertiseImageForComponentBuilder(Label imgLabel) {}

    /**
     * No weather component is supplied to the builder.
     */
    public Component addWeatherComponentForComponentBuilder(Component comp) {
        return null;
    }

    public void setPhoneNumber(String number) {
        m_phoneNumber = number;
    }
    
    protected void cleanUp() {
		// Removes all components and the header; onPop calls this after the base pop logic.
		removeAll();
		setHeader(null);
	}
    
    // ---------------------------------------------
    // setHeaderForComponentBuilder
    // ---------------------------------------------
	public void setHeaderForComponentBuilder(Component headerComp,
			String headerConstraint) {
			
		// Builder-supplied headers always get the back button through setTitle.
		setTitle(headerComp, true, headerConstraint);
	}
	// ---------------------------------------------
    // refreshTheme()
    // ---------------------------------------------    
	public void refreshTheme(){
		// Re-running sizeChanged with the current size rebuilds content that is missing or built
		// for the other orientation.
		super.refreshTheme();
		sizeChanged(getWidth(), getHeight());
	}
    
    // ---------------------------------------------
    // handleNewDetailsScreenAction
    // ---------------------------------------------
    private void handleNewDetailsScreenAction(Hashtable newInfoHash) {
        // Screen 540 shows the new details; when the parameters contain waitMoreInfo at all and
        // their xdt matches this screen's, this screen is popped first and the parameters are
        // marked NEWINFO_ARRIVED "0".
        LocationDetailsScreen screen = (LocationDetailsScreen) m_app.getScreen(540);

        // if waited for more info -> pop this adtc from the screenManager stack
        if (newInfoHash.containsKey("waitMoreInfo")) {
            if (newInfoHash.get("xdt").equals(m_dynamicDataHashtable.get("xdt"))) {
                ScreenManager.pop(true);

                newInfoHash.put("NEWINFO_ARRIVED", "0"); // anchor that this information arrived when need it
            }
        }

        screen.show(m_location, newInfoHash);

    }

    // ---------------------------------------------
    // onMoreInfo
    // ---------------------------------------------
    public void onMoreInfo(Location location) {
    	// If a new-screen press was waiting, that screen opens now; otherwise MOREINFO_ARRIVED is
    	// recorded and the content rebuilt so the template can use the new data.
    	m_location = location;
    	if (m_newScreenButtonWasPressed) {
            removeWaitTooltipAndRestoreMenu();
            handleNewDetailsScreenAction(m_newInfoHash);
        } else {
            m_dynamicDataHashtable.put("MOREINFO_ARRIVED", "1");

            if (m_templateBasedGuiContainer != null) {
                // Recording the current orientation keeps the next sizeChanged from rebuilding the
                // content again.
                m_lastOrientationPortrait = isPortraitDisplay();
                removeComponent(m_templateBasedGuiContainer);
                m_templateBasedGuiContainer = null;
                initializeScreenContent();
            } else {
                initializeScreenContent();
            }
        }

        // Both branches end with no request pending, so a later case 8 opens the new screen at
        // once.
        m_moreInfoRequestWasSentAndResponseIsOnTheWay = false;
    }

    /**
     * More-info errors need no action here.
     */
    public void onMoreInfoError(Location location, byte code, String msg) {

    }

    // ---------------------------------------------
    // shouldUpdateListenerOnFinished()
    // ---------------------------------------------
    public boolean shouldUpdateListenerOnFinished() {
        // Limits downloader updates to one per 5000 ms, e.g. after a revalidate at t=10000,
        // t=14000 gives false and t=15001 gives true.
        return System.currentTimeMillis() - m_imageDownloaderUpdateTime > 5000;
    }

    // ---------------------------------------------
    // onDownloaderFinished()
    // ---------------------------------------------
    public boolean onDownloaderFinished() {
        // Compares screen ids rather than instances, then revalidates only if this id is on top
        // and reports whether it did.
        AScreen screen = ScreenManager.current();
        boolean isCurrentScreen;

        // check if this screen is the current one
        if (screen != null && screen.m_id == m_id) {
            isCurrentScreen = true;
        } else {
            isCurrentScreen = false;
        }

        if (isCurrentScreen) {
            // repaint
            revalidate();
            m_imageDownloaderUpdateTime = System.currentTimeMillis();
        }

        return isCurrentScreen;
    }

    // ---------------------------------------------
    // bringUrlBasedImages()
    // ---------------------------------------------
    protected void bringUrlBasedImages() {
        // Clearing the flag before starting means repeated calls start the download only once
        // until the flag is set again.
        if (m_hasUrlImageComponent) {
        	m_hasUrlImageComponent = false;
        	ImageDownloader.getInstance(m_app.getAppServices()).startDownload();
        }
    }

    // ---------------------------------------------
    // interface IResultListener
    // ---------------------------------------------
    public void onResultReceived(MultipleSearchResultsHandler handler, Vector locations) {

    }

    // ---------------------------------------------
    // resetScreenOnNextShow
    // ---------------------------------------------
    public void resetScreenOnNextShow() {
        // The container is detached and both markers cleared so the next content initialization
        // builds everything anew.
        if (m_templateBasedGuiContainer != null) {
            removeComponent(m_templateBasedGuiContainer);
        }
        m_templateBasedGuiContainer = null;
    	m_screenContentInitialized = false;
    }
    
    // ---------------------------------------------
    // initializeScreenContent
    // ---------------------------------------------
    protected abstract void initializeScreenContent();
}
