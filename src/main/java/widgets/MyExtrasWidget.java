/*
 * Opens the account extras flow: a WiFi purchase login screen when WiFi purchasing applies, and
 * otherwise the app's upgrade package handling, with preselected packages when they are
 * configured. init refuses the widget when the SHOW_MY_ACCOUNT_OPTION customization is off. It
 * succeeds only if the focus image loaded as a real image. As an ActionListener, the widget
 * consumes one command id and leaves all others alone.
 */
package widgets;

import bradavik.common.util.Images;
import bradavik.common.util.Params;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.CommonCommands;
import inca.app.gui.touch.screens.misc.WifiPurchaseLoginScreen;
import inca.app.handlers.LoginHandler;
import inca.app.resources.IncaResourceManager;

import java.util.Hashtable;
import java.util.Vector;

public class MyExtrasWidget extends Widget implements ActionListener
{
	private Image m_imgFocus;
	private Image m_imgNonFocus;
	private String m_desc;
	private String m_selectedPackages;
	private Polaris m_app;
	
	private static CommonCommands m_comands = null;
    
	
    /** 
     * Initialize the widget
     * 
     * @return true on init success, otherwise false
     */
    
    public boolean init(Object app, Hashtable properties)
    {
        m_app = (Polaris)app;
        boolean ret = false;		
       
        // Returns before reading any property, so the description and images stay null when the
        // option is off.
        if (!IncaResourceManager.getInstance().getCustomization().isTrue("SHOW_MY_ACCOUNT_OPTION"))
        {
            return false;
        }
        
        try
        {
			String imgPrefix = (String) properties.get("IMAGE");
			m_desc = (String) properties.get("DESC");
			m_selectedPackages = (String) properties.get("SELECTED_PACKAGES");
			m_imgFocus = getImage(imgPrefix + ".png", true);
			m_imgNonFocus = Images.NULL_IMAGE;
			// Success depends on the focus image alone; both null and NULL_IMAGE count as a failed
			// load.
			if (isImagesLoaded()) 
			{
				ret = true;
			}

			m_comands = CommonCommands.getInstance();
			

		}
		catch (Exception e)
		{
			// Any exception while reading properties or loading turns into a false result after
			// its stack trace is printed.
			ret = false;
			e.printStackTrace();
		}
        
        return ret;
    }
    
    /**
     * True only for a focus image that is neither null nor Images.NULL_IMAGE.
     */
    private boolean isImagesLoaded()
    {
        boolean ret = false;
        if (m_imgFocus != null && m_imgFocus != Images.NULL_IMAGE)
            ret = true;
        return ret;
    }


    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getAnchor()
     */
    public int getAnchor()
    {
        return 0;
    }

    
    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getFocusedImage()
     */
    public Image getFocusedImage()
    {
        return m_imgFocus;
    }

    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getDisabledImage()
     */
    public Image getDisabledImage()
    {
        return m_imgNonFocus;
    }
    
    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getSelectionFrames()
     */
    public Vector getSelectionFrames()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#getTooltip ()
     */
    public String getTooltip()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.welrevia.dalranor.Widget#execute()
     */
    public boolean execute()
    {
    	showMyExtras();        
      
        return false;
    }
    
    
    private void showMyExtras(){
        // The saved search stack is cleared before any of the branches opens its screen.
        m_app.clearSavedSearchStack();
        // server param 32 controls WiFi purchase; when absent it is treated as enabled
        if(m_app.m_sysServices.isUsingWiFi() && IncaResourceManager.getInstance().getCustomization().isTrue("IS_WIFI_PURCHASE_ENABLED")
        		&& ((!Params.isServerParamExist((short) 32)) || 
        			(Params.isServerParamExist((short) 32) && Params.getServerParam((short) 32).equals("true"))))
        {
        	// All three conditions must hold: the device is on WiFi, the customization enables
        	// WiFi purchase, and server parameter 32 is absent or equal to "true".
        	WifiPurchaseLoginScreen loginScreen = new WifiPurchaseLoginScreen();
        	loginScreen.show();
        }
        else
        if (m_selectedPackages != null)
        {        	
			// The preselected packages are sent as extra login request parameter 50, followed by
			// the three-argument upgrade call.
			LoginHandler loginHandler = m_app.getLoginHandler();
			loginHandler.addExtraRequestParam ((short) 50, m_selectedPackages);
			m_app.handleUpgradePackage(false, (byte) 0, "");
		}
        else
        {
            // Without SELECTED_PACKAGES, the two-argument upgrade call runs with no extra
            // parameter added.
            m_app.handleUpgradePackage((byte) 0, "");
        }
    }

	/* (non-Javadoc)
	 * @see com.sun.lwuit.events.ActionListener#actionPerformed(com.sun.lwuit.events.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Only command 100040 is consumed; every other command passes through untouched.
		switch (evt.getCommand().getId())
		{
			case 100040:
				evt.consume();
				
		}
	}

	/* (non-Javadoc)
	 * @see com.welrevia.dalranor.Widget#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return m_desc;
	}

}
