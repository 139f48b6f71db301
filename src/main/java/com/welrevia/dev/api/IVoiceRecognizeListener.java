package com.welrevia.dev.api;

import java.util.Vector;

/**
 * This interface specifies the functionality of 
 * the voice recognize service.
 *
 */
public interface IVoiceRecognizeListener {

	/**
	 * This method notifies the abort.
	 */
	public void onVoiceRecognizeAbort();

	/**
	 * This method notifies on the results of the voice recognize service
	 * when the dialog is done.
	 * 
	 * @param sentences the recognized sentences
	 */
	public void onVoiceRecognizeDone(Vector sentences);

}
