/*
 * Builds and runs the community entry screen. It shows an e-mail field with register and sign-in
 * buttons, and can also show a skip button and a checkbox for showing reports on the map. The
 * content is built lazily on the first show, using the flags passed then, and later shows reuse
 * it. For register and sign-in, actionPerformed first stores the checkbox state in AppSettings. It
 * then hands the trimmed e-mail to the sign-in screen, or makes itself the owner of the register
 * screen, which reads the e-mail back through getUserEmail. Popping the screen saves the checkbox
 * and sends an audit report if the user is not connected to the community.
 */
package inca.app.gui.touch.screens.community;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.CommunityHandler;
import inca.app.storage.AppSettings;
import inca.engines.reporting.DynamicReport;

public class CommunityOpeningScreen extends BaseScreen {

	private TMTextField m_EmailField;
	/**
	 * Stays null unless the first show passed showShowOnMapCB as true, so checkShowTipsAndUpdate
	 * and saveSettings test for null and then skip all settings handling.
	 */
	private CheckBoxTouch m_reportsOnMapCheckBox = null;
	/**
	 * Set before init runs, so the content is built once. The flags given to any later show call
	 * have no effect.
	 */
	private boolean m_screenWasBuild = false;
    public CommunityOpeningScreen() {
		super(Polaris.m_app, 582);
		m_bAddBackToHomeCommand = false;
    }
	
	/**
	 * Creates a fresh scrollable content pane and fills it top to bottom. The skip section and the
	 * map checkbox are appended only when their flags are true.
	 */
	private void init(boolean showSkip, boolean showShowOnMapCB){
		
    	CommunityHandler.getInstance().setTouchHeader(this);
    	
		ScrollableContainer contentPane = new ScrollableContainer(new BorderLayout(), true);
		
		setContentPane(contentPane);
		
        setUIID("CommunityScreen");
        contentPane.setUIID("CommunityScreen");
        contentPane.setScrollable(true);
        contentPane.setIsScrollVisible(true);
        contentPane.setSmoothScrolling(true);
        contentPane.setScrollableX(false);

        Container centralComponent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        // RTL interfaces get the mirrored body style. The same choice is made on the register
        // screen.
        centralComponent.setUIID(Polaris.getInstance().isUiRTL() ? "CommunitySignInBodyContRTL" : "CommunitySignInBodyCont");
        contentPane.addComponent("Center", centralComponent);
        
    	TMTextArea communityDesc = new TMTextArea(Translator.getText(292));
    	
    	communityDesc.setUIID("CommunityDescriptionText");
    	centralComponent.addComponent(communityDesc);
    	
        TMLabel communitySubHeader = new TMLabel(Translator.getText(418));
        communitySubHeader.setUIID("CommunitySubHeaderLabel");
        centralComponent.addComponent(communitySubHeader);
        
        TMLabel userNameTitel =new TMLabel(Translator.getText(1175));
        userNameTitel.setUIID("CommunityUserNamePWDTitel");
        centralComponent.addComponent(userNameTitel);
        
        // m_EmailField exists only after init, so actionPerformed and getUserEmail rely on show
        // having run first.
        m_EmailField = createTextField();
        m_EmailField.setInputModeLowerCase();
        centralComponent.addComponent(m_EmailField);
        
        TMLabel registerLable = new TMLabel(Translator.getText(214));
        // Command id 1008 with this screen as listener routes presses to the register branch of
        // actionPerformed.
        ExTouchButton registerBtn = new ExTouchButton(new Command("",1008), this , "CommunityRegisterButton");
        registerBtn.setFocusable(true);
        registerBtn.setLayout(new ExtBorderLayout());
        registerBtn.addComponent("CenterToDisplay", registerLable);
        registerLable.setUIID("CommunityButtonText2");
        centralComponent.addComponent(registerBtn);
        
        TMLabel signInTitle = new TMLabel(Translator.getText(628));
        signInTitle.setUIID("CommunitySubHeaderLabel");
        centralComponent.addComponent(signInTitle);
        
        TMLabel signInLable = new TMLabel(Translator.getText(847));
        // Command id 1007 routes to the sign-in branch of actionPerformed.
        ExTouchButton signInBtn = new ExTouchButton(new Command("",1007), this, "CommunitySignInButton");
        signInBtn.setLayout(new ExtBorderLayout());
        signInBtn.setFocusable(true);
        signInBtn.addComponent("CenterToDisplay", signInLable);
        signInLable.setUIID("CommunityButtonText");
        centralComponent.addComponent(signInBtn);
        
        if(showSkip){
        	TMLabel skipTitel = new TMLabel(Translator.getText(1019));
        	skipTitel.setUIID("CommunitySubHeaderLabel");
        	centralComponent.addComponent(skipTitel);
        	
        	TMLabel skipLable = new TMLabel(Translator.getText(561));
        	// Command id 1010 routes to the skip branch. The button reuses the sign-in button
        	// style.
        	ExTouchButton skipBtn = new ExTouchButton(new Command("",1010), this, "CommunitySignInButton");
        	skipBtn.setFocusable(true);
        	skipBtn.setLayout(new ExtBorderLayout());
        	skipBtn.addComponent("CenterToDisplay", skipLable);
        	skipLable.setUIID("CommunityButtonText");
        	centralComponent.addComponent(skipBtn);
        	
        }
        if(showShowOnMapCB){
	        TMLabel showReportCBTitle = new TMLabel(Translator.getText(31));
	        showReportCBTitle.setUIID("CommunitySubHeaderLabel");
	        centralComponent.addComponent(showReportCBTitle);
	        // The checkbox starts from the stored setting, so reopening the app shows the last
	        // saved choice.
	        m_reportsOnMapCheckBox = createChkBox(Translator.getText(842), AppSettings.getCommunityShowReportsOnMap());
	        centralComponent.addComponent(m_reportsOnMapCheckBox);
        }
    }
    
