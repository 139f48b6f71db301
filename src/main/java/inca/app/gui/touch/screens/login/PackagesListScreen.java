/*
 * Lists the packages offered during login in two views, purchased or store, chosen by bit 1 of the
 * filter mask. Each view can show navigation packages, voice theme packages and standalone static
 * text blocks. show stores the processor and the mask and works out which lists appear.
 * setupScreen builds the layout, and initPackagesLists, the BasePackagesScreen override, fills it.
 * Until a processor is supplied, only a loading animation appears. Switching views pops this
 * screen and reshows screen 526 with the store bit toggled and the same processor; taps on the two
 * lists open the chosen package's details through the processor.
 */
package inca.app.gui.touch.screens.login;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.main.MainScreen;
import inca.app.handlers.PackagesProcessor;
import inca.app.protocol.PackageGroup;
import inca.app.protocol.RegisterPackage;
import inca.app.protocol.StorePackages;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.util.Vector;

public class PackagesListScreen extends BasePackagesScreen 
{
	/**
	 * Back command with id 1007. actionPerformed matches it by identity before the id switch, so
	 * it is handled first even though its id equals the navigation list's command id.
	 */
	private Command m_cmdBack = new Command(null, 1007);
    
	/**
	 * Null until show receives one. While it is null, setupScreen shows only the loading animation
	 * and initPackagesLists does nothing.
	 */
	private PackagesProcessor	m_packagesProcessor	= null;
	
    // Panels
    private Container			m_navigationPackagesListContainer;
	private TMList				m_navigationPackagesList;
	private Container			m_voiceThemesPackagesListContainer;
	private TMList				m_voiceThemesPackagesList;
	/**
	 * Three holders for static text blocks. addStaticTextPackages fills just one of them, chosen
	 * by where the first static text package appears among the groups.
	 */
	private Container			m_staticTextPackagesBeforeNavigationPackagesContainer;
	private Container			m_staticTextPackagesBeforeVoiceThemesPackagesContainer;
	private Container			m_staticTextPackagesAfterVoiceThemesPackagesContainer;
	
	// Filter bits: 1 = store, 2 = navigation packages, 4 = voice themes packages
	private int 				m_packagesFilter;
	/**
	 * Derived in show from the filter and, for voice themes, from configuration and permissions.
	 * Both setupScreen and initPackagesLists read these flags.
	 */
	private boolean				m_showNavigationPackages;
	private boolean				m_showVoiceThemesPackages;
	
    public PackagesListScreen()
    {
        // Screen id 526 is the id actionPerformed fetches to reshow this screen when switching
        // views. The back button style depends on whether the main screen has already been shown.
        super(526, "PackagesListScreen", Translator.getText(1243),
        		Polaris.m_app.m_isPostMainScreen ? "TopBarBackBtn" : "TopBarBackBtnClose");
        
        m_bAddBackToHomeCommand = false;
        
        Container header;
        // With no provider permissions, the back button uses the close style, matching
        // actionPerformed, where back then exits the app.
        if (AppSettings.V_providerPermissions.length > 0)
        {
            header = getHeader(Translator.getText(1243), m_cmdBack, true, true, this, false, "TopBarBackBtn");
        }
        else
        {
            header = getHeader(Translator.getText(1243), m_cmdBack, true, true, this, false, "TopBarBackBtnClose");
        }
        
        setHeader(header);
        setBackCommand(m_cmdBack);
    }

    @Override
    public void show(int packagesFilterMask, byte voiceThemesReportsActionOrigin)
    {
    	// With no processor, the screen opens showing only the loading animation.
    	show(null, packagesFilterMask, voiceThemesReportsActionOrigin);
    }
    
    @Override
    public void show(PackagesProcessor packagesProcessor, int packagesFilterMask, byte voiceThemesReportsActionOrigin)
    {
    	m_packagesProcessor = packagesProcessor;
    	
    	m_packagesFilter = packagesFilterMask;
    	m_showNavigationPackages = (m_packagesFilter & 2) != 0;
    	// Voice themes need filter bit 4, the USE_VOICE_THEMES customization flag and drive
    	// permissions all at once. For example, mask 6 with the flag off shows navigation packages
    	// only.
    	m_showVoiceThemesPackages = (m_packagesFilter & 4) != 0 &&
    								IncaResourceManager.getInstance().getCustomization().isTrue("USE_VOICE_THEMES") &&
    								Polaris.hasDrivePermissions();
    	
    	super.show(voiceThemesReportsActionOrigin);
    }
    
