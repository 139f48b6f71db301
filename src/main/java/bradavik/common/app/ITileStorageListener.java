/*
 * Told when tile deletion finishes, along with whether it succeeded.
 */
package bradavik.common.app;

public interface ITileStorageListener
{
    public void onTileDeletionFinished(boolean a_bIsSuccess);
}
