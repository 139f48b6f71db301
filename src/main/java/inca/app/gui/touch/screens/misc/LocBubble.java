/*
 * Shows a map bubble for one Location, drawn above its pin. A details button holds one or two text
 * lines, an optional icon and arrow, and a distance line, and drive and walk buttons sit below it.
 * The constructor must run initStyleAndBasicComponents, then init, then initAlarms, because init
 * fills the containers the first step creates. IncaTimer alarms call back into doAlarm by id to
 * show placeholder text, auto-close, or run a countdown; onClose cancels them. Button commands go
 * first to the owning AMapScreen, and the bubble handles only those the screen leaves unconsumed.
 */
package inca.app.gui.touch.screens.misc;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TouchButton;

import inca.app.Polaris;
import inca.app.gui.shared.misc.ACommonCommands;
import inca.app.gui.touch.screens.AMapScreen;
import inca.app.gui.touch.screens.details.LocationDetailsScreen;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.app.handlers.LocationAuditHandler;
import inca.app.storage.AppSettings;

public class LocBubble extends Container implements IAlarmWaiter,
		ActionListener {
	/**
	 * m_x and m_y hold the top-left corner computed by setPosition; m_w is the current bubble
	 * width.
	 */
	public int m_x;
	public int m_y;
	public int m_w;

	protected Polaris m_app;
	protected Location m_loc;
	protected AMapScreen m_screen;
	protected Container m_detailsContainer;
	protected TouchButton m_detailsButton;
	
	protected TMLabel m_arrowIcon;
	private ExTouchButton m_walkButton;
	private Container m_buttonsContainer;
	protected TMLabel m_iconLable;
	protected TMTextArea m_topTA;
	protected TMTextArea m_middleTA;
	private ExTouchButton m_driveButton;
	private IncaAlarm m_alarmAutoClose;
	private IncaAlarm m_alarmShowLoading;
	private IncaAlarm m_alarmShowUnknown;
	private TMLabel m_distanceLable;
	private boolean m_showDistance;
	private int m_pinHeight;
	private String m_savedName;
	public int m_PortraitW;
	public int m_landscapeW;
	private final boolean ALLOW_COUNTDOUW = false;
	private boolean m_showCountDown;
	private IncaAlarm m_alarmCountdown;
	/**
	 * -1 marks that no distance has been recorded.
	 */
	private int m_lastDistance = -1;
	/**
	 * The countdown starts at 7 and each tick of alarm 4 lowers it by one.
	 */
	private int m_countdownVal = 7;
	/**
	 * Placeholder in the countdown text that is replaced by the remaining count.
	 */
	private final String COUNT_DOWN_STR = "<sec>";
	
	public LocBubble(Polaris app, Location loc, int pinHeight,
			AMapScreen screen, boolean showCountDown) {
		m_app = app;
		m_loc = loc;
		m_screen = screen;
		m_pinHeight = pinHeight;
		// The countdown runs only when both the constant and the caller's flag are true.
		m_showCountDown = ALLOW_COUNTDOUW && showCountDown;
		initStyleAndBasicComponents();
		init();
		initAlarms();
	}

	protected void initAlarms() {
		UIManager um = UIManager.getInstance();
		int bubbleTimeOut = um.getExtensionInt("BubbleTimeout", null);
		// A negative BubbleTimeout theme value means no auto-close alarm is set.
		if (bubbleTimeOut >= 0) {
			m_alarmAutoClose = IncaTimer.setAlarm(
					3, this, bubbleTimeOut);
		}
		// Placeholder alarms are set only for unresolved locations; doAlarm replaces the top text
		// when they fire.
		if (!m_loc.m_isResolved) {
			m_alarmShowLoading = IncaTimer.setAlarm(
					2, this,
					um.getExtensionInt("BubbleUnknownTimeout", null));
			m_alarmShowUnknown = IncaTimer.setAlarm(
					1, this,
					um.getExtensionInt("BubbleLoadingTimeout", null));
		}
		
		if(m_showCountDown){
			// Alarm 4 is set with 1000 as its interval and repeats for as long as doAlarm returns
			// true.
			m_alarmCountdown = IncaTimer.setAlarm(4,this,1000);
		}
		
	}

	protected void initStyleAndBasicComponents() {
		setUIID("Bubble");

		UIManager um = UIManager.getInstance();
		m_PortraitW = um.getExtensionInt("Bubble", "Pw");
		m_landscapeW = um.getExtensionInt("Bubble", "Lw");

		int w = Display.getInstance().getDisplayWidth(m_screen);
		int h = Display.getInstance().getDisplayHeight(m_screen);

		// The landscape width is used when the screen is wider than tall; for example 800x480
		// picks m_landscapeW and 480x800 picks m_PortraitW.
		m_w = w > h ? m_landscapeW : m_PortraitW;

		setWidth(m_w);

		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		// The whole details area is a single button that sends command 100054 to this bubble.
		m_detailsButton = new TouchButton(new Command(null,
				100054), this);
		m_detailsButton.setUIID("InlayBtn");
		m_detailsButton.setLayout(new BorderLayout());
		m_detailsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));

		m_topTA = new TMTextArea();
		m_topTA.setIsScrollVisible(false);
		m_topTA.setMaxDisplayedLines(2);
		m_topTA.setTickerEnabled(false);
		m_detailsContainer.addComponent(m_topTA);

		m_detailsButton.addComponent(BorderLayout.CENTER, m_detailsContainer);

		Image arrowIconImage = Images.getImage(":r/i/inlay_btn/inlay_more_icon.png", false);
		// The arrow is optional; init checks m_arrowIcon for null before styling it.
		if (arrowIconImage != null) {
			m_arrowIcon = new TMLabel(arrowIconImage);
			m_arrowIcon.setAlignment(Component.CENTER);
			m_detailsButton.addComponent(BorderLayout.EAST, m_arrowIcon);
		}

		addComponent(m_detailsButton);

	}

	protected void init() {
		GPSPacket packet = null;
		if (m_app != null && m_app.m_posEngine != null) {
			// A distance line is shown only if the position engine returns a packet for the
			// argument 30 * 1000.
			packet = m_app.m_posEngine.getValidPosition(30 * 1000);
		}
		m_showDistance = packet != null;

		m_topTA.setUIID("BubbleDetailsTopTA");
		if (m_arrowIcon != null) {
			m_arrowIcon.setUIID("InlayBtnArrow");
		}

		// Type 23 always gets a second line: a placeholder text while unresolved, otherwise the
		// location description.
		if (m_loc.m_type == 23) {
			m_middleTA = new TMTextArea();
			m_middleTA.setUIID("BubbleDetailsMidTA");
			m_middleTA.setIsScrollVisible(false);
			m_middleTA.setGrowByContent(true);
			m_middleTA.setMaxDisplayedLines(2);
			m_middleTA.setTickerEnabled(false);
			m_detailsContainer.addComponent(m_middleTA);
			if (!m_loc.m_isResolved) {
				m_middleTA
				.setText(Translator.getText(1098));
			} else {
				m_middleTA.setText(m_loc.getDescription());
			}
		} else {
			String fromPhoneNumStr = m_loc.getSenderPhoneNumber();
			// A sender phone number adds a second line built from text 1210, with "<num>" replaced
			// by the number.
			if (fromPhoneNumStr != null) {
				m_topTA.setGrowByContent(true);
				m_middleTA = new TMTextArea();
				m_middleTA.setUIID("BubbleDetailsMidTA");
				m_middleTA.setIsScrollVisible(false);
				m_middleTA.setGrowByContent(true);
				m_middleTA.setMaxDisplayedLines(2);
				m_middleTA.setTickerEnabled(false);
				m_detailsContainer.addComponent(m_middleTA);
				m_middleTA.setText(Translator.getText(
						1210,
						"<num>", fromPhoneNumStr));
			}

			// When either custom line exists, a new middle area is created with the custom line
			// counts; m_middleTA then refers to it, and resetLocation fills it.
			if (m_loc.getCustomFirstLineBubbleText() != null
					|| m_loc.getCustomSecondLineBubbleText() != null) {
				m_topTA.setMaxDisplayedLines(m_loc
						.getCustomFirstLineCountBubble());
				m_middleTA = new TMTextArea();
				m_middleTA.setUIID("BubbleDetailsMidTA");
				m_middleTA.setIsScrollVisible(false);
				m_middleTA.setGrowByContent(true);
				m_middleTA.setMaxDisplayedLines(m_loc
						.getCustomSecondLineCountBubble());
				m_middleTA.setTickerEnabled(false);
				m_detailsContainer.addComponent(m_middleTA);
			} else {
				// Without custom lines, the top area reserves two lines when the name is still
				// unknown or no distance line follows.
				if (!m_loc.m_isResolved || !m_showDistance) {
					m_topTA.setMinDisplayedLines(2);
				}
			}
		}

		if (m_showDistance) {
			m_distanceLable = new TMLabel();
			m_distanceLable
			.setUIID("BubbleDetailsDist");
			m_detailsContainer.addComponent(m_distanceLable);
			setDistance(packet);
		}
		m_iconLable = new TMLabel();
		m_iconLable.setUIID("BubbleIcon");

		// An icon is shown only for types 15, 18 and 23, and only when getIcon returns an image.
		if (m_loc.m_type == 15
				|| m_loc.m_type == 18
				|| m_loc.m_type == 23) {
			Image iconImg = m_loc.getIcon(true, (byte) 1);
			if (iconImg != null) {
				m_iconLable.setIcon(iconImg);
				m_detailsButton.addComponent(BorderLayout.WEST, m_iconLable);
			}
		}

		m_driveButton = new ExTouchButton(new Command(null,
				100007), this,
				"BubbleBtn");
		String driveText;
		if (m_showCountDown) {
			driveText = Translator.getText(1889);
			driveText = Translator.replaceText(driveText, COUNT_DOWN_STR, ""+m_countdownVal);
		} else {
			driveText = Translator.getText(1568);
		}
		m_driveButton.setText(2, driveText, 1);
		
		m_walkButton = new ExTouchButton(new Command(null,
				100006), this,
				"BubbleBtn");
		m_walkButton.setText(2, Translator.getText(1664), 1);
		
		m_buttonsContainer = new Container(new BorderLayout());
		m_buttonsContainer.addComponent(BorderLayout.WEST, m_driveButton);
		m_buttonsContainer.addComponent(BorderLayout.EAST, m_walkButton);
		addComponent(m_buttonsContainer);
		m_savedName = m_loc.getSavedName();

		// Fills the text lines now if the name is already known.
		resetLocation();
	}
	
	/**
	 * Nulling the alarm after cancelling means onClose will not cancel it again.
	 */
	public void disableAoutoClose(){
		if(m_alarmAutoClose != null){
			IncaTimer.cancelAlarm(m_alarmAutoClose);
			m_alarmAutoClose = null;
		}
	}

	private void setDistance(GPSPacket packet) {
		int distance = GeomUtils.getApproxDistanceMeters(m_loc.m_latitude, m_loc.m_longitude,
				packet.m_lat, packet.m_lon);
		// Negative distances are shown as 0.
		if(distance < 0){
			distance = 0;
		}
		if(m_lastDistance != distance){
			m_distanceLable
			.setText(TMFont.getRichString(Translator
					.getText(1328, "<dist>", GuiUtil.convertDistance(AppSettings
							.isMetricUnits(), distance, (byte) 1, ' ', false))));
		}
	}

	public void onNewGps(GPSPacket packet) {
		// Also guards m_distanceLable, which exists only when m_showDistance is true.
		if (!m_showDistance) {
			return;
		}
		if (packet == null) {
			// With no fix, the label is cleared when a distance has been recorded.
			if (m_lastDistance >= 0) {
				m_distanceLable.setText("");
			} else {
				m_lastDistance = -1;
			}
			return;
		}

		setDistance(packet);
	}

	public Location getLocation() {
		return m_loc;
	}

	public void sizeChanged(int w, int h) {
		m_w = w > h ? m_landscapeW : m_PortraitW;
		setWidth(m_w);

		if (m_driveButton != null) {
			m_driveButton.sizeChanged(w, h);
		}
		if (m_walkButton != null) {
			m_walkButton.sizeChanged(w, h);
		}
		resetLocation();
	}

	public void setPosition(int x, int y) {
		// The bubble is centred on the pin horizontally; for example x = 200 with m_w = 240 gives
		// m_x = 80.
		m_x = x - (m_w >> 1);
		// The bottom of the bubble sits pinHeight above the pin point, so the pin stays visible
		// under it.
		m_y = y - m_pinHeight - getPreferredH();
		m_screen.reLayout(this);
	}

	protected Dimension calcPreferredSize() {
		Dimension d = super.calcPreferredSize();
		// Keeps the layout's height but forces the width to m_w.
		d.setWidth(m_w);
		return d;

	}

	public void resetLocation() {
		 setWidth(m_w);
		// Until the location is resolved or has a saved name, the placeholder text from init or
		// doAlarm stays.
		if (m_loc.m_isResolved || m_savedName != null) {
			invalidate();
			layoutContainer();
			if (m_loc.getCustomFirstLineBubbleText() == null) {
				// A saved name always wins over both the location name and the custom first line.
				m_topTA.setText(m_savedName == null ? m_loc.getName() : m_savedName);
			} else {
				m_topTA.setText(m_savedName == null ? m_loc.getCustomFirstLineBubbleText() : m_savedName);
			}

			if (m_loc.getCustomSecondLineBubbleText() != null) {
				m_middleTA.setText(m_loc.getCustomSecondLineBubbleText());
			}
		}
	}

	public void onClose() {
		// Clears the location's bubble flag and cancels every alarm that was set, so none fires
		// after the bubble is gone.
		m_loc.setBubbleLoc(false);
		if (m_alarmAutoClose != null) {
			IncaTimer.cancelAlarm(m_alarmAutoClose);
		}
		if (m_alarmShowLoading != null) {
			IncaTimer.cancelAlarm(m_alarmShowLoading);
		}
		if (m_alarmShowUnknown != null) {
			IncaTimer.cancelAlarm(m_alarmShowUnknown);
		}
		
		if (m_alarmCountdown != null) {
			IncaTimer.cancelAlarm(m_alarmCountdown);
		}
	}

	public void actionPerformed(ActionEvent evt) {
		// The screen sees the event first; if it consumes it, the bubble does nothing.
		m_screen.actionPerformed(evt);
		if (!evt.isConsumed()) {
			int cmdId = evt.getCommand().getId();
			switch (cmdId) {
			case 100054:
				// Opening details may also record this location as the screen's initial bubble
				// location.
				cloneOrSetInitLocIfNeeded(true);
				
				//check if to send advertising report
				AdvertisingReportsHandler.getInstance().sendPOIOnMapClickThroughAdvertiseReportIfRequired
					(m_loc ,AdvertisingReportsHandler.AD_ACTION_LANDINGPAGE);
				
				LocationDetailsScreen lds;
				// Type 23 opens details screen 593; every other type opens 540.
				switch (m_loc.m_type) {
				case 23:
					lds = (LocationDetailsScreen) m_app
					.getScreen(593);
					break;
				default:
					lds = (LocationDetailsScreen) m_app
					.getScreen(540);
					break;
				}
				LocationAuditHandler.addGeneralAuditReport(m_loc, null, 3);
				m_app.m_locationRepository.add(m_loc, (byte) 62);
				lds.show(m_loc);
				evt.consume();
				break;
				
			case 100007:
			case 100006:
				cloneOrSetInitLocIfNeeded(false);
				ACommonCommands.getInstance().handleCommonNavCommands(
						cmdId, evt, m_loc);
				// Drive (100007) is reported as type 3 and walk (100006) as type 4.
				int driveReportType=(cmdId == 100007 ? 3 : 4);
				LocationAuditHandler.addGeneralAuditReport(m_loc, driveReportType, 2);
				evt.consume();

			}
		}
	}

	protected void cloneOrSetInitLocIfNeeded(boolean setAsInitLocBubble){
		// For rep type 66, m_loc is replaced by cloneLoc() and the screen's initial bubble
		// location is not set, even when requested.
		if(m_loc.getRepType() == 66){
			m_loc = m_loc.cloneLoc();
		}
		else if(setAsInitLocBubble){
			m_screen.setInitBubbleLoc(m_loc);	
		}				
	}

	public boolean doAlarm(int alarmID) {
		boolean keepAlive;
		switch (alarmID) {
		case 1:
		case 2:
			// Alarms 1 and 2 change only the top line, and only for unresolved non-23 locations,
			// since type 23 shows its placeholder in the middle line.
			if (!m_loc.m_isResolved && m_loc.m_type!=23) {
				invalidate();
				layoutContainer();
				String text = null;
				if (alarmID == 1) {
					text = Translator.getText(131);
				} else {
					text = Translator
							.getText(1098);
				}
				m_topTA.setText(text);

				repaint();
			}
			break;
		case 3:
			// Auto-close hands removal to the screen.
			m_screen.removeLocBubble(true, true);
			break;
		case 4:
			
			m_countdownVal--;
			// Starting at 7, ticks show 6 down to 1; the seventh tick reaches 0, presses the drive
			// button through released and returns false.
			keepAlive = m_countdownVal > 0;
			if(keepAlive){
				String driveText = Translator.getText(1889);
				driveText = Translator.replaceText(driveText, COUNT_DOWN_STR, ""+m_countdownVal);
				m_driveButton.setText(2, driveText, 1);
				repaint();
			}
			else{
				m_driveButton.released(true, true);
			}	
			return keepAlive;	
		}
		// Alarms 1 to 3 return false.
		return false;
	}
}
