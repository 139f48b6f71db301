/*
 * Builds a form for sending a red mail: a location button, a text area, a camera button that opens
 * a picture-source popup, a location-confirm checkbox and a send button. The location comes from
 * reverse geocoding, either of the engine's chosen location or of the last GPS fix. The
 * onRevGeoCode callbacks update the button text and m_location, and verifyAndSendMail later reads
 * both. Sending needs a red mail address from the engine; without one, the screen registers itself
 * as the engine listener and asks it to update. The picture popup offers two sources, plus a clear
 * option once a picture is set.
 */
package inca.app.gui.touch.screens.ynet;

import bradavik.common.location.Location;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dev.api.IPicturePickerListener;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.misc.IPopupListener;
import inca.app.gui.touch.screens.misc.MultiOptionPopup;
import inca.app.gui.touch.screens.planning.RoutePlannerChooseLocationScreen;
import inca.app.interfaces.IReverseGeoCodingListener;
import inca.engines.widgets.ynet.IYnetListener;
import inca.engines.widgets.ynet.YNetEngine;

import java.util.Vector;

public class YNetRedMailScreen extends BaseScreen implements IPicturePickerListener, IPopupListener , IReverseGeoCodingListener, IYnetListener {

	private String 		m_addressLocation;
	private MultiOptionPopup m_multiOptionPopup;
	/**
	 * -1 means no popup is open. Button 1009 sets it to 0, and popupConsumed or the 1010 back
	 * handling resets it. sizeChanged re-shows the popup while it is not -1.
	 */
	private int 		m_isPopup = -1; 
	/**
	 * Holds the last option that started a picture pick (0 or 1), which is restored into the popup
	 * when it is dismissed with back.
	 */
	private int 		m_popupSelectedIndex = -1;
	/**
	 * Stays null until a picture is picked and is cleared again by popup option 2; it is passed as
	 * the mail attachment path.
	 */
	private String 		m_picturePath;
	/**
	 * Holds the popup option labels, so its size is 2 before a picture is set and 3 after, when
	 * the clear option is added.
	 */
	private Vector 		m_camVector;
	private TMTextField m_redMailTextArea;
	private ExTouchButton m_chooseLocation;
	private ExTouchButton m_choosePicture;
	private ExTouchButton m_sendButton;
	private CheckBoxTouch m_confirmLocation;
	
	private Container m_mainContainer;
	private YNetEngine m_ynetEngine = YNetEngine.getInstance();
	/**
	 * verifyAndSendMail sends only when this is non-null and isValid().
	 */
	private Location m_location;

	
	public YNetRedMailScreen() {
		super(Polaris.m_app, 609);
		initScreen();
	}

