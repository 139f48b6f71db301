package inca.app.resources;

/**
 * An interface that is used for a "callback" listener, which is called
 * when the download of a resource is done.
 *
 */
public interface ResourceDownloadListener
{
    /**
     * Notifies the completion of downloading a resource file.
     * @param resourceFileName
     * @param resource
     */
    public void resourceDownloaded(String resourceFileName, byte[] resource);
    /**
     * Cancel and failure callbacks carry neither the file name nor any data.
     */
    public void resourceDownloadCanceled();
    public void resourceDownloadFailed();
}
