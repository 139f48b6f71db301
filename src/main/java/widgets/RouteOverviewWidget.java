/*
 * Carousel widget whose one action is to fire command 1063 on the hosting screen, and only when
 * that screen's id is 529. Its icon and description are fixed in init and are not read from the
 * properties table.
 */
package widgets;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.DataChangedListener;
import com.welrevia.dalranor.Widget;

import java.util.Hashtable;
import java.util.Vector;

public class RouteOverviewWidget extends Widget implements DataChangedListener{
	private Image m_imgNonFocus;
	private Image m_imgFocus;
	private String m_desc;

	public boolean init(Object app, Hashtable properties) {
		String imgPrefix = "/i/carousel/carousel_common/overview_cicon";
		this.m_imgFocus = getImage(imgPrefix + ".png",true);
		// Only the focused state gets a real icon; the unfocused state uses the shared empty
		// image.
		m_imgNonFocus = Images.NULL_IMAGE;
		this.m_desc = Translator.getText(770);
		return true;
	}

	public String getDescription() {
		return m_desc;
	}

	public Image getFocusedImage() {
		return m_imgFocus;
	}

	public Image getDisabledImage() {
		return m_imgNonFocus;
	}

	public Vector getSelectionFrames() {
		return null;
	}

	public boolean execute() {
		this.loadOverviewScreen();
		// The result of loadOverviewScreen is discarded, so execute always reports false.
		return false;		
	}
	
	public boolean loadOverviewScreen(){
		boolean handled = false;
		final int navScreenId = 529;
		final int commandID = 1063;
		// On any other screen nothing is fired and false is returned.
		if (m_screen.m_id == navScreenId){
			// If the screen already holds a command with this id, it is fired directly. Otherwise
			// an empty-named Command with the same id is built and passed to the screen's own
			// actionPerformed.
			Command cmd = m_screen.getCommandByID(commandID);
			if (cmd != null){
 				cmd.actionPerformed(new ActionEvent(cmd));
 			}else{
				m_screen.actionPerformed(new ActionEvent(new Command("", commandID), 0));
 			}
			return (handled = true);
		}
	return handled;
	}
	
	public int getAnchor() { return 0; }

	public String getTooltip() {
		return null;
	}

	public void dataChanged(int type, int index) {
		
	}
}
