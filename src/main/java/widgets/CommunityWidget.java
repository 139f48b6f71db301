/*
 * A carousel entry that opens the community feature and is available only when CommunityHandler
 * reports that community exists. Images and description are set only in that case, so an
 * unavailable widget keeps them null.
 */
package widgets;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Image;
import com.sun.lwuit.events.DataChangedListener;
import com.welrevia.dalranor.Widget;

import inca.app.handlers.CommunityHandler;

import java.util.Hashtable;
import java.util.Vector;

public class CommunityWidget extends Widget implements DataChangedListener {
	private Image m_imgNonFocus;

	private Image m_imgFocus;

	private String m_desc;

	public boolean init(Object app, Hashtable properties) {
		boolean communityAvilable = CommunityHandler.getInstance()
				.isCommunityAvilable();
		if (communityAvilable) {
			String imgPrefix = (String) properties.get("IMAGE_PREFIX");
			// A missing or empty IMAGE_PREFIX falls back to the default streetips icon path.
			if (imgPrefix == null || imgPrefix.length() == 0) {
				imgPrefix = "/i/carousel/carousel_common/streetips_cicon";
			}

			m_imgFocus = getImage(imgPrefix + ".png", true);
			m_imgNonFocus = Images.NULL_IMAGE;
			m_desc = Translator.getText(612);
		}
		
		return communityAvilable;
	}
	
	public String getDescription() {
		return m_desc;
	}

	public Image getFocusedImage() {
		return m_imgFocus ;
	}

	public Image getDisabledImage() {
		return m_imgNonFocus;
	}

	public Vector getSelectionFrames() {
		return null;
	}

	public boolean execute() {
		// The origin is recorded first, so it is already set when openCommunity runs.
		CommunityHandler.getInstance().setCameFrom(3);
		CommunityHandler.getInstance().openCommunity();
		return false;
	}

	public int getAnchor() {
		return 0;
	}

	public String getTooltip() {
		return null;
	}
	
	/**
	 * Data change events are accepted and ignored.
	 */
	public void dataChanged(int type, int index) {}
}
