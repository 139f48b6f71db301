package inca.app.gui.touch.screens.locations;

import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.Component;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.CommitChangeListener;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ContactField;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;

import inca.app.Polaris;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.resources.IncaResourceManager;

import java.util.Vector;

// A bubble used to save a location to favorites or to share it via SMS.
public class SaveShareLocBubble extends LocProcessedActionBubble implements ActionListener, CommitChangeListener
{
	private ExTouchButton	m_OKButton;
	private ExTouchButton	m_cancelButton;
	private ContactField	m_contactField;
	private boolean			m_edit;

	int						m_startIndex			= 0;
	int						m_endIndex				= 0;
	private CheckBoxTouch	m_createApplicationShortcutChkBox		= null;
	private TMTextField		m_nameField				= null;
	private TMTextField		m_messageField			= null;
	private TMLabel			m_titleLabel			= null;
	private TMTextArea		m_smsExpirationMessage	= null;

	byte					m_bubbleType;

	public SaveShareLocBubble (Location loc, byte bubbleType)
	{
		super(loc, "ShareLocation");
		// A type 21 location is swapped for a new type 11 location that gets its position. Reverse
		// geocoding then fills in its address.
		if (m_loc.m_type == 21)
		{
			Location newLoc = new Location((byte) 11);
			newLoc.copyPosition(m_loc);
			m_loc = newLoc;
			// used the GPS LatLong to set the Address on the location
			Polaris.m_app.reverseGeoCode(m_loc);
		}
		else if (m_loc.m_type == 22)
		{
			// a facebook checkin is handled as a regular place
			if (m_loc.isFaceBookCheckin())
			{
				m_loc = m_loc.cloneFaceookCheckinAsPlace();
			}
		}
		setUIID("ShareLocationComponent");

		m_bubbleType = bubbleType;

	}

	@Override
	public void screenShown ()
	{
		updateOkButton();

		if (null != m_messageField)
		{
			String description = m_messageField.getText ();
			if (description != null && description.length () != 0) 
			{
				m_messageField.setDisplayInputMode(false);
			}
			else
				if (!m_messageField.getDisplayInputMode())
				{
					m_messageField.setDisplayInputMode(false);
				}
		}
	}

	@Override
	public void initBubble (Polaris app, LocationProcessedActionScreen screen)
	{

		// m_loc may already have been swapped in the constructor, so the edit check uses the
		// client ID of the swapped location.
		m_app = app;

		// check if we are editing or not
		if (app.m_locationRepository.getList((byte) 60).contains(m_loc.getClientID())) 
		{
			m_edit = true;
		}

		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		if (m_bubbleType == 0)
		{

			createTitle(m_edit ? 871 : 453);
			createOkButton(1565, 100086);

			createBubbleSaveTextFields(m_loc);
		}
		else
		{
			createTitle(1012);
			createOkButton(242, 100087);
			// In share mode OK stays disabled until updateOkButton finds a phone number in the
			// contact field.
			m_OKButton.setEnabled(false);
			createBubbleShareTextFields();
		}

		// This must run after createOkButton, because createButtons adds m_OKButton to the button
		// row.
		createButtons();

		screen.disableAdvertseOnScreen();
		super.initBubble(app, screen);
	}

	private void createButtons ()
	{
		// create the button container
		Container buttonsContainer = new Container(new GridLayout(1, 2));
		buttonsContainer.setUIID("ShareLocationButtonContainer");

		// cancel button
		m_cancelButton = new ExTouchButton(new Command(null, 100059), this, "ShareLocationButton");
		m_cancelButton.setText(2, Translator.getText(609), 1);
		buttonsContainer.addComponent(m_OKButton);
		buttonsContainer.addComponent(m_cancelButton);
		addComponent(buttonsContainer);
	}

