/*
 * Builds and handles the community registration form: e-mail, nickname, password, password
 * confirmation, a checkbox allowing e-mails, and a register button. The whole form is built once
 * in the constructor. The first time the screen is shown, it copies the e-mail typed on the
 * opening screen that setOwner recorded. Pressing register sends the fields, the default avatar
 * attributes and the checkbox state to CommunityHandler.register, and passes the returned flags to
 * changeFieldsStyle. Popping the screen while not connected sends an audit report.
 */
package inca.app.gui.touch.screens.community;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.events.DialogListener;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.CommunityHandler;
import inca.engines.reporting.DynamicReport;

public class CommunityRegisterScreen extends BaseScreen implements SelectionListener, DialogListener{
	private Container m_centralComponent;
	private TMTextField m_EmailField;
	private CheckBoxTouch m_allowSendEmailCheckBox;
	private TMTextField m_nickNameField;
	private TMTextField m_passwordField;
	private TMTextField m_passwordConfirmField;
	/**
	 * Set by CommunityOpeningScreen just before it shows this screen. While null, no e-mail is
	 * copied.
	 */
	private CommunityOpeningScreen m_owner = null;
	/**
	 * Makes the e-mail copy happen once, so later shows keep whatever the user typed here.
	 */
	private boolean m_TFInputWasUpdated = false;
	/**
	 * When non-null, onShowScreen focuses it and then clears it, so it takes effect on a single
	 * show.
	 */
	private Component m_lastFocosedComponenet = null;
	public CommunityRegisterScreen() {
		super(Polaris.m_app, 583);
		m_bAddBackToHomeCommand = false;
		// Built in the constructor, unlike the opening screen, so every field exists before any
		// show or event.
		init();
	}
	private void init(){
		
    	CommunityHandler.getInstance().setTouchHeader(this);
		ScrollableContainer contentPane = new ScrollableContainer(new BorderLayout(), true);
        
        m_centralComponent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        m_centralComponent.setUIID(Polaris.getInstance().isUiRTL() ? "CommunitySignInBodyContRTL" : "CommunitySignInBodyCont");
        contentPane.addComponent("Center", m_centralComponent);
		
		setContentPane(contentPane);
        contentPane.setUIID("CommunityScreen");
		setUIID("CommunityScreen");
		
	    // Here scrolling is set on the central container, not on the content pane as the opening
	    // screen does.
	    m_centralComponent.setScrollable(true);
	    m_centralComponent.setIsScrollVisible(true);
	    m_centralComponent.setSmoothScrolling(true);
	    m_centralComponent.setScrollableX(false);
        
	    
	    TMLabel communitySubHeader = new TMLabel(Translator.getText(196));
        communitySubHeader.setUIID("CommunitySubHeaderLabel");
        m_centralComponent.addComponent(communitySubHeader);

        TMLabel regDesc = new TMLabel(Translator.getText(845));
        regDesc.setUIID("CommunityDescriptionText");
        m_centralComponent.addComponent(regDesc);
        
        TMLabel userNameTitel = createTitle(Translator.getText(1175));
        m_centralComponent.addComponent(userNameTitel);
        
        m_EmailField = createTextField();
        m_EmailField.setInputModeLowerCase();
        m_centralComponent.addComponent(m_EmailField);
        
        TMLabel nickNameTitel = createTitle(Translator.getText(972));
        m_centralComponent.addComponent(nickNameTitel);
        
        m_nickNameField = createTextField();
        m_centralComponent.addComponent(m_nickNameField);

        
        TMLabel PWDTitel =createTitle(Translator.getText(872));
        m_centralComponent.addComponent(PWDTitel);

        m_passwordField =  createTextField();
        m_passwordField.setInputModeLowerCase();
        m_centralComponent.addComponent(m_passwordField);
        
        TMLabel PWDConfirmTitel = createTitle(Translator.getText(1768));
        m_centralComponent.addComponent(PWDConfirmTitel);
        
        m_passwordConfirmField = createTextField();
        m_passwordConfirmField.setInputModeLowerCase();
        m_centralComponent.addComponent(m_passwordConfirmField);

        boolean deviceWP7 = false;
		Container disclaimerCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        m_allowSendEmailCheckBox = createChkBox(Translator.getText(787),false);
        disclaimerCont.addComponent(m_allowSendEmailCheckBox);
        m_centralComponent.addComponent(disclaimerCont);

        TMLabel registerLabel = new TMLabel(Translator.getText(214));
        // Id 1007 is also used on the opening screen, but each screen listens to its own buttons,
        // so here it means register.
        ExTouchButton registerBtn = new ExTouchButton(new Command("",1007), this, "CommunityRegisterButton");
        registerBtn.setLayout(new ExtBorderLayout());
        registerBtn.setFocusable(true);
        registerBtn.addComponent("CenterToDisplay", registerLabel);
        registerLabel.setUIID("CommunityButtonText2");
        Container centralizationContainer;
        // deviceWP7 is set to false just above, so the else branch runs and the button sits in the
        // Center of an ExtBorderLayout container.
        if(deviceWP7){
            centralizationContainer = new Container(new GridLayout(1,2));
            centralizationContainer.addComponent(registerBtn);
        }
        else{
            centralizationContainer = new Container(new ExtBorderLayout());
            centralizationContainer.addComponent("Center", registerBtn);
        }
        m_centralComponent.addComponent(centralizationContainer);
	}
	
