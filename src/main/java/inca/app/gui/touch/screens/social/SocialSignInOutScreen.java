/*
 * Builds a sign-in form with username and password fields, a checkbox and a sign-in button. In
 * portrait or on small devices the controls are stacked vertically; otherwise labels sit beside
 * their fields in rows. show() builds the form through init(), and sizeChanged rebuilds it only
 * when the portrait/landscape classification flips. init() carries the typed text and the checkbox
 * state from the old controls into the new ones, so a rotation keeps the user's input. The sign-in
 * command sends the current field values and checkbox state to TwitterHandler, and command 1001
 * removes the screen.
 */
package inca.app.gui.touch.screens.social;

import bradavik.common.DeviceConst;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.TwitterHandler;

public class SocialSignInOutScreen extends BaseScreen
{
	private TMTextField			m_usernameField;
	private TMTextField			m_passwordField;
	private CheckBoxTouch		m_checkBox;
	private ScrollableContainer	m_centralComponent;
	/**
	 * Orientation the current form was built for; sizeChanged compares against it to decide
	 * whether to rebuild.
	 */
	private boolean				m_isPortrait;
	
	public SocialSignInOutScreen()
	{
		super(Polaris.m_app, 569);
	}
	
	private void init()
	{
		// Small devices always get the portrait layout, whatever the display's actual shape.
		m_isPortrait = isPortraitDisplay() || DeviceConst.IS_SMALL_DEVICE;
		
		setTitle(Translator.getText(1614), AScreen.BACK_COMMAND);
		m_centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
		// The scroll container becomes the whole content pane, so the disclaimer, fields and
		// button all scroll together vertically.
		setContentPane(m_centralComponent);
		setUIID("TwitterScreen");
		m_centralComponent.setUIID("TwitterBodyContainer");
		m_centralComponent.setScrollable(true);
		m_centralComponent.setIsScrollVisible(true);
		m_centralComponent.setSmoothScrolling(true);
		m_centralComponent.setScrollableX(false);
		
		TMTextArea signInTextArea = new TMTextArea(Translator.getText(1202));
		signInTextArea.setEditable(false);
		signInTextArea.setUIID("TwitterSignInDisclaimerTextArea");
		signInTextArea.setConstraint(6);
		m_centralComponent.addComponent(signInTextArea);
		
		// These reads must come before the fields are recreated below. On a rebuild they copy what
		// the user typed into the new controls; on the first build the fields are null, so text
		// starts empty and the checkbox starts checked.
		String usernameText = "";
		if (m_usernameField != null)
		{
			usernameText = m_usernameField.getText();
		}
		
		String passText = "";
		if (m_passwordField != null)
		{
			passText = m_passwordField.getText();
		}
		
		boolean checkBtnState = true;
		if (m_checkBox != null)
		{
			checkBtnState = m_checkBox.isChecked();
		}
		
		// Portrait stacks each label above its field. The landscape branch puts the label WEST and
		// the field EAST in BorderLayout rows, limits fields to 12 columns, and places the
		// checkbox beside the button.
		if (m_isPortrait)
		{
			Container usernameContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
			usernameContainer.setUIID("TwitterSignInUsernameContainer");
			TMLabel usernameLabel = new TMLabel();
			usernameLabel.setText(Translator.getText(1246));
			usernameLabel.setUIID("TwitterBoldTextLabel");
			usernameContainer.addComponent(usernameLabel);
			m_usernameField = new TMTextField(usernameText);
			m_usernameField.setUseEllipsisAttEndOfText(false);
			m_usernameField.setDisplayInputMode(false);
			usernameContainer.addComponent(m_usernameField);
			m_centralComponent.addComponent(usernameContainer);
			
			Container passwdContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
			passwdContainer.setUIID("TwitterSignInPasswdContainer");
			TMLabel passwordLabel = new TMLabel();
			passwordLabel.setText(Translator.getText(1653));
			passwordLabel.setUIID("TwitterBoldTextLabel");
			passwdContainer.addComponent(passwordLabel);
			m_passwordField = new TMTextField(passText);
			// Only the portrait password field is switched to lower-case input mode.
			m_passwordField.setInputModeLowerCase();
			m_passwordField.setUseEllipsisAttEndOfText(false);
			m_passwordField.setDisplayInputMode(false);
			passwdContainer.addComponent(m_passwordField);
			m_centralComponent.addComponent(passwdContainer);
			
			Container chckBoxContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
			chckBoxContainer.setUIID("TwitterChckBoxContainer");
			m_checkBox = new CheckBoxTouch("TwitterProfileScreenCheckbox");
			m_checkBox.setText(Translator.getText(1), 1);
			m_checkBox.setChecked(checkBtnState);
			chckBoxContainer.addComponent(m_checkBox);
			m_centralComponent.addComponent(chckBoxContainer);
			
			// Command id 1007 is the sign-in action that actionPerformed handles.
			ExTouchButton touchBtn = new ExTouchButton((new Command(null, 1007)), this,
					"TwitterSignInBtn");
			touchBtn.setText(2, Translator.getText(1247), 1, 4);
			m_centralComponent.addComponent(touchBtn);
		}
		else
		{
			Container usernameContainer = new Container(new BorderLayout());
			usernameContainer.setUIID("TwitterSignInUsernameContainerLandscape");
			TMLabel usernameLabel = new TMLabel();
			usernameLabel.setText(Translator.getText(1246));
			usernameLabel.setUIID("TwitterBoldTextLabel");
			usernameContainer.addComponent(BorderLayout.WEST, usernameLabel);
			m_usernameField = new TMTextField(usernameText);
			m_usernameField.setUseEllipsisAttEndOfText(false);
			m_usernameField.setDisplayInputMode(false);
			m_usernameField.setColumns(12);
			usernameContainer.addComponent(BorderLayout.EAST, m_usernameField);
			m_centralComponent.addComponent(usernameContainer);
			
			Container passwdContainer = new Container(new BorderLayout());
			passwdContainer.setUIID("TwitterSignInPasswdContainerLandscape");
			TMLabel passwordLabel = new TMLabel();
			passwordLabel.setText(Translator.getText(1653));
			passwordLabel.setUIID("TwitterBoldTextLabel");
			passwdContainer.addComponent(BorderLayout.WEST, passwordLabel);
			m_passwordField = new TMTextField(passText);
			m_passwordField.setUseEllipsisAttEndOfText(false);
			m_passwordField.setDisplayInputMode(false);
			m_passwordField.setColumns(12);
			passwdContainer.addComponent(BorderLayout.EAST, m_passwordField);
			m_centralComponent.addComponent(passwdContainer);
			
			Container chckBoxContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
			chckBoxContainer.setUIID("TwitterChckBoxContainerLandscape");
			m_checkBox = new CheckBoxTouch("TwitterProfileScreenCheckbox");
			m_checkBox.setText(2, Translator.getText(1), 1, 1);
			m_checkBox.setChecked(checkBtnState);
			chckBoxContainer.addComponent(m_checkBox);
			
			Container buttonContainer = new Container(new BoxLayout(BoxLayout.X_AXIS));
			buttonContainer.setUIID("TwitterBtnContainer");
			ExTouchButton touchBtn = new ExTouchButton((new Command(null, 1007)), this,
					"TwitterSignInBtnLandscape");
			touchBtn.setText(2, Translator.getText(1247), 1, 4);
			buttonContainer.addComponent(touchBtn);
			
			// The checkbox takes the CENTER so it fills the remaining width, while the button sits
			// on the EAST edge.
			Container bottomContainer = new Container(new BorderLayout());
			bottomContainer.addComponent(BorderLayout.EAST, buttonContainer);
			bottomContainer.addComponent(BorderLayout.CENTER, chckBoxContainer);
			m_centralComponent.addComponent(bottomContainer);
		}
	}
	