	public void initScreen()
	{
		// Command 1010 on the title works as back: it closes an open popup, and otherwise clears
		// the engine location and pops the screen.
		setTitle(Translator.getText(1845), new Command(null, 1010));

		m_mainContainer = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
		setContentPane(m_mainContainer);
		setUIID("YNetNewsTickerScreen");
		
		//use last gps data to rgc and define m_chooseLocation text
		GPSPacket gpsPacket = m_app.m_posEngine.getLastGpsPacket();
		// The Location is built even when the packet is null, but reverse geocoding is requested
		// only for status 1. The listener is set first so the result reaches this screen.
		Location location = new Location(gpsPacket);
		m_app.m_locationRepository.setRgcListener(this);
		if (gpsPacket != null && gpsPacket.m_status == 1){
			m_app.reverseGeoCode(location);
		}
		// This is placeholder text until a reverse-geocode callback replaces it.
		m_addressLocation = Translator.getText(853);
		
		m_chooseLocation = new ExTouchButton(new TMCommand(Translator.getText(853), 1008),this,"YNetRedMailScreenButton");
		m_chooseLocation.setUIID("YNetRedMailScreenButton");	
		m_chooseLocation.setText(2,m_addressLocation,1,1); 
		m_chooseLocation.setContentFromStyle(4);

		m_mainContainer.addComponent(m_chooseLocation);
		
		Container centralContainer = new Container(new BorderLayout());
		centralContainer.setUIID("FindMyCarSaveLocation");

		m_choosePicture = new ExTouchButton(new TMCommand(Translator.getText(570), 1009),this,"YNetRedMailCameraButton");
		// If the image fails to load, the exception is ignored and the button keeps only its
		// command.
		try{
			Image img =Images.getImage("/i/widgets/ynet/camera_btn.png", false);
			m_choosePicture.setImage(2,img);
		}catch(Exception e){
		}
		
    	// Option indices 0 and 1 map to pickPicture sources 0 and 1 in popupConsumed.
    	m_camVector = new Vector();
    	m_camVector.addElement(Translator.getText(1847));
    	m_camVector.addElement(Translator.getText(1848));
    	m_multiOptionPopup = new MultiOptionPopup(m_camVector,-1,this);

    	Container choosePictureContainer = new Container(new BorderLayout());
    	choosePictureContainer.setUIID("YNetRedMailCameraButtonContainer");
    	choosePictureContainer.addComponent(BorderLayout.SOUTH, m_choosePicture);

		centralContainer.addComponent(BorderLayout.EAST,choosePictureContainer);
		

		
		m_redMailTextArea = new TMTextField();
		m_redMailTextArea.setUseEllipsisAttEndOfText(false);
		m_redMailTextArea.setDisplayInputMode(false);
		m_redMailTextArea.setGrowByContent(false);
		m_redMailTextArea.setRows(7);
		m_redMailTextArea.scrollableY(true);
		m_redMailTextArea.setHint(Translator.getText(1846));
		centralContainer.addComponent(BorderLayout.CENTER,m_redMailTextArea);

		
		Container checkBoxesContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		// The checkbox starts checked, which matches the send button starting enabled.
		// actionPerformed keeps the two in step.
		m_confirmLocation= createChkBox(Translator.getText(1850),true);
		m_confirmLocation.addActionListener(this);
		m_redMailTextArea.setNextFocusDown(m_confirmLocation);
		m_confirmLocation.setNextFocusUp(m_redMailTextArea);


		checkBoxesContainer.addComponent(m_confirmLocation);
		
		
		Container southContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		southContainer.setUIID("YNetRedMailSouthContainer");
		southContainer.addComponent(checkBoxesContainer);

	
		
		m_sendButton = new ExTouchButton(new TMCommand(Translator.getText(242), 1007),this,"YNetRedMailSendButton");
		m_sendButton.setText(2,Translator.getText(242),1); 
		m_sendButton.setEnabled(true);
		southContainer.addComponent(m_sendButton);
		centralContainer.addComponent(BorderLayout.SOUTH,southContainer);
		

		m_mainContainer.addComponent(centralContainer);
		setContentPane(m_mainContainer);
		String mailAddress = m_ynetEngine.getRedMailAddress(); 
		// The engine's listener callbacks here are empty, so the address is read again only when
		// send is pressed.
		if( mailAddress == null || mailAddress.trim().length() == 0 ){
			m_ynetEngine.setListener(this);
			m_ynetEngine.updateNews();
		}

	}



	
	public void actionPerformed(ActionEvent evt)
	{
        // Checkbox clicks are matched by source against the checkbox command and handled before
        // the consumed check. An unchecked box disables send and switches it to the disabled
        // style.
        if (evt.getSource().equals(m_confirmLocation.getCommand()))
        {
        	if( m_confirmLocation.isChecked() ){
        		m_sendButton.setEnabled(true);
        		m_sendButton.setUIID("YNetRedMailSendButton");
        	}
        	else{
        		m_sendButton.setEnabled(false);
        		m_sendButton.setUIID("YNetRedMailSendButtonDisabled");
        	}
        }
		else if(!evt.isConsumed())
		{
			Command command = evt.getCommand();

			if(command != null)
			{
				switch(command.getId())
				{
				case 1007:{
					String mailAddress = m_ynetEngine.getRedMailAddress(); 
					if( mailAddress != null && mailAddress.trim().length() > 0 ){
						verifyAndSendMail();
					}
					else{
						m_ynetEngine.setListener(this);
						m_ynetEngine.updateNews();
						// The error dialog shows while the update runs, so the user has to press
						// send again.
						showErrorDialog(1856);
					}
					break;}
				case 1008:	{
					// Screen 560 picks a location. When this screen is shown again, onShowScreen
					// reads the engine location that was set there.
					RoutePlannerChooseLocationScreen chooseLocationScreen = (RoutePlannerChooseLocationScreen)m_app.getScreen(560);
					chooseLocationScreen.show(true, (byte)0, 3);
					break;
				}
				case 1009:	
					m_isPopup = 0;
		            m_multiOptionPopup.showPopup(this);
					break;
				case 1010:{
					if(m_isPopup != -1) {
						if(m_multiOptionPopup.isVisible())
						{
							// The event goes to the popup so it can handle its own back. If the
							// popup consumes it, the method returns before the consume at the end.
							m_multiOptionPopup.actionPerformed(evt);
							m_isPopup = -1;
							if(evt.isConsumed())
							{
								return;
							}
						}  
					}
					else {
						// Clearing the engine location makes the next opening fall back to the
						// last GPS fix.
						m_ynetEngine.setLocation(null);
						ScreenManager.pop(true);
					}
					}

					break;
				default: super.actionPerformed(evt);
				}
			}
			// Any event that reaches this branch is consumed, whether or not it carried a command.
			evt.consume();
		}
	}
	
	
	/**
	 * The checks run in order: non-blank text, confirm checked, valid location. The first one that
	 * fails shows dialog 1854, 1857 or 1855. The body has three lines, for example "Fire here",
	 * the address, then "32.1 34.8".
	 */
	private void verifyAndSendMail(){
		if( m_redMailTextArea.getText().trim().length() > 0 ){
			if( m_confirmLocation.isChecked() ){
				if( m_location != null && m_location.isValid() ){
					
		    		String toField = m_ynetEngine.getRedMailAddress();
		    		String mailBody = m_redMailTextArea.getText() + "\n" + m_addressLocation + "\n" + m_location.m_latitude + " " + m_location.m_longitude;
		    		

					Polaris.m_app.m_sysServices.makeEMAILConnection(toField, Translator.getText(1858), mailBody, m_picturePath);
					
				}
				else{
					String dialogText = Translator.getText(1855);
					TMDialog dialog = new TMDialog(dialogText,false);
					dialog.show();
				}
			}
			else{
				String dialogText = Translator.getText(1857);
				TMDialog dialog = new TMDialog(dialogText,false);
				dialog.show();
			}
		}
		else{
			String dialogText = Translator.getText(1854);
			TMDialog dialog = new TMDialog(dialogText,false);
			dialog.show();
		}
	}