    @Override
    public void onPop()
    {
    	// Popping the screen cancels the login before the base cleanup runs.
    	Polaris.m_app.getLoginHandler().onCancel(true);
    	
    	super.onPop();
    }
    
    @Override
    protected void setupScreen()
    {
        Container contentPane = getContentPane();
        // The pane is rebuilt from scratch on each setup, so components from an earlier view or an
        // earlier loading state do not pile up.
        contentPane.removeAll();
        
        ((ScrollableContainer)contentPane).setEnableAjustingPosOnRotate(false);
        
        boolean storeScreen = (m_packagesFilter & 1) != 0;
        
        // The store view replaces the constructor's header with one titled by text 1582 and keeps
        // the same back-button rule.
        if (storeScreen)
        {
        	Container header;
	        if (AppSettings.V_providerPermissions.length > 0)
	        {
	            header = getHeader(Translator.getText(1582), m_cmdBack, true, true, this, false, "TopBarBackBtn");
	        }
	        else
	        {
	            header = getHeader(Translator.getText(1582), m_cmdBack, true, true, this, false, "TopBarBackBtnClose");
	        }
	        
	        setHeader(header);
        }

        if (m_packagesProcessor == null)
        {
        	contentPane.addComponent(getLoadingAnimation());
        }
        else
        {
        	// Once a processor exists, the animation is stopped and the pane is cleared again,
        	// which drops the animation added by an earlier setup.
        	stopLoadingAnimation();
        	
        	contentPane.removeAll();
	        	
	        // Packages selection button
	        	
	        Container switchBarCont = new Container(new ExtBorderLayout());
	        // Command 1010 selects the purchased view and 1009 the store view. storeScreen marks
	        // which one is active, and actionPerformed handles both ids.
	        Container switchBar = TouchLookAndFeel.getInstanceTouch().createSwitchBarCont(new Command(null, 1010), new Command(null, 1009),
	        																			  "MyPurchaseSwitchBtn", "StoreSwitchBtn",
	        																			  60, 1582, this, storeScreen);
	        switchBarCont.addComponent("CenterNoStretch", switchBar);
	        	
	        contentPane.addComponent(switchBarCont);
	
	        // Static text packages before navigation packages
	        
	        if (m_showNavigationPackages)
	        {
	        	m_staticTextPackagesBeforeNavigationPackagesContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    	        contentPane.addComponent(m_staticTextPackagesBeforeNavigationPackagesContainer);
	        }
	
	        // Navigation packages
	        
	        if (m_showNavigationPackages)
	        {
	            m_navigationPackagesList = new TMList();
	            m_navigationPackagesList.setLayoutModifyItemHeight(true);
	            m_navigationPackagesList.setUIID("MyPlacesList");
	            // Renderer type 1 with command 1007 sends taps on this list to case 1007 in
	            // actionPerformed.
	            m_navigationPackagesList.setListCellRenderer(new PackageCellRenderer(this, (byte) 1, 1007));

	            int textForNavigationPackagesListTitle = storeScreen ? 1585 : 1348;
	            
	            m_navigationPackagesListContainer = 
	            	TouchLookAndFeel.getInstanceTouch().createMultiOptionGroup(contentPane.getPreferredW(), 
	            																Translator.getText(textForNavigationPackagesListTitle), 
	            																storeScreen ? "PackagesAvailGroupSubTitle" : "PackagesMyGroupSubTitle", 
	            																m_navigationPackagesList); 
	            
	            contentPane.addComponent(m_navigationPackagesListContainer);
	        	
	        	// This holder is created inside the navigation branch, so it exists only when
	        	// navigation packages are shown; addStaticTextPackages checks the same condition
	        	// before using it.
	        	m_staticTextPackagesBeforeVoiceThemesPackagesContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    	        contentPane.addComponent(m_staticTextPackagesBeforeVoiceThemesPackagesContainer);
	        }
	
	        // Voice Themes packages
	        
	        if (m_showVoiceThemesPackages)
	        {
	           	m_voiceThemesPackagesList = new TMList();
            	m_voiceThemesPackagesList.setLayoutModifyItemHeight(true);
            	m_voiceThemesPackagesList.setUIID("MyPlacesList");
                // Type 2 with command 1008 sends taps on this list to case 1008 in
                // actionPerformed.
                m_voiceThemesPackagesList.setListCellRenderer(new PackageCellRenderer(this, (byte) 2, 1008));

                int textForVoiceThemesPackagesListTitle = storeScreen ? 1318 : 839;
                
            	m_voiceThemesPackagesListContainer = 
            		TouchLookAndFeel.getInstanceTouch().createMultiOptionGroup(contentPane.getPreferredW(), 
            																		Translator.getText(textForVoiceThemesPackagesListTitle), 
            																		"VoicesMyGroupSubTitle", 
            																		m_voiceThemesPackagesList);
            	
           		contentPane.addComponent(m_voiceThemesPackagesListContainer);
	        }
	  	 		
	        // Static text packages after voice themes packages
	        
	        if (m_showNavigationPackages)
	        {
	        	m_staticTextPackagesAfterVoiceThemesPackagesContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    	        contentPane.addComponent(m_staticTextPackagesAfterVoiceThemesPackagesContainer);
	        }
	        
       		// The layout is redone and repainted after the rebuild so the new components are
       		// measured and drawn.
       		invalidate();
       		layoutContainer();
       		repaint();
        }
    }

