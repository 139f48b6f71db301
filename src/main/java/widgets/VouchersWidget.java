/*
 * A widget that opens the voucher search screen. init loads the focus image from the IMAGE prefix.
 * It reports success only when that image loaded as something other than the NULL_IMAGE
 * placeholder, and any exception while reading properties or loading yields false. execute clears
 * the app's saved search stack, then shows screen 596 with this widget's properties.
 * actionPerformed consumes command 100040 and lets every other command pass.
 */
package widgets;

import bradavik.common.util.Images;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.vouchers.VoucherSearchScreen;

import java.util.Hashtable;
import java.util.Vector;

public class VouchersWidget extends Widget implements ActionListener
{
    private Polaris m_app;
    private Image m_imgFocus;
    private Image m_imgNonFocus;
    private VoucherSearchScreen m_vouchersScreen;
    private String m_desc;

    public VouchersWidget()
    {
    }

    public boolean init(Object app, Hashtable properties)
    {
        // The cast sits outside the try, so an app that is not a Polaris throws out of init
        // instead of returning false.
        m_app = (Polaris) app;
        boolean ret = false;
        try
        {
            String imgPrefix = (String) properties.get("IMAGE");
            m_desc = (String) properties.get("DESC");
            m_imgFocus = Images.getImage(imgPrefix + ".png", true);
            // The disabled image is always the placeholder, whatever the properties hold.
            m_imgNonFocus = Images.NULL_IMAGE;
            if (isImagesLoaded())
            {
                ret = true;
            }
        }
        catch(Exception e)
        {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    private boolean isImagesLoaded()
    {
        boolean ret = false;
        // Both null and the NULL_IMAGE placeholder count as not loaded, so a missing image file
        // makes init return false.
        if (m_imgFocus != null && m_imgFocus != Images.NULL_IMAGE)
        {
            ret = true;
        }
        return ret;
    }

    public int getAnchor()
    {
        return 0;
    }

    public Image getFocusedImage()
    {
        return m_imgFocus;
    }

    public Image getDisabledImage()
    {
        return m_imgNonFocus;
    }

    public Vector getSelectionFrames()
    {
        return null;
    }

    public String getTooltip() {
        return null;
    }

    public boolean execute()
    {
        showVouchers();
        return false;
    }

    private void showVouchers()
    {
    	m_app.clearSavedSearchStack();
    	// Screen 596 is cast to VoucherSearchScreen, so a different screen type under that id
    	// would throw ClassCastException here.
    	m_vouchersScreen = (VoucherSearchScreen) m_app.getScreen(596);
        m_vouchersScreen.show(getProperties());
    }
    
    public void actionPerformed(ActionEvent evt)
    {
        // Only command 100040 is consumed; events for any other command are left for other
        // listeners.
        if (evt.getCommand().getId() == 100040)
        {
            evt.consume();
        }
    }

    public String getDescription()
    {
        return m_desc;
    }
}