	/** on rgc success */
	public void onRevGeoCode(Location location) {
		// A successful lookup replaces both the button text and the location that will be sent.
		m_addressLocation = location.getDescription(); 
		m_chooseLocation.setText(2,m_addressLocation,1,1); 
		m_location = location;
		repaint();		
	}

	/** on rgc error */
	public void onRevGeoCodeError(Location locationFailed, byte status, String description) {
		// On failure the failed location is still stored, so the isValid() check in
		// verifyAndSendMail decides whether it can be sent.
		m_addressLocation = Translator.getText(1098);
		m_chooseLocation.setText(2,m_addressLocation,1,1); 
		m_location = locationFailed;
		repaint();
	}




	public void onShowScreen() {
		// An engine location takes priority. If it is already resolved it is used directly,
		// otherwise it is reverse geocoded. Without one, the last GPS fix is used as in
		// initScreen.
		if( m_ynetEngine.getLocation() != null  ){
			//location set in the engine
			if( m_ynetEngine.getLocation().m_isResolved ){
				//location already resolved
				m_location = m_ynetEngine.getLocation();
				m_addressLocation = m_location.getDescription();
				m_chooseLocation.setText(2,m_addressLocation,1,1); 
			}
			else{
				//location unresolved, request rgc
				m_app.m_locationRepository.setRgcListener(this);
				m_app.reverseGeoCode(m_ynetEngine.getLocation());
			}
		}
		else{
			//no location set, use the last gps data
			GPSPacket gpsPacket = m_app.m_posEngine.getLastGpsPacket();
			Location location = new Location(gpsPacket);
			m_app.m_locationRepository.setRgcListener(this);
			if (gpsPacket != null && gpsPacket.m_status == 1){
				m_app.reverseGeoCode(location);
			}
		}
	}



