package bradavik.common.imageDownloader;

/**
 * Interface for image downloader client.
 */
public interface IUrlImageBasedReciver {

    /**
     * Called when image is downloaded.
     */
	boolean onDownloaderFinished();
	
	/**
	 * tells whether or not view should be updated
	 * if true, the view should be updated when the listener is triggered
	 * if false, the view is already updated, this method is called after all images in all wrappers
	 * have been downloaded
	 */
	boolean shouldUpdateListenerOnFinished();
}
