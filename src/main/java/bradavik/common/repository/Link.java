/*
 * Reusable record for one route link, filled by a repository: ids, successor arrays with access
 * flags, route flags, distance and time to destination, speed limit and instruction-box fields.
 * m_numSuccessors says how many array slots are valid, and the arrays may be longer. reset clears
 * most scalar fields for reuse, copyTo moves the core fields into another instance and grows its
 * arrays when needed, and equality compares m_linkID alone.
 */
package bradavik.common.repository;

public class Link {

    public int m_linkID;
    public int m_nextLink;

    public int m_segID;
    public boolean m_typeNavigation;
    public byte m_instructions;

    public boolean m_isBestRoute;
    public boolean m_isFullLink;
    public boolean m_isNavigable;
    public boolean m_isBorder;
    
    // distance und time from destination of current segment.
    public int m_distanceToDestination; 
    public int m_timeToDestination; 
    
    public int m_numSuccessors;
    public int m_successors[];
    public boolean m_isPhysicallyConnected[];
    public boolean m_isAccessible[];

    public boolean m_speedLimitVariable;
    public byte m_speedLimitUnits;
    public int m_speedLimitValue;

    // Instruction Box fields
    public boolean m_ibHasInstruction;
    public boolean m_hasPhysicalDivider;
    public boolean m_ibHasLeftSuccessor;
    public boolean m_ibHasRightSuccessor;
    public boolean m_enforceInstruction;
    
    public boolean m_ibIsBorderUTurn;
    public boolean m_ibHasRoadChanged;
    public int m_ibDirection;
    public int m_ibJunctionType;
    public int m_ibJunctionAngle;
    public int m_ibRoadTypes;
    public int m_ibVisibilityLevel;
    public int m_ibRoundaboutAngle;
    
    public byte m_ibBifurcationType;
    public byte m_ibNumParticipantLinks;
    
    /**
     * reset touches no arrays, so calling it before they exist works; each array starts with 4
     * slots.
     */
    public Link() {
        reset();
        m_successors = new int[4];
        m_isPhysicallyConnected = new boolean[4];
        m_isAccessible = new boolean[4];
    }
    
    /**
     * Counts only the first m_numSuccessors slots, ignoring any extra capacity.
     */
    public int getNumOfAccessibleSuccessors() {
        int counter = 0;
        for (int i = 0; i < m_numSuccessors; ++i) {
            if (m_isAccessible[i]) {
                ++counter;
            }
        }
        return counter;
    }
    
    /**
     * Does nothing for a null target. Target arrays are replaced only when too short, so 6
     * successors copied into a fresh Link (4 slots) get new 6-entry arrays. The instruction-box
     * fields, m_typeNavigation, m_hasPhysicalDivider and m_enforceInstruction are not copied.
     */
    public void copyTo(Link link) {
        if (link != null) {
            link.m_segID = this.m_segID;
            link.m_linkID = this.m_linkID;
            link.m_numSuccessors = this.m_numSuccessors;
            if (this.m_numSuccessors > link.m_successors.length) {
                link.m_successors = new int[this.m_numSuccessors];
                link.m_isPhysicallyConnected = new boolean[this.m_numSuccessors];
                link.m_isAccessible = new boolean[this.m_numSuccessors];
            }
            for (int i = 0; i < this.m_numSuccessors; ++i) {   
                link.m_successors[i] = this.m_successors[i];
                link.m_isPhysicallyConnected[i] = this.m_isPhysicallyConnected[i];
                link.m_isAccessible[i] = this.m_isAccessible[i];
            }
            link.m_nextLink = this.m_nextLink;
            link.m_instructions = this.m_instructions;
            link.m_distanceToDestination = this.m_distanceToDestination;
            link.m_timeToDestination = this.m_timeToDestination;
            link.m_isBestRoute = this.m_isBestRoute;
            link.m_isFullLink = this.m_isFullLink;
            link.m_isNavigable = this.m_isNavigable;
            link.m_isBorder = this.m_isBorder;
            
            link.m_speedLimitVariable = this.m_speedLimitVariable;
            link.m_speedLimitUnits = this.m_speedLimitUnits;
            link.m_speedLimitValue = this.m_speedLimitValue;
    	}
    }
    
    /**
     * Two links with the same id are equal whatever their other fields hold.
     */
    public boolean equals(Object entry) {
        boolean isEqual = false;
        if (entry != null && entry instanceof Link) {
            if (this.m_linkID == ((Link) entry).m_linkID) {
                isEqual = true;
            }
        }
        return isEqual;
    }
    
    /**
     * Leaves the successor arrays, m_numSuccessors, m_instructions, distance, time,
     * m_hasPhysicalDivider and m_enforceInstruction as they were, so a reused Link keeps those
     * until it is filled again.
     */
    public void reset() {
        m_segID = 0;
        m_typeNavigation = false;
        
        m_linkID = 0;
        m_nextLink = 0;
        
        m_isFullLink = false;
        m_isNavigable = false;
        m_isBestRoute = false;
        m_isBorder = false;
        
        m_ibHasInstruction = false;
        m_ibHasLeftSuccessor = false;
        m_ibHasRightSuccessor = false;
        m_ibHasRoadChanged = false;
        m_ibIsBorderUTurn = false;
        m_ibJunctionType = 0;
        m_ibRoadTypes = 0;
        m_ibDirection = 0;
        // Junction and roundabout angles default to 180 rather than 0.
        m_ibJunctionAngle = 180;
        m_ibVisibilityLevel = 0;
        m_ibRoundaboutAngle = 180;
        m_ibBifurcationType = 0;
        m_ibNumParticipantLinks = 0;
        
        m_speedLimitVariable = false;
        m_speedLimitValue = 0;
        m_speedLimitUnits = 0;
    }
}