	public void onPictureSelectDone(String fullPath) {
		m_picturePath = fullPath;
		// The size check adds the clear option only once, even after repeated picks.
		if(m_camVector.size() == 2){
			m_camVector.addElement(Translator.getText(625));
		}
	}



	public void onPictureSelectAbort() {
		// The size check keeps the clear option while an earlier picture is still set.
		m_multiOptionPopup.setSelectedIndex(-1);
		// Drops the clear option only when no picture remains set.
		if(m_camVector.size() == 3 && m_picturePath == null){
			m_camVector.removeElement(Translator.getText(625));
		}
	}


	public void popupConsumed(MultiOptionPopup popup, boolean isBack)
	{
		removePopup();
		m_isPopup = -1;
		
		
		// A selected index of 1010, or a back dismissal, restores the previous selection. Indices
		// 0 and 1 launch the picker. Index 2 clears the picture and rebuilds the two-option vector
		// and the popup.
		if(popup.getSelectedIndex() == 1010 || isBack){
			popup.setSelectedIndex(m_popupSelectedIndex);
		} else if(popup.getSelectedIndex() == 0){  
			Polaris.m_app.m_sysServices.pickPicture(0, this);
			m_popupSelectedIndex = popup.getSelectedIndex();
		} else if(popup.getSelectedIndex() == 1){
			Polaris.m_app.m_sysServices.pickPicture(1, this);
			m_popupSelectedIndex = popup.getSelectedIndex();
		} else if(popup.getSelectedIndex() == 2){	
			m_picturePath = null;				
    		//init camera buttons
        	m_camVector = new Vector();
        	m_camVector.addElement(Translator.getText(1847));
        	m_camVector.addElement(Translator.getText(1848));
        	m_multiOptionPopup = new MultiOptionPopup(m_camVector,-1,this);
			String dialogText = Translator.getText(1852);
			TMDialog dialog = new TMDialog(dialogText,false);
			dialog.show();
		}
	}
	
	public static CheckBoxTouch createChkBox(String text, boolean selectBit){
		// Creates a checkbox with the shared red mail style, sets its text with mode 4, and sets
		// its initial checked state.
		CheckBoxTouch checkBox = new CheckBoxTouch("YNetRedMailCheckBox");  
	    checkBox.setText(text, 4);
	    checkBox.setChecked(selectBit);
		return checkBox;		
	}
	
	
	/**
	 * re-show the open popup and repaint on size changes (from portrait to landscape/menu bar etc..)
	 */
	@Override
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		if(m_isPopup != -1) {
			// Re-shows the open popup after the layout change, passing 1010.
			m_multiOptionPopup.showPopup(this,1010);
		}
		repaint();
	}

	@Override
	public void handleYnetResponse(boolean responseOk) {
	}

	@Override
	public void handleYnetError(int errorType) {
	}

	
	public void showErrorDialog(int txtidError){
		// Shows the translated text for the given id in a TMDialog.
		String dialogText = Translator.getText(txtidError);
		TMDialog dialog = new TMDialog(dialogText,false);
		dialog.show();
	}


	@Override
	public int getYNetType() {
		// Identifies this listener to the engine with type 1.
		return 1;
	}


}
