package bradavik.common.repository;

/**
 * RouteLinkIterator returns -1 from both distance getters except on the first or last link.
 */
public interface ILinkSliceIterator {
    public boolean hasMoreElements();
    public void nextElement();
    public int getLinkId();
    // return "link id" + "start dist" of all link in path and "end dist" only of last link 
    public int getEndDist();
    public int getStartDist();
}
