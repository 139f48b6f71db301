/*
 * Holds one speed-camera event as public mutable fields, with -1 marking most unset values; reset
 * restores those defaults and runs from the constructor, toString formats a subset of the fields
 * for logging, and cloneEvent makes a field-by-field copy.
 */
package bradavik.common.repository;

public class SpeedCamEvent {

    public int m_eventID;
    public int m_linkID;
    public int m_distToDest;
    public int m_range;
    public int m_speedLimit;
    public int m_eventType;
    public int m_providerID;
    public int m_logicType;

    /**
     * Marked transient, so Java serialization skips it, though cloneEvent still copies it.
     */
    public transient boolean m_soundAddedAsAction;

    public SpeedCamEvent() {
        reset();
    }

    /**
     * Link ID and logic type go back to 0 rather than -1, so a test for unset values has to check
     * those two against 0.
     */
    public void reset()
    {
        m_eventID = -1;
        m_linkID = 0;
        m_distToDest = -1;
        m_range = -1;
        m_speedLimit = -1;
        m_eventType = -1;
        m_providerID = -1;
        m_logicType = 0;
        m_soundAddedAsAction = false;
    }
    
    public String toString() {
    	StringBuffer sb = new StringBuffer(1024);
    	sb.append("Speed Camera Event [");
    	sb.append("id=");
    	sb.append(m_eventID);
    	sb.append(" type=");
    	sb.append(m_eventType);
    	sb.append(" speed limit=");
    	sb.append(m_speedLimit);
    	sb.append(" dist2Dest=");
    	sb.append(m_distToDest);
    	sb.append(" logic type=");
    	sb.append(m_logicType);
    	sb.append("sound added");
    	sb.append(m_soundAddedAsAction);
    	sb.append("]");
    	return sb.toString();
    }
    
    
    /**
     * Every field is a primitive, so the copy shares no state with the source.
     */
    public SpeedCamEvent cloneEvent() {
        SpeedCamEvent ev = new SpeedCamEvent();
        ev.m_eventID = this.m_eventID;
        ev.m_linkID = this.m_linkID;
        ev.m_distToDest = this.m_distToDest;
        ev.m_range = this.m_range;
        ev.m_speedLimit = this.m_speedLimit;
        ev.m_eventType = this.m_eventType;
        ev.m_providerID = this.m_providerID;
        ev.m_logicType = this.m_logicType;

        ev.m_soundAddedAsAction = this.m_soundAddedAsAction;
        return ev;
    }
}