	private static CheckBoxTouch createChkBox(String text, boolean selectBit){
  	  	CheckBoxTouch checkBox =  new CheckBoxTouch("CommunityScreenChkBox");
        checkBox.setFocusable(true);
        checkBox.setText(text,1);
        checkBox.setChecked(selectBit);
        return checkBox;
	}
 
   @Override
	public void show() {
	   // A plain show, when it is the first one, builds the screen without the skip button and
	   // without the map checkbox.
	   show(false,false);
	}
   
   // The screen content is built once, on the first show
   public void show(boolean showSkip, boolean showShowOnMapCB) {
	   if(!m_screenWasBuild){
		   m_screenWasBuild = true;
		   init(showSkip,showShowOnMapCB);
	   }
	   // The base show runs on every call, whether or not content was just built.
	   super.show();
   }
   
   public TMTextField createTextField(){
        TMTextField ret = new TMTextField();
        ret.setUseEllipsisAttEndOfText(false);
        ret.setDisplayInputMode(false);
        ret.setUIID("CommunityUserNamePWDTF");
        return ret;
    }
    
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Events already consumed elsewhere are ignored.
		if(evt.isConsumed()) return;
		CommunitySignInScreen_B signInScreen;
		int cmdId = evt.getCommand().getId();
		String email = m_EmailField.getText().trim();

		switch(cmdId){
			case 1007: 
				// Stores the checkbox choice before navigating away to the sign-in screen.
				checkShowTipsAndUpdate();
				signInScreen = (CommunitySignInScreen_B)m_app.getScreen(604);
				signInScreen.show(email); 
				break;
			case 1008: 
				checkShowTipsAndUpdate(); 
				CommunityRegisterScreen registerScreen = (CommunityRegisterScreen)m_app.getScreen(583);
				// Owner is set before show so the register screen can copy this e-mail on its
				// first show.
				registerScreen.setOwner(this);
				registerScreen.show();
				break;
			case 1010: 
				// Skip leaves by popping the current screen through ScreenManager.
				ScreenManager.pop(true); 
				break;
		}
	}
	
	/**
	 * Does nothing without the checkbox. Checked stores true. Unchecked stores false and, if the
	 * user is not connected, also sends an audit report with parameter 600 set to "11".
	 */
	private void checkShowTipsAndUpdate(){
		if(m_reportsOnMapCheckBox!=null){
			if(m_reportsOnMapCheckBox.isChecked()){
				AppSettings.setCommunityShowReportsOnMap(true);
			}
			else{
				AppSettings.setCommunityShowReportsOnMap(false);
	            if(!CommunityHandler.getInstance().isUserConnectedToCommunity()){
	                DynamicReport report = new DynamicReport(11, 0);
	                report.addReportParam(600,"11");
	                CommunityHandler.getInstance().sendAuditReport(report);
	            }
			}
		}
	}

	/**
	 * Returns the text untrimmed, unlike the value actionPerformed passes on.
	 */
	public String getUserEmail(){
		return m_EmailField.getText();
	}

	@Override
	public void onPop(){
		// The checkbox is saved first so the setting is kept even when no audit report is sent.
		// Leaving while not connected reports parameter 600 as "2".
		saveSettings();
        if(!CommunityHandler.getInstance().isUserConnectedToCommunity()){
            DynamicReport report = new DynamicReport(11, 0);
            report.addReportParam(600,"2");
            CommunityHandler.getInstance().sendAuditReport(report);
        }
		super.onPop();
	}
	private void saveSettings(){
		if(m_reportsOnMapCheckBox != null){
			// Writes only when the stored value differs from the checkbox.
			if(AppSettings.getCommunityShowReportsOnMap() != m_reportsOnMapCheckBox.isChecked()){
				AppSettings.setCommunityShowReportsOnMap(m_reportsOnMapCheckBox.isChecked());
			}
		}
	}

}