	/**
	 * Same as the opening screen's checkbox factory, except it passes 2 rather than 1 as the
	 * second argument to setText, and it is public.
	 */
	public static CheckBoxTouch createChkBox(String text, boolean selectBit){
  	  	CheckBoxTouch checkBox =  new CheckBoxTouch("CommunityScreenChkBox");
        checkBox.setFocusable(true);
        checkBox.setText(text,2);
        checkBox.setChecked(selectBit);
        return checkBox;
	}
	
	private TMLabel createTitle(String text){
        TMLabel ret =new TMLabel(text);
        ret.setUIID("CommunityUserNamePWDTitel");
        return ret;
	}

	public void setOwner(CommunityOpeningScreen owner){
		m_owner =  owner;
	}
	public TMTextField createTextField(){
        TMTextField ret = new TMTextField();
        ret.setUseEllipsisAttEndOfText(false);
        ret.setDisplayInputMode(false);
        ret.setUIID("CommunityUserNamePWDTF");
        return ret;
    }

    // Takes over the e-mail typed on the opening screen the first time this screen is shown
    @Override
    public void onShowScreen(){
    	// Copies only when an owner exists and no copy has happened yet. The owner's text is taken
    	// untrimmed.
    	if(m_owner!=null && !m_TFInputWasUpdated){
    		m_TFInputWasUpdated = true;
    		m_EmailField.setText(m_owner.getUserEmail());
    	}
    	if(m_lastFocosedComponenet != null){
    		setFocused(m_lastFocosedComponenet);
    		m_lastFocosedComponenet = null;
    	}

        super.onShowScreen();
    }
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		if(evt.isConsumed()) return;
		CommunityHandler handler=  CommunityHandler.getInstance();
		int cmdId = evt.getCommand().getId();

		switch(cmdId){
			case 1007: 
				// Only the e-mail is trimmed; nickname and passwords go through exactly as typed.
				// The handler returns a boolean array that is handed to changeFieldsStyle.
				boolean [] validUserInput = handler.register(m_EmailField.getText().trim(), m_nickNameField.getText(), m_passwordField.getText(), m_passwordConfirmField.getText(),
						handler.getDefaultAvatarAttributes(), true, m_allowSendEmailCheckBox.isChecked());
				changeFieldsStyle(validUserInput);
				break;
		}
	}

	private void changeFieldsStyle(boolean [] validUserInput){
	}
	
	@Override
	public void dialogClosed(TMDialog dialog, Command command) {
		
	}
	@Override
	public void dialogOpened(TMDialog dialog) {
		
	}
	@Override
	public void selectionChanged(int oldSelected, int newSelected) {
		
	}
	
	@Override
	public void onPop(){
		// Leaving this screen while not connected reports parameter 600 as "1", which differs from
		// the values the opening screen sends.
		if(!CommunityHandler.getInstance().isUserConnectedToCommunity()){
			DynamicReport report = new DynamicReport(11, 0);
			report.addReportParam(600,"1");
			CommunityHandler.getInstance().sendAuditReport(report);
		}
		super.onPop();
	}


}
