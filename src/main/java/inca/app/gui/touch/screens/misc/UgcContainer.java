/*
 * Builds the incident-report panel: a header with a back button on top, then a scrollable list
 * with one row per reportable incident type, each row holding a "my direction" button and an
 * "opposite direction" button around the incident icon and text. Theme style names are resolved
 * once in the constructor, preferring provider-suffixed entries and falling back to the plain
 * names, and night mode appends "_Night" when they are used. Button presses reach actionPerformed:
 * the back id sends a dismissal report and every other id goes to sendReport. A timeout alarm, set
 * at construction and again on each reset, closes the container; if the user is dragging inside
 * it, closing waits for pointerReleased.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.app.IncaTimer;
import bradavik.common.util.Images;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Form;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.shared.misc.AUgcContainer;
import inca.app.gui.touch.screens.navigation.NavScreen;
import inca.app.handlers.CommunityHandler;
import inca.app.handlers.IncidentsAuditHandler;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

public class UgcContainer extends AUgcContainer
{	

	/**
	 * Scrollable list of incident rows, replaced on every rebuild; resetSize touches it before
	 * rebuilding, so createReportPanel must have run first.
	 */
	private Container               m_reportPanel; 
	private Container               m_logoCont; 
	private String                  m_logoName;
	private String                  m_logoNameL;
	/**
	 * Each style field holds a theme UIID chosen in initComponentsStyles; P and L pairs serve
	 * portrait and landscape, and the day/night suffix is added where the style is applied.
	 */
	private String                  m_screenStyle                             = null;
	private String                  m_backBtnStyleP                           = null;
	private String                  m_backBtnStyleL                           = null;
	private String                  m_reportHeaderTipStyleP                   = null;
	private String                  m_reportHeaderTipStyleL				      = null;
	private String                  m_reportIncidentButtonStyleP              = null;
	private String                  m_reportIncidentButtonStyleL			  = null;
	private String                  m_reportIncidentContainerStyleP   		  = null;
	private String                  m_reportIncidentContainerStyleL           = null;
	private String                  m_reportIncidentContainerIconStyle        = null;
	private String                  m_reportIncidentContainerTextStyle        = null;
	/**
	 * Set by doAlarm when the timeout fires during a drag inside this container; while it is true
	 * the alarm does not close, and pointerReleased does the close instead.
	 */
	private boolean                 m_needToCloseOnRelease                    = false;
	

	/**
	 * True only when the current provider id equals "140"; it selects which arrow images
	 * getArrowImage loads.
	 */
	private boolean   m_isComm;
    /**
     * Timeout passed to every alarm, read per provider; zero or negative settings become 10000.
     */
    private int       m_timeRemaining;
	
	
	public UgcContainer(Polaris app, NavScreen owner)
	{	
		m_owner = owner;
		m_app   = app;		
		setRTL(false);
		
		String stId = "140";
		
	    m_isComm = AppSettings.V_ugcCurrentProvider.equals(stId);	 
	    
	    // Must run before the header and panel are built, because both concatenate these style
	    // fields into UIIDs.
	    initComponentsStyles();
	    
	    m_timeRemaining = IncaResourceManager.getInstance().getIncidents().getIncidentsProviderAttributeAsInt("UGC_REPORT_SCREEN_TIMEOUT", AppSettings.V_ugcCurrentProvider);
    	
    	// fall back to a default timeout when none is configured
    	m_timeRemaining = (m_timeRemaining<=0 ? 10000 : m_timeRemaining);
    	
    	setLayout(new BoxLayout(BoxLayout.Y_AXIS)); 
    	
    	boolean isPortrait = owner.isPortraitDisplay();
    	boolean isDayMode = TMLookAndFeel.getInstance().isDayMode();
    	    	
    	// Rows follow this array's order, sorted by REPORT_INDEX; each entry supplies REPORT_ICON
    	// and REPORT_TEXT.
    	m_reportedIncidents = IncaResourceManager.getInstance().getIncidents().
        									getIncidentsSortedByIndex("REPORT_INDEX",AppSettings.V_ugcCurrentProvider);
		 
    	createReportPanel(isPortrait, isDayMode);
    	
		m_logoCont  = createHeaderComponenet(isPortrait,isDayMode); 
		
		addComponent(m_logoCont);    
		addComponent(m_reportPanel);
		
        // Alarm id 1 is the only id doAlarm reacts to.
        m_timeouteAlarm =   IncaTimer.setAlarm(1, this, m_timeRemaining); 
	}

	/**
	 * Also sets this container's own UIID, so a rebuild after a day/night change restyles the
	 * whole screen, not just the rows.
	 */
	private void createReportPanel(boolean isPortrait, boolean isDayMode){
		ExTouchButton myDirectionButton=null, oppositeDirectionButton=null;
    	// Decides which edge gets each button: on a right driving side my-direction goes EAST and
    	// opposite goes WEST, otherwise the sides swap.
    	boolean isRightDrivingSide = m_app.m_navEngine.m_navRoute.m_repository.isRightDrivingSide();
    	String dayModeExt = ""; 
    	if (!isDayMode)
    		dayModeExt = "_Night";
    	setUIID(m_screenStyle+dayModeExt);
    	m_reportPanel = new ScrollableContainer(); 
    	
    	m_reportPanel.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
    	
    	// Row i yields command ids 2i and 2i+1, so the row index is id / 2 and the parity gives
    	// the direction; for example, row 3 yields 6 and 7.
    	for(int i=0;i<m_reportedIncidents.length;i++)
    	{
    		// even command ids report in my direction, odd ids in the opposite direction
    		myDirectionButton = new ExTouchButton(new Command(null,i*2),this,
						           isPortrait?m_reportIncidentButtonStyleP+dayModeExt:m_reportIncidentButtonStyleL+dayModeExt);
    		setDirectionTextToButton(myDirectionButton,true,isPortrait); 
    		
    		myDirectionButton.setImage(2, getArrowImage(m_isComm,isDayMode));
    		
    		oppositeDirectionButton = new ExTouchButton(new Command(null,i*2+1),this,
    				isPortrait?m_reportIncidentButtonStyleP+dayModeExt:m_reportIncidentButtonStyleL+dayModeExt);
    		setDirectionTextToButton(oppositeDirectionButton,false,isPortrait);
    		
    		// The same arrow turned 180 degrees points the other way, so both buttons share one
    		// image source.
    		oppositeDirectionButton.setImage(2, getArrowImage(m_isComm,isDayMode).rotate(180));
    		
    		String imageName = (String)(m_reportedIncidents[i].get("REPORT_ICON"));
    		Image incidentImage = ResourceFiles.getImage(imageName,true,0);
    		
    		TMLabel incidentImageLabel = new TMLabel(incidentImage);
    		incidentImageLabel.setAlignment(Component.CENTER);
    		
    		TMTextArea incidentText = new TMTextArea((String)m_reportedIncidents[i].get("REPORT_TEXT"),2,2);
    		incidentText.setUIID(m_reportIncidentContainerTextStyle+dayModeExt);
    		
    		
    		Container incidentIdCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    		// Unlike the other row styles, the icon container style gets no day/night suffix.
    		incidentIdCont.setUIID(m_reportIncidentContainerIconStyle);
    		incidentIdCont.addComponent(incidentImageLabel);    		
    		incidentIdCont.addComponent(incidentText);
    		    		    		   		
    		Container incidentCont =  new Container(new BorderLayout());
    		incidentCont.setRTL(false);
    		incidentCont.setUIID((isPortrait?m_reportIncidentContainerStyleP+dayModeExt:
    			m_reportIncidentContainerStyleL+dayModeExt));
    		
    		incidentCont.addComponent((isRightDrivingSide?BorderLayout.EAST:BorderLayout.WEST), myDirectionButton);
    		incidentCont.addComponent(BorderLayout.CENTER, incidentIdCont);    		
    		incidentCont.addComponent((isRightDrivingSide?BorderLayout.WEST:BorderLayout.EAST), oppositeDirectionButton);
    		
    		    		
    		m_reportPanel.addComponent(incidentCont);
    	}
	
	}
	
	/**
	 * Returns styleKey when the theme defines it, else defaultStyle unchecked; for example,
	 * "ReportIncidents" plus a suffix the theme lacks falls back to "ReportIncidents".
	 */
	private String getComponentStyle(String styleKey, String defaultStyle, UIManager handler){
		String ret=null;
		if (handler.hasStyle(styleKey))
			ret = styleKey;
		else
			ret = defaultStyle;
		
		return ret;
	}
	
	private void initComponentsStyles(){
		
		UIManager  handler          = UIManager.getInstance();
		String     providerSuffix   = getProviderSuffix();
		
		m_screenStyle = getComponentStyle("ReportIncidents"+providerSuffix,"ReportIncidents",handler);
	    m_reportHeaderTipStyleP = getComponentStyle("ReportHeaderTip"+providerSuffix,"ReportHeaderTip",handler);
	    m_reportHeaderTipStyleL= getComponentStyle("ReportHeaderTip_L"+providerSuffix,"ReportHeaderTip_L",handler);
	    m_logoName = getComponentStyle("ReportIncidents"+providerSuffix+".LOGO","ReportIncidents.LOGO",handler);
	    m_logoNameL = getComponentStyle("ReportIncidents"+providerSuffix+".LOGO_L","ReportIncidents.LOGO_L",handler);
	    m_reportIncidentButtonStyleP = getComponentStyle("ReportIncidentMyDirButton"+providerSuffix,
	    		                                    "ReportIncidentMyDirButton",handler);
	    m_reportIncidentButtonStyleL = getComponentStyle("ReportIncidentMyDirButton_L"+providerSuffix,
	    		                                    "ReportIncidentMyDirButton_L",handler);
	    m_reportIncidentContainerStyleP = getComponentStyle("ReportIncidentContainer"+providerSuffix,
	    	   								               "ReportIncidentContainer",handler);
	    m_reportIncidentContainerStyleL = getComponentStyle("ReportIncidentContainer_L"+providerSuffix,
	                                                   "ReportIncidentContainer_L",handler);
	    m_reportIncidentContainerIconStyle = getComponentStyle("ReportIncidentIdContainer"+providerSuffix,
	    		                                             "ReportIncidentIdContainer",handler);
	    m_reportIncidentContainerTextStyle = getComponentStyle("ReportIncidentIdContainerText"+providerSuffix,
	                                                              "ReportIncidentIdContainerText",handler);
	    m_backBtnStyleP = getComponentStyle("ReportBackBtn"+providerSuffix,
	    		                        "ReportBackBtn",handler);
	    m_backBtnStyleL = getComponentStyle("ReportBackBtn_L"+providerSuffix,
	                                        "ReportBackBtn_L",handler);
	}
	
	/**
	 * Non-community mode uses the same generic arrow by day and by night. In community day mode
	 * the dedicated arrow falls back to the generic one if it fails to load; the community night
	 * arrow is loaded with no fallback.
	 */
	private Image getArrowImage(boolean isCommunity, boolean isDayMode){
		Image ret;
		if (isDayMode)
		{
			if (isCommunity){
				ret = Images.getImage("/i/streetips_reporting/streetips_report_arrow.png");
				if(ret == null){
					ret = Images.getImage("/i/ugc_report/cr_arrow.png");
				}				
			}
			else			    
				ret = Images.getImage("/i/ugc_report/cr_arrow.png");		    
		}
		else
		{
			if (isCommunity)
				ret = Images.getImage("/i/streetips_reporting/streetips_report_arrow_night.png");			
			else
				ret = Images.getImage("/i/ugc_report/cr_arrow.png");
		}
		
		return ret;
	}
	
	/**
	 * Three layouts, all with a back button on the west carrying command 9999. With community
	 * available, portrait stacks the button row above a centered tip label, and landscape puts the
	 * tip centered on the display in the same row as the button. Otherwise the provider image is
	 * centered next to the button.
	 */
	private Container createHeaderComponenet(boolean isPortrait, boolean isDayMode){
		
		Container communityHeader=null;
    	Container header = null;
    	String dayModeExt = ""; 
    	if (!isDayMode)
    		dayModeExt = "_Night";    	
    	ExTouchButton backBtn = null;
    	if (CommunityHandler.getInstance().isCommunityAvilable())
		{
    		
    		if (isPortrait){
    			header = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    		
    			communityHeader = new Container(new ExtBorderLayout());
    			backBtn = new ExTouchButton(new Command(null,9999),this,
    					                               m_backBtnStyleP+dayModeExt);
    			backBtn.setContentFromStyle(3);
    			communityHeader.addComponent("West",backBtn);
    			communityHeader.setRTL(false);
    			TMLabel stHeaderTip = new TMLabel(Translator.getText(1156));    			
    			stHeaderTip.setUIID(m_reportHeaderTipStyleP+dayModeExt);   			
    			stHeaderTip.setAlignment(Component.CENTER);
    			header.addComponent(communityHeader);
    			header.addComponent(stHeaderTip);
    		}
    		else{
    			header = new Container(new ExtBorderLayout());
    			TMLabel stHeaderTip = new TMLabel(Translator.getText(1156));    			
    			stHeaderTip.setUIID(m_reportHeaderTipStyleL+dayModeExt);   				
    			stHeaderTip.setAlignment(Component.CENTER);
    			communityHeader = new Container(new BoxLayout(BoxLayout.X_AXIS));  
    			communityHeader.addComponent(stHeaderTip);
    			
    			header.addComponent("CenterToDisplay",communityHeader);
    			backBtn = new ExTouchButton(new Command(null,9999),this,m_backBtnStyleL+dayModeExt);     			
    			backBtn.setContentFromStyle(3);
    			header.addComponent("West",backBtn);    		    			
    			header.setRTL(false);
    		}
    	}
    	else
    	{
    		header = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    		
    		TMLabel headerCenterImage = new TMLabel(getProviderImage());    		
    		communityHeader = new Container(new ExtBorderLayout());
    		communityHeader.addComponent("CenterToDisplay",headerCenterImage);
    		String s = isPortrait?m_backBtnStyleP:m_backBtnStyleL;
    		backBtn = new ExTouchButton(new Command(null,9999),this,
    				s+dayModeExt);
    		backBtn.setContentFromStyle(3);
			communityHeader.addComponent("West",backBtn);
			communityHeader.setRTL(false);
			header.addComponent(communityHeader);
    	}
	  return header;	
		
	}
	
	
	
	

	/**
	 * Rebuilds the layout, refreshes the engine's UGC info and starts a new timeout alarm with the
	 * same duration.
	 */
	public void resetUgcContainer()
	{
		resetSize(); 
		m_app.m_navEngine.setUgcInfo();
                 
    	
		m_timeouteAlarm = IncaTimer.setAlarm(1, this, m_timeRemaining);
	}
	
	
	/**
	 * The superclass sees the event first. Id 9999 comes only from the back button, and any other
	 * id, meaning any row button, is passed to sendReport.
	 */
	public void actionPerformed(ActionEvent evt)
	{		
		super.actionPerformed(evt);
		int cmdId = evt.getCommand().getId();
		if (cmdId==9999)
		{
			//send back screen pressed
			IncidentsAuditHandler.getInstance().sendUgcContainerDismissedReport();
		}
		else{
			sendReport(cmdId);
		}		
	}
	
	
	/**
	 * Ignores other alarm ids and returns false in every case. With no form there is no drag to
	 * check, so the container closes at once.
	 */
	public boolean doAlarm(int alarmID)
	{
		if (alarmID == 1)
        {
			Form f = getComponentForm();
			if (f!=null)
					{
					  Component currentComp = f.getDragged();
				  
					  // postpone closing while the user is dragging inside this container
					  if ((currentComp!=null) && (isParentOf(currentComp)))
					  {
						  m_needToCloseOnRelease = true;
					  }
					}
						 				
			if (!m_needToCloseOnRelease)
			{
				closeUgcContainer();
				IncidentsAuditHandler.getInstance().sendUgcContainerDismissedReport();
			}
			
		}
		return false;
	}
	
	/**
	 * A size change can mean a new orientation, so the whole content is rebuilt for it.
	 */
	public void sizeChanged(int w, int h)
	{
		resetSize(); 
	}
	
	/**
	 * Clears scroll, selection and pressed state on the old panel, then discards everything and
	 * rebuilds header and panel from the current orientation and day mode. The header is added
	 * first so it stays above the list.
	 */
	private void resetSize()
	{
		m_reportPanel.setScrollY(0);
		m_reportPanel.setSelected(false);
		m_reportPanel.setPressed(false);
		boolean isPortrait = m_owner.isPortraitDisplay();   	        	
    	boolean isDayMode  = TMLookAndFeel.getInstance().isDayMode();
		removeAll();
		m_logoCont = createHeaderComponenet(isPortrait,isDayMode);
    	
    	
    	createReportPanel(isPortrait,isDayMode);
		
		addComponent(m_logoCont);
		addComponent(m_reportPanel);
		
	}
	
	/**
	 * The label text depends on both direction and orientation, giving four translated texts; the
	 * third argument is 2 in portrait and 1 in landscape.
	 */
	private void  setDirectionTextToButton(ExTouchButton button,boolean isMyDirection,boolean isPortrait){
		if (isMyDirection)
			button.setText(1,Translator.getText(isPortrait?705:76),(isPortrait?2:1),4);
		else		
	       button.setText(1,Translator.getText(isPortrait?132:1176),(isPortrait?2:1),4);
	}
	
	/**
	 * Completes a close deferred by doAlarm. The flag is cleared first, so a later release does
	 * nothing until the alarm defers again.
	 */
	public void pointerReleased()
	{
		if (m_needToCloseOnRelease)
		{
			m_needToCloseOnRelease = false;
			closeUgcContainer();
			IncidentsAuditHandler.getInstance().sendUgcContainerDismissedReport();
		}
		
	}
		
	
	

}