	private void createBubbleShareTextFields ()
	{
		m_contactField = new ContactField(m_app.m_sysServices);
		m_contactField.setCommitChangeListener(this);
		addComponent(m_contactField);

		m_messageField = new TMTextField();
		m_messageField.setUseEllipsisAttEndOfText(false);
		m_messageField.setDisplayInputMode(false);
		m_messageField.setUIID("ShareLocationBottomTextField");
		m_messageField.setEditable(true);
		m_messageField.setGrowByContent(false);
		m_messageField.scrollableY(true);
		addComponent(m_messageField);

		// set the special input actions
		m_messageField.setNextFocusDown(m_messageField);
		m_messageField.setNextFocusUp(m_contactField);

		m_contactField.setNextFocusDown(m_messageField);
		m_contactField.setNextFocusUp(m_contactField);

		m_contactField.setImeAction(5);
		m_messageField.setImeAction(4);

		if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_SMS_HINT") == true)
		{
			// add information about SMS expiration
			m_smsExpirationMessage = new TMTextArea(Translator.getText(99));
			m_smsExpirationMessage.setUIID("ShareLocationHintTextField");
			m_smsExpirationMessage.setSingleLineTextArea(false);
			m_smsExpirationMessage.setAlignment(Component.CENTER);
			addComponent(m_smsExpirationMessage);
		}
	}

	private void createBubbleSaveTextFields (Location loc)
	{
		m_nameField = new TMTextField();
		m_nameField.setCharLimit(128);
		m_nameField.setUseEllipsisAttEndOfText(false);
		m_nameField.setDisplayInputMode(false);
		m_nameField.setUIID("ShareLocationTextField");
		
		// The name is filled in only for a resolved or type 18 location. Any other location shows
		// hint 249 and starts with empty text.
		if (loc.m_isResolved || loc.m_type == 18)
		{
			m_nameField.setText(loc.getName());
		}
		else
		{
			m_nameField.setHint(Translator.getText(249));
		}
		m_nameField.setRows(1);
		m_nameField.setEditable(true);
		addComponent(m_nameField);
	
		if (IncaResourceManager.getInstance().getCustomization().getCustomizationField("PROJECT_NAME").equals("polariseu"))
		{
			m_createApplicationShortcutChkBox = new CheckBoxTouch("TMCheckBox");
			m_createApplicationShortcutChkBox.getStyle().setMargin(0, 0, 40, 40);
			m_createApplicationShortcutChkBox.getSelectedStyle().setMargin(0, 0, 40, 40);
			m_createApplicationShortcutChkBox.setText(2, "Add to home screen", 1, 1);
			m_createApplicationShortcutChkBox.setChecked(false);
			addComponent(m_createApplicationShortcutChkBox);
		}
	}

	private void createTitle (int titleTextId)
	{
		// add the title
		m_titleLabel = new TMLabel();
		m_titleLabel.setText(Translator.getText(titleTextId));
		m_titleLabel.setUIID("ShareLocationTitle");
		m_titleLabel.setAlignment(Component.CENTER);

		Container titleContainer = new Container(new ExtBorderLayout());
		// set the title container to be LTR always
		titleContainer.setRTL(false);

		titleContainer.getStyle().setBgTransparency(0);
		// add back button
		titleContainer.addComponent("West", TouchLookAndFeel.getInstanceTouch().createBubbleBackButton(100059, this));
		titleContainer.addComponent("CenterToDisplay", m_titleLabel);
		addComponent(titleContainer);
	}

	private void createOkButton (int okButtonTextId, int okButtonCommandId)
	{
		// create the OK button
		m_OKButton = new ExTouchButton(new Command(null, okButtonCommandId), this, "ShareLocationButton");
		m_OKButton.setText(2, Translator.getText(okButtonTextId), 1);
	}

	@Override
	public void onCommitChange (TextArea ta)
	{
		updateOkButton();
	}

	@Override
	public void show ()
	{
		// Save mode focuses the name field and share mode focuses the contact field. Each bubble
		// creates only one of them.
		if (m_nameField != null)
		{
			m_screen.setFocused(m_nameField);
		}
		else if (m_contactField != null)
		{
			m_screen.setFocused(m_contactField);
		}

	}

	@Override
	public void actionPerformed (ActionEvent evt)
	{
		switch (evt.getCommand().getId())
		{
			/*****************************************************************************************************
			 * cancel - remove the bubble from screen and close the screen
			 ******************************************************************************************************/
			case 100059:
				removeComponent(this);
				ScreenManager.pop(true);
				break;

			/*****************************************************************************************************
			 * save - check if the input is valid and save location to saved places list if it is \
			 * otherwise show user the reason why location could not be saved
			 ******************************************************************************************************/
			case 100086:
				saveLocation();
				break;

			/*****************************************************************************************************
			 * share - prepare message and send SMS
			 ******************************************************************************************************/
			case 100087:
				sendSMS();
				break;
			default:
				// Unhandled commands return here without consuming the event, so other listeners
				// still get them.
				return;
		}

		evt.consume();
	}

