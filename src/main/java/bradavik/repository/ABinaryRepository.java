/*
 * Decodes big-endian binary route packets into in-memory tables and answers map, routing, traffic,
 * speed camera, POI and sound queries from them. putData sends each packet type to its parser. The
 * route header must come first: it sizes storage through initArrays and sets m_hasRouteData, and
 * segment and POI packets return -4 until then. Segment records live in storage owned by a
 * subclass and are reached only through the abstract position, block and offset methods; the quad
 * tree, names, shields and event tables are held here. Spatial queries walk the serialized quad
 * tree into a clip object and merge its segment ranges and cross lists into one ascending list.
 * Link queries decode a segment record on demand, first skipping the forward-direction data when
 * the link ID is negative.
 */
package bradavik.repository;

import bradavik.common.repository.AClipData;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.common.repository.SpeedCamEvent;
import bradavik.common.repository.TrafficEvent;
import bradavik.common.repository.TrafficFlowData;
import bradavik.common.repository.VPoi;
import bradavik.common.util.ChunkedByteArray;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Logger;
import bradavik.common.util.MathUtil;
import bradavik.common.util.TextUtil;

import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.list.ListModel;

/**
 * Abstract Binary Repository (data processing/parsing/filling)
 */
public abstract class ABinaryRepository implements IRepository {

    /**
     * Shield bytes; name records point into them with a 2-byte offset, and fillSegNames hands the
     * whole array to each segment as its shield pool.
     */
    protected byte[] m_shieldsData;
    /**
     * Per-segment name lists, each a count byte followed by 2-byte offsets into m_names, located
     * by a segment's m_namesOffset.
     */
    protected byte[] m_namesLookup;
    /**
     * Name records: an attribute byte, optional extra fields, then the text that getSegLabel
     * decodes.
     */
    protected byte[] m_names;
    /**
     * Serialized quad tree. putSegData writes it piecewise at absolute offsets, findQuadGroup
     * walks it depth-first, and addSegmentGroups reads the leaf cross lists back from it.
     */
    protected ChunkedByteArray m_quadTree;
    protected int[] m_vPolyIndexing;
    protected byte[] m_vPolyData;

    /**
     * Stored positions of navigation segments by segment ID, computed by calcSegPosition.
     * putSegData never writes slot 0, and getLastSegmentID treats entries of -1 as empty.
     */
    protected int[] m_segmentIndex;
    /**
     * Positions of rendering segments, indexed by segment ID minus m_renderSegmentMinID as
     * putSegData writes them.
     */
    protected int[] m_segmentIndexRendering;
    
    int m_flags;
    /**
     * Set once a route header is parsed. It gates putSegData and putVPoiData, and while it is set
     * a second header returns -5; clear drops it.
     */
    protected boolean m_hasRouteData;
    /** If true full route is available */
    private boolean m_hasFullRoute;
    /**
     * Left shift applied to stored 16-bit times, taken from the low nibble of the header factors
     * byte.
     */
    private int m_timeFactor;
    /**
     * Left shift applied to every stored 16-bit distance (traffic, speed cameras, links), from the
     * high nibble of the factors byte; a raw 300 with factor 2 becomes 1200.
     */
    private int m_distanceFactor;
    private int m_projBase;
    private int m_refPointLon;
    private int m_refPointLat;
    /**
     * Two-bit side from header flag bits 1-2; getDriverDestinationSide swaps values 0 and 2 for
     * reverse links.
     */
    private int m_destinationSide;
    private boolean m_isSpeedLimitAvailable;
    private boolean m_isRightDrivingSide;
    /**
     * Signed link IDs: a negative value names the reverse direction of segment -ID, which is how
     * the link readers below treat them.
     */
    private int m_originLinkID;
    private int m_originPositionOnSegment;
    private int m_destLinkID1;
    private int m_destPositionOnLink1;
    private int m_destLinkID2;
    private int m_destPositionOnLink2;
    /**
     * Byte capacities of the navigation and rendering segment storage, consulted by the optional
     * size check in putSegData.
     */
    protected int m_actualSizeOfSegments;
    protected int m_actualSizeOfSegmentsRender;
    /**
     * Lowest rendering segment ID. IDs below it are navigation segments, whose records also carry
     * a names offset and routing data.
     */
    protected short m_renderSegmentMinID;
    /**
     * Distance to destination at the last traffic model update; events ending closer to the
     * destination than this count as still ahead. Integer.MAX_VALUE means no update yet, so every
     * appended event is listed.
     */
    private int m_lastTrafficUpdateDistToDest = Integer.MAX_VALUE;

    /**
     * Flat pairs of (name offset, sound ID): even slots hold the name offset that getSound
     * matches, odd slots the sound ID.
     */
    protected short[] m_name2SoundID;
    /**
     * Cap on sound bytes stored per appendSoundData call. The check runs before each sound, so the
     * last sound stored may cross it.
     */
    protected int m_maxSizeOfSounds;

    /**
     * Events are filled from the front; only slots below m_nextTrafficIndexToBuild hold data for
     * the current batch.
     */
    protected TrafficEvent[] m_trafficEventsTable;
    private int m_nextTrafficIndexToBuild;

    /**
     * Speed cameras filled from the front; the binary searches below assume the built part is
     * ordered by falling distance to destination.
     */
    protected SpeedCamEvent[] m_speedCamEventsTable;
    private int m_nextSpeedCamIndexToBuild;

    /**
     * Wall-clock milliseconds of the traffic snapshot, derived from a seconds-ago offset by
     * setTrafficUpdateTime.
     */
    private long m_trafficUpdateTime;
    /**
     * Number of quad tree levels; it sizes the clip search stack and bounds the skip point scan in
     * findQuadGroup.
     */
    protected byte m_quadTreeDepth;

    /**
     * Traffic events still ahead of the vehicle, exposed as a list model; the traffic methods
     * change it while holding its own monitor.
     */
    private DefaultListModel m_currentTrafficEvents;

    /**
     * One int per quad tree leaf reference: first POI index in the upper bits, leaf ID in the low
     * 16 bits, closed by an entry holding only the POI count so getLeafPoi can subtract
     * neighbours.
     */
    protected int m_vPoiRef[];
    /**
     * One long per POI: a 16-bit value above a 24-bit X above a 24-bit Y, unpacked by VPoi.parse.
     */
    protected long[] m_vPoiData;

    private int m_speedCamDataVer;

    private int m_soundDataVer;

    private int m_trafficDataVer;
    private int m_trafficFlowVer;
    /**
     * Flow records from the last flow packet; getTrafficFlowCount and fillTrafficFlowByIndex read
     * this array directly.
     */
    private TrafficFlowData[] m_trafficFlowTable;
    /**
     * Bounding box of the whole quad tree. Level 0 tiles use it, and each deeper tile is one
     * quarter of its parent.
     */
    protected int m_quadTreeX1;
    protected int m_quadTreeY1;
    protected int m_quadTreeX2;
    protected int m_quadTreeY2;
	/**
	 * When true, putSegData also rejects any packet whose pieces would land past current
	 * capacities, including quad tree bytes and both segment blocks.
	 */
	protected boolean m_limitRepositorySize;

    /* construction and initialization */

    /**
     * Initializes internal data arrays.
     * 
     * @param sizeOfQuadTree - actual size of bytes to be stored for quad tree.
     * @param sizeOfSegments - actual size of bytes to be stored for segments.
     * @param numOfSegments - actual number of segments.
     * @param sizeOfRenderingSegments - actual size of bytes to be stored for rendering segments.
     * @param numOfRenderingSegments - actual number of rendering segments.
     * @param sizeOfNamesLookup - actual size of bytes to be stored for names lookup.
     * @param sizeOfNames - actual size of bytes to be stored for names.
     * @param sizeOfShields - actual size of bytes to be stored for shields.
     * @param sizeOfSounds - actual size of bytes to be stored for sound.
     * @param numberOfTrafficEvents - number of traffic events to be stored.
     * @param numberOfSpeedCamEvents - number of speed camera events to be stored.
     * @param numberOfSounds - actual number of sounds.
     */
    protected abstract void initArrays(int sizeOfQuadTree, int sizeOfSegments, int numOfSegments,
                                          int sizeOfRenderingSegments, int numOfRenderingSegments,
                                          int sizeOfNamesLookup, int sizeOfNames, int sizeOfShields, int sizeOfSounds,
                                          int numberOfTrafficEvents, int numberOfSpeedCamEvents,
                                          int numberOfSounds);

    /**
     * Dispatches a packet by type: 1 route header, 2 segment data, 3 virtual polygons, 4 virtual
     * POIs, 5 traffic flow. Any other type returns -2 without reading the buffer.
     */
    @Override
    public final int putData(int type, byte[] buffer) {
        int retVal;
        switch (type) {
        case 1: {
            retVal = putRouteHeaderData(buffer);
            break;
        }
        case 2: {
            retVal = putSegData(buffer);
            break;
        }
        case 3: {
            retVal = putVPolyData(buffer);
            break;
        }
        case 4: {
            retVal = putVPoiData(buffer);
            break;
        }
        case 5: {
            retVal = putTrafficFlowData(buffer);
            break;
        }    
        default: {
            retVal = -2;
            break;
        }
        }
        return retVal;
    }

    /**
     * Parses the route header, a fixed big-endian layout followed by a variable-length sound
     * lookup, then sizes storage through initArrays. Only the first header is taken; while route
     * data is loaded a further header returns -5 and changes nothing.
     */
    private final int putRouteHeaderData(byte[] buffer) {
        int retVal;
        int offset = 0;
        int tmpInt1, tmpInt2, tmpInt3, tmpInt4;
        byte factors;
        int sizeOfSegments, numOfSegments;
        int sizeOfRenderingSegments, numOfRenderingSegments;
        int sizeOfNamesLookup, sizeOfNames;
        int sizeOfShields, sizeOfSounds;
        int numberOfTrafficEvents, numberOfSpeedCamEvents;
        int trafficUpdateTimeOffset;
        short sizeOfSoundsLookup, numOfSoundsLookup, ishort;
        int sizeOfQuadTree;
        short numberOfSounds;
        if (!m_hasRouteData) {
            m_flags = (buffer[offset++] & 0x000000FF) << 24;
            m_flags += (buffer[offset++] & 0x000000FF) << 16;
            m_flags += (buffer[offset++] & 0x000000FF) << 8;
            m_flags += (buffer[offset++] & 0x000000FF);
            m_refPointLon = (buffer[offset++] & 0x000000FF) << 24;
            m_refPointLon += (buffer[offset++] & 0x000000FF) << 16;
            m_refPointLon += (buffer[offset++] & 0x000000FF) << 8;
            m_refPointLon += (buffer[offset++] & 0x000000FF);
            m_refPointLat = (buffer[offset++] & 0x000000FF) << 24;
            m_refPointLat += (buffer[offset++] & 0x000000FF) << 16;
            m_refPointLat += (buffer[offset++] & 0x000000FF) << 8;
            m_refPointLat += (buffer[offset++] & 0x000000FF);
            m_projBase = (buffer[offset++] & 0x000000FF) << 24;
            m_projBase += (buffer[offset++] & 0x000000FF) << 16;
            m_projBase += (buffer[offset++] & 0x000000FF) << 8;
            m_projBase += (buffer[offset++] & 0x000000FF);
            // The factors byte packs the distance shift in its high nibble and the time shift in
            // its low one; 0x35 gives distance factor 3 and time factor 5.
            factors = buffer[offset++];
            m_distanceFactor = (factors >> 4) & 0x0000000F;
            m_timeFactor = factors & 0x0000000F;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            // Casting the 16-bit value to short sign-extends it, so bytes 0xFF 0xFE give -2, a
            // reverse-direction link.
            m_originLinkID = (short) ((tmpInt1 << 8) + tmpInt2);
            m_originPositionOnSegment = (buffer[offset++] & 0x000000FF) << 24;
            m_originPositionOnSegment += (buffer[offset++] & 0x000000FF) << 16;
            m_originPositionOnSegment += (buffer[offset++] & 0x000000FF) << 8;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            m_originPositionOnSegment += tmpInt4;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            // Casting only the shifted high byte gives the same signed result as casting the whole
            // value: bytes 0xFF 0xFE give -256 + 254 = -2.
            m_destLinkID1 = ((short) (tmpInt1 << 8)) + tmpInt2;
            m_destPositionOnLink1 = (buffer[offset++] & 0x000000FF) << 24;
            m_destPositionOnLink1 += (buffer[offset++] & 0x000000FF) << 16;
            m_destPositionOnLink1 += (buffer[offset++] & 0x000000FF) << 8;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            m_destPositionOnLink1 += tmpInt4;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            m_destLinkID2 = ((short) (tmpInt1 << 8)) + tmpInt2;
            m_destPositionOnLink2 = (buffer[offset++] & 0x000000FF) << 24;
            m_destPositionOnLink2 += (buffer[offset++] & 0x000000FF) << 16;
            m_destPositionOnLink2 += (buffer[offset++] & 0x000000FF) << 8;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            m_destPositionOnLink2 += tmpInt4;
            // Flags byte: bit 0 right-hand traffic, bits 1-2 destination side, bit 3 speed limit
            // bytes present in navigable link records.
            factors = buffer[offset++];
            m_destinationSide = (factors >> 1) & 0x00000003;
            m_isRightDrivingSide = ((factors & 1) != 0);
            m_isSpeedLimitAvailable = ((factors & 8) != 0);
            sizeOfSegments = (buffer[offset++] & 0x000000FF) << 24;
            sizeOfSegments += (buffer[offset++] & 0x000000FF) << 16;
            sizeOfSegments += (buffer[offset++] & 0x000000FF) << 8;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            sizeOfSegments += tmpInt4;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            numOfSegments = (tmpInt1 << 8) + tmpInt2;
            sizeOfRenderingSegments = (buffer[offset++] & 0x000000FF) << 24;
            sizeOfRenderingSegments += (buffer[offset++] & 0x000000FF) << 16;
            sizeOfRenderingSegments += (buffer[offset++] & 0x000000FF) << 8;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            sizeOfRenderingSegments += tmpInt4;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            // IDs at or above this value are rendering segments; putSegData rebases rendering
            // index starts by it.
            m_renderSegmentMinID = (short) ((tmpInt1 << 8) + tmpInt2);
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            numOfRenderingSegments = (tmpInt1 << 8) + tmpInt2;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            sizeOfNamesLookup = (tmpInt1 << 8) + tmpInt2;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            sizeOfNames = (tmpInt1 << 8) + tmpInt2;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            sizeOfShields = (tmpInt1 << 8) + tmpInt2;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            numberOfTrafficEvents = (tmpInt1 << 8) + tmpInt2;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            numberOfSpeedCamEvents = (tmpInt1 << 8) + tmpInt2;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            // The update time arrives as seconds before now and is turned into an absolute
            // timestamp at once, so it is measured from the moment the header is parsed.
            trafficUpdateTimeOffset = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;
            setTrafficUpdateTime(trafficUpdateTimeOffset);

            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            // The quad tree box is stored in the order Y1, X1, Y2, X2.
            m_quadTreeY1 = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;

            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            m_quadTreeX1 = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;

            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            m_quadTreeY2 = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;

            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            m_quadTreeX2 = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;

            // Depth is a signed byte and is used as is to size the clip search stack.
            m_quadTreeDepth = buffer[offset++];
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            sizeOfQuadTree = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;

            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            numberOfSounds = (short) ((tmpInt1 << 8) + tmpInt2);
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            sizeOfSounds = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            sizeOfSoundsLookup = (short) ((tmpInt1 << 8) + tmpInt2);
            // The lookup size is in bytes and each entry is a 2-byte short, so 12 bytes give 6
            // entries, that is 3 name/sound pairs; an odd size leaves its last byte unread.
            numOfSoundsLookup = (short) (sizeOfSoundsLookup >> 1);
            m_name2SoundID = new short[numOfSoundsLookup];
            for (ishort = 0; ishort < numOfSoundsLookup; ishort++) {
                tmpInt1 = buffer[offset++] & 0x000000FF;
                tmpInt2 = buffer[offset++] & 0x000000FF;
                m_name2SoundID[ishort] = (short) ((tmpInt1 << 8) + tmpInt2);
            }
            // Storage is sized from the counts just read before any segment packet is accepted;
            // the sound lookup built above is kept outside initArrays.
            initArrays(sizeOfQuadTree, sizeOfSegments, numOfSegments, sizeOfRenderingSegments,
                       numOfRenderingSegments, sizeOfNamesLookup, sizeOfNames, sizeOfShields,
                       sizeOfSounds, numberOfTrafficEvents, numberOfSpeedCamEvents, numberOfSounds);
            // Version counters restart at zero for the new route.
            m_soundDataVer = 0;
            m_speedCamDataVer = 0;
            m_trafficDataVer = 0;
            m_hasRouteData = true;
            retVal = 1;
        } else {
            retVal = -5;
        }
        return retVal;
    }

