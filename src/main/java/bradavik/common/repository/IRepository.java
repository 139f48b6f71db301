/*
 * Contract for the store of map and route data: segments, route links, traffic events and flow,
 * speed cameras, sounds and points of interest. Data arrives through putData and the chunk append
 * methods. Fill methods copy one record into a Segment, Link, VPoi or event object that the caller
 * owns and reuses. Area searches go through an AClipData from createClipData, which the caller
 * sets up and passes to findSegments or findPois. Each data kind keeps its own version value with
 * a getter and setter.
 */
package bradavik.common.repository;

import com.sun.lwuit.list.ListModel;

public interface IRepository {

    public void init(int repositoryMaxSize, boolean limitRepository);
    public void clear(boolean initTables);
    
    public void copyFrom(IRepository source);
    public void resetTrafficTable(int numberOfTrafficEvents);
    public void resetSpeedCamTable(int numberOfSpeedCamEvents);
    
    public int putData(int type, byte[] buffer);
    /**
     * AClipData is abstract, so the repository supplies the concrete instance that its own find
     * methods fill.
     */
    public AClipData createClipData();

    public void fillSegNames(Segment segment);

    public void resetSpeedCamTableSoundActionFlag();
    
    public boolean isSegmentAvailable(int seg);
    public boolean isRightDrivingSide();
    public boolean isSpeedLimitInfoAvailable();
    public int getSegmentFirstX(int seg);
    public int getSegmentFirstY(int seg);
    public int getSegmentLastX(int seg);
    public int getSegmentLastY(int seg);
    public byte getSegmentVisualType(int seg);
    public byte getSegmentRoadType(int seg);
    public int fillSegment(int seg, Segment segment);
    public int fillSegmentWithNames(int seg, Segment segment);
    
    public int getTrafficDataVer();
    

    public void setTrafficDataVer(int ver);
    
    public SpeedCamEvent[] getSpeedCamArrayByRange(int range0, int range1);
    public SpeedCamEvent[] findSpeedCamInRangeByRange (int startD2D, int endD2D);
    public boolean fillSpeedCamEventByD2D(SpeedCamEvent event, int D2D, int gap);
    
    public int getSpeedCamDataVer();
    public void setSpeedCamDataVer(int ver);

    public int getOriginLinkID();
    public int getOriginLinkPosition();

    public int getDestinationLinkID1();
    public int getDestinationPositionOnLink1();

    public int getDestinationLinkID2();
    public int getDestinationPositionOnLink2();
    public int checkDestinationPositionOnLink(int linkID);
    
    /**
     * RouteLinkIterator calls this to step along the route until it reaches its last link or one
     * that isDestinationLink accepts.
     */
    public int getNextLink(int linkID);
    
    public boolean hasRoute();
    public boolean hasFullRoute();
    public void setFullRoute(boolean isFull);
    
    public int getAccessibleSuccessors(int linkID, int[] linkBuffer);
    public int calcSegmentLength(int linkID);
    
    /**
     * Fills a reusable Link; Link.copyTo and reset decide which of its fields carry over between
     * calls.
     */
    public int fillLink(int linkID, Link link);
    public boolean isDestinationLink(int linkID);
    public int getRouteLinkLength(int linkID);
    
    public int getLinkDistToDest(int linkID);
    public int getDriverDestinationSide(int linkID);
    public int getDestinationSide();
    
    // Current traffic events
    public void updateCurrentTrafficEventsModel(int distToDest);
    public void resetCurrentTrafficEventsModel(int distToDest);
    public ListModel getCurrentTrafficEventsModel();
    
    public int getRefPointLon();
    public int getRefPointLat();
    public int getProjectionBase();
    
    public void fillTrafficFlowByIndex(int index, TrafficFlowData flowData);
    public int getTrafficFlowCount();
    
    public boolean fillTrafficEventByD2D(TrafficEvent event, int D2D);
    public int getRouteMemorySize();
    
    public int getSoundDataVer();
    public void setSoundsDataVer(int value);
    /**
     * Segment names call this with their name offset and treat null as "no sound".
     */
    public byte[] getSound(int offset);
    public int findPois(AClipData clip);
    public int fillVPoi(int offset, VPoi vPoi);
    public int getVPoiCount();
    public char[] getSegLabel(int offset);
    public int appendSoundData(byte[] buff, int dataOffset, int numSounds);
    public int updateSoundMetadata(byte[] data, int offset);
    
    public int getTrafficFlowVer();
    public void setTrafficUpdateTime(int value);
	public int getLastSegmentID();
	/**
	 * Takes a clip that the caller has prepared with setClipLimits and setParameters.
	 */
	public int findSegments(AClipData clip);
	
	public void appendTrafficChunk(byte[] recBuffer, int readOffset, int payloadSize);

	public void appendSpeedCamChunk(byte[] recBuffer, int readOffset, int payloadSize);
}
