/*
 * Shows the community profile area as a vertically scrolling column of two buttons, sign out and
 * settings. Each button carries a command id that actionPerformed maps to a CommunityHandler call,
 * and every handled command is consumed. CommunityHandler sets the header before the content pane
 * is built.
 */
package inca.app.gui.touch.screens.community;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.CommunityHandler;

public class CommunityMyProfilesScreen extends BaseScreen {
	private ScrollableContainer m_centralComponent;

	/**
	 * Constructor.
	 */
	public CommunityMyProfilesScreen() {
		// Uses the static app instance and window id 586.
		super(Polaris.m_app, 586);

		init();
	}

	/**
	 * Builds the screen content.
	 */
	private void init() {
		
		CommunityHandler.getInstance().setTouchHeader(this);
		
		m_centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
		setContentPane(m_centralComponent);
		
		setUIID("CommunityScreen");
		// The body style depends on whether the UI is right-to-left.
		m_centralComponent.setUIID((Polaris.getInstance().isUiRTL()) ? "CommunitySignInBodyContRTL" : "CommunitySignInBodyCont");

		m_centralComponent.setScrollable(true);
		m_centralComponent.setIsScrollVisible(true);
		m_centralComponent.setSmoothScrolling(true);
		// Scrolls vertically only.
		m_centralComponent.setScrollableX(false);
		
		// SIGN OUT BUTTON		
		TMLabel signOutLabel = new TMLabel(Translator.getText(869));
		// The button text sits in a separate label at the ExtBorderLayout "CenterToDisplay"
		// position; the command name is empty, and only its id 1009 is matched later.
		ExTouchButton signOutBtn = new ExTouchButton(new Command("", 1009), this, "CommunitySignInButton");
		signOutBtn.setLayout(new ExtBorderLayout());
		signOutBtn.addComponent("CenterToDisplay", signOutLabel);
		signOutLabel.setUIID("CommunityButtonText");
		m_centralComponent.addComponent(signOutBtn);	
		
		// SETTINGS BUTTON
		TMLabel settingsLabel = new TMLabel(Translator.getText(1550));
		ExTouchButton settingsBtn = new ExTouchButton(new Command("", 1008), this, "CommunitySignInButton");
		settingsBtn.setLayout(new ExtBorderLayout());
		settingsBtn.addComponent("CenterToDisplay", settingsLabel);
		settingsLabel.setUIID("CommunityButtonText");
		m_centralComponent.addComponent(settingsBtn);		
	}
	
	/**
	 * Overrides BaseScreen's handler without calling it, so ids other than 1007, 1008 and 1009
	 * reach neither the superclass nor CommonCommands.
	 */
	public void actionPerformed(ActionEvent ae) {
		if(!ae.isConsumed()) {
			int commandId = ae.getCommand().getId();
			
			switch(commandId) {
				case 1007: {
					// 1007 opens the community opening screen with both flags false.
					CommunityHandler.getInstance().openCommunityOpeningScreen(false, false);
					ae.consume();
					break;
				}
				case 1008: {
					CommunityHandler.getInstance().openCommunitySettingsScreen();
					ae.consume();
					break;
				}
				case 1009: {
					// 1009, from the sign-out button, shows a sign-out popup rather than signing
					// out directly.
					CommunityHandler.getInstance().createSignOutPopup();
					ae.consume();
					break;
				}
			}
		}
	}
	
}