	/************************************************************************************
	 * sendSMS - call a function to send SMS, if the input is not valid show the reason *
	 ************************************************************************************/
	private void sendSMS ()
	{
		// get the message the user entered in the message field
		String description = m_messageField.getText ();
		if (description == null || description.length () == 0) 
		{
			// An empty message is replaced by text 584, the same text shown as the field's hint.
			description = Translator.getText (584);
		}

		// get the phone number and create a vector of phone numbers
		// created to enable several numbers to be entered, separated by ;
		String phoneStr = m_contactField.getPhoneNumber();
		if (phoneStr.length() > 0)
		{
			m_screen.showToolTip (Translator.getText (505));

			Vector phoneVec = new Vector ();
			m_startIndex = 0;
			while (m_startIndex < phoneStr.length ())
			{
				String phone = getNextField (phoneStr, ';');
				if (phone.length () > 0)
				{
					phoneVec.addElement (phone);
				}
			}

			// send the SMS
			if (phoneVec.size () > 0) 
			{
				AdvertisingReportsHandler.getInstance ().sendAdvertiseReportIfRequired (m_loc, AdvertisingReportsHandler.AD_ACTION_USERSHARE);

				m_app.getLocationSMS ().prepareAndSendSMS (m_loc, phoneVec, description.trim ());
			}
		}
		else 
		{
			showTemporaryDialog (Translator.getText (1807));
		}
	}

	/*************************************************************************************************
	 * showTemporaryDialog   - shows a temporary dialog and keeps the screen when the dialog is removed *
	 * @param text
	 *************************************************************************************************/
	private void showTemporaryDialog (String text)
	{
		AScreen scrn = ScreenManager.current ();
		// Clearing this flag keeps the bubble's screen open when the dialog closes. Without it,
		// closing the error would also close the screen.
		if (scrn instanceof LocationProcessedActionScreen)
		{
			((LocationProcessedActionScreen) scrn).m_dismissScreenWhenDialogRemoved = false;
		}
		TMDialog.show (text, false);
	}

	/*************************************************************************************************
	 * saveLocation    - get the name from the name field and try to save the location to the
	 * favorites list *
	 **************************************************/
	private void saveLocation ()
	{
		// get the name of the location from the text field, the one that prompts the user to "enter
		// name"
		String locNameTxt = m_nameField.getText ();
		locNameTxt = locNameTxt.trim ();

		// An empty name, or one equal to text 1485, is replaced by the short description, but only
		// for a resolved location. Otherwise the check below rejects it.
		if ( ( locNameTxt == null || locNameTxt.length () == 0 || locNameTxt.equals (Translator.getText (1485)))
			&& m_loc.m_isResolved)
		{
			// if the location is resolved then short description is the name
			locNameTxt = m_loc.getShortDescription ();
		}

		// check that the name is valid
		if (locNameTxt == null || locNameTxt.length () == 0)
		{
			showTemporaryDialog (Translator.getText (816));
		}
		else
		{
			// we have a valid name, show message
			m_screen.showToolTip (Translator.getText (395));

			m_loc.setSavedName (locNameTxt);

			// set default zoom level
			m_loc.setZoomLevel (m_app.getMapZoomLevel ());

			// and add it to the list
			m_app.m_locationRepository.add (m_loc, (byte) 60);

			AdvertisingReportsHandler.getInstance ().sendAdvertiseReportIfRequired (m_loc, AdvertisingReportsHandler.AD_ACTION_USERSAVE);
			// The request type is 1 when editing a saved place and 2 for a new one.
			m_app.m_locationRepository.sendUdmRequest (m_loc,
				m_edit ? (byte) 1 : (byte) 2);
			
			// The checkbox exists only for the "polariseu" project, so the shortcut is never made
			// elsewhere.
			if(m_createApplicationShortcutChkBox != null && m_createApplicationShortcutChkBox.isChecked())
			{
				m_app.getAppServices().createApplicationShortcut(locNameTxt, m_loc);
			}
		}
	}

