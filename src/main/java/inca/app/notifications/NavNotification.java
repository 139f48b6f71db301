/*
 * Non-popup navigation notification built as a BorderLayout container with optional west and east
 * icons and a two-line title over an optional subtitle. Style UIIDs combine orientation, the
 * current style names and a "Night" suffix outside day mode. setTextStyles and
 * setTitleLabelToCenter are read when createGUIComponent builds the components. setText and
 * setDayMode update live labels only after that build; before it, they just store values.
 */
package inca.app.notifications;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.Notification;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;

/**
 * The notification which is used in the navigation.
 * This notification is NOT a pop-up.
 */
public class NavNotification extends Notification {
	
	/**
	 * Null until createGUIComponent runs; setText and setDayMode check it before touching
	 * components.
	 */
	protected Container m_guiContainer;
	
	/**
	 * Set from height > width at construction and from w < h in sizeChanged, so a square display
	 * counts as landscape.
	 */
	protected boolean m_isPortrait;
	protected boolean m_isDayMode;
	protected boolean m_bSetTitleLabelToCenter;
	
	protected String m_NotificationPortraitStyle;
	protected String m_NotificationLandscapeStyle;
	
	TMLabel m_subTitleLabel;
	Container m_textCont;
	TMTextArea m_titleLabel;
	/**
	 * Index 0 is the west icon and index 1 the east icon; a null entry gets no label.
	 */
	Image[] m_icons;
	TMLabel[] m_iconLabels;
	
	String m_title;
	String m_subtitle;
	
	boolean m_shouldReturnToQueue;
	
	protected String m_textStyle;
	protected String m_subTextStyle;
	
	/**
	 * 	Constructor for NavNotification
	 * If mainIcon or secondaryIcon are set as null,they will not be shown on the screen.
	 * @param- id 			id of the notification (String)
	 * @param- TTL 			time to live of the notification
	 * @param- mainIcon		Image on the left.
	 * @param- secondaryIcon Image on the right.
	 * @param- title		Notification upper title.
	 * @param- subtitle		Notification lower title.
	 * 						if set as null, there won't be a bottom line.
	 * 
	 * 	
	 */
	
	public NavNotification(String id, int TTL, Image mainIcon, Image secondaryIcon, String title, String subtitle, boolean shouldReturnToQueue){
		super(id, 8, TTL);		
		
		m_isDayMode = true;
		m_NotificationPortraitStyle = "NavNotificationPortrait";
		m_NotificationLandscapeStyle = "NavNotificationLandscape";
		// id must be non-null because equals is called on it; the two ids tested here select their
		// own portrait/landscape style names, and any other id keeps the defaults.
		if (id.equals("ID_NAV_SPEED_CAMERA")){
			m_NotificationPortraitStyle = "NavNotSpeedCamPortrait";
			m_NotificationLandscapeStyle = "NavNotSpeedCamLandscape";
		}
		else if (id.equals("ID_NAV_ GPS_SIGNAL_LOST")){
			m_NotificationPortraitStyle = "NavNotGpsLostPortrait";
			m_NotificationLandscapeStyle = "NavNotGpsLostLandscape";
		}
		m_icons = new Image[2];
		m_icons[0] = mainIcon;
		m_icons[1] = secondaryIcon;
		m_iconLabels = new TMLabel[2];
		m_title = title;
		m_subtitle = subtitle;
		m_shouldReturnToQueue = shouldReturnToQueue;
		int h = Display.getInstance().getDisplayHeight(null);
		int w = Display.getInstance().getDisplayWidth(null);
		m_isPortrait = h > w;
		m_textStyle = "NavNotificationText";
		m_subTextStyle = "NavNotificationSubText";
	}

	public NavNotification(String id, int TTL, Image icon, String title, String subtitle, boolean shouldReturnToQueue){
		this(id,TTL,icon,null,title,subtitle,shouldReturnToQueue);
	}

	
	/**
	 * Only an actual orientation change touches the GUI, so createGUIComponent must have run
	 * before one occurs; only the container UIID is reset, not the label styles.
	 */
	public void sizeChanged(int w, int h){
		boolean isPortrait;
		if (w < h)
			isPortrait = true;
		else
			isPortrait = false;
		if (isPortrait != m_isPortrait){
			m_isPortrait = isPortrait;
			// For example, landscape in night mode yields "NavNotificationLandscapeNight".
			m_guiContainer.setUIID((m_isPortrait ? m_NotificationPortraitStyle : m_NotificationLandscapeStyle) + (m_isDayMode?"":"Night"));
		}
	}
	
	public boolean shouldReturnToQueue() {
		return m_shouldReturnToQueue;
	}

	/**
	 * A null or empty subtitle removes an existing subtitle label, and a non-empty one creates it
	 * if missing; revalidate runs only when the layout gains or loses that label.
	 */
	public void setText(String title, String subtitle)
	{
		m_title = title;
		m_subtitle = subtitle;
		if (m_guiContainer != null)
		{
			m_titleLabel.setText(m_title);
			if (subtitle != null && !subtitle.equals("")){
				if (m_subTitleLabel == null)
				{
					createSubtitle();
					m_guiContainer.revalidate();
				}
				m_subTitleLabel.setText(m_subtitle);
			}
			else
			{
				if (m_subTitleLabel != null)
				{
					removeSubtitle();
					m_guiContainer.revalidate();
				}
			}
			m_guiContainer.repaint();
		}
		
	}
	
