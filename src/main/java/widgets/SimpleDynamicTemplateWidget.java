/*
 * Opens a template screen described by the widget's properties. init keeps the property table,
 * description and image. execute hands the portrait and landscape templates plus the whole table
 * to the screen before showing it.
 */
package widgets;

import bradavik.common.util.Images;

import com.sun.lwuit.Image;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.SimpleDynamicTemplateScreen;

import java.util.Hashtable;
import java.util.Vector;

public class SimpleDynamicTemplateWidget extends Widget
{
    Object m_app;

    private String  m_desc;
    private Image   m_image;
    private String  m_imgPrefix;

    Hashtable m_properties;

    public SimpleDynamicTemplateWidget()
    {
        super();
    }

    public boolean init(Object app, Hashtable properties)
    {
        m_closeCarousel = 1;

        m_properties = properties;

        m_app = app;

        m_desc = (String)properties.get("DESC");
        m_imgPrefix = (String)properties.get("IMAGE_PREFIX");

        // init resources
        m_image = Images.getImage(m_imgPrefix + ".png", true);

        // Returns true whatever properties are present, unlike the teaser widgets, which can
        // reject themselves.
        return true;
    }

    public boolean execute()
    {
        SimpleDynamicTemplateScreen screen = (SimpleDynamicTemplateScreen)((Polaris)m_app).getScreen(598);
        // The screen receives the full property table, not just the two templates.
        screen.initialize((String)m_properties.get("TEMPLATE_PORTRAIT"),
                (String)m_properties.get("TEMPLATE_LANDSCAPE"), m_properties);
        screen.show();

        return false;
    }

    public String getDescription()
    {
        return m_desc;
    }

    public com.sun.lwuit.Image getFocusedImage()
    {
        return m_image;
    }

    public com.sun.lwuit.Image getDisabledImage()
    {
        // The same image serves as both the focused and the disabled image.
        return m_image;
    }

    public int getAnchor()
    {
        return 0;
    }

    public Vector getSelectionFrames()
    {
        return null;
    }

    public String getTooltip()
    {
        return null;
    }
}
