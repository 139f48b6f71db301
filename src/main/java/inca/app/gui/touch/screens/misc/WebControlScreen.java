/*
 * Shows a web page in a platform web control laid over the screen's content pane, with a title
 * header and menu commands for refresh/stop, done, forward and open in browser. show stores the
 * title, URL, location and report flags, then shows the screen. onShowScreen attaches this screen
 * as listener, sets up URL reporting, loads the page, positions the control and builds the menu,
 * and onHideScreen detaches and hides it. Page-status and title callbacks are handed to
 * callSeriallySafe as TMRunnable jobs 0 and 1 and handled in doRun. Back walks the page history
 * before leaving the screen.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.location.Location;
import bradavik.common.thread.ITMDoRun;
import bradavik.common.thread.TMRunnable;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.IWebControl;
import com.welrevia.dev.infra.app.IWebControlListener;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMToggleCommand;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;

public class WebControlScreen extends BaseScreen implements ITMDoRun,IWebControlListener
{	
	/**
	 * Shows the explicit title from show, or the page's own title when none was given.
	 */
	private TMLabel m_titleLabel = new TMLabel("");
	private Container m_titleContainer;
	protected TMSprite m_loadingAnimation;
	protected TMCommand m_refreshCommand;
	protected TMCommand m_stopCommand;
	protected TMToggleCommand m_toggleRefreshCommand;	
	protected Command m_navigator;
	protected TMCommand m_forward;
	protected Command m_openInBrowser;
	protected String m_url;
	private String m_title;
	/**
	 * onReportUrlAudit and setReportUrl read this location, so they rely on a location having been
	 * passed to show; the two-argument show passes null.
	 */
	private Location m_location;
	
	/**
	 * Obtained once in the constructor and may be null; then nothing is loaded and no menu
	 * commands are created.
	 */
	private IWebControl m_webControl;
	
	private boolean m_useReportUrlMoreInfo;
	private boolean m_useReportUrlAudit;
	
	 public WebControlScreen()
	 {
	        super(Polaris.m_app,599);            
	        
	        m_titleLabel.setAlignment(TMLabel.CENTER); 
	        m_titleLabel.setUIID("HeaderTitleLabel");
	        m_titleContainer = new Container(new BorderLayout());
	        m_loadingAnimation = new TMSprite(1);
	        m_titleContainer.addComponent(BorderLayout.CENTER, m_titleLabel);
	        
	        // Using the larger display dimension keeps the title label wide enough in either
	        // orientation.
	        m_titleLabel.setPreferredW (Math.max(Display.getInstance().getDisplayWidth(this),Display.getInstance().getDisplayHeight(this)));
	        
	        Container internalHeader = getHeader(m_titleContainer,AScreen.BACK_COMMAND,true,true,this,false,"TopBarBackBtnClose");
	        setHeader(internalHeader);

			m_webControl = m_app.m_sysServices.getWebControl();
			
			// Id 1013 is handled in actionPerformed, which goes back in page history before
			// popping.
			setBackCommand(new Command("", 1013));
	        
	 }
	 
	 public void show(String title,String url)
	 {
		 // No location and both report flags off.
		 show(title,url,null,false,false);
	 }
	 
	 public void show(String title,String url,Location location, boolean useMoreInfo, boolean useAudit)
	 {		 				  
		 m_titleLabel.setText(title != null? title : "");
		 m_title = title;		
		 m_url = url;
		 m_location = location;
		 m_useReportUrlMoreInfo = useMoreInfo;
		 m_useReportUrlAudit = useAudit;
         super.show();
	 }

	 @Override
	public void onShowScreen()
	{
		super.onShowScreen();
		if(m_webControl != null)
		{	

			m_webControl.setListener(this);
	        // Reporting is on when either flag is set, while the audit flag is passed on
	        // separately.
	        m_webControl.setReportUrl(m_useReportUrlAudit || m_useReportUrlMoreInfo);
	        m_webControl.setUseAudit(m_useReportUrlAudit);
			m_webControl.loadUrl(m_url);
			Container contentPane = getContentPane();
			// The control is placed at the content pane's absolute bounds; layoutContainer repeats
			// this so it follows later layout changes.
			m_webControl.setPosition(contentPane.getAbsoluteX(), contentPane.getAbsoluteY(), contentPane.getWidth(), contentPane.getHeight());
			m_webControl.setVisible(true);
			// Commands are created on each show and only when a web control exists;
			// updateMenuCommands relies on m_forward having been set here.
			initMenuCommands();
		}
	}		
	 
	@Override
	public synchronized void onHideScreen()
	{
		if(m_webControl != null)
		{
			m_webControl.setListener(null);
			m_webControl.setVisible(false);
		}
		// Hands the more-info flag back to the app, so a 100104 command seen earlier makes this
		// false.
		Polaris.m_app.setUseReportUrlMoreInfo(m_useReportUrlMoreInfo);
		super.onHideScreen();
	}
	 
	@Override
    public void layoutContainer()
    {
		super.layoutContainer();  
		if(m_webControl != null)
		{
			Container contentPane = getContentPane();
			m_webControl.setPosition(contentPane.getAbsoluteX(), contentPane.getAbsoluteY(), contentPane.getWidth(), contentPane.getHeight());
		}
    }
	
	public void initMenuCommands()
	{
		m_stopCommand = new TMCommand(Translator.getText(382),1008,Images.getImage("/i/menus/mi_stopbrowser.png"),this);
		m_refreshCommand = new TMCommand(Translator.getText(739),1007,Images.getImage("/i/menus/mi_refresh.png"),this);
		// The toggle switches between stop and refresh; doRun sets its state to false while a page
		// loads and to true when loading ends.
		m_toggleRefreshCommand = new TMToggleCommand(1009,m_stopCommand,m_refreshCommand);
		m_navigator = new Command(Translator.getText(1416),Images.getImage("/i/menus/mi_done.png"),1010);
		m_forward = new TMCommand(Translator.getText(12),1011,Images.getImage("/i/menus/mi_forward.png"),this);
		m_openInBrowser = new Command(Translator.getText(126),Images.getImage("/i/menus/mi_openbrowser.png"),1012);
		addCommand( m_toggleRefreshCommand );
		m_toggleRefreshCommand.setCurrentState(false);
		addCommand( m_navigator );
		addCommand( m_forward );
		addCommand( m_openInBrowser );
	}

	public void updateMenuCommands()
	{
		m_forward.setEnabled(m_webControl.canGoForward());
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Clearing the flag before the superclass handles the event makes sure onHideScreen passes
		// false on if that command leads to hiding.
		if (evt.getCommand().getId()==100104)
		{
			m_useReportUrlMoreInfo = false;
		}
		
		super.actionPerformed(evt);
		
		// Only events the superclass left unconsumed are handled here, and each of them is then
		// consumed, whatever its id.
		if( !evt.isConsumed() )
		{
			switch(evt.getCommand().getId())
			{
			// Ids 1007 to 1012 come from commands built only when the web control is non-null, so
			// these cases call it without checking.
			case      1007:
				m_webControl.refresh();
				break;
			case      1008:
				m_webControl.stop();
				break;
			case      1010:
				ScreenManager.pop(true);
				break;
			case      1011:
				if(m_webControl.canGoForward())
				{
					m_webControl.goForward();
				}
				break;
			case      1012:
		    	  m_app.m_sysServices.makeURLConnection(m_url, Translator.getText(748));
			    break;
			case	  1013:
				// back navigates the page history first, then leaves the screen
				if(m_webControl != null && m_webControl.canGoBack())
				{
					m_webControl.goBack();
				}
				else
				{
					ScreenManager.pop(true);
				}
				break;
			}
			evt.consume();
		}
	}
	
	@Override
	public void pageStatus(int status)
	{
		// Boxes the status and hands it to job 0, which runs in doRun.
		m_app.callSeriallySafe(new TMRunnable(0, this, new Integer(status)));
	}
	
	@Override
	public void onTitleChanged(String title)
	{
		m_app.callSeriallySafe(new TMRunnable(1, this, title));
	}

	/**
	 * Job 0 triggers menu action 1002 and then updates the spinner by status: 0 adds and starts
	 * it, and 1 or 2 stops and removes it. Other status values only refresh the forward command's
	 * enabled state. Job 1 applies a page title.
	 */
	public void doRun(int id, Object refData)
	{
		switch(id)
		{
		case 0:
			ISysServices ss = sysServices();
			if(ss != null) ss.doMenuAction(1002);
			switch(((Integer)refData).intValue())
			{
			case 0:
				// A repeated status 0 would otherwise add the spinner twice.
				if(!m_titleContainer.contains(m_loadingAnimation))
				{
					m_titleContainer.addComponent(BorderLayout.EAST, m_loadingAnimation);
				}
				m_titleContainer.revalidate();
				m_loadingAnimation.startAnimation(true);
				m_toggleRefreshCommand.setCurrentState(false);
				break;
			case 1:
			case 2:
				m_loadingAnimation.stopAnimation();
				m_titleContainer.removeComponent(m_loadingAnimation);
				m_titleContainer.revalidate();
				m_toggleRefreshCommand.setCurrentState(true);
				break;
			}
			updateMenuCommands();
			break;
		case 1:
			// the page title is shown only when no explicit title was given
			if(m_title == null || m_title.length()==0)
			{
				m_titleLabel.setText(refData != null ? (String)refData : "");		
			}
			break;
		}
	}

	@Override
	public void onPop()
	{
		// Clearing history means the next show cannot go back into pages from an earlier visit.
		if(m_webControl != null)
		{
			m_webControl.clearHistory();
		}
	}

	@Override
	public void onReportUrlAudit()
	{
		// Only a non-empty report URL is passed to the app.
		String reportUrl = m_location.getReportUrl();
		if (reportUrl!=null && reportUrl.length()>0)
			Polaris.m_app.reportUrlAudit(reportUrl,m_location);		
	}

	@Override
	public synchronized void setReportUrl(String url)
	{
		m_location.setReportUrl(url);
	}

	
}