	/**
	 * Re-lays out the bubble for the new size - recreates the message field when it has text and sets its
	 * number of rows for the current orientation
	 * 
	 * @param w
	 * @param h
	 */
	@Override
	public void sizeChanged (int w, int h)
	{
		super.sizeChanged(w, h);
		if (m_messageField != null) 
		{
			int messageFieldIndex = -1;
			Container messageFieldContainer = null;

			String text = null;
			boolean messageFieldHasText = false;

			text = m_messageField.getText();
			if (text != null && text.length() != 0)
			{
				messageFieldHasText = true;
			}

			// Only a field that holds text is swapped for a new one. An empty field keeps its
			// instance and just gets new rows and hint below.
			if (messageFieldHasText)
			{
				messageFieldContainer = m_messageField.getParent();
				// The old index is kept so the new field goes back into the same place in the
				// parent, below the contact field.
				messageFieldIndex = messageFieldContainer.getComponentIndex(m_messageField);
				messageFieldContainer.removeComponent(m_messageField);
				m_messageField = new TMTextField();
			}

			if (m_isLandscape)
			{
				m_messageField.setRows(UIManager.getInstance().getExtensionInt("ShareLocation", "L_msgLinesNum"));
			}
			else
			{
				m_messageField.setRows(UIManager.getInstance().getExtensionInt("ShareLocation", "P_msgLinesNum"));
			}
			m_messageField.setHint(Translator.getText(584), "ShareLocationBottomTextField");

			// This repeats the setup from createBubbleShareTextFields so the new field behaves
			// like the old one. The text is restored last, after the field is back in the
			// container.
			if (messageFieldHasText)
			{
				m_messageField.setUseEllipsisAttEndOfText(false);
				m_messageField.setDisplayInputMode(false);
				m_messageField.setUIID("ShareLocationBottomTextField");
				m_messageField.setEditable(true);
				m_messageField.setGrowByContent(false);
				m_messageField.scrollableY(true);
				messageFieldContainer.addComponent(messageFieldIndex, m_messageField);
				// set the special input actions
				m_messageField.setNextFocusDown(m_messageField);
				m_messageField.setNextFocusUp(m_contactField);

				m_contactField.setNextFocusDown(m_messageField);
				m_contactField.setNextFocusUp(m_contactField);

				m_contactField.setImeAction(5);
				m_messageField.setImeAction(4);
				m_messageField.setText(text);
			}
		}

		if (IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_SMS_HINT") == true)
		{
			if (m_smsExpirationMessage != null)
			{
				// The hint's width is the bubble width minus the hint's left and right margins and
				// the bubble's left and right padding. For example, 480 - 10 - 10 - 5 - 5 = 450.
				m_smsExpirationMessage.setWidth(m_w - m_smsExpirationMessage.getStyle().getMargin(Component.LEFT) - 
						m_smsExpirationMessage.getStyle().getMargin(Component.RIGHT) - getStyle().getPadding(Component.LEFT) - 
						getStyle().getPadding(Component.RIGHT));
			}
		}

		m_OKButton.sizeChanged(w, h);
		m_cancelButton.sizeChanged(w, h);
	}

	/******************************************************************************************************************
	 * getNextField - this function is given a string that contains numbers or email addresses separated by a delimiter
	 * and return the next item to be sent to the recipient field
	 * @param text - a string containing numbers or email addresses separated by a delimiter
	 * @param delim - the delimiter
	 * @return the next number or email address
	 ******************************************************************************************************************/
	private String getNextField (String text, char delim)
	{
		// Each call returns the text between m_startIndex and the next delimiter and moves
		// m_startIndex past it, so the index carries state between calls. For "123;456" the calls
		// return "123" (start moves to 4), then "456" (start moves to 8), then "" because 8 is
		// past the length of 7.
		String ret = "";
		if (m_startIndex < text.length ())
		{
			// search for the delimiter again
			m_endIndex = text.indexOf (delim, m_startIndex);
			// if no delimiter found then it means we have a single number
			if (m_endIndex == -1)
			{
				m_endIndex = text.length ();
			}

			// if the delimiter found is the first character in the string then there is no number here
			// this means we got two delimiters in a row thus skip the second delimiter and return empty string
			if (m_endIndex > m_startIndex)
			{
				ret = text.substring (m_startIndex, m_endIndex);
			}

			// advance the index to the start of the next phone number
			m_startIndex = m_endIndex + 1;
		}

		// return the phone number found, or empty string if there is no phone number to return
		return ret;
	}

	public void updateOkButton()
	{
		// m_contactField exists only in share mode, so this does nothing in save mode. It runs on
		// screen show and on each committed change to the contact field.
		if (m_OKButton != null && m_contactField != null)
		{
			String phoneStr = m_contactField.getPhoneNumber();
			m_OKButton.setEnabled(phoneStr != null && phoneStr.length() > 0);
		}
	}
}
