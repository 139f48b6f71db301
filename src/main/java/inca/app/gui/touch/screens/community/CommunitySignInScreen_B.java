/*
 * Builds a community sign-in form on the first show() and sends its button presses to the shared
 * CommunityHandler. show(String) may create the email field before the first build, and init()
 * then reuses that field instead of making a new one. Command 1007 (sign in) and command 1009
 * (forgot password) both read the email and password fields. Leaving the screen while the user is
 * not connected sends an audit report.
 */
package inca.app.gui.touch.screens.community;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.CommunityHandler;
import inca.engines.reporting.DynamicReport;

public class CommunitySignInScreen_B extends BaseScreen
{
	private TMTextField m_EmailField;
	private TMTextField m_passwordField;
	/**
	 * Makes show() call init() only once for each instance, so the component tree is built a
	 * single time.
	 */
	private boolean m_screenWasBuild = false;

	public CommunitySignInScreen_B()
	{
		super(Polaris.m_app , 582);
		m_bAddBackToHomeCommand = false;
	}

	/**
	 * Lays out a vertically scrolling pane with a box column of widgets: sub-header, email title
	 * and field, password title and field, then a row holding the two buttons.
	 */
	private void init()
	{
		CommunityHandler communityHandler = CommunityHandler.getInstance();
		communityHandler.setTouchHeader(this);

		ScrollableContainer contentPane = new ScrollableContainer(new BorderLayout() ,true);
		setContentPane(contentPane);
		setUIID("CommunityScreen");
		contentPane.setUIID("CommunityScreen");
		contentPane.setScrollable(true);
		contentPane.setIsScrollVisible(true);
		contentPane.setSmoothScrolling(true);
		// Horizontal scrolling is off, so wide content is laid out within the screen width.
		contentPane.setScrollableX(false);

		Container centralComponent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		centralComponent.setUIID(Polaris.getInstance().isUiRTL() ? "CommunitySignInBodyContRTL" : "CommunitySignInBodyCont");
		contentPane.addComponent(BorderLayout.CENTER, centralComponent);

		TMLabel communitySubHeader = new TMLabel(Translator.getText(27));
		communitySubHeader.setUIID("CommunitySubHeaderLabel2");
		centralComponent.addComponent(communitySubHeader);

		TMLabel userNameTitel = createTitle(Translator.getText(1746));
		centralComponent.addComponent(userNameTitel);

		// On the first build a field already made by show(String) is kept, so the email text
		// passed in there appears in the form.
		if (m_EmailField == null)
		{
			m_EmailField = createTextField();
			m_EmailField.setInputModeLowerCase();
		}
		centralComponent.addComponent(m_EmailField);

		TMLabel PWDTitel = createTitle(Translator.getText(1453));
		centralComponent.addComponent(PWDTitel);

		m_passwordField = createTextField();
		m_passwordField.setInputModeLowerCase();


		centralComponent.addComponent(m_passwordField);

		// forgot password command
		ExTouchButton forgotPasswordBtn = new ExTouchButton(new Command("",1009), this ,"CommunityRorgotPWDButton");
		forgotPasswordBtn.setFocusable(true);
		forgotPasswordBtn.setText(3, Translator.getText(198), 1);


		Container buttonsCont = new Container(new BorderLayout());
		buttonsCont.setUIID("CommunitySignInButtonCont");

		// Because this flag is fixed at false, the else branch below always runs: sign-in sits
		// EAST in buttonsCont and forgot-password sits WEST.
		boolean deviceWP7 = false;
		buttonsCont.addComponent(BorderLayout.WEST ,forgotPasswordBtn);
		centralComponent.addComponent(buttonsCont);

		TMLabel signInLable = new TMLabel(Translator.getText(989));

		// sign in command
		ExTouchButton signInBtn = new ExTouchButton(new Command("",1007), this ,"CommunitySignInButtonB");
		signInBtn.setLayout(new ExtBorderLayout());
		signInBtn.setFocusable(true);
		signInBtn.addComponent("CenterToDisplay", signInLable);
		signInLable.setUIID("CommunityButtonText2");
		if(deviceWP7)
		{
			Container centralizationContainer = new Container(new GridLayout(1,2));
			centralizationContainer.addComponent(signInBtn);
			centralComponent.addComponent(centralizationContainer);
		}
		else
		{
			buttonsCont.addComponent(BorderLayout.EAST ,signInBtn);
		}



	}

	/**
	 * Replaces the email field with a fresh one holding the given text, then shows the screen.
	 */
	public void show(String emailFromOpening)
	{
		m_EmailField = createTextField();
		m_EmailField.setInputModeLowerCase();
		m_EmailField.setText(emailFromOpening);
		show();
	}

	@Override
	public void show()
	{
		//create if needed
		if(!m_screenWasBuild)
		{
			// The flag is set before init() runs, so a call made during the build does not start a
			// second build.
			m_screenWasBuild = true;
			init();
		}

		super.show();
	}

	private TMLabel createTitle(String text)
	{
		TMLabel ret = new TMLabel(text);
		ret.setUIID("CommunityUserNamePWDTitel");
		return ret;
	}

	/**
	 * Gives the email and password inputs the same style, no ellipsis and no input-mode indicator.
	 */
	public TMTextField createTextField()
	{
		TMTextField ret = new TMTextField();
		ret.setUseEllipsisAttEndOfText(false);
		ret.setDisplayInputMode(false);
		ret.setUIID("CommunityUserNamePWDTF");

		return ret;
	}


	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Events already consumed elsewhere are ignored.
		if(!evt.isConsumed())
		{
			CommunityHandler handler = CommunityHandler.getInstance();

			int cmdId = evt.getCommand().getId();
			// The email is trimmed but the password is read as typed. Both fields exist only after
			// init(), which show() always runs first.
			String email = m_EmailField.getText().trim();
			String password = m_passwordField.getText();

			switch(cmdId)
			{
			case 1007:
			{
				handler.signIn(email , password , true);
				break;
			}
			case 1009:
			{
				handler.sendPasswordrequest(email);
				break;
			}
			};
		}
	}

	/**
	 * a back was pressed, send report if n eeded
	 */
	@Override
	public void onPop()
	{
		// The report goes out only when the screen is left without a connected community user.
		if(!CommunityHandler.getInstance().isUserConnectedToCommunity())
		{
			DynamicReport report = new DynamicReport(11 , 0);
			report.addReportParam(600 , "2");
			CommunityHandler.getInstance().sendAuditReport(report);
		}
		
		super.onPop();
	}
}
