package widgets;

import com.sun.lwuit.events.ActionListener;

import inca.app.storage.AppSettings;

import java.util.Hashtable;

/**
 * Use this widget when your widget should pop up
 * only if the AppSetting's provider exists (if it doesn't, the widget
 * will not pop up.
 */
public class ProviderDependencyWidget extends TeaserSimpleWidget implements ActionListener {
    /**
     * Stays null when SECONDARY_PROVIDER_ID is absent.
     */
    private String m_secondary_provider = null;
    /**
     * initializes the aspects of the ProviderDependencyWidget that are based
     * on the properties hash table provided
     * @param properties - the hash table containing the configuration information
     */
    public void initTeaserProperties(Hashtable properties) {
        // The base properties are read first, since m_provider is not set in this class.
        super.initTeaserProperties(properties);
        m_secondary_provider = (String)properties.get("SECONDARY_PROVIDER_ID");
    }

    /**
     * Checks the provider-specific permissions for the widget
     * @return true - if the current provider meets the requirements
     *              for the widget to pop up
     *              false otherwise
     */
    public boolean checkProviderPermissions() {
        boolean result = true;
        boolean hasProviderPermission = false;
        int providerIndex;
        // Without a provider the widget is always allowed.
        if(m_provider != null){
            for (providerIndex = 0; providerIndex < AppSettings.V_providerPermissions.length; providerIndex++) {            
                // A match on the main provider allows the widget at once, whatever the secondary
                // provider is.
                if (String.valueOf(AppSettings.V_providerPermissions[providerIndex]).equals(m_provider)) {
                    return result;
                } else if (String.valueOf(AppSettings.V_providerPermissions[providerIndex]).equals(m_secondary_provider)) {
                        // A secondary match only counts if no main match follows in the list.
                        hasProviderPermission = true;
                }
            }
            // The outcome must agree with m_providerPermissionsExists: a listed secondary with it
            // true passes, and with it false fails; an unlisted secondary passes only when it is
            // false.
            if (hasProviderPermission != m_providerPermissionsExists) {
                result = false;
            }
        }
        return result;
    }

}
