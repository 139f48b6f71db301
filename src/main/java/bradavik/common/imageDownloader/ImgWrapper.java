package bradavik.common.imageDownloader;

import com.sun.lwuit.Image;
import com.sun.lwuit.Label;

/**
 * This class represents a icon image.
 *
 */
public class ImgWrapper  {
	/** icon label */
	public Label m_imgLabel = null;

	/** icon image */
	public Image m_img = null;

	/** stored in */
	public int m_indStore = -1; // the index of the store in imageDownloader
								// arrays

	/** next image */
	public ImgWrapper m_next = null;

	/** previous image */
	public ImgWrapper m_prev = null;

	/** listener */
	public IUrlImageBasedReciver m_listener = null;

	/** should scale */
	public boolean m_doScale = false;
	/**
	 * Also the key of the image cache Hashtable in ImageDownloader.
	 */
	public String m_url;

	/**
	 * Construct an icon based on the given parameters.
	 * 
	 */
	public ImgWrapper(String url, Label imgLabel, IUrlImageBasedReciver listenner,
			int idxStore, boolean doScale) {
		m_url = url;
		m_imgLabel = imgLabel;
		m_listener = listenner;
		m_indStore = idxStore;
		m_doScale = doScale;
	}

	/**
	 * Equality uses only the URL, two null URLs count as equal; ImageDownloader's Vector contains
	 * and removeElement rely on this.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equal = true;
		if (obj == null || ! (obj instanceof ImgWrapper)) {
			equal = false;
		}
		else {
            ImgWrapper other = (ImgWrapper) obj;
            if ((other.m_url != null || m_url != null) && (other.m_url == null || !other.m_url.equals(m_url))) {
                equal = false;
            }
		}
		return equal;
	}

}
