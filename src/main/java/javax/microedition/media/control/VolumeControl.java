package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

	/**
	 * The level runs from 0 to 100.
	 */
	void setLevel(int level);
}
