/*
 * Reuses the teaser widget's setup and accepts the widget only when that setup succeeds and server
 * parameter 1 is not the text CORPORATE; the app is stored before the parent init runs.
 */
package widgets;

import bradavik.common.util.Params;

import inca.app.Polaris;

import java.util.Hashtable;

public class BuyVouchersWidget extends TeaserSimpleWidget
{
	private Polaris m_app ; 

	public boolean init(Object app, Hashtable properties)
	{
		m_app = (Polaris)app ;

		boolean ret = false;
		if (super.init(m_app, properties)) {
			// Buy vouchers: for non corporate use only  
			if (Params.getServerParam((short) 1).equals("CORPORATE"))
				ret =  false;
			else
				ret = true ;
		}
		
		return ret ;
	}
	

}
