/*
 * Same structure as BBMDownloadWidget, but it sends an invite of type 1 that carries translated
 * text 1870 as its second argument. If BBM is not connected it shows a message and sends nothing.
 * It shows a second message when the invite fails or when there is no provider. init reports the
 * widget usable only when the Polaris app supplies a provider.
 */
package widgets;

import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.welrevia.dev.infra.bbm.IBBMProvider;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;

import java.util.Hashtable;
import java.util.Vector;

public class BBMWhereRUWidget  extends Widget   
{	
	private String  	m_imgPrefix  ;
	private Image       m_imageNonFocus;    
	private Image   	m_imageFocus  ;  	
	private IBBMProvider  m_BBMProvider ;
	private String		 m_desc ;
    private Polaris m_app;

	public boolean init(Object app,Hashtable properties)  {
		m_app = (Polaris)app ;
		m_BBMProvider = m_app.getBBMProvider();
		m_desc = (String) properties.get("DESC");

		m_imgPrefix = (String) properties.get("IMAGE") ; 	
		 
		m_imageFocus = getImage(m_imgPrefix + ".png",true);
        m_imageNonFocus = getImage(m_imgPrefix + ".png",true);
		
        
		return (m_BBMProvider!=null)?true:false;		
	} 
	
	public boolean execute() {
        // Looked up on every execute, before the provider and connection checks.
        String custStat = Translator.getText(1870);
		boolean res = false;
        if (m_BBMProvider!=null) {
            if (!m_BBMProvider.isBBMConnected() ) {
                TMDialog.show(Translator.getText(1873),false);
                return false;
            }
        
            res = m_BBMProvider.sendBBMInvite((byte) 1,custStat,null,null );
        }
        if (!res) {
            TMDialog.show(Translator.getText(1050),false);
        }
		// Always false, so the invite outcome reaches the user only through the dialogs.
		return false;
	}

	public int getAnchor()	{
		return 0;
	}
	
	

	public String getDescription()	{
		return m_desc ;
	}
	
	public String getTooltip()	{
		return null ;
	}
	
	public Image getFocusedImage()	{
		return m_imageFocus;
	}
	
	public Image getDisabledImage()	{
		return m_imageNonFocus ;
	}
	
	public Vector getSelectionFrames()	{
		return null;
	}

}