    /**
     * Replaces the name-to-sound lookup from a metadata block at offset and returns the number of
     * bytes consumed. The subclass receives the new table and its highest sound ID through
     * freeUnusedSounds before the table is swapped in.
     */
    @Override
    public int updateSoundMetadata(byte[] buffer, int offset) {
        short ishort;
        int origOffset = offset;
        int tmpInt1, tmpInt2;
        short sizeOfSoundsLookup, numOfSoundsLookup;
        short maxSoundIndex = -1;
        short[] t_name2SoundID;
        // The first two bytes are read and then overwritten; the lookup byte size comes from the
        // next two.
        tmpInt1 = buffer[offset++] & 0x000000FF;
        tmpInt2 = buffer[offset++] & 0x000000FF;
        tmpInt1 = buffer[offset++] & 0x000000FF;
        tmpInt2 = buffer[offset++] & 0x000000FF;
        sizeOfSoundsLookup = (short) ((tmpInt1 << 8) + tmpInt2);
        numOfSoundsLookup = (short) (sizeOfSoundsLookup >> 1);
        t_name2SoundID = new short[numOfSoundsLookup];
        for (ishort = 0; ishort < numOfSoundsLookup; ishort++) {
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            t_name2SoundID[ishort] = (short) ((tmpInt1 << 8) + tmpInt2);
            // Odd slots hold sound IDs, so only they feed the maximum; entries 10, 3, 20, 7 give
            // 7, and an empty table leaves it at -1.
            if ((ishort & 1) == 1) {
                if (maxSoundIndex < t_name2SoundID[ishort]) {
                    maxSoundIndex = t_name2SoundID[ishort];
                }
            }
        }
        freeUnusedSounds(numOfSoundsLookup, maxSoundIndex, t_name2SoundID);
        m_name2SoundID = t_name2SoundID;
        // Example: a size of 8 yields 4 entries, so 4 header bytes plus 8 entry bytes return 12.
        return (offset - origOffset);
    }

    /**
     * Stores the snapshot time as now minus the given seconds; an offset of 90 puts it 90000 ms in
     * the past.
     */
    @Override
    public final void setTrafficUpdateTime(int trafficUpdateTimeOffset) {
        m_trafficUpdateTime = System.currentTimeMillis() - (trafficUpdateTimeOffset * 1000);
    }

    /**
     * Returns the live model itself, the same object that the traffic methods lock and modify.
     */
    @Override
    public ListModel getCurrentTrafficEventsModel() {
        return m_currentTrafficEvents;
    }

    /**
     * Drops events the vehicle has passed, those whose end lies farther from the destination than
     * distToDest. It acts only when the distance has fallen since the last call, and it removes
     * entries from the front, stopping at the first event still ahead, so it trims fully only when
     * the model is ordered by falling end distance.
     */
    @Override
    public void updateCurrentTrafficEventsModel(int distToDest) {
        synchronized (m_currentTrafficEvents) {
            if (distToDest < m_lastTrafficUpdateDistToDest) {
                for (int i = 0; i < m_currentTrafficEvents.getSize(); i++) {
                    TrafficEvent trafficEvent = (TrafficEvent) m_currentTrafficEvents.getItemAt(i);
                    if (trafficEvent.m_endDistToDest <= distToDest) {
                        break;
                    }
                    // i-- keeps the index on the element that slid into the removed slot.
                    m_currentTrafficEvents.removeItem(i--);
                }
            }
            // Saved even when nothing was removed, so a later increase in distance removes nothing
            // until the distance falls below this new mark.
            m_lastTrafficUpdateDistToDest = distToDest;
        }
    }

    /**
     * Rebuilds the model from scratch, listing in table order every built event whose end is
     * closer to the destination than disToDest. Unlike updateCurrentTrafficEventsModel it can also
     * bring events back after the distance has grown.
     */
    @Override
    public void resetCurrentTrafficEventsModel(int disToDest) {
        synchronized (m_currentTrafficEvents) {
            m_currentTrafficEvents.removeAll();
            TrafficEvent event;
            for (int i1 = 0; i1 < m_nextTrafficIndexToBuild; i1++) {
                event = m_trafficEventsTable[i1];
                if (disToDest > event.m_endDistToDest) {
                    m_currentTrafficEvents.addItem(event);
                }
            }
            m_lastTrafficUpdateDistToDest = disToDest;
        }
    }

    /**
     * Prepares the event table for a new batch of numberOfTrafficEvents events. The table only
     * grows: a larger request allocates fresh events, while a smaller or equal one resets the
     * existing objects in place and keeps the longer length.
     */
    @Override
    public final void resetTrafficTable(int numberOfTrafficEvents) {
        m_nextTrafficIndexToBuild = 0;
        int idx;
        if (m_trafficEventsTable.length < numberOfTrafficEvents) {
            m_trafficEventsTable = new TrafficEvent[numberOfTrafficEvents];
            for (idx = 0; idx < m_trafficEventsTable.length; idx++) {
                m_trafficEventsTable[idx] = new TrafficEvent();
            }
        } else {
            for (idx = 0; idx < m_trafficEventsTable.length; idx++) {
                m_trafficEventsTable[idx].reset();
            }
        }
        // Emptying the model and setting the mark to Integer.MAX_VALUE means every event appended
        // next is listed by appendTrafficChunk.
        synchronized (m_currentTrafficEvents) {
            m_currentTrafficEvents.removeAll();
            m_lastTrafficUpdateDistToDest = Integer.MAX_VALUE;
        }
    }

    /**
     * Same grow-or-reset scheme as resetTrafficTable, for speed cameras; no list model is
     * involved.
     */
    @Override
    public final void resetSpeedCamTable(int numberOfSpeedCamEvents) {
        m_nextSpeedCamIndexToBuild = 0;
        if (m_speedCamEventsTable.length < numberOfSpeedCamEvents) {
            m_speedCamEventsTable = new SpeedCamEvent[numberOfSpeedCamEvents];
            for (int idx = 0; idx < m_speedCamEventsTable.length; idx++) {
                m_speedCamEventsTable[idx] = new SpeedCamEvent();
            }
        } else {
            for (int idx = 0; idx < m_speedCamEventsTable.length; idx++) {
                m_speedCamEventsTable[idx].reset();
            }
        }
    }

    /**
     * Clears the flag that findSpeedCamInRangeByRange uses to leave out a camera whose warning was
     * already queued; a null table is tolerated.
     */
    @Override
    public final void resetSpeedCamTableSoundActionFlag() {
        if (m_speedCamEventsTable != null) {
            for (int idx = 0; idx < m_speedCamEventsTable.length; idx++) {
                m_speedCamEventsTable[idx].m_soundAddedAsAction = false;
            }
        }
    }

