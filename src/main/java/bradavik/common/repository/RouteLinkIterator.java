/*
 * Walks route links from a first link to a last one, asking the repository for each next link. A
 * start distance is reported only on the first link and an end distance only on the last. Callers
 * check hasMoreElements, read the id and distances, then call nextElement. Reaching the last link
 * or a destination link sets the current id to 0, which ends the walk and drops the repository
 * reference.
 */
package bradavik.common.repository;

public class RouteLinkIterator implements ILinkSliceIterator {
    
    IRepository m_repository;
    int m_firstLinkId;
    int m_firstLinkStartDist;
    int m_lastLinkId;
    int m_lastLinkEndDist;
    int m_currLinkId;

    public RouteLinkIterator(IRepository repository, int firstLinkId, int firstLinkStartDist, int lastLinkId, int lastLinkEndDist) {
        m_repository = repository;
        m_firstLinkId = firstLinkId;
        m_firstLinkStartDist = firstLinkStartDist;
        m_lastLinkId = lastLinkId;
        m_lastLinkEndDist = lastLinkEndDist;
        
        // Within a single link the range is ordered; first=last=5 with 800 and 200 becomes start
        // 200, end 800.
        if (m_firstLinkId == m_lastLinkId && m_firstLinkStartDist > m_lastLinkEndDist) {
            int tmpInt = m_lastLinkEndDist;
            m_lastLinkEndDist = m_firstLinkStartDist;
            m_firstLinkStartDist = tmpInt;
        }
        
        m_currLinkId = firstLinkId;
    }
    
    public boolean hasMoreElements() {
        return m_currLinkId != 0;
    }

    public void nextElement() {
        if (m_currLinkId == m_lastLinkId || m_repository.isDestinationLink(m_currLinkId)) {
            m_currLinkId = 0;
            m_repository = null; // release the repository reference
        } else {
            m_currLinkId = m_repository.getNextLink(m_currLinkId);
        }

    }
    
    public int getLinkId() {
        return m_currLinkId;
    }
    
    /**
     * Returns -1 for every link except the last.
     */
    public int getEndDist() {
        return m_currLinkId == m_lastLinkId ? m_lastLinkEndDist : -1;
    }
    
    public int getStartDist() {
        return (m_currLinkId == m_firstLinkId) ? m_firstLinkStartDist : -1;
    }
}
