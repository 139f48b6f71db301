package bradavik.common.map;

/**
 * Receives map changes. Note that carPosition takes y before x.
 */
public interface IMapObserver {
    
    public void mapUpdate(final int why);
    
    public void mapRotate(final int angle);
    
    public void carPosition(int y, int x, int angle);
}
