package com.welrevia.dev.api;

/**
 * The next interface provide a generic picture picker functionality for image selection 
 * on different supported platforms. The solution is implemented asynchronously, and the 
 * caller should handle the call accordingly (a different thread for example).
 */
public interface IPicturePickerListener {
	/**
	 * This method should be called when the user selects a picture and ends the selection.
	 * @param imgPath the name of the image as it is saved on the file system.
	 */
	public void onPictureSelectDone(String imgPath);

	/**
	 * This method should be called when the user aborts the option of selecting a picture.
	 */
	public void onPictureSelectAbort();
}
