/*
 * Callback contract for map updates, map rotation angle changes and car position with heading.
 */
package bradavik.common.map;

/**
 * Receives map changes.
 */
public interface IMapObserver {
    
    public void mapUpdate(final int why);
    
    public void mapRotate(final int angle);
    
    public void carPosition(int x, int y, int angle);
}
