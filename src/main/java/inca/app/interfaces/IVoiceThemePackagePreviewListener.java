package inca.app.interfaces;

/**
 * <p>Description: The interface is made for listening to events from the client handler.
 */
public interface IVoiceThemePackagePreviewListener {
	void sampleSoundDownloaded();
	void previewImageDownloaded();
	void downloadError();
	/**
	 * soundStarted and soundEnded bracket playback of the sample sound.
	 */
	void soundStarted();
	void soundEnded();  
}
