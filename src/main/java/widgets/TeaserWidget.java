/*
 * Holds the teaser and provider settings shared by teaser widgets, which subclasses fill by
 * calling initTeaserProperties from their init. showTeaserDialog builds the confirmation dialog
 * from those settings. checkProviderPermissions compares the provider against the app's permission
 * list and the expected membership flag.
 */
package widgets;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Widget;

import inca.app.storage.AppSettings;

import java.util.Hashtable;

public abstract class TeaserWidget extends Widget
{
    
    protected boolean m_showTeaser;

    protected String m_providerPermissions;
    
    protected String m_teaserText=null;
    protected String m_provider=null;
    /**
     * True unless PROVIDER_PERMISSIONS_EXISTS is given and is not "true" ignoring case. It is the
     * membership result the permission check expects.
     */
    protected boolean m_providerPermissionsExists=true;
    protected String m_selectedPackages=null;  
    protected boolean m_showPackageDetails;
    /**
     * Stays -1 unless SELECTED_PACKAGES holds a single id.
     */
    protected int m_packageId=-1;
    protected boolean m_isSinglePackage=false;
    
    public void initTeaserProperties(Hashtable properties)
    {
        boolean showDetailsByDefault=false;
        String showTeaserProp=(String) properties.get("SHOW_TEASER");
        // Without SHOW_TEASER the flag keeps its previous value, false for a new widget.
        if(showTeaserProp!=null)
        {
            m_showTeaser=showTeaserProp.equals("true");
        }
        
        m_teaserText=(String) properties.get("TEASER_TEXT");
        
        m_provider=(String) properties.get("PROVIDER_ID");
        
        m_providerPermissions=(String) properties.get("PROVIDER_PERMISSIONS_EXISTS");
        m_providerPermissionsExists=(m_providerPermissions==null || m_providerPermissions.equalsIgnoreCase("true")); 
        
        m_selectedPackages=(String) properties.get("SELECTED_PACKAGES");
        
        if(m_selectedPackages!=null)
        {
            // No comma means one package: "12" marks a single package with id 12, while "12,15"
            // leaves the id at -1. A non-numeric single value makes Integer.valueOf throw
            // NumberFormatException out of this method.
            if(m_selectedPackages.lastIndexOf(',')==-1)
            {
                m_isSinglePackage=true;
                m_packageId=Integer.valueOf(m_selectedPackages);
            }
        }
    
        
        // Only an exact "true" enables package details; when the property is absent, the default
        // false applies.
        m_showPackageDetails=(String) properties.get("PACKAGE_DETAILS")!=null ? ((String) properties.get("PACKAGE_DETAILS")).equals("true") : showDetailsByDefault;
    }
    
    public void showTeaserDialog(String defaultText,ActionListener listener)
    {
        // Defaults to the package teaser style with yes/no commands.
        showTeaserDialog(defaultText, listener, true);
    }
    
    public void showTeaserDialog(String defaultText,ActionListener listener, boolean isPackageTeaser)
    {
        String text=defaultText;
        
        // A non-empty TEASER_TEXT always replaces the caller's default text.
        if(m_teaserText!=null && m_teaserText.length()>0)
        {
            text=m_teaserText;
        }
        
        TMDialog dialog = null; 
            
        // Package teasers get commands with ids 1 and 2 routed to the listener. Other teasers get
        // a dialog without a listener, so no command from it reaches actionPerformed.
        if(isPackageTeaser){
            Command posCommand = new Command(Translator.getText(1192), 1);
            Command negCommand = new Command(Translator.getText(1444), 2);
            dialog = new TMDialog(text, posCommand,negCommand);
            dialog.setCommandListener(listener);
        }else{
            dialog = new TMDialog(text, false);
        }

        // Applies the current day or night mode before showing.
        dialog.dayModeChanged(getIsDayMode());
        dialog.show();
    }

    
    public boolean checkProviderPermissions()
	{
		boolean result=true;
		
		boolean hasProviderPermission=false;
		
		// With no provider, the check passes.
		if(m_provider!=null)
		{
			for(int i=0;i<AppSettings.V_providerPermissions.length;i++)
			{
				// Compares the text form of each stored permission, so a numeric 7 matches
				// PROVIDER_ID "7"; the loop stops at the first match.
				if(String.valueOf(AppSettings.V_providerPermissions[i]).equals(m_provider))
				{
					hasProviderPermission=true;
					break;
				}
			}
			
			// Passes only when membership matches the expected flag. Provider listed and expected
			// true passes. Listed but PROVIDER_PERMISSIONS_EXISTS "false" fails. Unlisted and
			// expected false passes.
			if(hasProviderPermission!=m_providerPermissionsExists)
			{
				result=false;
			}
		}
		return result;
	}
}
