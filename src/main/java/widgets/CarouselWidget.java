/*
 * A carousel entry that, when executed, swaps the carousel's widgets for the nested set named by
 * WIDGET_SET and restores the originals when the carousel closes. execute builds the nested set
 * once, saves the current widgets, registers itself as a listener and applies its wait timeout;
 * carouselClosed undoes each step. init decides availability from an optional provider ID.
 */
package widgets;

import bradavik.common.util.Images;

import com.sun.lwuit.Image;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.Widget;
import com.welrevia.dalranor.events.ICarouselListener;

import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

public class CarouselWidget extends Widget implements ICarouselListener {
	Hashtable m_properties;

	Object m_app;

	private Image m_imageNonFocus;

	private Image m_imageFocus;

	private String m_desc;

	private String m_imgPrefix;

	protected Widget[] m_widgets;

	protected Widget[] m_originalWidgets;

	protected int m_timeOut;
	
	protected String m_provider = null;
	
	/**
	 * True unless PROVIDER_PERMISSIONS_EXISTS is present and differs from "true", ignoring case.
	 */
	protected boolean m_providerPermissionsExists = true;

	public boolean init(Object app, Hashtable properties) {
		m_timeOut = AnimDuration.get("CarouselWait");
		m_closeCarousel = 1;

		m_properties = properties;
		m_app = app;

		m_desc = (String) properties.get("DESC");

		m_imgPrefix = (String) properties.get("IMAGE_PREFIX");

		m_imageFocus = getImage(m_imgPrefix + ".png", true);
		m_imageNonFocus = Images.NULL_IMAGE;

		m_provider = (String) properties.get("PROVIDER_ID");
		String providerPermissions = (String)properties.get("PROVIDER_PERMISSIONS_EXISTS");
		m_providerPermissionsExists = providerPermissions == null || providerPermissions.equalsIgnoreCase("true");
		// Available when no provider is set or the check fails; for example, with PROVIDER_ID set
		// and no PROVIDER_PERMISSIONS_EXISTS, it shows only if the provider is not in the list.
		return ((m_provider == null) || (!checkProviderPermissions()));
	}

	public boolean execute() {

		// Built on first execute and reused afterwards, so later property changes are not picked
		// up.
		if (m_widgets == null)
			m_widgets = createWidgets(m_properties, m_screen, m_app);

		if (m_widgets != null) {
			for (int i = 0; i < m_widgets.length; i++) {
				m_widgets[i].resetShownAfterCarouselOpened();
			}

			if (m_carousel != null) {
				// Saved before the replacement so that carouselClosed can put them back.
				m_originalWidgets = m_carousel.getWidgets();
				m_carousel.addCarouselListener(this);

				m_carousel.replaceWidgets(m_widgets);

				// m_timeOut is protected, so a subclass can change it; carouselClosed resets the
				// wait to CarouselWait.
				m_carousel.setWaitTimeOut(m_timeOut);
			}
		}
		return false;
	}

	private Widget[] createWidgets(Hashtable properties, AScreen screen,
			Object app) {
		String widgetSet = (String) properties.get("WIDGET_SET");

		Hashtable[] widgesProperties = IncaResourceManager.getInstance().getCarousel().getWidgets(widgetSet);
		return Widget.createWidgetsFromProperties(widgesProperties, screen,app);
	}

	public String getDescription() {
		return m_desc;
	}

	public Image getFocusedImage() {
		return m_imageFocus;
	}

	public Image getDisabledImage() {
		return m_imageNonFocus;
	}

	public int getAnchor() {
		return 0;
	}

	public Vector getSelectionFrames() {
		return null;
	}

	public String getTooltip() {
		return null;
	}

	/* ICarouselListener interface */

	public void carouselClosed() {
		// Relies on m_carousel being set, which holds because execute registers this listener only
		// when it is non-null.
		m_carousel.removeCarouselListener(this);
		m_carousel.restoreWidgets(m_originalWidgets);
		m_carousel.setWaitTimeOut(AnimDuration.get("CarouselWait"));
	}

	public void carouselMoved(int y) {
	}

	public void carouselOpened() {
	}

	public void widgetClosed(Widget w) {
	}

	public void widgetEntering(Widget w) {
	}

	public void widgetOpened(Widget w) {
	}

	public Hashtable getProperties()
	{
		return m_properties;
	}

	/**
	 * True when the provider's presence in V_providerPermissions matches
	 * m_providerPermissionsExists; for example, PROVIDER_ID "7" matching an entry gives true when
	 * the flag is true and false when it is false.
	 */
	public boolean checkProviderPermissions() {

		boolean hasProviderPermission = false;

		for (int i = 0; i < AppSettings.V_providerPermissions.length; i++)
		{
			if (String.valueOf(AppSettings.V_providerPermissions[i]).equals(m_provider))
			{
				hasProviderPermission = true; // client has the provider
				break;
			}
		}
		// if (m_providerPermissionsExists) => (hasProviderPermission == true) -> exist == true;
		// else (m_providerPermissionsExists == false) => (hasProviderPermission == false) -> exist == true;
		return (hasProviderPermission == m_providerPermissionsExists);
	}
}
