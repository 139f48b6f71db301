/*
 * Carousel widget that opens the save-my-location screen (screen 592), asking first through a
 * dialog when the location repository already holds a car location. The direct path and the dialog
 * path end in the same steps: the screen's id is registered as the find-my-car starting screen,
 * then the screen is shown. The dialog reaches actionPerformed because the widget sets itself as
 * the dialog's command listener. init must run first, since it stores the app object that both
 * paths use.
 */
package widgets;

import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.Widget;

import inca.app.Polaris;
import inca.app.gui.touch.screens.findmycar.SaveMyLocationScreen;
import inca.engines.widgets.findmycar.FindMyCarEngine;

import java.util.Hashtable;
import java.util.Vector;

public class SaveMyLocationWidget extends Widget implements ActionListener{
	private Image m_imageFocus;
	private Image m_imageNonFocus;
	private String m_desc;
	private String m_imgPrefix;
	private Polaris m_app;

	
	public boolean init(Object app, Hashtable properties) {
		m_app = (Polaris)app;
		// init tells the position engine that GPS is disconnected whenever that engine exists,
		// before any properties are read.
		if (m_app.m_posEngine != null) {
			m_app.m_posEngine.gpsDisconnected();
		}
		m_desc = (String)properties.get("DESC");
		m_imgPrefix = (String)properties.get("IMAGE");
		this.m_imageFocus = getImage(m_imgPrefix + ".png",true);
		// The focused and unfocused images come from the same file, so the icon looks the same in
		// both states.
		m_imageNonFocus = getImage(m_imgPrefix + ".png",true);
		return true;
	}
	
	public int getAnchor() {return 0;}
	public boolean execute() {
		if (m_app.m_locationRepository.getMyCarLocation() != null){
			// actionPerformed acts only on id 2, so choosing this command continues to the screen
			// while the id 1 command leads to no action here.
			TMCommand okCommand = new TMCommand(Translator.getText(1247), 2);
			TMCommand cancelCommand = new TMCommand(Translator.getText(1444), 1);
			TMDialog mapDialog = new TMDialog(Translator.getText(1519), okCommand, cancelCommand, 
						null);
			mapDialog.setCommandListener(this);
			mapDialog.show();
			return false;
		} else {
			SaveMyLocationScreen saveMyLocationScreen = (SaveMyLocationScreen)m_app.getScreen(592);
			FindMyCarEngine.getInstance().setStartingScreenId(saveMyLocationScreen.getScreenID());
			saveMyLocationScreen.show();
			return false;
		}
	}
	
	public String getDescription() { return m_desc;}
	public Image getFocusedImage() {return m_imageFocus;}
	public Image getDisabledImage() {return m_imageNonFocus;}
	public Vector getSelectionFrames() {return null;}
	public String getTooltip() {return null;}
	
	public void actionPerformed(ActionEvent evt) {
		// This repeats the no-saved-location branch of execute, so confirming leads to the same
		// screen setup.
		if(evt.getCommand().getId()==2){
			SaveMyLocationScreen saveMyLocationScreen = (SaveMyLocationScreen)m_app.getScreen(592);
			FindMyCarEngine.getInstance().setStartingScreenId(saveMyLocationScreen.getScreenID());
			saveMyLocationScreen.show();
		}
	}
}