    /**
     * Parses a segment packet: a fixed header of offsets and sizes, the quad tree entry headers,
     * then the payloads in a fixed order. It returns -4 without route data and -6 when any piece
     * would fall outside storage, and in both cases writes nothing; otherwise it places every
     * piece and returns 1.
     */
    private final int putSegData(byte[] buffer) {
        int tmpInt1, tmpInt2, tmpInt3, tmpInt4;
        short tmpShort1, tmpShort2;
        int retVal = 1;
        int offset = 0;
        short indexStart, indexCount;
        short indexStartRendering, indexCountRendering;
        int segBlockOffset, segBlockSize, segRenderBlockOffset, segSizeRendering;
        int nameOffset, nameSize, nameLookupOffset, nameLookupSize, shieldsOffset, shieldsSize;
        int trafficSize, speedCamSize, numSounds;
        int numQuadTreeEntries;
        int quadStartOffset, quadSize;

        if (m_hasRouteData) {
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            indexStart = (short) ((tmpShort1 << 8) + tmpShort2);
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            indexCount = (short) ((tmpShort1 << 8) + tmpShort2);
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            indexStartRendering = (short) ((tmpShort1 << 8) + tmpShort2);
            // -1 marks a packet with no rendering index; any other start becomes an offset into
            // m_segmentIndexRendering, so with a minimum ID of 5000 a start of 5003 becomes 3.
            if (indexStartRendering != -1) {
                indexStartRendering -= m_renderSegmentMinID;
            }
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            indexCountRendering = (short) ((tmpShort1 << 8) + tmpShort2);
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            segBlockOffset = ((tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4);
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            segBlockSize = (tmpShort1 << 8) + tmpShort2;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            segRenderBlockOffset =
                    ((tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4);
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            segSizeRendering = (tmpShort1 << 8) + tmpShort2;
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            nameOffset = (tmpShort1 << 8) + tmpShort2;
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            nameSize = (tmpShort1 << 8) + tmpShort2;
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            nameLookupOffset = (tmpShort1 << 8) + tmpShort2;
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            nameLookupSize = (tmpShort1 << 8) + tmpShort2;
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            shieldsOffset = (tmpShort1 << 8) + tmpShort2;
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            shieldsSize = (tmpShort1 << 8) + tmpShort2;
            // These two bytes, and the two read before the speed camera size, are consumed without
            // being kept.
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            trafficSize = (tmpShort1 << 8) + tmpShort2;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            speedCamSize = (tmpShort1 << 8) + tmpShort2;
            tmpShort1 = (short) (buffer[offset++] & 0x000000FF);
            tmpShort2 = (short) (buffer[offset++] & 0x000000FF);
            numSounds = (tmpShort1 << 8) + tmpShort2;
            // The entry count is a single signed byte.
            numQuadTreeEntries = buffer[offset++];
            // all quad tree entry headers come first, followed by the quad tree data
            int offsetBookmark = offset;
            int maxQuadOffset = 0;
            int i;
            // The first pass only finds the furthest byte any entry would touch. Each header is a
            // 3-byte target offset plus a 1-byte length, so (0x000010, 4) and (0x000020, 2) give
            // 34.
            for (i = 0; i < numQuadTreeEntries; i++) {
                tmpInt1 = buffer[offset++] & 0x000000FF;
                tmpInt2 = buffer[offset++] & 0x000000FF;
                tmpInt3 = buffer[offset++] & 0x000000FF;
                quadStartOffset = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
                quadSize = buffer[offset++] & 0x000000FF;
                if (maxQuadOffset < quadStartOffset + quadSize) {
                    maxQuadOffset = quadStartOffset + quadSize;
                }
            }
            // Strict check, made only when size limiting is on: every piece, including the quad
            // tree bytes and both segment blocks, must end within current capacity.
            if (m_limitRepositorySize
                && ((maxQuadOffset > m_quadTree.size())
                    || ((indexStart + indexCount) > m_segmentIndex.length)
                    || ((indexStartRendering + indexCountRendering) > m_segmentIndexRendering.length)
                    || ((segBlockOffset + segBlockSize) > m_actualSizeOfSegments)
                    || ((segRenderBlockOffset + segSizeRendering) > m_actualSizeOfSegmentsRender)
                    || ((nameOffset + nameSize) > m_names.length)
                    || ((nameLookupOffset + nameLookupSize) > m_namesLookup.length)
                    || ((shieldsOffset + shieldsSize) > m_shieldsData.length))) {
                retVal = -6;
            }
            // Always-on check for pieces written straight into arrays here. A navigation index
            // start of 0 counts as 1 because the write loop below moves it to 1, so start 0 with
            // count 4 needs a length of at least 5.
            if ((indexCount > 0
                 && (indexStart < 0 || (Math.max(indexStart, 1) + indexCount) > m_segmentIndex.length))
                || (indexCountRendering > 0
                    && (indexStartRendering < 0
                        || (indexStartRendering + indexCountRendering) > m_segmentIndexRendering.length))
                || (nameSize > 0 && (nameOffset + nameSize) > m_names.length)
                || (nameLookupSize > 0 && (nameLookupOffset + nameLookupSize) > m_namesLookup.length)
                || (shieldsSize > 0 && (shieldsOffset + shieldsSize) > m_shieldsData.length)) {
                retVal = -6;
            }
            // Writing starts only if both checks passed, so a rejected packet leaves the
            // repository as it was.
            if (-6 != retVal) {
                // Second pass: the data bytes follow all the headers in header order, so
                // offsetBookmark walks the headers while offset walks the data.
                for (i = 0; i < numQuadTreeEntries; i++) {
                    tmpInt1 = buffer[offsetBookmark++] & 0x000000FF;
                    tmpInt2 = buffer[offsetBookmark++] & 0x000000FF;
                    tmpInt3 = buffer[offsetBookmark++] & 0x000000FF;
                    quadStartOffset = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
                    quadSize = buffer[offsetBookmark++] & 0x000000FF;
                    for (int off = quadStartOffset; off < (quadStartOffset + quadSize); off++) {
                        m_quadTree.set(off, (byte) (buffer[offset++] & 0x000000FF));
                    }
                }
                // The 3-byte index entries come next but are read last, because their positions
                // depend on the write positions prepareSegmentBlock returns below; the offset is
                // bookmarked and jumped over.
                int segGroupOffset = offset;
                offset += (indexCount * 3);
                offset += (indexCountRendering * 3);
                int segWritePosition;
                // The subclass picks where the navigation block goes and returns -1 if it cannot;
                // copying is skipped then, but commitSegmentBlock is still called with that
                // position.
                segWritePosition = prepareSegmentBlock(false, segBlockOffset, segBlockSize);
                if (segBlockSize > 0 && segWritePosition != -1) {
                    int writeOffset = getSegmentOffset(segWritePosition);
                    byte[] workData = getSegmentBlock(segWritePosition);
                    System.arraycopy(buffer, offset, workData, writeOffset, segBlockSize);
                    offset += segBlockSize;
                }
                commitSegmentBlock(segWritePosition);
                int segRenderWritePosition;
                segRenderWritePosition =
                                         prepareSegmentBlock(true, segRenderBlockOffset,
                                                             segSizeRendering);
                if (segSizeRendering > 0 && segRenderWritePosition != -1) {
                    int writeOffset = getSegmentOffset(segRenderWritePosition);
                    byte[] workData = getSegmentBlock(segRenderWritePosition);
                    System.arraycopy(buffer, offset, workData, writeOffset, segSizeRendering);
                    offset += segSizeRendering;
                }
                commitSegmentBlock(segRenderWritePosition);
                // Payload order after the segment blocks is fixed: names lookup, names, shields,
                // traffic, speed cameras, sounds; each is present only when its size or count is
                // positive.
                if (nameLookupSize > 0) {
                    System.arraycopy(buffer, offset, m_namesLookup, nameLookupOffset, nameLookupSize);
                    offset += nameLookupSize;
                }
                if (nameSize > 0) {
                    System.arraycopy(buffer, offset, m_names, nameOffset, nameSize);
                    offset += nameSize;
                }
                if (shieldsSize > 0) {
                    System.arraycopy(buffer, offset, m_shieldsData, shieldsOffset, shieldsSize);
                    offset += shieldsSize;
                }
                if (trafficSize > 0) {
                    // Traffic and speed camera records go into the next free table slots, so
                    // resetTrafficTable and resetSpeedCamTable must have sized the tables
                    // beforehand; records beyond capacity are dropped.
                    appendTrafficChunk(buffer, offset, trafficSize);
                    offset += trafficSize;
                }
                if (speedCamSize > 0) {
                    appendSpeedCamChunk(buffer, offset, speedCamSize);
                    offset += speedCamSize;
                }
                // Sounds are the last payload, so the offset appendSoundData returns is not
                // needed.
                if (numSounds > 0) {
                    appendSoundData(buffer, offset, numSounds);
                }
                // Slot 0 of the navigation index is never used, which is why the bounds check
                // treated start 0 as 1 and isSegmentAvailable rejects ID 0.
                if (indexStart == 0) {
                    indexStart++;
                }
                // Back to the bookmarked index entries, now that both write positions are known.
                offset = segGroupOffset;
                for (i = 0; i < indexCount; i++) {
                    tmpInt1 = buffer[offset++] & 0x000000FF;
                    tmpInt2 = buffer[offset++] & 0x000000FF;
                    tmpInt3 = buffer[offset++] & 0x000000FF;
                    // Each entry is a 24-bit offset within the packet's block, turned into a
                    // stored position by the subclass from the block offset and the write
                    // position.
                    m_segmentIndex[indexStart + i] =
                                                     calcSegPosition((tmpInt1 << 16)
                                                                     + (tmpInt2 << 8) + tmpInt3,
                                                                     segBlockOffset,
                                                                     segWritePosition);
                }
                // Rendering entries follow the navigation ones and use the rebased start computed
                // earlier.
                for (i = 0; i < indexCountRendering; i++) {
                    tmpInt1 = buffer[offset++] & 0x000000FF;
                    tmpInt2 = buffer[offset++] & 0x000000FF;
                    tmpInt3 = buffer[offset++] & 0x000000FF;
                    m_segmentIndexRendering[indexStartRendering + i] =
                                                                       calcSegPosition((tmpInt1 << 16)
                                                                                       + (tmpInt2 << 8)
                                                                                       + tmpInt3,
                                                                                       segRenderBlockOffset,
                                                                                       segRenderWritePosition);
                }
            }
        } else {
            retVal = -4;
        }
        return retVal;
    }

    private final int putVPolyData(byte[] buffer) {
        // virtual polygon data is not supported
        return -4;
    }

    /**
     * Replaces the virtual POI tables from a 2-byte reference count, a 2-byte POI count, the
     * references and then 8 bytes per POI. Each call allocates new arrays, so earlier POIs are
     * dropped; without route data it returns -4.
     */
    private final int putVPoiData(byte[] buffer) {
        int offset = 0;
        int tmp;
        int numRef, i1, numPoi, quadid, poix;
        long xLoc, yLoc, val;
        int retVal;
        if (m_hasRouteData) {
            tmp = buffer[offset++] & 0x000000FF;
            tmp = (tmp << 8) + (buffer[offset++] & 0x000000FF);
            numRef = tmp;
            tmp = buffer[offset++] & 0x000000FF;
            tmp = (tmp << 8) + (buffer[offset++] & 0x000000FF);
            numPoi = tmp;
            m_vPoiRef = new int[numRef + 1];
            for (i1 = 0; i1 < numRef; i1++) {
                tmp = buffer[offset++] & 0x000000FF;
                tmp = (tmp << 8) + (buffer[offset++] & 0x000000FF);
                quadid = tmp;
                tmp = buffer[offset++] & 0x000000FF;
                tmp = (tmp << 8) + (buffer[offset++] & 0x000000FF);
                poix = tmp >> 3; // poi index is upper 13 bits
                // Clamping keeps a reference from starting past the end of m_vPoiData.
                if (poix > numPoi) {
                    poix = numPoi;
                }
                // Packs the first POI index above the 16-bit leaf ID: index 5 in leaf 0x0123 gives
                // 0x00050123.
                m_vPoiRef[i1] = (poix << 16) | quadid;
            }
            // The closing entry holds only the POI count, so the last real leaf's count is numPoi
            // minus its start.
            m_vPoiRef[numRef] = (numPoi << 16);
            m_vPoiData = new long[numPoi];
            for (i1 = 0; i1 < numPoi; i1++) {
                tmp = buffer[offset++] & 0x000000FF;
                tmp = (tmp << 8) + (buffer[offset++] & 0x000000FF);
                tmp = (tmp << 8) + (buffer[offset++] & 0x000000FF);
                xLoc = tmp;
                tmp = buffer[offset++] & 0x000000FF;
                tmp = (tmp << 8) + (buffer[offset++] & 0x000000FF);
                tmp = (tmp << 8) + (buffer[offset++] & 0x000000FF);
                yLoc = tmp;
                tmp = buffer[offset++] & 0x000000FF;
                tmp = (tmp << 8) + (buffer[offset++] & 0x000000FF);
                val = tmp;
                // X and Y are 24-bit unsigned values and the value is 16 bits; X 0x000102, Y
                // 0x000304 and value 7 pack to 0x0007000102000304.
                m_vPoiData[i1] = (val << 48) | (xLoc << 24) | (yLoc);
            }
            retVal = 1;
        } else {
            retVal = -4;
        }
        return retVal;
    }

    /**
     * Replaces the flow table from a packet holding a 4-byte version, a 4-byte count and 5 bytes
     * per record. No route data is needed, and the version is stored before the count is checked,
     * so a packet refused with -6 still updates m_trafficFlowVer.
     */
    private final int putTrafficFlowData(byte[] buffer) {
        int retVal = 1;
        int offset = 0;
        int tmpInt1, tmpInt2, tmpInt3, tmpInt4;
        int count;
        TrafficFlowData flowData;
        
        tmpInt1 = buffer[offset++] & 0x000000FF;
        tmpInt2 = buffer[offset++] & 0x000000FF;
        tmpInt3 = buffer[offset++] & 0x000000FF;
        tmpInt4 = buffer[offset++] & 0x000000FF;
        m_trafficFlowVer = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;
        
        tmpInt1 = buffer[offset++] & 0x000000FF;
        tmpInt2 = buffer[offset++] & 0x000000FF;
        tmpInt3 = buffer[offset++] & 0x000000FF;
        tmpInt4 = buffer[offset++] & 0x000000FF;
        count = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;
        // A negative count, or one needing more than the remaining bytes, is refused; a 58-byte
        // packet leaves 50 bytes, enough for 10 records.
        if (count < 0 || count > (buffer.length - offset) / 5) {
            return -6;
        }

        m_trafficFlowTable = new TrafficFlowData[count];

        for (int i = 0; i < count; i++) {
            flowData = new TrafficFlowData();
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            flowData.m_startDistToDest = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;
            flowData.m_severity = buffer[offset++];
            m_trafficFlowTable[i] = flowData;
        }

        return retVal;
    }

    /**
     * Reads numSounds records of a 2-byte index, a 4-byte size and the sound bytes, passing each
     * accepted sound to the subclass through prepareSoundBlock and commitSoundBlock. It returns
     * the absolute offset just after the last record, not a length.
     */
    @Override
    public int appendSoundData(byte[] buffer, int dataOffset, int numSounds) {
        int offset = dataOffset;
        int totalSoundSize = 0;
        byte[] newSound;
        int tmpInt1, tmpInt2, tmpInt3, tmpInt4;
        int soundSize, soundIndex, soundDataSize;
        for (int repeat = 0; repeat < numSounds; repeat++) {
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            soundIndex = (tmpInt1 << 8) + tmpInt2;
            tmpInt1 = buffer[offset++] & 0x000000FF;
            tmpInt2 = buffer[offset++] & 0x000000FF;
            tmpInt3 = buffer[offset++] & 0x000000FF;
            tmpInt4 = buffer[offset++] & 0x000000FF;
            soundSize = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;
            soundDataSize = soundSize;
            // A sound is stored only if its size is positive and fits in the rest of the buffer,
            // the running total is still below m_maxSizeOfSounds, and the subclass supplies a
            // block; otherwise it is passed over.
            if (soundDataSize > 0 && soundDataSize <= buffer.length - offset) {
                if (totalSoundSize < m_maxSizeOfSounds) {
                    newSound = prepareSoundBlock(soundIndex, soundDataSize);
                    if (newSound != null) {
                        totalSoundSize += soundDataSize;
                        System.arraycopy(buffer, offset, newSound, 0, soundDataSize);
                        commitSoundBlock(soundIndex, newSound);
                    }
                }
            }
            // The offset always moves by the declared size, passed-over sounds included, so the
            // records after one that was not stored stay aligned.
            offset += soundSize;
        }
        return offset;
    }

    /**
     * Decodes traffic records from length bytes of srcBuff into the next free table slots,
     * stopping when the bytes run out or the table is full. A record is 21 fixed bytes plus a
     * variable-length description, and one started before the limit is read whole; each new event
     * that ends ahead of the last update mark is also listed in the model.
     */
    @Override
    public final void appendTrafficChunk(byte[] srcBuff, int readOffset, int length) {
        int tmpInt1, tmpInt2, tmpInt3, tmpInt4;
        int forbiddenOffset = readOffset + length;

        while (readOffset < forbiddenOffset && m_nextTrafficIndexToBuild < m_trafficEventsTable.length) {

            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_eventID = ((tmpInt1 << 8) + tmpInt2);

            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_firstLinkID =
                    (short) ((tmpInt1 << 8) + tmpInt2);

            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_lastLinkID = (short) ((tmpInt1 << 8) + tmpInt2);

            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            // Distances are 16-bit and scaled by the distance factor; + binds before <<, so 0x0100
            // with factor 3 gives 256 << 3 = 2048.
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_startDistToDest = ((tmpInt1 << 8) + tmpInt2 << m_distanceFactor);

            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_endDistToDest = ((tmpInt1 << 8) + tmpInt2 << m_distanceFactor);

            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_type = srcBuff[readOffset++] & 0x000000FF;
            // The description is decoded in the library's complex UTF form, and its encoded length
            // is measured separately to step past it.
            char[] descriptionChars = TextUtil.getComplexUtf(srcBuff, readOffset, 0, true);
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_description = new String(descriptionChars);
            readOffset += TextUtil.calcComplexUtfLen(srcBuff, readOffset);
            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_flags = (short) ((tmpInt1 << 8) + tmpInt2);

            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_delay = (short)((tmpInt1 << 8) + tmpInt2);

            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_totalDelay = (short)((tmpInt1 << 8) + tmpInt2);

            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt3 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt4 = srcBuff[readOffset++] & 0x000000FF;
            m_trafficEventsTable[m_nextTrafficIndexToBuild].m_severity = (tmpInt1 << 24) + (tmpInt2 << 16) + (tmpInt3 << 8) + tmpInt4;

            // Newly decoded events join the model only if they end ahead of the last reported
            // position.
            synchronized (m_currentTrafficEvents) {
                if (m_trafficEventsTable[m_nextTrafficIndexToBuild].m_endDistToDest < m_lastTrafficUpdateDistToDest) {
                    m_currentTrafficEvents.addItem(m_trafficEventsTable[m_nextTrafficIndexToBuild]);
                }
            }

            m_nextTrafficIndexToBuild++;
        }
    }

    /**
     * Decodes 13-byte speed camera records into the next free slots, stopping when the chunk is
     * consumed or the table is full. The distance is scaled like traffic distances, while range,
     * speed limit and the other fields are stored as read.
     */
    @Override
    public final void appendSpeedCamChunk(byte[] srcBuff, int readOffset, int length) {
        int tmpInt1, tmpInt2;
        int forbiddenOffset = readOffset + length;
        while (readOffset < forbiddenOffset
               && m_nextSpeedCamIndexToBuild < m_speedCamEventsTable.length) {
            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_speedCamEventsTable[m_nextSpeedCamIndexToBuild].m_eventID = ((tmpInt1 << 8) + tmpInt2);
            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_speedCamEventsTable[m_nextSpeedCamIndexToBuild].m_linkID = (short) ((tmpInt1 << 8) + tmpInt2);
            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_speedCamEventsTable[m_nextSpeedCamIndexToBuild].m_distToDest = ((tmpInt1 << 8) + tmpInt2 << m_distanceFactor);
            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_speedCamEventsTable[m_nextSpeedCamIndexToBuild].m_range = ((tmpInt1 << 8) + tmpInt2);
            m_speedCamEventsTable[m_nextSpeedCamIndexToBuild].m_speedLimit =
                    srcBuff[readOffset++] & 0x000000FF;
            m_speedCamEventsTable[m_nextSpeedCamIndexToBuild].m_eventType =
                    srcBuff[readOffset++] & 0x000000FF;
            tmpInt1 = srcBuff[readOffset++] & 0x000000FF;
            tmpInt2 = srcBuff[readOffset++] & 0x000000FF;
            m_speedCamEventsTable[m_nextSpeedCamIndexToBuild].m_providerID = ((tmpInt1 << 8) + tmpInt2);
            m_speedCamEventsTable[m_nextSpeedCamIndexToBuild].m_logicType =
                    srcBuff[readOffset++] & 0x000000FF;
            m_nextSpeedCamIndexToBuild++;
        }
    }

    /**
     * ID 0 is never available; any other ID is available when the subclass can locate its record.
     */
    @Override
    public boolean isSegmentAvailable(int segID) {
        if (segID != 0) {
            int readPosition;
            readPosition = calcSegReadPosition(segID);
            return readPosition != -1;
        }
        return false;
    }

    /**
     * Decodes a segment's geometry into a reusable Segment, reading a negative ID as its positive
     * segment. It returns 1 on success, -3 when the record is absent and 0 for a null target.
     */
    @Override
    public final int fillSegment(int segID, Segment emptySeg) {
        int retVal = 1;
        if (emptySeg != null) {
            if (segID < 0) {
                segID = -segID;
            }
            int readPosition = calcSegReadPosition(segID);
            if (readPosition != -1) {
                byte[] workData = getSegmentBlock(readPosition);
                int readOffset = getSegmentOffset(readPosition);
                int tmpInt1, tmpInt2, tmpInt3;
                int tmpShort1, tmpShort2, numOfPointShifts;
                int dx, dy;
                int originX, originY;
                byte flags;
                boolean hasZLevels;
                emptySeg.reset();
                emptySeg.m_rID = segID;
                emptySeg.m_repository = this;
                emptySeg.m_typeNavigation = segID < m_renderSegmentMinID;
                // Record start: 3-byte origin X, 3-byte origin Y, a flags byte, a 2-byte names
                // offset for navigation segments only, then a 2-byte shift count.
                tmpInt1 = workData[readOffset++] & 0x000000FF;
                tmpInt2 = workData[readOffset++] & 0x000000FF;
                tmpInt3 = workData[readOffset++] & 0x000000FF;
                originX = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
                tmpInt1 = workData[readOffset++] & 0x000000FF;
                tmpInt2 = workData[readOffset++] & 0x000000FF;
                tmpInt3 = workData[readOffset++] & 0x000000FF;
                originY = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
                flags = workData[readOffset++];
                // Flags: bit 0 z-levels present, bits 1-3 road type, bits 4-7 visual type.
                hasZLevels = ((flags & 0x00000001) != 0);
                emptySeg.m_roadType = (byte) ((flags >> 1) & 0x00000007);
                emptySeg.m_visualType = (byte) ((flags >> 4) & 0x0000000F);
                if (emptySeg.m_typeNavigation) {
                    tmpShort1 = workData[readOffset++] & 0x000000FF;
                    tmpShort2 = workData[readOffset++] & 0x000000FF;
                    emptySeg.m_namesOffset = (short) ((tmpShort1 << 8) + tmpShort2);
                } else {
                    // Rendering segments carry no names, and -1 makes fillSegNames skip the
                    // lookup.
                    emptySeg.m_namesOffset = -1;
                }
                tmpShort1 = workData[readOffset++] & 0x000000FF;
                tmpShort2 = workData[readOffset++] & 0x000000FF;
                // For rendering segments the top two bits of the count hold the successor flags
                // that fillLink reads, so they are masked off.
                if (!emptySeg.m_typeNavigation) {
                    tmpShort1 &= 0x0000003F;
                }
                // The stored count is the number of shifts and there is one more point: count 3
                // gives 4 points and 6 shift bytes.
                numOfPointShifts = ((tmpShort1 << 8) + tmpShort2) + 1;
                emptySeg.m_nPoints = numOfPointShifts;
                // Point arrays are reused and replaced only when too short, so m_nPoints, not the
                // array length, bounds the valid points.
                if (emptySeg.m_nPoints > emptySeg.m_xPoints.length) {
                    emptySeg.m_xPoints = new int[emptySeg.m_nPoints];
                    emptySeg.m_yPoints = new int[emptySeg.m_nPoints];
                }
                emptySeg.m_xPoints[0] = originX;
                emptySeg.m_yPoints[0] = originY;
                // point shifts are stored as interleaved (dx, dy) pairs
                for (int idx = 1; idx < emptySeg.m_nPoints; idx++) {
                    // Shifts are signed bytes, so each step moves between -128 and 127 units on
                    // each axis.
                    dx = workData[readOffset++];
                    originX += dx;
                    emptySeg.m_xPoints[idx] = originX;
                    dy = workData[readOffset++];
                    originY += dy;
                    emptySeg.m_yPoints[idx] = originY;
                }
                // Z-levels are 4-bit values packed two per byte, low nibble first; 5 points take 2
                // full bytes plus 1 for the last point.
                if (hasZLevels) {
                    int i1;
                    int numIter;
                    numIter = emptySeg.m_nPoints / 2;
                    if (emptySeg.m_nPoints > emptySeg.m_zLevels.length) {
                        emptySeg.m_zLevels = new int[emptySeg.m_nPoints];
                    }
                    for (int idx = 0; idx < numIter; idx++) {
                        i1 = idx * 2;
                        emptySeg.m_zLevels[i1] = workData[readOffset] & 0x0000000F;
                        emptySeg.m_zLevels[i1 + 1] = (workData[readOffset++] >> 4) & 0x0000000F;
                    }
                    if (emptySeg.m_nPoints % 2 != 0) {
                        emptySeg.m_zLevels[emptySeg.m_nPoints - 1] = workData[readOffset++] & 0x0000000F;
                    }
                } else {
                    // Without z-levels the whole array, not only the first m_nPoints entries, is
                    // zeroed.
                    for (int idx = 0; idx < emptySeg.m_zLevels.length; idx++) {
                        emptySeg.m_zLevels[idx] = 0;
                    }
                }
            } else {
                retVal = -3;
            }
        } else {
            retVal = 0;
        }
        return retVal;
    }

    /**
     * Names are decoded only when the geometry was read successfully.
     */
    @Override
    public final int fillSegmentWithNames(int segID, Segment emptySeg) {
        int retVal = fillSegment(segID, emptySeg);
        if (retVal == 1) {
            fillSegNames(emptySeg);
        }
        return retVal;
    }

    /**
     * Decodes a segment's name list from m_namesLookup and m_names into reusable SegName objects.
     * A segment with a negative names offset gets no names, but each call attaches the shared name
     * and shield pools.
     */
    @Override
    public final void fillSegNames(Segment emptySeg) {
        if (emptySeg.m_namesOffset >= 0) {
            int namesOffset = emptySeg.m_namesOffset;
            int tmpInt1, tmpInt2;
            tmpInt1 = m_namesLookup[namesOffset++] & 0x000000FF;
            emptySeg.m_numNames = (short) (byte) (tmpInt1 & 0x000000FF);
            int numNames;
            if (emptySeg.m_names == null) {
                numNames = 0;
            } else {
                numNames = emptySeg.m_names.length;
            }
            // The names array is replaced only when too short; m_numNames bounds the valid
            // entries.
            if (emptySeg.m_numNames > numNames) {
                emptySeg.m_names = new Segment.SegName[emptySeg.m_numNames];
            }
            for (int i = 0; i < emptySeg.m_numNames; i++) {
                tmpInt1 = m_namesLookup[namesOffset++] & 0x000000FF;
                tmpInt2 = m_namesLookup[namesOffset++] & 0x000000FF;
                // Each lookup entry is a signed 2-byte offset into m_names; a negative one skips
                // the record header.
                int nameRecordOffset = (short) ((tmpInt1 << 8) + tmpInt2);
                if (emptySeg.m_names[i] == null) {
                    emptySeg.m_names[i] = new Segment.SegName(emptySeg);
                }
                if (nameRecordOffset >= 0) {
                    // Attribute byte: bits 4-7 type, bits 1-3 direction, bit 0 an extra info byte
                    // follows; in that byte bit 0 adds a 2-byte shield offset and bit 1 a suffix
                    // byte.
                    byte attrib = m_names[nameRecordOffset++];
                    emptySeg.m_names[i].m_type = (attrib & 0x000000F0) >> 4;
                    emptySeg.m_names[i].m_direction = (attrib & 0x0000000E) >> 1;
                    if ((attrib & 0x00000001) != 0) {
                        byte additionalInfoFlags = m_names[nameRecordOffset++];
                        if ((additionalInfoFlags & 0x00000001) != 0) {
                            tmpInt1 = m_names[nameRecordOffset++] & 0x000000FF;
                            tmpInt2 = m_names[nameRecordOffset++] & 0x000000FF;
                            emptySeg.m_names[i].m_shieldOffset = ((short) ((tmpInt1 << 8) + tmpInt2));
                        }
                        if ((additionalInfoFlags & 0x00000002) != 0) {
                            emptySeg.m_names[i].m_suffix =
                                    (byte) (m_names[nameRecordOffset++] & 0x000000FF);
                        }
                    }
                }
                // Past the header the offset points at the name text, which getSegLabel decodes; a
                // negative offset is kept unchanged.
                emptySeg.m_names[i].m_nameOffset = nameRecordOffset;
            }
        }
        emptySeg.m_namesPool = m_names;
        emptySeg.m_shieldsPool = m_shieldsData;
    }

    /**
     * Decodes the name text at an m_names offset; a negative offset returns null.
     */
    @Override
    public final char[] getSegLabel(int offset) {
        char[] rName = null;
        if (offset >= 0) {
            rName = TextUtil.getComplexUtf(m_names, offset, 0, false);
        }
        return rName;
    }

    /**
     * Decodes the routing data of one link direction into a reusable Link. Positive IDs use the
     * segment's forward block and negative IDs the reverse block that follows it, so the forward
     * block is skipped first. Returns 1, -3 when the record is absent, or 0 for a null target.
     */
    @Override
    public final int fillLink(int linkID, Link emptyLink) {
        int retVal = 1;
        if (emptyLink != null) {
            int segID;
            if (linkID > 0) {
                segID = linkID;
            } else {
                segID = -linkID;
            }
            int readPosition = calcSegReadPosition(segID);
            if (readPosition != -1) {
                byte[] workData = getSegmentBlock(readPosition);
                int readOffset = getSegmentOffset(readPosition);
                int tmpInt1, tmpInt2;
                int numOfPointShifts, zLevelShifts;
                short tmpShort;
                byte flags;
                byte iNext;
                byte numOfPrevLinks;
                boolean isDestinationLink, mapLink1HasSuccessor, mapLink2HasSuccessor;
                boolean uturnReceivedInSuccList;
                boolean uturnAccessible;
                boolean isNavigable;
                boolean hasZLevels;
                emptyLink.reset();
                emptyLink.m_linkID = linkID;
                emptyLink.m_segID = segID;
                emptyLink.m_typeNavigation = (emptyLink.m_segID < m_renderSegmentMinID);
                // Skip the 6 origin bytes; only the z-level bit of the flags byte is needed here.
                readOffset += 6;
                hasZLevels = ((workData[readOffset++] & 0x00000001) != 0);
                if (emptyLink.m_typeNavigation) {
                    readOffset += 2;
                }
                tmpInt1 = workData[readOffset++] & 0x000000FF;
                tmpInt2 = workData[readOffset++] & 0x000000FF;
                // In rendering segments bit 7 of the count's high byte marks a forward successor
                // and bit 6 a reverse one.
                mapLink1HasSuccessor = emptyLink.m_typeNavigation ? false : ((tmpInt1 & 0x00000080) != 0);
                mapLink2HasSuccessor = emptyLink.m_typeNavigation ? false : ((tmpInt1 & 0x00000040) != 0);
                if (!emptyLink.m_typeNavigation) {
                    tmpInt1 &= 0x0000003F;
                }
                numOfPointShifts = ((tmpInt1 << 8) + tmpInt2);
                // Skip two bytes per shift and, with z-levels, one byte per two points: 4 shifts
                // mean 5 points and (4 + 2) / 2 = 3 bytes.
                readOffset += 2 * numOfPointShifts;
                if (hasZLevels) {
                    zLevelShifts = (numOfPointShifts + 2) / 2;
                    readOffset += zLevelShifts;
                }
                if (linkID < 0) {
                    // skip the data of the opposite direction
                    if (emptyLink.m_typeNavigation) {
                        // Forward navigation block: a byte whose bits 3-7 give the stored
                        // successor count, a byte with the navigable bit and next index, an
                        // optional instruction, the successors, then optional distance, time and
                        // speed data.
                        flags = workData[readOffset++];
                        numOfPrevLinks = (byte) ((flags >> 3) & 0x0000001F);
                        flags = workData[readOffset++];
                        isNavigable = ((flags & 0x00000004) != 0);
                        iNext = (byte) ((flags >> 3) & 0x0000001F);
                        isDestinationLink = (m_destLinkID1 == -linkID || m_destLinkID2 == -linkID);
                        // The instruction byte is present when the link is navigable with a next
                        // link (index 31 means none) or is a destination link; its bit 0 adds 2
                        // bytes, plus 2 more for junction type 2 or 1 otherwise.
                        if ((isNavigable && (iNext != 31)) || isDestinationLink) {
                            flags = workData[readOffset++];
                            if ((flags & 0x00000001) != 0) {
                                readOffset += 2;
                                byte junctionType = (byte) (((flags >> 3) & 0x00000007) + 1);
                                if (junctionType == 2) {
                                    readOffset += 2;
                                } else {
                                    readOffset++;
                                }
                            }
                        }
                        // Successors take 2 bytes each plus 2 flag bits each, packed four per
                        // byte: 5 successors take 10 + 2 = 12 bytes.
                        readOffset += 2 * numOfPrevLinks + ((numOfPrevLinks + 3) / 4);
                        if (isNavigable) {
                            // Distance and time take 4 bytes; the speed limit byte exists only
                            // when the header enabled it.
                            readOffset += 4;
                            if (m_isSpeedLimitAvailable) {
                                readOffset++;
                            }
                        }
                    } else {
                        // A forward rendering successor takes 2 bytes.
                        if (mapLink1HasSuccessor) {
                            readOffset += 2;
                        }
                    }
                }
                if (emptyLink.m_typeNavigation) {
                    flags = workData[readOffset++];
                    emptyLink.m_enforceInstruction = ((flags & 0x00000001) != 0);
                    uturnAccessible = ((flags & 0x00000002) != 0);
                    emptyLink.m_hasPhysicalDivider = ((flags & 0x00000004) != 0);
                    // The stored count is one less than m_numSuccessors; the extra slot is kept
                    // for the U-turn onto -linkID.
                    emptyLink.m_numSuccessors = (byte) (((flags >> 3) & 0x0000001F) + 1);
                    flags = workData[readOffset++];
                    emptyLink.m_isBorder = ((flags & 0x00000001) != 0);
                    emptyLink.m_isBestRoute = ((flags & 0x00000002) != 0);
                    emptyLink.m_isNavigable = ((flags & 0x00000004) != 0);
                    iNext = (byte) ((flags >> 3) & 0x0000001F);
                    // Destination links carry the instruction byte whether navigable or not.
                    isDestinationLink = (m_destLinkID1 == linkID || m_destLinkID2 == linkID);
                    if ((emptyLink.m_isNavigable && (iNext != 31)) || isDestinationLink) {
                        flags = workData[readOffset++];
                        emptyLink.m_ibHasInstruction = ((flags & 0x00000001) != 0);
                        emptyLink.m_ibHasLeftSuccessor = ((flags & 0x00000002) != 0);
                        emptyLink.m_ibHasRightSuccessor = ((flags & 0x00000004) != 0);
                        if (emptyLink.m_ibHasInstruction) {
                            // Junction and road types are stored minus one, in bits 3-5 and 6-7.
                            emptyLink.m_ibJunctionType = (byte) (((flags >> 3) & 0x00000007) + 1);
                            emptyLink.m_ibRoadTypes = (byte) (((flags >> 6) & 0x00000003) + 1);
                            tmpInt1 = workData[readOffset++] & 0x000000FF;
                            tmpInt2 = workData[readOffset++] & 0x000000FF;
                            tmpShort = (short) ((tmpInt1 << 8) + tmpInt2);
                            // Direction is the low nibble; for junction types other than 2 it is
                            // offset by 13, so nibble 2 becomes 15.
                            if (emptyLink.m_ibJunctionType == 2) {
                                emptyLink.m_ibDirection = (byte) (tmpShort & 0x0000000F);
                            } else {
                                emptyLink.m_ibDirection = (byte) ((tmpShort & 0x0000000F) + 13);
                            }
                            // Angle in bits 4-12, road change in bit 13, bifurcation type minus
                            // one in bit 14, border U-turn in bit 15.
                            emptyLink.m_ibJunctionAngle = (short) ((tmpShort >> 4) & 0x000001FF);
                            emptyLink.m_ibHasRoadChanged = ((tmpShort >> 13) & 0x00000001) != 0;
                            emptyLink.m_ibBifurcationType =
                                    (byte) ((((tmpShort >> 14) & 0x00000001) + 1));
                            emptyLink.m_ibIsBorderUTurn = ((tmpShort >> 15) & 0x00000001) != 0;
                            // Junction type 2 carries a second word with visibility (bits 0-1,
                            // minus one), participant count (bits 2-6) and roundabout angle (bits
                            // 7-15); other types use one byte with the first two fields.
                            if (emptyLink.m_ibJunctionType == 2) {
                                tmpInt1 = workData[readOffset++] & 0x000000FF;
                                tmpInt2 = workData[readOffset++] & 0x000000FF;
                                tmpShort = (short) ((tmpInt1 << 8) + tmpInt2);
                                emptyLink.m_ibVisibilityLevel = (byte) ((tmpShort & 0x00000003) + 1);
                                emptyLink.m_ibNumParticipantLinks = (byte) ((tmpShort >> 2) & 0x0000001F);
                                emptyLink.m_ibRoundaboutAngle = (short) ((tmpShort >> 7) & 0x000001FF);
                            } else {
                                flags = workData[readOffset++];
                                emptyLink.m_ibVisibilityLevel = (byte) ((flags & 0x00000003) + 1);
                                emptyLink.m_ibNumParticipantLinks = (byte) ((flags >> 2) & 0x0000001F);
                            }
                        }
                    }
                    // Successor arrays grow only when too short; m_numSuccessors bounds the valid
                    // entries.
                    if (emptyLink.m_numSuccessors > emptyLink.m_successors.length) {
                        emptyLink.m_successors = new int[emptyLink.m_numSuccessors];
                        emptyLink.m_isPhysicallyConnected = new boolean[emptyLink.m_numSuccessors];
                        emptyLink.m_isAccessible = new boolean[emptyLink.m_numSuccessors];
                    }
                    uturnReceivedInSuccList = false;
                    // A successor equal to this link or its reverse is a U-turn already in the
                    // list.
                    for (byte idx = 0; idx < emptyLink.m_numSuccessors - 1; idx++) {
                        tmpInt1 = workData[readOffset++] & 0x000000FF;
                        tmpInt2 = workData[readOffset++] & 0x000000FF;
                        emptyLink.m_successors[idx] = ((short) ((tmpInt1 << 8) + tmpInt2));
                        if (emptyLink.m_successors[idx] == emptyLink.m_linkID
                            || emptyLink.m_successors[idx] == -emptyLink.m_linkID) {
                            uturnReceivedInSuccList = true;
                        }
                    }
                    byte succIndex = 0;
                    // Each successor has two flag bits, connected (bit 0) and accessible (bit 1),
                    // packed four successors per byte from the low bits up.
                    while (succIndex < emptyLink.m_numSuccessors - 1) {
                        flags = workData[readOffset++];
                        for (byte iPair = 0; iPair < 4; iPair++) {
                            if (succIndex < emptyLink.m_numSuccessors - 1) {
                                emptyLink.m_isPhysicallyConnected[succIndex] = (flags & 0x00000001) != 0;
                                emptyLink.m_isAccessible[succIndex] = (flags & 0x00000002) != 0;
                                succIndex++;
                                flags >>= 2;
                            }
                        }
                    }
                    // If the U-turn was listed the reserved slot is dropped; otherwise it holds
                    // the reverse link, marked connected and accessible per the U-turn bit of the
                    // first byte.
                    if (uturnReceivedInSuccList) {
                        emptyLink.m_numSuccessors--;
                    } else {
                        emptyLink.m_successors[emptyLink.m_numSuccessors - 1] = -emptyLink.m_linkID;
                        emptyLink.m_isPhysicallyConnected[emptyLink.m_numSuccessors - 1] = true;
                        emptyLink.m_isAccessible[emptyLink.m_numSuccessors - 1] = uturnAccessible;
                    }
                    // iNext indexes the successor array; 31 means no next link and gives 0.
                    emptyLink.m_nextLink =
                                           iNext == 31 ? 0 : emptyLink.m_successors[iNext];
                    if (emptyLink.m_isNavigable) {
                        tmpInt1 = workData[readOffset++] & 0x000000FF;
                        tmpInt2 = workData[readOffset++] & 0x000000FF;
                        // Distance and time are scaled by their header shifts; a raw time of 100
                        // with time factor 2 gives 400.
                        emptyLink.m_distanceToDestination = ((tmpInt1 << 8) + tmpInt2 << m_distanceFactor);
                        tmpInt1 = workData[readOffset++] & 0x000000FF;
                        tmpInt2 = workData[readOffset++] & 0x000000FF;
                        emptyLink.m_timeToDestination = ((tmpInt1 << 8) + tmpInt2 << m_timeFactor);
                        if (m_isSpeedLimitAvailable) {
                            // Speed byte: bits 0-5 in steps of 5, bit 6 variable, bit 7 units;
                            // 0x0A gives 50.
                            tmpInt1 = workData[readOffset++] & 0x000000FF;
                            emptyLink.m_speedLimitVariable = (tmpInt1 & 0x00000040) != 0;
                            emptyLink.m_speedLimitUnits = (byte) ((tmpInt1 & 0x00000080) >> 7);
                            emptyLink.m_speedLimitValue = (tmpInt1 & 0x0000003F) * 5;
                        }
                    }
                    // A link is full only when it is navigable and has a next link.
                    emptyLink.m_isFullLink =
                                             emptyLink.m_isNavigable
                                                                     && emptyLink.m_nextLink != 0;
                } else {
                    // Rendering links carry no routing data, so these fields get fixed defaults.
                    emptyLink.m_enforceInstruction = false;
                    emptyLink.m_hasPhysicalDivider = false;
                    emptyLink.m_isBorder = false;
                    emptyLink.m_isBestRoute = false;
                    emptyLink.m_isNavigable = false;
                    emptyLink.m_distanceToDestination = -1;
                    emptyLink.m_timeToDestination = -1;
                    emptyLink.m_speedLimitVariable = false;
                    emptyLink.m_speedLimitUnits = 0;
                    emptyLink.m_speedLimitValue = 0;
                    emptyLink.m_isFullLink = false;
                    // A rendering link has at most one successor, read from the 2 bytes after the
                    // geometry (after the forward one's 2 bytes for a reverse link), marked
                    // connected but not accessible.
                    if ((linkID > 0 && mapLink1HasSuccessor) || (linkID < 0 && mapLink2HasSuccessor)) {
                        tmpInt1 = workData[readOffset++] & 0x000000FF;
                        tmpInt2 = workData[readOffset++] & 0x000000FF;
                        emptyLink.m_numSuccessors = 1;
                        if (emptyLink.m_numSuccessors > emptyLink.m_successors.length) {
                            emptyLink.m_successors = new int[emptyLink.m_numSuccessors];
                            emptyLink.m_isPhysicallyConnected = new boolean[emptyLink.m_numSuccessors];
                            emptyLink.m_isAccessible = new boolean[emptyLink.m_numSuccessors];
                        }
                        emptyLink.m_successors[0] = ((short) ((tmpInt1 << 8) + tmpInt2));
                        emptyLink.m_isPhysicallyConnected[0] = true;
                        emptyLink.m_isAccessible[0] = false;
                        emptyLink.m_nextLink = emptyLink.m_successors[0];
                    } else {
                        emptyLink.m_numSuccessors = 0;
                        emptyLink.m_nextLink = 0;
                    }
                }
            } else {
                retVal = -3;
            }
        } else {
            retVal = 0;
        }
        return retVal;
    }

    /**
     * Zero before any POI packet, since m_vPoiData is null then.
     */
    @Override
    public int getVPoiCount() {
        int ret = 0;
        if (m_vPoiData != null) {
            ret = m_vPoiData.length;
        }
        return ret;
    }

    /**
     * Resets the target first, so it is cleared even when objID is out of range and -1 is
     * returned.
     */
    @Override
    public int fillVPoi(int objID, VPoi vPoi) {
        vPoi.reset();
        int retVal;
        if ((m_vPoiData != null) && (objID >= 0) && (objID < m_vPoiData.length)) {
            vPoi.parse(m_vPoiData[objID]);
            retVal = 1;
        } else {
            retVal = -1;
        }
        return retVal;
    }

    /**
     * Reads road type bits 1-3 of the flags byte at offset 6; an absent record gives 0, the same
     * as a real type 0.
     */
    @Override
    public final byte getSegmentRoadType(int segID) {
        byte retVal = 0;
        int readPosition;
        readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            readOffset += 6;
            retVal = (byte) ((workData[readOffset] >> 1) & 0x00000007);
        }
        return retVal;
    }

    /**
     * Visual type is bits 4-7 of the same flags byte.
     */
    @Override
    public final byte getSegmentVisualType(int segID) {
        byte retVal = 0;
        int readPosition;
        readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            readOffset += 6;
            retVal = (byte) ((workData[readOffset] >> 4) & 0x0000000F);
        }
        return retVal;
    }