    @Override
    public void onHideScreen()
    {
    	super.onHideScreen();
    	
    	// When screen 501 is found, it is cast to MainScreen and hideSearchControl is called with
    	// false as this screen hides.
    	AScreen scrn = ScreenManager.peek(501);
        
        if (scrn != null)
        {
        	MainScreen mainScreen = (MainScreen)scrn;
        	
        	mainScreen.hideSearchControl(false);
        }
    }
    
    
    // Event Handlers
    @Override
    public void actionPerformed(final ActionEvent evt) 
    {
        if (evt.getCommand() == m_cmdBack)
        {
            // With no provider permissions, back exits the app at once instead of returning to a
            // previous screen.
            if (AppSettings.V_providerPermissions.length <= 0)
            {
            	m_app.exitImmediate(false);
            }
            else
            {
            	// Before the app is up, back completes the login through the processor's login
            	// handler if there is a processor, else through the app's handler. Once the app is
            	// up, back acts as the standard back command.
            	if (!m_app.m_applicationIsUp)
            	{
            		if (m_packagesProcessor != null)
            		{
            			m_packagesProcessor.m_loginHandler.loginOK();
            		}
            		else
            		{
            			Polaris.m_app.getLoginHandler().loginOK();
            		}
            	}
            	else
            	{
	                ActionEvent e = new ActionEvent(AScreen.BACK_COMMAND);
	                AScreen.BACK_COMMAND.actionPerformed(e);
            	}
            }
        }
        else
        {
            // The base class sees the event first, and only unconsumed commands reach the id
            // switch.
            super.actionPerformed(evt);

            if (!evt.isConsumed())
            {
                Command cmd = evt.getCommand();

                int cmdId = cmd.getId();
            	
                boolean storeScreen = (m_packagesFilter & 1) != 0;
                
                switch (cmdId)
                {
	            	case 1007:
	            	{
	                	// The list model's selected index picks the package whose details the
	                	// processor opens. The selection can be the placeholder entry when it is
	                	// the only item.
	                	RegisterPackage navigationPackage = (RegisterPackage)m_navigationPackagesList.getModel().getItemAt(m_navigationPackagesList.getModel().getSelectedIndex());
	                    m_packagesProcessor.showDeatilsScreen(navigationPackage);
	            		break;
	            	}
	            	case 1008:
	            	{
	                	RegisterPackage voiceThemePackage = (RegisterPackage)m_voiceThemesPackagesList.getModel().getItemAt(m_voiceThemesPackagesList.getModel().getSelectedIndex());
	                    m_packagesProcessor.showDeatilsScreen(voiceThemePackage);
	            		break;
	            	}
	            	case 1009:
	            	{
	            		// Switch to the store view
	            		if (!storeScreen)
	            		{
	            			// Sets the store bit, pops this screen and reshows screen 526 with the
	            			// same processor, so setupScreen builds the lists rather than the
	            			// loading animation.
	            			m_packagesFilter |= 1;
	            			PackagesListScreen newScreen = (PackagesListScreen)m_app.getScreen(526);
	            			ScreenManager.pop(false); // Pop current screen
	            			newScreen.show(m_packagesProcessor, m_packagesFilter, m_voiceThemesReportsActionOrigin);
	            		}
	            		
	            		// Returns without consuming the event, so tapping the view that is already
	            		// active does nothing.
	            		return;
	            	}
	            	case 1010:
	            	{
	            		// Switch to the purchased packages view
	            		if (storeScreen)
	            		{
	            			// Clears the store bit to go back to the purchased view, reshowing
	            			// screen 526 in the same way.
	            			m_packagesFilter &= ~1;
	            			PackagesListScreen newScreen = (PackagesListScreen)m_app.getScreen(526);
	            			ScreenManager.pop(false); // Pop current screen
	            			newScreen.show(m_packagesProcessor, m_packagesFilter, m_voiceThemesReportsActionOrigin);
	            		}
	            		
	            		return;
	            	}

	                default:
	                {
	                    break;
	                }
	            }

                // Ids not handled above, including the two list taps, are consumed here.
                evt.consume();
            }
        }
    }