	/**
	 * Needs m_textCont from createGUIComponent; the label goes into the south slot beneath the
	 * title.
	 */
	public void createSubtitle(){
		m_subTitleLabel = new TMLabel(m_subtitle);
		m_subTitleLabel.setAlignment(Component.CENTER);
		m_subTitleLabel.setUIID(m_subTextStyle + (m_isDayMode?"":"Night"));
		m_textCont.addComponent(BorderLayout.SOUTH, m_subTitleLabel);		
	}
	
	public void setTextStyles(String textStyle, String subTextStyle) {
		m_textStyle = textStyle;
		m_subTextStyle = subTextStyle;
	}
	
	public void setTitleLabelToCenter(){
		m_bSetTitleLabelToCenter = true;
	}
	
	private void removeSubtitle()
	{
		if (m_subTitleLabel != null)
		{
			m_textCont.removeComponent(m_subTitleLabel);
			m_subTitleLabel = null;
		}
	}
	
	/**
	 * Each call builds new components and replaces the references held in the fields.
	 */
	public Component createGUIComponent (){
		m_guiContainer = new Container();
		m_guiContainer.setSmoothScrolling(false);
		m_guiContainer.setLayout(new BorderLayout());
		String style = (m_isPortrait ? m_NotificationPortraitStyle : m_NotificationLandscapeStyle);
		m_guiContainer.setUIID(style + (m_isDayMode?"":"Night"));
		if (m_icons[0] != null){
			m_iconLabels[0] = new TMLabel(m_icons[0]);
			m_guiContainer.addComponent(BorderLayout.WEST,m_iconLabels[0]);
			m_iconLabels[0].setUIID("NavNotificationIcon");
		}
		if (m_icons[1] != null){
			m_iconLabels[1] = new TMLabel(m_icons[1]);
			m_guiContainer.addComponent(BorderLayout.EAST, m_iconLabels[1]);
			m_iconLabels[1].setUIID("NavNotificationIcon");
		}
		
		m_textCont = new Container();
		m_textCont.setLayout(new BorderLayout());
		m_titleLabel = new TMTextArea(m_title);
		// Constraint 6 is replaced by 2 when setTitleLabelToCenter was called before this build.
		m_titleLabel.setMaxDisplayedLines(2);
		m_titleLabel.setConstraint(6);
		m_titleLabel.setAlignment(Component.CENTER);
		if (m_bSetTitleLabelToCenter)
		{
			m_titleLabel.setConstraint(2);
		}
		m_titleLabel.setUIID(m_textStyle + (m_isDayMode?"":"Night"));
		m_textCont.addComponent(BorderLayout.CENTER,m_titleLabel);
		
		if (m_subtitle != null && !m_subtitle.equals("")){
			createSubtitle();			
		}
		m_guiContainer.addComponent(BorderLayout.CENTER, m_textCont);
		int w,h;
		int iconH1 = 0 , iconH2 = 0;  
		Style s = m_guiContainer.getStyle();
		// Width is the full display width minus the container's left and right padding.
		w = Display.getInstance().getDisplayWidth(null) - s.getPadding(Component.LEFT) - s.getPadding(Component.RIGHT);
		
		if (m_iconLabels[0]!= null){
			iconH1 = m_iconLabels[0].getPreferredH();
		}
		if (m_iconLabels[1] != null){
			iconH2 = m_iconLabels[1].getPreferredH();
		}
		
		// Uses the tallest of the text block and the icons; for example, text 40 and icons 32 and
		// 48 with padding 4+4 gives 56, unless the border images are taller.
		h = getHeightWithBorder(Math.max(Math.max(m_textCont.getPreferredH(), iconH1), iconH2));
		// Falls back to the container's own preferred height when the computed height is 0.
		if (h == 0)
			h = m_guiContainer.getPreferredH();
		m_guiContainer.setPreferredSize(new Dimension(w, h));
		return m_guiContainer;
	}

	public void setDayMode(boolean isDayMode) {
		m_isDayMode = isDayMode;
		if (m_guiContainer != null){
			UpdateStyles();
		}
	}
	
	/**
	 * Adds top and bottom padding, then raises the total to the summed heights of the first two
	 * border images when both exist; for example, h 20 with padding 6 and images 16+16 gives 32.
	 */
	protected int getHeightWithBorder(int h)
	{
		Style s = m_guiContainer.getStyle();
		int borderHeight = s.getPadding(Component.TOP) + s.getPadding(Component.BOTTOM);
		int totalH = borderHeight + h;
		Border b = s.getBorder();
		if (b!= null && b.images != null && b.images[0] != null && b.images[1] != null)
		{
			int borderImagesH = b.images[0].getHeight()+b.images[1].getHeight();
			totalH = Math.max(totalH, borderImagesH);
		}
		return totalH;
	}
	
	/**
	 * Reapplies the orientation and day/night UIIDs to the container, title and subtitle; the icon
	 * labels keep "NavNotificationIcon". Needs the built GUI, which setDayMode checks before
	 * calling.
	 */
	protected void UpdateStyles() {
		String style = (m_isPortrait ? m_NotificationPortraitStyle : m_NotificationLandscapeStyle);
		m_guiContainer.setUIID(style + (m_isDayMode?"":"Night"));
		m_titleLabel.setUIID(m_textStyle + (m_isDayMode?"":"Night"));
		m_guiContainer.repaint();
		m_titleLabel.repaint();
		if (m_subTitleLabel != null){
			m_subTitleLabel.setUIID(m_subTextStyle + (m_isDayMode?"":"Night"));
			m_subTitleLabel.repaint();
		}
	}	
}
