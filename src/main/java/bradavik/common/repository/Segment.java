/*
 * Reusable holder for one road segment: point coordinates, z-levels, road type and names, filled
 * through a repository. Each SegName points by offset into pools owned by the segment. The names
 * pool is decoded to text, the shields pool holds length-prefixed images, and sounds are fetched
 * from m_repository by name offset, so a SegName only works while its segment's pools and
 * repository are set. getPriorityName picks the name to show, and equality compares m_rID alone.
 */
package bradavik.common.repository;

import bradavik.common.util.Params;
import bradavik.common.util.TextUtil;

import com.sun.lwuit.Image;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Segment extends VObject {
    
    public  static final int[] s_zeroArray = new int[0];

    /**
     * Estimated widths per road type for calculateRoadEstimateWidth; they are not final.
     */
    static int STREET_WIDTH = 20;
    static int MAIN_ROAD_WIDTH = 40;
    static int SECONDARY_HIGHWAY_WIDTH = 50;
    static int HIGHWAY_WIDTH = 60;
    static int MAJOR_HIGHWAY_WIDTH = 60;
    
    public IRepository m_repository;
    
    public byte m_roadType;
    public boolean m_typeNavigation;
    
    // number of vertices in segment
    public int m_nPoints;
    // points of segment 
    public int m_xPoints[];
    public int m_yPoints[];
    
    // z level of vertex
    public int m_zLevels[];
    
    // number of names for that segment
    public short m_numNames;
    // offset for names for that segment
    public short m_namesOffset;
    
    public byte[] m_namesPool;

    // names for segment if exists
    public SegName [] m_names;
    public byte[] m_shieldsPool;
    
    /**
     * The coordinate arrays are replaced with 5-entry ones only when missing or longer than 20, so
     * a segment with many points does not keep its large buffer, while 6 to 20 entries are kept.
     * Name entries are reset in place rather than dropped, and m_namesOffset is left as it was.
     * m_repository becomes null, so SegName sound calls need a refilled segment.
     */
    public void reset() {
    	m_rID             = 0;
        m_flags          = 0;
        m_visualType      = -1;
        m_nPoints         = 0;
        if (m_xPoints == null || m_xPoints.length > 20) {
            m_xPoints = new int[5]; 
            m_yPoints = new int[5];
        }
        if (m_zLevels == null || m_zLevels.length > 1) {
            m_zLevels = new int[1];
        }
        
        m_typeNavigation = false;
        
        m_numNames = 0;
        m_roadType = -1;
        
        m_namesPool = null;
        m_shieldsPool = null;

        m_repository = null;
        
        if (m_names != null) {
            for (int i = 0; i < m_names.length; i++) {
                if (m_names[i] != null) {
                    m_names[i].reset(); 
                }
            }
        }
    }

    /**
     * Returns the first of the first m_numNames entries with this type, or null; those entries
     * must be non-null.
     */
    public SegName getName(int nameType) {
        SegName retSegName = null;
        if (m_names != null) {
            for (int i = 0; i < m_numNames; ++i) {
                if (m_names[i].m_type == nameType) {
                    retSegName = m_names[i];
                    break;
                }
            }
        }
        return retSegName;
    }
                
    /**
     * Road types up to 2 prefer name type 1 over type 0 unless the street-name setting is on;
     * other roads prefer type 0. Entries with a negative offset or type -1 are skipped.
     */
    public SegName getPriorityName () {
        int first_priority;
        int second_priority;
        SegName pFirstName = null;
        SegName pSecName = null;

        // highways prefer the name of type 1 unless the street name setting is on
        if ((m_roadType <= 2) && (!Params.useStreetNameForHighWayIfPossible))
        {
        	first_priority = 1;
            second_priority = 0;
        }
        else 
        {
        	first_priority = 0;
            second_priority = 1;
        }


        if (m_names != null && m_names.length > 0) {
            for (int nameInd = 0; nameInd < m_numNames; ++nameInd) {
                SegName pName = m_names[nameInd];
                // Example: a type-2 road with names [type 0, type 1] and the setting off keeps
                // type 0 as fallback and then breaks on type 1. With only type 0 the fallback is
                // returned, and with neither the result is null.
                if (pName.m_nameOffset >= 0 && pName.m_type != -1) {
                    if (pName.m_type == first_priority) {
                        pFirstName = pName;
                        break;
                    } else if (pName.m_type == second_priority) {
                        pSecName = pName;
                    }
                }
            }
        }

        if (pFirstName == null) {
            pFirstName = pSecName;
        }
    	return pFirstName;
    }
    
    public boolean equals(Object entry) {
        boolean isEqual = false;
        if (entry != null && entry instanceof Segment) {
            if (this.m_rID == ((Segment) entry).m_rID) {
                isEqual = true;
            }
        }

        return isEqual;
    }
    

    /**
     * 5 gives 20, 4 gives 40, 3 gives 50, and 2 and 1 both give 60; any other type gives 0.
     */
    public static int calculateRoadEstimateWidth(int currRoadType) {

        int width = 0;
        if (currRoadType == 5) {
            width = STREET_WIDTH;
        } else if (currRoadType == 4) {
            width = MAIN_ROAD_WIDTH;
        } else if (currRoadType == 3) {
            width = SECONDARY_HIGHWAY_WIDTH;
        } else if (currRoadType == 2) {
            width = HIGHWAY_WIDTH;
        } else if (currRoadType == 1) {
            width = MAJOR_HIGHWAY_WIDTH;
        }
        return width;
    }
    

    /**
     * One name entry of a segment. Its offsets index the owning segment's pools, and -1 means
     * absent.
     */
    public static class SegName {
        
        Segment m_seg;
        
        public int m_type;
        public int m_direction;
        public int m_suffix;
        // offset in the common name pool
        public int m_nameOffset;
        
        public int m_shieldOffset;
        
        public SegName(Segment seg) {
            m_seg = seg;
            reset();
        }
        
        /**
         * Returns an empty string, never null, when the offset is negative or decoding yields
         * nothing.
         */
        public String getName () {
            String retName = "";
            if (m_nameOffset >= 0) {
                char[] chars = TextUtil.getComplexUtf(m_seg.m_namesPool, m_nameOffset, 0, false);

                if (chars != null) {
                    retName = new String(chars);
                }
            }
            return retName;
        }
        
        public Image getShield () {
            Image shield = null;
            if (m_seg.m_shieldsPool != null && m_shieldOffset >= 0) {
                // The first two bytes are a big-endian length and the image bytes follow; 0x01,
                // 0x2C means 300 bytes starting at offset + 2.
                int tmpShort1 = m_seg.m_shieldsPool[m_shieldOffset] & 0xff; 
                int tmpShort2 = m_seg.m_shieldsPool[m_shieldOffset + 1] & 0xff; 
                
                int shieldSize = (tmpShort1 << 8) + tmpShort2;
                
                shield = Image.createImage(m_seg.m_shieldsPool, m_shieldOffset + 2, shieldSize);
            }
            return shield;
        }
        
        /**
         * Same lookup as getSound, keyed by the name offset, through the segment's repository,
         * which reset sets to null.
         */
        public boolean isSoundAvailable() {
            byte[] snd = m_seg.m_repository.getSound(m_nameOffset);
            return snd != null;
        }
        
        /**
         * Wraps the whole sound array in a stream, or returns null when there is no sound.
         */
        public InputStream getSound() {
            InputStream io = null;
            byte[] snd = m_seg.m_repository.getSound(m_nameOffset);
            if (snd != null) {
                io = new ByteArrayInputStream(snd, 0, snd.length);
            }
            return io;
        }
        
        /**
         * Returns -1 when there is no sound.
         */
        public int getSoundSize() {
            int size = -1;
            byte[] snd = m_seg.m_repository.getSound(m_nameOffset);
            if (snd != null) {
                size = snd.length;
            }
            return size;
        }
        
        /**
         * Type, suffix and both offsets go to -1 and direction to 0, so getName returns "" and
         * getShield returns null until the entry is refilled.
         */
        public void reset() {
            m_type = -1;
            m_direction = 0;
            m_suffix = -1;
            m_nameOffset = -1;
            m_shieldOffset = -1;
        }
    }
}