	/**
	 * From 'BasePackagesScreen'
	 */
	@Override
	protected void initPackagesLists()
	{
		// Without a processor there is nothing to list, and the loading animation stays.
		if (m_packagesProcessor != null)
		{
			StorePackages storePackages = m_packagesProcessor.m_loginHandler.m_storePackages;
	        	
	        boolean storeScreen = (m_packagesFilter & 1) != 0;
	        	
	        Vector navigationPackages = new Vector();
	        Vector voiceThemePackages = new Vector();
	        Vector staticTextPackages = new Vector();
	        int numStaticTextPackages = 0;
	        int numNavigationPackages = 0;
	        int numVoiceThemePackages = 0;
	        boolean staticTextBeforeNavigationPackages = false;
	        boolean staticTextBeforeVoiceThemePackages = false;

	        if (storePackages.m_packageGroups != null)
	        {
	            for (int i=0; i<storePackages.m_packageGroups.length; i++) 
	            { 
	                PackageGroup packagesGroup = storePackages.m_packageGroups[i]; 
	                
	                // List type 1 means the group uses the store's list type
	                int groupPackagesListType = packagesGroup.getListType() != 1 ? 
	                						  	packagesGroup.getListType() : storePackages.m_packageListType;

	                RegisterPackage[] packages = packagesGroup.getPackages(); 
	                
	                for (int j=0; j<packages.length; j++) 
	                { 
	                	Vector packageVector;
	                	
	                	// A type 1 package is static text when its group's effective list type is
	                	// 5 and a navigation package otherwise; every other type counts as a voice
	                	// theme.
	                	if (packages[j].m_type == 1)
	                	{
	                		// List type 5: static text entries
	                		if (groupPackagesListType == 5)
	                		{
		                		// The first static text package fixes the placement. For example,
		                		// groups ordered static, navigation, voice place it before
		                		// navigation; navigation, static, voice place it before voice
		                		// themes; navigation, voice, static place it after voice themes.
		                		// These counts include hidden and filtered-out packages.
		                		if (numStaticTextPackages == 0)
		                		{
		                			staticTextBeforeNavigationPackages = numNavigationPackages == 0;
		                			staticTextBeforeVoiceThemePackages = numVoiceThemePackages == 0;
		                		}
		                		
		                		++numStaticTextPackages;
		                		
		                		// Static text is shown only in the store view and only when
		                		// visible, but it is counted in either case.
		                		if (packages[j].m_isVisible && storeScreen)
		                		{
		                			staticTextPackages.addElement(packages[j]);
		                		}

		                		continue;
	                		}
	                		
	                		++numNavigationPackages;
	                		packageVector = navigationPackages;
	                	}
	                	else 
	                	{
	                		++numVoiceThemePackages;
	                		packageVector = voiceThemePackages;
	                	}
	                	
	                	// Check visibility and purchase
	                	
	                	if (packages[j].m_isVisible &&
	                		((packages[j].m_isChecked && !storeScreen) ||
	                		(!packages[j].m_isChecked && storeScreen)))
	                	{
	                		// Checked packages appear only in the purchased view and unchecked
	                		// ones only in the store view; hidden packages never appear.
	                		packageVector.addElement(packages[j]);
	                	}
	                }
	            }
	            
	            if (m_showNavigationPackages && m_navigationPackagesList != null)
	            {
	            	// An empty list gets one placeholder entry built with id -3, with a title and
	            	// text chosen for the current view, so the group never shows blank.
	            	if (navigationPackages.size() == 0)
	            	{
	            		String title = storeScreen ? Translator.getText(468) : Translator.getText(474);
	            		String text = storeScreen ? Translator.getText(745) : Translator.getText(302);

	            		RegisterPackage noNavigationPackage = new RegisterPackage();
	            		noNavigationPackage.buildNavigationPackage(-3, title, "", text, true);
	            		navigationPackages.addElement(noNavigationPackage);
	            	}
	            	
	            	// A new model replaces whatever the list held before.
	            	m_navigationPackagesList.setModel(new DefaultListModel(navigationPackages));
	            	
	            	if (navigationPackages.size() == 0)
	            	{
	            		getContentPane().removeComponent(m_navigationPackagesListContainer);
	            	}
	            }

	            if (m_showVoiceThemesPackages && m_voiceThemesPackagesList != null)
	            {
	            	// Voice themes follow the same placeholder rule, with the entry built with id
	            	// -2.
	            	if (voiceThemePackages.size() == 0)
	            	{
	            		String title = storeScreen ? Translator.getText(77) : Translator.getText(1303);
	            		String text = storeScreen ? Translator.getText(783) : Translator.getText(423);
	            		
	            		RegisterPackage noVoicesPackage = new RegisterPackage();
	            		noVoicesPackage.buildVoicePackage(-2, title, "", "", text, true);
	            		voiceThemePackages.addElement(noVoicesPackage);
	            	}
	            
	            	m_voiceThemesPackagesList.setModel(new DefaultListModel(voiceThemePackages));	            
	            	
	            	if (voiceThemePackages.size() == 0)
	            	{
	            		getContentPane().removeComponent(m_voiceThemesPackagesListContainer);
	            	}
	            }
	            
	            // Static texts are placed only after both lists are filled.
	            addStaticTextPackages(staticTextPackages, staticTextBeforeNavigationPackages, staticTextBeforeVoiceThemePackages);
	        }
		}
	}