    /**
     * Returns the 24-bit origin X, or 0 when the record is absent.
     */
    @Override
    public final int getSegmentFirstX(int segID) {
        int retVal = 0;
        int readPosition;
        readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            int tmpInt1, tmpInt2, tmpInt3;
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            tmpInt3 = workData[readOffset++] & 0x000000FF;
            retVal = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
        }
        return retVal;
    }

    /**
     * Origin Y is the 3 bytes after X.
     */
    @Override
    public final int getSegmentFirstY(int segID) {
        int retVal = 0;
        int readPosition;
        readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            int tmpInt1, tmpInt2, tmpInt3;
            readOffset += 3;
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            tmpInt3 = workData[readOffset++] & 0x000000FF;
            retVal = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
        }
        return retVal;
    }

    /**
     * Adds every X shift to the origin X without building a Segment; an absent record gives 0.
     */
    @Override
    public final int getSegmentLastX(int segID) {
        int retVal = 0;
        int readPosition;
        readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            int tmpInt1, tmpInt2, tmpInt3;
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            tmpInt3 = workData[readOffset++] & 0x000000FF;
            retVal = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;

            int numOfPointShifts;
            int dx;
            boolean typeNavigation;
            typeNavigation = segID < m_renderSegmentMinID;
            // Skip origin Y and the flags byte, plus the names offset for navigation segments.
            readOffset += 4;
            if (typeNavigation) {
                readOffset += 2;
            }
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            if (!typeNavigation) {
                tmpInt1 &= 0x0000003F;
            }
            numOfPointShifts = ((tmpInt1 << 8) + tmpInt2) + 1;
            for (int idx = 1; idx < numOfPointShifts; idx++) {
                dx = workData[readOffset++];
                // skip dy
                readOffset++;
                retVal += dx;
            }
        }
        return retVal;
    }

    /**
     * Mirror of getSegmentLastX for Y; after the 3 Y bytes only the flags byte needs skipping.
     */
    @Override
    public final int getSegmentLastY(int segID) {
        int retVal = 0;
        int readPosition;
        readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            int tmpInt1, tmpInt2, tmpInt3;
            readOffset += 3;
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            tmpInt3 = workData[readOffset++] & 0x000000FF;
            retVal = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;

            int numOfPointShifts;
            int dy;
            boolean typeNavigation;
            typeNavigation = segID < m_renderSegmentMinID;
            readOffset += 1;
            if (typeNavigation) {
                readOffset += 2;
            }
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            if (!typeNavigation) {
                tmpInt1 &= 0x0000003F;
            }
            numOfPointShifts = ((tmpInt1 << 8) + tmpInt2) + 1;
            for (int idx = 1; idx < numOfPointShifts; idx++) {
                // skip dx
                readOffset++;
                dy = workData[readOffset++];
                retVal += dy;
            }
        }
        return retVal;
    }

    /**
     * Reads the next route link straight from the record without filling a Link. It returns 0 for
     * rendering segments, absent records or no next link, and turns a next link equal to linkID
     * into -linkID.
     */
    @Override
    public int getNextLink(int linkID) {
        int retVal = 0;
        int segID;
        if (linkID > 0) {
            segID = linkID;
        } else {
            segID = -linkID;
        }
        int readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            int tmpInt1, tmpInt2;
            int numOfPointShifts, zLevelShifts;
            byte flags;
            byte iNext;
            byte numOfPrevLinks;
            boolean isDestinationLink;
            boolean isNavigable;
            boolean hasZLevels;
            boolean typeNavigation = segID < m_renderSegmentMinID;
            if (typeNavigation) {
                readOffset += 6;
                hasZLevels = ((workData[readOffset++] & 0x00000001) != 0);
                readOffset += 2;
                tmpInt1 = workData[readOffset++] & 0x000000FF;
                tmpInt2 = workData[readOffset++] & 0x000000FF;
                numOfPointShifts = ((tmpInt1 << 8) + tmpInt2);
                readOffset += 2 * numOfPointShifts;
                if (hasZLevels) {
                    zLevelShifts = (numOfPointShifts + 2) / 2;
                    readOffset += zLevelShifts;
                }
                // The forward block is skipped with the same rules as in fillLink.
                if (linkID < 0) {
                    flags = workData[readOffset++];
                    numOfPrevLinks = (byte) ((flags >> 3) & 0x0000001F);
                    flags = workData[readOffset++];
                    isNavigable = ((flags & 0x00000004) != 0);
                    iNext = (byte) ((flags >> 3) & 0x0000001F);
                    isDestinationLink = (m_destLinkID1 == -linkID || m_destLinkID2 == -linkID);
                    if ((isNavigable && (iNext != 31)) || isDestinationLink) {
                        flags = workData[readOffset++];
                        if ((flags & 0x00000001) != 0) {
                            readOffset += 2;
                            byte junctionType = (byte) (((flags >> 3) & 0x00000007) + 1);
                            if (junctionType == 2) {
                                readOffset += 2;
                            } else {
                                readOffset++;
                            }
                        }
                    }
                    readOffset += 2 * numOfPrevLinks + ((numOfPrevLinks + 3) / 4);
                    if (isNavigable) {
                        readOffset += 4;
                        if (m_isSpeedLimitAvailable) {
                            readOffset++;
                        }
                    }
                }
                // The first byte of this direction is not needed; the second gives navigability
                // and the next index.
                flags = workData[readOffset++];
                flags = workData[readOffset++];
                isNavigable = ((flags & 0x00000004) != 0);
                iNext = (byte) ((flags >> 3) & 0x0000001F);
                isDestinationLink = (m_destLinkID1 == linkID || m_destLinkID2 == linkID);
                if ((isNavigable && (iNext != 31)) || isDestinationLink) {
                    flags = workData[readOffset++];
                    if ((flags & 0x00000001) != 0) {
                        readOffset += 2;
                        byte junctionType = (byte) (((flags >> 3) & 0x00000007) + 1);
                        if (junctionType == 2) {
                            readOffset += 2;
                        } else {
                            readOffset++;
                        }
                    }
                }
                // Only the chosen 2-byte successor is read: index 2 sits 4 bytes into the
                // successor list.
                if (iNext != 31) {
                    tmpInt1 = workData[readOffset + (iNext * 2)] & 0x000000FF;
                    tmpInt2 = workData[readOffset + (iNext * 2) + 1] & 0x000000FF;
                    retVal = (short) ((tmpInt1 << 8) + tmpInt2);
                    if (retVal == linkID) {
                        retVal = -linkID;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Writes this link's successor IDs into outSuccessors33 and returns their count, or -1 for
     * rendering segments and absent records. Inaccessible successors stay in place as 0, and the
     * reverse link is appended as a U-turn only when allowed and not already listed; up to 32
     * entries can be written.
     */
    @Override
    public int getAccessibleSuccessors(int linkID, int[] outSuccessors33) {
        int retVal = -1;
        int numSuccessors;
        int segID;
        if (linkID > 0) {
            segID = linkID;
        } else {
            segID = -linkID;
        }
        int readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            int tmpInt1, tmpInt2;
            int numOfPointShifts, zLevelShifts;
            byte flags;
            byte iNext;
            byte iPair;
            byte succIndex;
            byte numOfPrevLinks;
            boolean isDestinationLink;
            boolean uturnReceivedInSuccList;
            boolean uturnAccessible;
            boolean isNavigable;
            boolean hasZLevels;
            boolean typeNavigation = segID < m_renderSegmentMinID;
            if (typeNavigation) {
                readOffset += 6;
                hasZLevels = ((workData[readOffset++] & 0x00000001) != 0);
                readOffset += 2;
                tmpInt1 = workData[readOffset++] & 0x000000FF;
                tmpInt2 = workData[readOffset++] & 0x000000FF;
                numOfPointShifts = ((tmpInt1 << 8) + tmpInt2);
                readOffset += 2 * numOfPointShifts;
                if (hasZLevels) {
                    zLevelShifts = (numOfPointShifts + 2) / 2;
                    readOffset += zLevelShifts;
                }
                if (linkID < 0) {
                    flags = workData[readOffset++];
                    numOfPrevLinks = (byte) ((flags >> 3) & 0x0000001F);
                    flags = workData[readOffset++];
                    isNavigable = ((flags & 0x00000004) != 0);
                    iNext = (byte) ((flags >> 3) & 0x0000001F);
                    isDestinationLink = (m_destLinkID1 == -linkID || m_destLinkID2 == -linkID);
                    if ((isNavigable && (iNext != 31)) || isDestinationLink) {
                        flags = workData[readOffset++];
                        if ((flags & 0x00000001) != 0) {
                            readOffset += 2;
                            byte junctionType = (byte) (((flags >> 3) & 0x00000007) + 1);
                            if (junctionType == 2) {
                                readOffset += 2;
                            } else {
                                readOffset++;
                            }
                        }
                    }
                    readOffset += 2 * numOfPrevLinks + ((numOfPrevLinks + 3) / 4);
                    if (isNavigable) {
                        readOffset += 4;
                        if (m_isSpeedLimitAvailable) {
                            readOffset++;
                        }
                    }
                }
                flags = workData[readOffset++];
                uturnAccessible = ((flags & 0x00000002) != 0);
                // As in fillLink, the count includes one reserved U-turn slot.
                numSuccessors = (byte) (((flags >> 3) & 0x0000001F) + 1);
                flags = workData[readOffset++];
                isNavigable = ((flags & 0x00000004) != 0);
                iNext = (byte) ((flags >> 3) & 0x0000001F);
                isDestinationLink = (m_destLinkID1 == linkID || m_destLinkID2 == linkID);
                if ((isNavigable && (iNext != 31)) || isDestinationLink) {
                    flags = workData[readOffset++];
                    if ((flags & 0x00000001) != 0) {
                        readOffset += 2;
                        byte junctionType = (byte) (((flags >> 3) & 0x00000007) + 1);
                        if (junctionType == 2) {
                            readOffset += 2;
                        } else {
                            readOffset++;
                        }
                    }
                }
                uturnReceivedInSuccList = false;
                for (byte idx = 0; idx < numSuccessors - 1; idx++) {
                    tmpInt1 = workData[readOffset++] & 0x000000FF;
                    tmpInt2 = workData[readOffset++] & 0x000000FF;
                    outSuccessors33[idx] = ((short) ((tmpInt1 << 8) + tmpInt2));
                    if (outSuccessors33[idx] == linkID || outSuccessors33[idx] == -linkID) {
                        uturnReceivedInSuccList = true;
                    }
                }
                succIndex = 0;
                while (succIndex < numSuccessors - 1) {
                    flags = workData[readOffset++];
                    for (iPair = 0; iPair < 4; iPair++) {
                        if (succIndex < numSuccessors - 1) {
                            // Only the accessible bit is checked; a successor without it becomes 0
                            // instead of being removed, so positions still line up with the flags.
                            if ((flags & 0x00000002) == 0) {
                                outSuccessors33[succIndex] = 0;
                            }
                            succIndex++;
                            flags >>= 2;
                        }
                    }
                }
                // A listed or forbidden U-turn removes the reserved slot: 3 stored successors
                // return 3, or 4 with the U-turn appended.
                if (uturnReceivedInSuccList || !uturnAccessible) {
                    numSuccessors--;
                } else {
                    outSuccessors33[numSuccessors - 1] = -linkID;
                }
                retVal = numSuccessors;
            }
        }
        return retVal;
    }

    /**
     * Returns the scaled distance to destination stored for this link direction, or -1 for
     * rendering segments, absent records and links that are not navigable.
     */
    @Override
    public int getLinkDistToDest(int linkID) {
        int dist = -1;
        int segID;
        if (linkID > 0) {
            segID = linkID;
        } else {
            segID = -linkID;
        }
        int readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            int tmpInt1, tmpInt2;
            int numOfPointShifts, zLevelShifts;
            byte flags;
            byte iNext;
            byte numOfPrevLinks;
            byte numSuccessors;
            boolean isDestinationLink;
            boolean isNavigable;
            boolean hasZLevels;
            boolean typeNavigation = segID < m_renderSegmentMinID;
            if (typeNavigation) {
                readOffset += 6;
                hasZLevels = ((workData[readOffset++] & 0x00000001) != 0);
                readOffset += 2;
                tmpInt1 = workData[readOffset++] & 0x000000FF;
                tmpInt2 = workData[readOffset++] & 0x000000FF;
                numOfPointShifts = ((tmpInt1 << 8) + tmpInt2);
                readOffset += 2 * numOfPointShifts;
                if (hasZLevels) {
                    zLevelShifts = (numOfPointShifts + 2) / 2;
                    readOffset += zLevelShifts;
                }
                if (linkID < 0) {
                    flags = workData[readOffset++];
                    numOfPrevLinks = (byte) ((flags >> 3) & 0x0000001F);
                    flags = workData[readOffset++];
                    isNavigable = ((flags & 0x00000004) != 0);
                    iNext = (byte) ((flags >> 3) & 0x0000001F);
                    isDestinationLink = (m_destLinkID1 == -linkID || m_destLinkID2 == -linkID);
                    if ((isNavigable && (iNext != 31)) || isDestinationLink) {
                        flags = workData[readOffset++];
                        if ((flags & 0x00000001) != 0) {
                            readOffset += 2;
                            byte junctionType = (byte) (((flags >> 3) & 0x00000007) + 1);
                            if (junctionType == 2) {
                                readOffset += 2;
                            } else {
                                readOffset++;
                            }
                        }
                    }
                    readOffset += 2 * numOfPrevLinks + ((numOfPrevLinks + 3) / 4);
                    if (isNavigable) {
                        readOffset += 4;
                        if (m_isSpeedLimitAvailable) {
                            readOffset++;
                        }
                    }
                }
                flags = workData[readOffset++];
                // Here the count is taken without the +1, so it matches the stored successors
                // exactly.
                numSuccessors = (byte) (((flags >> 3) & 0x0000001F));
                flags = workData[readOffset++];
                isNavigable = ((flags & 0x00000004) != 0);
                iNext = (byte) ((flags >> 3) & 0x0000001F);
                isDestinationLink = (m_destLinkID1 == linkID || m_destLinkID2 == linkID);
                if ((isNavigable && (iNext != 31)) || isDestinationLink) {
                    flags = workData[readOffset++];
                    if ((flags & 0x00000001) != 0) {
                        readOffset += 2;
                        byte junctionType = (byte) (((flags >> 3) & 0x00000007) + 1);
                        if (junctionType == 2) {
                            readOffset += 2;
                        } else {
                            readOffset++;
                        }
                    }
                }
                // Skip successors and their flag bytes with the same rule as the forward block: 3
                // successors take 6 + 1 bytes.
                readOffset += 2 * numSuccessors + ((numSuccessors + 3) / 4);
                if (isNavigable) {
                    tmpInt1 = workData[readOffset++] & 0x000000FF;
                    tmpInt2 = workData[readOffset++] & 0x000000FF;
                    dist = ((tmpInt1 << 8) + tmpInt2 << m_distanceFactor);
                }
            }
        }
        return dist;
    }

    /**
     * Prefers route distances: a destination link's length is its own distance, any other link's
     * is its distance minus the next link's, so 500 and 320 give 180. When that yields no positive
     * length it falls back to the summed geometry.
     */
    @Override
    public int getRouteLinkLength(int linkID) {
        int length = -1;
        int distToDest = getLinkDistToDest(linkID);
        if (distToDest > 0) {
            if (linkID == m_destLinkID1 || linkID == m_destLinkID2) {
                length = distToDest;
            } else {
                int nextLink = getNextLink(linkID);
                int nextDistToDest = getLinkDistToDest(nextLink);
                // A next link with no distance, or farther from the destination, leaves length at
                // -1 and forces the geometric fallback.
                if (nextDistToDest != -1 && nextDistToDest <= distToDest) {
                    length = distToDest - nextDistToDest;
                }
            }
        }
        if (length <= 0) {
            length = doCalcSegmentLength(linkID);
        }
        return length;
    }

    /**
     * Segment length here is the route length, so route links get the distance-based value.
     */
    @Override
    public int calcSegmentLength(int segID) {
        return getRouteLinkLength(segID);
    }

    /**
     * Sums the straight-line length of every shift, or 0 for an absent record; dx 3 and dy 4 add
     * MathUtil.sqrt of 25.
     */
    private int doCalcSegmentLength(int segID) {
        int len = 0;
        int readPosition;
        readPosition = calcSegReadPosition(segID);
        if (readPosition == -1) {
            len = 0;
        } else {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            int tmpInt1, tmpInt2;
            int numOfPointShifts;
            int dx, dy;
            boolean typeNavigation;
            typeNavigation = segID < m_renderSegmentMinID;
            // Skip origin X, Y and the flags byte.
            readOffset += 7;
            if (typeNavigation) {
                readOffset += 2;
            }
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            if (!typeNavigation) {
                tmpInt1 &= 0x0000003F;
            }
            numOfPointShifts = ((tmpInt1 << 8) + tmpInt2) + 1;
            for (int idx = 1; idx < numOfPointShifts; idx++) {
                dx = workData[readOffset++];
                dy = workData[readOffset++];
                len += MathUtil.sqrt(dx * dx + dy * dy);
            }
        }
        return len;
    }

    /**
     * With initTables, replaces every table with an empty one and empties the traffic model;
     * m_vPoiData becomes null so getVPoiCount returns 0. Without it the tables stay as they are.
     * Either way the build counters, header geometry and factors are zeroed and both route flags
     * dropped, so the next route header is accepted.
     */
    @Override
    public void clear(boolean initTables) {
        if (initTables) {
            m_quadTree = new ChunkedByteArray();
            m_segmentIndex = new int[0];
            m_segmentIndexRendering = new int[0];
            m_namesLookup = new byte[0];
            m_names = new byte[0];
            m_shieldsData = new byte[0];
            m_vPoiRef = new int[0];
            m_vPoiData = null;
            m_vPolyIndexing = new int[0];
            m_vPolyData = new byte[0];
            m_trafficEventsTable = new TrafficEvent[0];
            m_speedCamEventsTable = new SpeedCamEvent[0];
            m_name2SoundID = new short[0];

            // The model object is created once and afterwards only emptied, so a reference taken
            // from getCurrentTrafficEventsModel stays the one in use.
            if (m_currentTrafficEvents == null) {
                m_currentTrafficEvents = new DefaultListModel();
            } else {
                m_currentTrafficEvents.removeAll();
            }
            m_lastTrafficUpdateDistToDest = Integer.MAX_VALUE;

            m_trafficDataVer = 0;
            m_trafficFlowTable = new TrafficFlowData[0];
        }

        m_nextTrafficIndexToBuild = 0;
        m_nextSpeedCamIndexToBuild = 0;

        m_refPointLon = 0;
        m_refPointLat = 0;
        m_projBase = 0;
        m_distanceFactor = 0;
        m_timeFactor = 0;

        m_hasRouteData = false;
        m_hasFullRoute = false;
    }

    /* public external interface */
    @Override
    public final int getLastSegmentID() {
        // Scans down from the end for the last entry not equal to -1 and returns its index; -1
        // when every entry is -1 or the index is empty.
        int i = m_segmentIndex.length - 1;
        while ((i >= 0) && (m_segmentIndex[i] == -1)) {
            i--;
        }
        return i;
    }

    @Override
    public final int getRefPointLon() {
        return m_refPointLon;
    }

    @Override
    public final int getRefPointLat() {
        return m_refPointLat;
    }

    @Override
    public final int getProjectionBase() {
        return m_projBase;
    }

    @Override
    public final int getOriginLinkID() {
        return m_originLinkID;
    }

    /**
     * The stored position is measured along the segment; for a reverse origin link it is turned
     * around using the link length, so length 180 and position 30 give 150.
     */
    @Override
    public int getOriginLinkPosition() {
        int positionOnLink = m_originPositionOnSegment;
        if (m_originLinkID < 0) {
            positionOnLink = getRouteLinkLength(m_originLinkID) - m_originPositionOnSegment;
        }
        return positionOnLink;
    }

    @Override
    public final int getDestinationLinkID1() {
        return m_destLinkID1;
    }

    @Override
    public final int getDestinationLinkID2() {
        return m_destLinkID2;
    }

    /**
     * Link 0 is never a destination, even when a destination ID is 0.
     */
    @Override
    public boolean isDestinationLink(int linkId) {
        return (linkId != 0) && (linkId == m_destLinkID1 || linkId == m_destLinkID2);
    }

    /**
     * Returns the position on whichever destination link matches, checking link 1 first, or 0 for
     * any other link.
     */
    @Override
    public int checkDestinationPositionOnLink(int linkId) {
        int pos = 0;
        if (linkId == m_destLinkID1) {
            pos = m_destPositionOnLink1;
        } else {
            if (linkId == m_destLinkID2) {
                pos = m_destPositionOnLink2;
            }
        }
        return pos;
    }

    @Override
    public final int getDestinationPositionOnLink1() {
        return m_destPositionOnLink1;
    }

    @Override
    public final int getDestinationPositionOnLink2() {
        return m_destPositionOnLink2;
    }

    @Override
    public final boolean hasRoute() {
        return m_hasRouteData;
    }

    @Override
    public final boolean hasFullRoute() {
        return m_hasFullRoute;
    }

    @Override
    public final void setFullRoute(boolean isFull) {
        m_hasFullRoute = isFull;
        if (m_hasFullRoute) {
        }
        if (m_trafficFlowTable.length == 0) {
        }
    }

    @Override
    public final boolean isRightDrivingSide() {
        return m_isRightDrivingSide;
    }

    /**
     * Copies the whole state of another ABinaryRepository into this one; the cast fails for any
     * other kind. Index, name and shield arrays keep this repository's lengths and copy only the
     * common prefix, while the traffic and speed camera tables copy the full source length, so
     * they must be at least as long here. Events and cameras are copied as references, so both
     * repositories then share the same objects.
     */
    @Override
    public synchronized void copyFrom(IRepository repository) {
        ABinaryRepository BR = (ABinaryRepository) repository;
        m_quadTree.copyFrom(BR.m_quadTree);
        System.arraycopy(BR.m_segmentIndex, 0, m_segmentIndex, 0, Math.min(BR.m_segmentIndex.length, m_segmentIndex.length));
        System.arraycopy(BR.m_segmentIndexRendering, 0, m_segmentIndexRendering, 0,
                         Math.min(BR.m_segmentIndexRendering.length, m_segmentIndexRendering.length));
        System.arraycopy(BR.m_namesLookup, 0, m_namesLookup, 0, Math.min(BR.m_namesLookup.length, m_namesLookup.length));
        System.arraycopy(BR.m_names, 0, m_names, 0, Math.min(BR.m_names.length, m_names.length));
        System.arraycopy(BR.m_shieldsData, 0, m_shieldsData, 0, Math.min(BR.m_shieldsData.length, m_shieldsData.length));
        System.arraycopy(BR.m_trafficEventsTable, 0, m_trafficEventsTable, 0,
                         BR.m_trafficEventsTable.length);
        System.arraycopy(BR.m_speedCamEventsTable, 0, m_speedCamEventsTable, 0,
                         BR.m_speedCamEventsTable.length);
        // Sound lookup, POI and polygon arrays are replaced by copies of exactly the source length
        // instead of being copied into existing storage.
        m_name2SoundID = new short[BR.m_name2SoundID.length];
        System.arraycopy(BR.m_name2SoundID, 0, m_name2SoundID, 0, BR.m_name2SoundID.length);
        m_nextTrafficIndexToBuild = BR.m_nextTrafficIndexToBuild;
        m_nextSpeedCamIndexToBuild = BR.m_nextSpeedCamIndexToBuild;
        m_trafficDataVer = BR.m_trafficDataVer;
        m_speedCamDataVer = BR.m_speedCamDataVer;
        m_soundDataVer = BR.m_soundDataVer;
        m_trafficFlowVer = BR.m_trafficFlowVer;
        m_refPointLon = BR.m_refPointLon;
        m_refPointLat = BR.m_refPointLat;
        m_projBase = BR.m_projBase;
        m_distanceFactor = BR.m_distanceFactor;
        m_timeFactor = BR.m_timeFactor;
        m_originLinkID = BR.m_originLinkID;
        m_originPositionOnSegment = BR.m_originPositionOnSegment;
        m_destLinkID1 = BR.m_destLinkID1;
        m_destPositionOnLink1 = BR.m_destPositionOnLink1;
        m_destLinkID2 = BR.m_destLinkID2;
        m_destPositionOnLink2 = BR.m_destPositionOnLink2;
        m_isRightDrivingSide = BR.m_isRightDrivingSide;
        m_destinationSide = BR.m_destinationSide;
        m_isSpeedLimitAvailable = BR.m_isSpeedLimitAvailable;
        m_hasRouteData = BR.m_hasRouteData;
        m_hasFullRoute = BR.m_hasFullRoute;
        m_renderSegmentMinID = BR.m_renderSegmentMinID;
        m_lastTrafficUpdateDistToDest = BR.m_lastTrafficUpdateDistToDest;
        m_trafficUpdateTime = BR.m_trafficUpdateTime;

        m_flags = BR.m_flags;
        m_quadTreeX1 = BR.m_quadTreeX1;
        m_quadTreeY1 = BR.m_quadTreeY1;
        m_quadTreeX2 = BR.m_quadTreeX2;
        m_quadTreeY2 = BR.m_quadTreeY2;
        m_quadTreeDepth = BR.m_quadTreeDepth;

        // The model is rebuilt from every built event with no distance filter, and the source mark
        // is then copied so later updates trim from the same position.
        synchronized (m_currentTrafficEvents) {
            m_currentTrafficEvents.removeAll();
            for (int i = 0; i < m_nextTrafficIndexToBuild; i++) {
                m_currentTrafficEvents.addItem(m_trafficEventsTable[i]);
            }
            m_lastTrafficUpdateDistToDest = BR.m_lastTrafficUpdateDistToDest;
        }

        m_vPoiRef = new int[BR.m_vPoiRef.length];
        System.arraycopy(BR.m_vPoiRef, 0, m_vPoiRef, 0, BR.m_vPoiRef.length);

        if (BR.m_vPoiData != null) {
            m_vPoiData = new long[BR.m_vPoiData.length];
            System.arraycopy(BR.m_vPoiData, 0, m_vPoiData, 0, BR.m_vPoiData.length);
        } else {
            m_vPoiData = null;
        }
        m_vPolyIndexing = new int[BR.m_vPolyIndexing.length];
        System.arraycopy(BR.m_vPolyIndexing, 0, m_vPolyIndexing, 0, BR.m_vPolyIndexing.length);
        m_vPolyData = new byte[BR.m_vPolyData.length];
        System.arraycopy(BR.m_vPolyData, 0, m_vPolyData, 0, BR.m_vPolyData.length);
    }

    /**
     * Copies the first table event whose end lies closer to the destination than D2D and returns
     * true; returns false when none matches or the target is null. A non-null target is reset
     * first either way.
     */
    @Override
    public final boolean fillTrafficEventByD2D(TrafficEvent trafficEvent, int D2D) {
        if (trafficEvent != null) {
            trafficEvent.reset();
            TrafficEvent event;
            for (int i1 = 0; i1 < m_nextTrafficIndexToBuild; i1++) {
                event = m_trafficEventsTable[i1];
                if (D2D > event.m_endDistToDest) {
                    trafficEvent.m_firstLinkID = event.m_firstLinkID;
                    trafficEvent.m_lastLinkID = event.m_lastLinkID;
                    trafficEvent.m_startDistToDest = event.m_startDistToDest;
                    trafficEvent.m_endDistToDest = event.m_endDistToDest;
                    trafficEvent.m_eventID = event.m_eventID;
                    trafficEvent.m_type = event.m_type;
                    trafficEvent.m_description = event.m_description;
                    trafficEvent.m_flags = event.m_flags;
                    trafficEvent.m_delay = event.m_delay;
                    trafficEvent.m_totalDelay = event.m_totalDelay;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reverse links see the sides swapped: 0 and 2 exchange, and any other value becomes 1.
     */
    @Override
    public final int getDriverDestinationSide(int linkId) {
        int res;
        if (linkId < 0) {
            // opposite direction swaps the driving and non-driving sides
            switch (m_destinationSide) {
            case 0:
                res = 2;
                break;
            case 2:
                res = 0;
                break;
            default:
                res = 1;
            }
        } else {
            res = m_destinationSide;
        }
        return res;
    }

    @Override
    public final int getDestinationSide() {
        return m_destinationSide;
    }

    /**
     * Copies the camera gap places after the first one at or ahead of D2D; gap 0 gives that camera
     * itself.
     */
    @Override
    public final boolean fillSpeedCamEventByD2D(SpeedCamEvent speedCamEvent, int D2D, int gap) {
        boolean retVal = false;
        if (speedCamEvent != null) {
            int resultIdx = findIndexOfSpeedCam(D2D, true, gap);
            if (resultIdx > -1) {
                retVal = fillSpeedCamEventByIndex(speedCamEvent, resultIdx);
            }
        }
        return retVal;
    }

    /**
     * Search without a gap, used by the range queries.
     */
    private final int findIndexOfClosestSpeedCam(int D2D, boolean isForwardSearch) {
        return findIndexOfSpeedCam(D2D, isForwardSearch, 0);
    }

    /**
     * Binary search over the built cameras, which must be ordered by falling distance to
     * destination. A forward search returns the first camera with distance at most D2D, moved gap
     * places later; a backward search returns the last camera with distance at least D2D, moved
     * gap places earlier; -1 when none exists.
     */
    private final int findIndexOfSpeedCam(int D2D, boolean isForwardSearch, int gap) {
        int resultIdx = -1;
        int leftIdx = 0;
        int rightIdx;
        int tempIdx;
        SpeedCamEvent tempEvent;
        if (m_speedCamEventsTable != null) {
            // Only built entries are searched; a full table limits the range to its length.
            if (m_nextSpeedCamIndexToBuild < m_speedCamEventsTable.length) {
                rightIdx = m_nextSpeedCamIndexToBuild - 1;
            } else {
                rightIdx = m_speedCamEventsTable.length - 1;
            }
            // With distances 900, 700, 500, 300 and D2D 600, the forward search probes 700, moves
            // right, settles on 500 and returns 2; with gap 1 it leaves out the last entry and
            // returns 3.
            if (isForwardSearch) {
                rightIdx -= gap;
                while (leftIdx <= rightIdx) {
                    // Masking keeps the halving unsigned, so the midpoint stays non-negative.
                    tempIdx = ((leftIdx + rightIdx) >> 1) & 0x7fffffff;
                    tempEvent = m_speedCamEventsTable[tempIdx];
                    if (D2D < tempEvent.m_distToDest) {
                        leftIdx = tempIdx + 1;
                    } else if (D2D == tempEvent.m_distToDest) {
                        resultIdx = tempIdx + gap;
                        break;
                    } else {
                        resultIdx = tempIdx + gap;
                        rightIdx = tempIdx - 1;
                    }
                }
            } else {
                // Backward example: the same table with D2D 600 settles on 700 and returns 1.
                leftIdx += gap;
                while (leftIdx <= rightIdx) {
                    tempIdx = ((leftIdx + rightIdx) >> 1) & 0x7fffffff;
                    tempEvent = m_speedCamEventsTable[tempIdx];
                    if (D2D > tempEvent.m_distToDest) {
                        rightIdx = tempIdx - 1;
                    } else if (D2D == tempEvent.m_distToDest) {
                        resultIdx = tempIdx - gap;
                        break;
                    } else {
                        resultIdx = tempIdx - gap;
                        leftIdx = tempIdx + 1;
                    }
                }
            }
        }
        return resultIdx;
    }

    /**
     * Returns the cameras from the first one at or ahead of startD2D to the last one at or before
     * endD2D, adjusted by camera ranges, or null when none qualify.
     */
    @Override
    public final SpeedCamEvent[] findSpeedCamInRangeByRange(int startD2D, int endD2D) {
        SpeedCamEvent[] result = null;

        int startIndex, endIndex;
        startIndex = findIndexOfClosestSpeedCam(startD2D, true);
        endIndex = findIndexOfClosestSpeedCam(endD2D, false);

        if (startIndex != -1) {
            SpeedCamEvent event;
            int rightIdx;
            if (m_nextSpeedCamIndexToBuild < m_speedCamEventsTable.length) {
                rightIdx = m_nextSpeedCamIndexToBuild - 1;
            } else {
                rightIdx = m_speedCamEventsTable.length - 1;
            }
            event = m_speedCamEventsTable[startIndex];
            // A first camera whose range still covers startD2D and whose sound was already queued
            // is left out.
            if (((event.m_distToDest + event.m_range) > startD2D) && event.m_soundAddedAsAction) {
                startIndex++;
            }

            // With no camera inside, the next camera is still taken if its range reaches endD2D;
            // otherwise the camera just past the end is added when its range reaches endD2D.
            // Example: a camera at 300 with range 250 reaches 550, so endD2D 500 takes it in.
            if (endIndex < startIndex) {
                if (startIndex <= rightIdx) {
                    event = m_speedCamEventsTable[startIndex];
                    if ((event.m_distToDest + event.m_range) >= endD2D) {
                        endIndex = startIndex;
                    }
                }
            } else if ((endIndex + 1) <= rightIdx) {
                event = m_speedCamEventsTable[endIndex + 1];
                if ((event.m_distToDest + event.m_range) >= endD2D) {
                    endIndex++;
                }
            }

            if (startIndex <= endIndex) {
                int length = endIndex - startIndex + 1;
                result = new SpeedCamEvent[length];
                System.arraycopy(m_speedCamEventsTable, startIndex, result, 0, length);
            }
        }

        return result;
    }

    /**
     * Plain version without range adjustments: the cameras between the first at or ahead of
     * startD2D and the last at or before endD2D, or null when either end is absent or they cross.
     */
    @Override
    public final SpeedCamEvent[] getSpeedCamArrayByRange(int startD2D, int endD2D) {
        SpeedCamEvent[] result = null;

        int startIndex, endIndex;
        startIndex = findIndexOfClosestSpeedCam(startD2D, true);
        endIndex = findIndexOfClosestSpeedCam(endD2D, false);

        if (startIndex != -1 && endIndex != -1) {
            if (startIndex <= endIndex) {
                int length = endIndex - startIndex + 1;
                result = new SpeedCamEvent[length];
                System.arraycopy(m_speedCamEventsTable, startIndex, result, 0, length);
            }
        }

        return result;
    }

    /**
     * Copies the fields of a built camera and rejects any index outside the built part.
     */
    private final boolean fillSpeedCamEventByIndex(SpeedCamEvent speedCamEvent, int index) {
        boolean retVal = false;
        if (speedCamEvent != null) {
            if (index >= 0 && index < m_nextSpeedCamIndexToBuild
                && index < m_speedCamEventsTable.length) {
                SpeedCamEvent tempEvent = m_speedCamEventsTable[index];
                speedCamEvent.m_eventID = tempEvent.m_eventID;
                speedCamEvent.m_linkID = tempEvent.m_linkID;
                speedCamEvent.m_distToDest = tempEvent.m_distToDest;
                speedCamEvent.m_range = tempEvent.m_range;
                speedCamEvent.m_speedLimit = tempEvent.m_speedLimit;
                speedCamEvent.m_eventType = tempEvent.m_eventType;
                speedCamEvent.m_providerID = tempEvent.m_providerID;
                speedCamEvent.m_logicType = tempEvent.m_logicType;
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Produces the clip type that findSegments and findPois cast their argument to.
     */
    @Override
    public final AClipData createClipData() {
        return new ClipDataQuadTree();
    }

    /**
     * Runs the quad tree walk to collect leaves and segment groups, then merges those groups into
     * the clip's object list; returns the object count, or 0 for an invalid query.
     */
    @Override
    public final int findSegments(AClipData aclip) {
        int retVal = 0;
        ClipDataQuadTree clip = (ClipDataQuadTree) aclip;
        if (aclip.queryValid()) {
            findQuadGroup(clip);
            addSegmentGroups(clip);
            retVal = (clip != null) ? clip.m_objCount : 0;
        }
        return retVal;
    }

    /**
     * Collects the POI indexes of each leaf found by the quad tree walk into clip.m_obj, each with
     * flag 0, and returns how many there are. Leaves are read in the order found, stopping at the
     * first negative leaf ID, and the count is written to the clip even for an invalid query.
     */
    @Override
    public final int findPois(AClipData aclip) {
        int poiCount = 0;
        if (aclip.queryValid()) {
            ClipDataQuadTree clip = (ClipDataQuadTree) aclip;
            findQuadGroup(clip);
            if (clip.m_obj == null) {
                clip.m_obj = new int[100];
                clip.m_flags = new int[100];
            }
            int ix = 0;
            for (int i1 = 0; i1 < 30; i1++) {
                int leafId = clip.m_qtLeafId[i1];
                if (leafId < 0) {
                    break;
                }
                int poix = getLeafPoi(leafId);
                if (poix >= 0) {
                    // getLeafPoi packs the first index above a 16-bit count, so 0x00050004 means 4
                    // POIs starting at index 5.
                    int count = poix & 0xffff;
                    poix >>= 16;
                    poiCount += count;
                    // Growth keeps the filled part: capacity 100 with 95 filled and a leaf of 10
                    // gives new arrays of 121 with the 95 copied.
                    if (poiCount >= clip.m_obj.length) {
                        int[] arr = new int[poiCount + 16];
                        System.arraycopy(clip.m_obj, 0, arr, 0, poiCount - count);
                        clip.m_obj = arr;
                        arr = new int[poiCount + 16];
                        System.arraycopy(clip.m_flags, 0, arr, 0, poiCount - count);
                        clip.m_flags = arr;
                    }
                    while (count > 0) {
                        clip.m_obj[ix] = poix;
                        clip.m_flags[ix] = 0;
                        ix++;
                        poix++;
                        count--;
                    }
                }
            }
        }
        aclip.m_objCount = poiCount;
        return poiCount;
    }

    /**
     * Finds the first reference for leafId and returns its first POI index in the upper half and
     * its POI count, taken from the next entry's start, in the low 16 bits; -1 when no reference
     * matches. A negative difference counts as 0.
     */
    private final int getLeafPoi(int leafId) {
        int poix = -1;
        for (int i1 = 1, ref, start, count; i1 < m_vPoiRef.length; i1++) {
            ref = m_vPoiRef[i1 - 1];
            if ((0xffff & ref) == leafId) {
                start = (ref & 0x7fff0000);
                count = (m_vPoiRef[i1] & 0x7fff0000) - start;
                if (count <= 0) {
                    count = 0;
                }
                poix = start | (count >> 16);
                break;
            }
        }
        return poix;
    }

    /**
     * Walks the depth-first serialized quad tree, computing each tile's box from its parent and
     * testing it against the clip rectangle. Matching leaves record their ID and their navigation
     * and map segment groups, at most 30 each, while subtrees and leaves outside the rectangle are
     * jumped over by their stored sizes. Results stay in the clip arrays for addSegmentGroups and
     * findPois.
     */
    private final void findQuadGroup(ClipDataQuadTree clip) {
        int sizeOfChildrenData;
        int qtLevel, qtIndex;
        int flags, qtLeafId, qtLeafCount, numSegGroups;
        int qSafeOffset, qtOffset;
        int numCrossNavSeg, numCrossMapSeg, startNavSeg, endNavSeg, startMapSeg, endMapSeg;
        boolean isLeaf;
        boolean foundSegGroup;
        boolean noData;
        int tmpInt1, tmpInt2, tmpInt3;
        int qOffsetSkip, qto;

        // Level 0 of the path arrays holds the whole tree box.
        clip.reserveSearchStack(m_quadTreeDepth);
        clip.m_qtPathX1[0] = m_quadTreeX1;
        clip.m_qtPathY1[0] = m_quadTreeY1;
        clip.m_qtPathX2[0] = m_quadTreeX2;
        clip.m_qtPathY2[0] = m_quadTreeY2;

        qtLeafCount = 0;
        numSegGroups = 0;
        qtOffset = 0;

        while (qtOffset < m_quadTree.size()) {
            // Node flag byte: bits 4-7 level, bits 2-3 quadrant, bit 1 leaf, bit 0 a leaf ID
            // follows.
            flags = m_quadTree.get(qtOffset++);
            qtLevel = (flags >> 4) & 0x0000000F;
            qtIndex = (flags >> 2) & 0x00000003;
            isLeaf = (flags & 0x00000002) != 0;
            // A zero flag byte after the first bytes is treated as a gap: the walk resumes at the
            // end of the deepest open subtree whose end lies past this offset, or stops if there
            // is none.
            if ((flags == 0) && (qtOffset > 4)) {
                qSafeOffset = 0;
                for (int l = 0; l < m_quadTreeDepth && qtOffset < clip.m_qtSkipPoints[l]; l++) {
                    qSafeOffset = clip.m_qtSkipPoints[l];
                }
                if (qSafeOffset > 0) {
                    qtOffset = qSafeOffset;
                    continue;
                }
                break;
            }
            qtLeafId = -1;
            if (isLeaf) {
                noData = true;
                // A leaf with an ID carries 2 ID bytes and a byte whose bit 0 says segment data
                // follows; a leaf without data is passed over without touching the path or skip
                // arrays.
                if ((flags & 0x00000001) != 0) {
                    tmpInt1 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    tmpInt2 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    qtLeafId = (tmpInt1 << 8) + tmpInt2;
                    noData = (m_quadTree.get(qtOffset++) & 0x00000001) == 0;
                }
                if (noData) {
                    continue;
                }
            }

            // check range for current section-quad
            calculateTileBox(clip, qtLevel, qtIndex);
            // Mark this level as entered; a matching non-leaf replaces the mark below with the end
            // of its children.
            clip.m_qtSkipPoints[qtLevel] = -1;
            // Box overlap test with edges included.
            if (clip.m_x1 <= clip.m_qtPathX2[qtLevel] && clip.m_y1 <= clip.m_qtPathY2[qtLevel]
                && clip.m_x2 >= clip.m_qtPathX1[qtLevel] && clip.m_y2 >= clip.m_qtPathY1[qtLevel]) {
                // At most 30 leaves are collected; the walk stops at the next matching leaf and
                // leaves later ones unread.
                if (isLeaf && qtLeafCount >= 30) {
                    Logger.error("BiraryRepository.findQuadGroup: ClipDataQuadTree.MAX_NUM_SEARCH_GROUPS limit reached, stopping the search.");
                    break;
                }
                qOffsetSkip = 0;
                if (isLeaf) {
                    clip.m_qtLeafId[qtLeafCount++] = qtLeafId;
                    foundSegGroup = false;
                    tmpInt1 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    tmpInt2 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    numCrossNavSeg = (tmpInt1 << 8) + tmpInt2;
                    tmpInt1 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    tmpInt2 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    numCrossMapSeg = (tmpInt1 << 8) + tmpInt2;
                    // Leaf body: 2-byte navigation and map cross counts, 8 bytes of range starts
                    // and lengths, then the 2-byte navigation and map cross lists; 3 and 1 cross
                    // entries give a skip of 8 + 6 + 2 = 16.
                    qOffsetSkip = 8;
                    if (numCrossNavSeg > 0) {
                        qOffsetSkip += (numCrossNavSeg << 1);
                    }
                    if (numCrossMapSeg > 0) {
                        qOffsetSkip += (numCrossMapSeg << 1);
                    }
                    qto = qtOffset;
                    startMapSeg = 0;
                    endMapSeg = 0;
                    // Search types below 10 add one group from the navigation range and cross
                    // list, and type 2 also adds a map group; a group is added only if it holds
                    // something.
                    if (clip.m_searchType < 10
                        && numSegGroups < 30) {
                        // check navigation segment list has unvisited segments
                        tmpInt1 = m_quadTree.get(qto++) & 0x000000FF;
                        tmpInt2 = m_quadTree.get(qto++) & 0x000000FF;
                        startNavSeg = (tmpInt1 << 8) + tmpInt2;
                        tmpInt1 = m_quadTree.get(qto++) & 0x000000FF;
                        tmpInt2 = m_quadTree.get(qto++) & 0x000000FF;
                        // Ranges are stored as start and length and kept as a half-open start/end
                        // pair; addSegmentGroups treats a start of 0 as empty.
                        endNavSeg = startNavSeg + ((tmpInt1 << 8) + tmpInt2);
                        tmpInt1 = m_quadTree.get(qto++) & 0x000000FF;
                        tmpInt2 = m_quadTree.get(qto++) & 0x000000FF;
                        startMapSeg = (tmpInt1 << 8) + tmpInt2;
                        tmpInt1 = m_quadTree.get(qto++) & 0x000000FF;
                        tmpInt2 = m_quadTree.get(qto++) & 0x000000FF;
                        endMapSeg = startMapSeg + ((tmpInt1 << 8) + tmpInt2);
                        if (startNavSeg > -1) {
                            clip.m_segRangeStart[numSegGroups] = startNavSeg;
                            clip.m_segRangeEnd[numSegGroups] = endNavSeg;
                            foundSegGroup = true;
                        } else {
                            clip.m_segRangeStart[numSegGroups] = 0;
                            clip.m_segRangeEnd[numSegGroups] = 0;
                        }
                        // check cross segments list has unvisited segments
                        if (numCrossNavSeg > 0) {
                            // go to 'unvisited' offset (0 is non used!)
                            clip.m_segCrossOffsetStart[numSegGroups] = qto;
                            qto += (numCrossNavSeg << 1);
                            clip.m_segCrossOffsetEnd[numSegGroups] = qto;
                            foundSegGroup = true;
                        } else {
                            clip.m_segCrossOffsetStart[numSegGroups] = 0;
                            clip.m_segCrossOffsetEnd[numSegGroups] = 0;
                        }
                        if (foundSegGroup) {
                            numSegGroups++;
                        }
                    }
                    // for map search also put the map segments and their cross ids
                    // into the search group queue
                    if (clip.m_searchType == 2
                        && numSegGroups < 30) {
                        foundSegGroup = false;
                        if (startMapSeg > -1) {
                            clip.m_segRangeStart[numSegGroups] = startMapSeg;
                            clip.m_segRangeEnd[numSegGroups] = endMapSeg;
                            foundSegGroup = true;
                        } else {
                            clip.m_segRangeStart[numSegGroups] = 0;
                            clip.m_segRangeEnd[numSegGroups] = 0;
                        }
                        if (numCrossMapSeg > 0) {
                            // go to 'verified' offset (0 is non used!)
                            clip.m_segCrossOffsetStart[numSegGroups] = qto;
                            qto += (numCrossMapSeg << 1);
                            clip.m_segCrossOffsetEnd[numSegGroups] = qto;
                            foundSegGroup = true;
                        } else {
                            clip.m_segCrossOffsetStart[numSegGroups] = 0;
                            clip.m_segCrossOffsetEnd[numSegGroups] = 0;
                        }
                        if (foundSegGroup) {
                            numSegGroups++;
                        }
                    }
                } else {
                    // A matching non-leaf is entered: its children follow, and the offset just
                    // past them is saved so a gap inside can be jumped.
                    tmpInt1 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    tmpInt2 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    tmpInt3 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    sizeOfChildrenData =
                                         (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
                    clip.m_qtSkipPoints[qtLevel] = qtOffset + sizeOfChildrenData;
                }
                qtOffset = qtOffset + qOffsetSkip;
            } else {
                // A node outside the rectangle is passed over whole: a leaf by its fixed and list
                // sizes, a non-leaf by its children size.
                if (isLeaf) {
                    tmpInt1 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    tmpInt2 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    numCrossNavSeg = (tmpInt1 << 8) + tmpInt2;
                    tmpInt1 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    tmpInt2 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    numCrossMapSeg = (tmpInt1 << 8) + tmpInt2;
                    qtOffset = qtOffset + ((numCrossNavSeg + numCrossMapSeg) << 1) + 8;
                } else {
                    tmpInt1 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    tmpInt2 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    tmpInt3 = m_quadTree.get(qtOffset++) & 0x000000FF;
                    sizeOfChildrenData =
                                         (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
                    qtOffset = qtOffset + sizeOfChildrenData;
                    clip.m_qtSkipPoints[qtLevel] = qtOffset;
                }
            }
        }
        clip.m_numSegGroups = numSegGroups;
    }

    /**
     * Derives the box of a tile at qLevel from its parent's box one level up by splitting it at
     * the midpoint. Quadrants 0 and 1 take the upper Y half and 2 and 3 the lower, with even
     * indexes on the low X side; parent (0,0)-(100,100) gives (50,50)-(100,100) for index 1.
     */
    private final void calculateTileBox(ClipDataQuadTree clip, int qLevel, int qIndex) {
        if (qLevel == 0) {
            clip.m_qtPathX1[qLevel] = m_quadTreeX1;
            clip.m_qtPathY1[qLevel] = m_quadTreeY1;
            clip.m_qtPathX2[qLevel] = m_quadTreeX2;
            clip.m_qtPathY2[qLevel] = m_quadTreeY2;
        } else {
            int qtCenterX, qtCenterY;
            byte pathLevel = (byte) (qLevel - 1);
            qtCenterX = (clip.m_qtPathX1[pathLevel] + clip.m_qtPathX2[pathLevel]) >> 1;
            // Masking after the shift makes the halving unsigned, so two large coordinates whose
            // sum overflows an int still give their true midpoint.
            qtCenterX &= 0x7fffffff;
            qtCenterY = (clip.m_qtPathY1[pathLevel] + clip.m_qtPathY2[pathLevel]) >> 1;
            qtCenterY &= 0x7fffffff;
            switch (qIndex) {
            case 0: {
                clip.m_qtPathX1[qLevel] = clip.m_qtPathX1[pathLevel];
                clip.m_qtPathY1[qLevel] = qtCenterY;
                clip.m_qtPathX2[qLevel] = qtCenterX;
                clip.m_qtPathY2[qLevel] = clip.m_qtPathY2[pathLevel];
                break;
            }
            case 1: {
                clip.m_qtPathX1[qLevel] = qtCenterX;
                clip.m_qtPathY1[qLevel] = qtCenterY;
                clip.m_qtPathX2[qLevel] = clip.m_qtPathX2[pathLevel];
                clip.m_qtPathY2[qLevel] = clip.m_qtPathY2[pathLevel];
                break;
            }
            case 2: {
                clip.m_qtPathX1[qLevel] = clip.m_qtPathX1[pathLevel];
                clip.m_qtPathY1[qLevel] = clip.m_qtPathY1[pathLevel];
                clip.m_qtPathX2[qLevel] = qtCenterX;
                clip.m_qtPathY2[qLevel] = qtCenterY;
                break;
            }
            case 3: {
                clip.m_qtPathX1[qLevel] = qtCenterX;
                clip.m_qtPathY1[qLevel] = clip.m_qtPathY1[pathLevel];
                clip.m_qtPathX2[qLevel] = clip.m_qtPathX2[pathLevel];
                clip.m_qtPathY2[qLevel] = qtCenterY;
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Merges the ranges and cross lists gathered by findQuadGroup into one ascending list of
     * segment IDs in the clip, through addSegmentToClip. Each step takes either the lowest whole
     * range or the lowest single cross-list head, and a tie goes to the range.
     */
    private final void addSegmentGroups(ClipDataQuadTree clip) {
        if (clip.m_numSegGroups == 0) {
            return;
        }
        int numResults = 0;
        byte group;
        for (group = 0; group < clip.m_numSegGroups; group++) {
            // Capacity counts each range's length plus each cross list's byte span halved, since
            // entries are 2 bytes.
            if (clip.m_segRangeStart[group] > 0) {
                numResults += (clip.m_segRangeEnd[group] - clip.m_segRangeStart[group]);
            }
            if (clip.m_segCrossOffsetStart[group] > 0) {
                numResults += (clip.m_segCrossOffsetEnd[group] - clip.m_segCrossOffsetStart[group] >> 1);
            }
        }

        // One extra slot is needed for the 0 that addSegmentToClip writes after the last object.
        if (clip.m_obj == null || clip.m_obj.length <= numResults + 1) {
            clip.m_objCount = 0;
            clip.m_obj = new int[numResults + 1];
            clip.m_flags = new int[numResults + 1];
        }

        // merge two sorted lists
        byte iMinInRanges = -1;
        int minInRanges = Integer.MAX_VALUE;
        byte iMinInLists = -1;
        int minInLists = Integer.MAX_VALUE;
        short listSegId;
        int qOffset;
        int tmpInt1, tmpInt2;
        // with explicit check to see list-size. if Empty it is marked as '-2'
        while ((iMinInRanges != -2) || (iMinInLists != -2)) {
            // -1 means that side's minimum must be recomputed; -2 means that side is exhausted.
            if (iMinInRanges == -1) {
                for (group = 0; group < clip.m_numSegGroups; group++) {
                    if ((clip.m_segRangeStart[group] > 0) && (minInRanges > clip.m_segRangeStart[group])) {
                        minInRanges = clip.m_segRangeStart[group];
                        iMinInRanges = group;
                    }
                }
                if (iMinInRanges == -1) {
                    minInRanges = Integer.MAX_VALUE;
                    iMinInRanges = -2;
                }
            }

            if (iMinInLists == -1) {
                for (group = 0; group < clip.m_numSegGroups; group++) {
                    if (clip.m_segCrossOffsetStart[group] > 0) {
                        qOffset = clip.m_segCrossOffsetStart[group];
                        tmpInt1 = m_quadTree.get(qOffset++) & 0x000000FF;
                        tmpInt2 = m_quadTree.get(qOffset++) & 0x000000FF;
                        listSegId = (short) ((tmpInt1 << 8) + tmpInt2);
                        if (minInLists > listSegId) {
                            minInLists = listSegId;
                            iMinInLists = group;
                        }
                    }
                }
                if (iMinInLists == -1) {
                    minInLists = Integer.MAX_VALUE;
                    iMinInLists = -2;
                }
            }

            if ((iMinInRanges == -2) && (iMinInLists == -2)) {
                // both lists are empty
                continue;
            }

            int importSegID;
            // A cross ID wins only when strictly smaller, so one equal to a range start comes in
            // with the range and is purged below.
            if (minInRanges > minInLists) {
                // take from crossList
                qOffset = clip.m_segCrossOffsetStart[iMinInLists];
                tmpInt1 = m_quadTree.get(qOffset++) & 0x000000FF;
                tmpInt2 = m_quadTree.get(qOffset++) & 0x000000FF;
                importSegID = (short) ((tmpInt1 << 8) + tmpInt2);
                addSegmentToClip(clip, importSegID);

                // mark cross segment as 'visited', so that it will not be put in
                // search group in continue search
                clip.m_segCrossOffsetStart[iMinInLists] = clip.m_segCrossOffsetStart[iMinInLists] + 2;
                if (clip.m_segCrossOffsetStart[iMinInLists] >= clip.m_segCrossOffsetEnd[iMinInLists]) {
                    clip.m_segCrossOffsetStart[iMinInLists] = 0;
                }

                minInLists = Integer.MAX_VALUE;
                iMinInLists = -1;
            } else {
                // take from range
                for (importSegID = clip.m_segRangeStart[iMinInRanges]; importSegID < clip.m_segRangeEnd[iMinInRanges]; importSegID++) {
                    addSegmentToClip(clip, importSegID);
                }
                // mark navSegment as 'visited' so that it will not be put in search
                // group in continue search
                importSegID--;
                clip.m_segRangeStart[iMinInRanges] = 0;
                minInRanges = Integer.MAX_VALUE;
                iMinInRanges = -1;
            }

            // check crossList for 'bad' items:
            // 1. items that less than importSegID, so if list is sorted, they are
            // also
            // 'smaller' than segments from 'range'. So it will be never included into
            // resulting map list. So it useless to keep such items
            // 2. item with ID==importSegID. If item ID is equal to lastImportedID, so
            // it will be never taken from the list, as there is already segment with
            // such ID in resulting map-chunk list, containing items from 'range'.
            if (iMinInLists != -2) {
                minInLists = Integer.MAX_VALUE;
                iMinInLists = -1;
                // Purging heads up to the last imported ID also finds the new cross minimum in the
                // same pass; if none remains, the top of the loop marks the lists exhausted.
                for (group = 0; group < clip.m_numSegGroups; group++) {
                    // clean the cross segment list
                    listSegId = 0;
                    while (clip.m_segCrossOffsetStart[group] > 0) {
                        qOffset = clip.m_segCrossOffsetStart[group];
                        tmpInt1 = m_quadTree.get(qOffset++) & 0x000000FF;
                        tmpInt2 = m_quadTree.get(qOffset++) & 0x000000FF;
                        listSegId = (short) ((tmpInt1 << 8) + tmpInt2);
                        if (listSegId <= importSegID) {
                            clip.m_segCrossOffsetStart[group] = clip.m_segCrossOffsetStart[group] + 2;
                            if (clip.m_segCrossOffsetStart[group] >= clip.m_segCrossOffsetEnd[group]) {
                                clip.m_segCrossOffsetStart[group] = 0;
                            }
                        } else {
                            break;
                        }
                    }
                    if (clip.m_segCrossOffsetStart[group] > 0 && minInLists > listSegId) {
                        minInLists = listSegId;
                        iMinInLists = group;
                    }
                }
            }
        }
    }

    /**
     * Adds a segment to the clip when its bounding box overlaps the clip rectangle, storing either
     * render flags or its squared distance from the clip centre, chosen by m_fillFlags. Absent
     * records are passed over.
     */
    private final void addSegmentToClip(ClipDataQuadTree clip, int segID) {
        int x, y, numOfPointShifts;
        int readPosition = calcSegReadPosition(segID);
        if (readPosition != -1) {
            byte[] workData = getSegmentBlock(readPosition);
            int readOffset = getSegmentOffset(readPosition);
            boolean typeNavigation;
            int dx, dy;
            int minx, maxx;
            int miny, maxy;
            int xStart, yStart;
            typeNavigation = segID < m_renderSegmentMinID;
            int tmpInt1, tmpInt2, tmpInt3;
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            tmpInt3 = workData[readOffset++] & 0x000000FF;
            x = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            tmpInt3 = workData[readOffset++] & 0x000000FF;
            y = (tmpInt1 << 16) + (tmpInt2 << 8) + tmpInt3;
            // Skip the flags byte and, for navigation segments, the names offset.
            readOffset++;
            if (typeNavigation) {
                readOffset += 2;
            }
            tmpInt1 = workData[readOffset++] & 0x000000FF;
            tmpInt2 = workData[readOffset++] & 0x000000FF;
            if (!typeNavigation) {
                tmpInt1 &= 0x0000003F;
            }
            numOfPointShifts = ((tmpInt1 << 8) + tmpInt2) + 1;
            xStart = x;
            yStart = y;
            int readOffsetBookmark = readOffset;
            minx = x;
            miny = y;
            maxx = x;
            maxy = y;
            for (int idx = 1; idx < numOfPointShifts; idx++) {
                dx = workData[readOffset++];
                x += dx;
                dy = workData[readOffset++];
                y += dy;
                if (minx > x) {
                    minx = x;
                }
                if (miny > y) {
                    miny = y;
                }
                if (maxx < x) {
                    maxx = x;
                }
                if (maxy < y) {
                    maxy = y;
                }
            }
            // Overlap is judged by the bounding box, so a segment passing near a corner can be
            // added without crossing the rectangle.
            if (maxx >= clip.m_x1 && minx <= clip.m_x2 && maxy >= clip.m_y1 && miny <= clip.m_y2) {
                // Render flags: 0x10 start point inside, 0x20 end point inside, low four bits road
                // type, 0x40 visual type 4, 0x80 visual type 5 or 6.
                if (clip.m_fillFlags == 1) {
                    int segRenderFlags = 0;
                    if (xStart >= clip.m_x1 && xStart <= clip.m_x2 && yStart >= clip.m_y1
                        && yStart <= clip.m_y2) {
                        segRenderFlags |= 0x10;
                    }
                    if (x >= clip.m_x1 && x <= clip.m_x2 && y >= clip.m_y1 && y <= clip.m_y2) {
                        segRenderFlags |= 0x20;
                    }
                    segRenderFlags |= getSegmentRoadType(segID) & 0xf;
                    byte vtype = getSegmentVisualType(segID);
                    if (vtype == 4) {
                        segRenderFlags |= 0x40;
                    } else if (vtype == 6 || vtype == 5) {
                        segRenderFlags |= 0x80;
                    }
                    clip.m_flags[clip.m_objCount] = segRenderFlags;
                } else {
                    // Otherwise the flag holds the smallest squared distance from the rectangle
                    // centre to any piece of the polyline, found in a second pass over the shifts.
                    int clipCenterX = (clip.m_x1 + clip.m_x2) >> 1;
                    int clipCenterY = (clip.m_y1 + clip.m_y2) >> 1;
                    int x1 = xStart;
                    int y1 = yStart;
                    int x2, y2;
                    int segDistance = Integer.MAX_VALUE;
                    readOffset = readOffsetBookmark;
                    for (int idx = 1; idx < numOfPointShifts; idx++) {
                        dx = workData[readOffset++];
                        x2 = x1 + dx;
                        dy = workData[readOffset++];
                        y2 = y1 + dy;
                        int lineSqrDistance =
                                GeomUtils.pointToLineSqrDistance(clipCenterX, clipCenterY, x1, y1,
                                                                 x2, y2);
                        if (segDistance > lineSqrDistance) {
                            segDistance = lineSqrDistance;
                        }
                        x1 = x2;
                        y1 = y2;
                    }
                    clip.m_flags[clip.m_objCount] = segDistance;
                }
                clip.m_obj[clip.m_objCount] = segID;
                clip.m_objCount++;
                // A 0 after the last object ends the list; addSegmentGroups reserves the slot for
                // it.
                clip.m_obj[clip.m_objCount] = 0;
            }
        }
    }

    /**
     * Looks up the sound for a name offset by scanning the even slots of the lookup; returns null
     * for -1 or when no pair matches, otherwise the subclass's bytes for the paired sound ID.
     */
    @Override
    public byte[] getSound(int nameOffset) {
        byte[] result = null;
        if (nameOffset != -1) {
            short ishort;
            for (ishort = 0; ishort < m_name2SoundID.length; ishort += 2) {
                if (m_name2SoundID[ishort] == nameOffset) {
                    short soundId = m_name2SoundID[ishort + 1];
                    result = getSoundBLOB(soundId);
                    break;
                }
            }
            if (ishort == m_name2SoundID.length) {
                return result;
            } else {
                return result;
            }
        }
        return result;
    }

    @Override
    public void setTrafficDataVer(int trafficDataVer) {
        m_trafficDataVer = trafficDataVer;
    }

    @Override
    public int getTrafficDataVer() {
        return m_trafficDataVer;
    }

    @Override
    public int getTrafficFlowVer() {
        return m_trafficFlowVer;
    }

    @Override
    public int getTrafficFlowCount() {
        return m_trafficFlowTable.length;
    }

    /**
     * No bounds check is made here; index must lie between 0 and getTrafficFlowCount() - 1.
     */
    @Override
    public void fillTrafficFlowByIndex(int index, TrafficFlowData data) {
        data.copyFrom(m_trafficFlowTable[index]);
    }
    
    @Override
    public void setSpeedCamDataVer(int speedCamDataVer) {
        m_speedCamDataVer = speedCamDataVer;
    }

    @Override
    public int getSpeedCamDataVer() {
        return m_speedCamDataVer;
    }

    @Override
    public void setSoundsDataVer(int soundDataVer) {
        m_soundDataVer = soundDataVer;
    }

    @Override
    public int getSoundDataVer() {
        return m_soundDataVer;
    }

    @Override
    public boolean isSpeedLimitInfoAvailable() {
        return m_isSpeedLimitAvailable;
    }
    
    /* abstract methods */
    protected abstract byte[] getSegmentBlock(int position);

    /**
     * Together with getSegmentBlock, maps a position from calcSegReadPosition or
     * prepareSegmentBlock to the array and byte offset where the record starts.
     */
    protected abstract int getSegmentOffset(int position);

    /**
     * Returns where a block of blockSize bytes for the given block offset may be written, or -1
     * when it cannot be placed; isRendering selects the rendering storage.
     */
    protected abstract int prepareSegmentBlock(boolean isRendering, int blockOffset, int blockSize);

    /**
     * Called after every prepareSegmentBlock in putSegData, including when it returned -1 or
     * nothing was copied.
     */
    protected abstract void commitSegmentBlock(int writePosition);

    /**
     * Turns a record's offset within its packet block into the position stored in the segment
     * index.
     */
    protected abstract int calcSegPosition(int segmentOffset, int blockOffset, int writePosition);

    /**
     * Returns -1 when the segment's record is not present; every reader here treats -1 as not
     * available.
     */
    protected abstract int calcSegReadPosition(int segID);

    /**
     * Returns the array to copy a sound into, or null to pass that sound over.
     */
    protected abstract byte[] prepareSoundBlock(int soundIndex, int soundDataSize);

    protected abstract void commitSoundBlock(int soundIndex, byte[] sound);

    /**
     * Returns the stored bytes for a sound ID taken from the lookup.
     */
    protected abstract byte[] getSoundBLOB(int soundId);

    /**
     * Receives the new lookup and its highest sound ID before updateSoundMetadata swaps the table
     * in.
     */
    protected abstract void freeUnusedSounds(short numSoundsLookup, short maxSoundIndex,
                                             short[] soundIds);
    
}