	/**
	 * Runs the base handling first, then rebuilds only if the portrait/landscape classification
	 * changed; for example, rotating a small device never rebuilds, since it always counts as
	 * portrait.
	 */
	public void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);
		boolean isPortrait = isPortraitDisplay() || DeviceConst.IS_SMALL_DEVICE;
		
		if (m_isPortrait != isPortrait)
		{
			// Detaches and empties the old container before init() builds a new one; the field
			// references still point at the old controls, so init() can read their values.
			this.removeComponent(m_centralComponent);
			m_centralComponent.removeAll();
			init();
		}
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		
		if (!evt.isConsumed())
		{
			int cmdId = evt.getCommand().getId();
			
			switch (cmdId)
			{
				// Reads the fields at click time, so whichever layout is current supplies the
				// username, password and checkbox state.
				case 1007:
					TwitterHandler.getInstance().logInToTwitter(true, m_usernameField.getText(),
							m_passwordField.getText(), m_checkBox.isChecked());
					evt.consume();
					break;
				case 1001:
					// Removes this screen from the screen stack.
					ScreenManager.removeScreen(this, true);
					evt.consume();
					break;
			}
		}
	}
	
	/**
	 * init() must run before super.show() so the form exists when the screen appears.
	 */
	public void show()
	{
		init();
		super.show();
	}
}