	private void addStaticTextPackages(Vector staticTextPackages, boolean addBeforeNavigationPackages, boolean addBeforeVoicePackages)
	{
    	// Nothing happens unless navigation packages are shown and there is at least one static
    	// text, because the three holders exist only in that case.
    	if (m_showNavigationPackages && staticTextPackages.size() != 0)
    	{
    		// All three holders are cleared first so that a repeat call does not duplicate the
    		// text.
    		m_staticTextPackagesBeforeNavigationPackagesContainer.removeAll();
    		m_staticTextPackagesBeforeVoiceThemesPackagesContainer.removeAll();
    		m_staticTextPackagesAfterVoiceThemesPackagesContainer.removeAll();
    		
    		Container container;
    		
    		// Every static text goes into a single holder. Placement before navigation also adds a
    		// blank label as top spacing.
    		if (addBeforeNavigationPackages)
    		{
    			container = m_staticTextPackagesBeforeNavigationPackagesContainer;
    			
    			TMLabel topSpace = new TMLabel(" ");
				m_staticTextPackagesBeforeNavigationPackagesContainer.addComponent(topSpace);
    		}
    		else if (addBeforeVoicePackages)
    		{
    			container = m_staticTextPackagesBeforeVoiceThemesPackagesContainer;
    		}
    		else
    		{
    			container = m_staticTextPackagesAfterVoiceThemesPackagesContainer;
    		}
    		
    		for (int i=0; i<staticTextPackages.size(); i++)
    		{
    			RegisterPackage staticTextPackage = (RegisterPackage)staticTextPackages.elementAt(i);
    			
   				TMTextArea textArea = new TMTextArea();
   				textArea.setUIID("PurchasePackageTAStatic");
   				textArea.setGrowByContent(true);
   				textArea.setTickerEnabled(false);
   				textArea.setFocusable(true);
   				textArea.setEditable(false);
   				// The text shown is the package's name, in a non-editable area that grows with its
   				// content and can still take focus.
   				textArea.setText(staticTextPackage.m_name);
   				
   				container.addComponent(textArea);	
    		}
    	}
	}
}
