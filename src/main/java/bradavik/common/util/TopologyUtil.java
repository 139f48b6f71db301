package bradavik.common.util;

import bradavik.common.repository.IRepository;
import bradavik.common.repository.Segment;

/**
 * Converts between geographical coordinates, local coordinates in meters from a base point
 * and mixels, and locates points along route segments.
 */
public final class TopologyUtil {
	private GeoConverter m_geoConverter;
	private IRepository s_repository;
	private Segment s_workSeg;
	private boolean s_isInitialized = false;

    /**
     * Must run before any instance method; until then the repository, work segment and converter
     * are null.
     */
    public void init(IRepository repository) {
		s_repository=repository;
		// This one segment is reused by every moveForwardOnRoute call, so concurrent calls on one
		// instance overwrite each other's result.
		s_workSeg=new Segment();
		s_isInitialized=true;
		m_geoConverter = new GeoConverter();
    }

	/** 
	 * calculate number of meters per pixel
	 * float metersPerPixel = (float)(40075004.0f*Math.cos(lat*Math.PI/180)/((1<<(17-zoom))));
	 * @param lat
	 * @param zoom
	 * @return the rounded number of meters per pixel
	 */
	public static final long getScaleMetersPerPixel(int lat,int zoom){
		long m_mPerPixel=40075004;
		m_mPerPixel*=MathUtil.cos((lat));
		// Zoom must stay at most 25 so the shift count is not negative; each zoom step up halves
		// the result.
		m_mPerPixel>>=((17-zoom+(8)));

		// Adding half the divisor rounds to the nearest whole value instead of truncating.
		m_mPerPixel = (50000000+m_mPerPixel)/100000000;

		return m_mPerPixel;
	}
	
	/**
	 * Convert meters to mixels
	 * @param meters
	 * @param lat 
	 * @return the number of mixels
	 */
	public static final int calcMeterToMixels(int meters,final int lat) {
		long div=40075004;
		// If div ends up 0, the division below throws ArithmeticException.
		div *= MathUtil.cos( lat);
		div>>=(25);
		// The product is taken in long, so any int meters value fits before dividing.
		int res = (int)(meters*100000000L/div);
		
		return res;
	}
	

	/**
	 * Initialize the geo origin from the repository's reference point and projection base
	 */
	public void initRoute(){
		// Requires init to have run first.
		setGeoOrigin(s_repository.getRefPointLat(), s_repository.getRefPointLon(), s_repository.getProjectionBase());
	}

	/**
	 * Set the origin of the conversion between geo coordinates and meters
	 * @param originLat latitude of the origin in integer degree format : degree*geoMultiplier
	 * @param originLong longitude of the origin in integer degree format : degree*geoMultiplier
	 * @param baseLong longitude of the projection base : all longitudes will be distances to this longitude from 0
	 */
	private void setGeoOrigin(int originLat, int originLong, int baseLong) {
		m_geoConverter.setGeoOrigin(originLat, originLong, baseLong);
	}

	/**
	 * Convert latitude and longitude to X and Y in meters from the origin.
	 * On failure the point is set to (-1,-1).
	 * @param latitude
	 * @param longitude
	 * @param point receives x,y
	 */
	public void projectGeoToMeters(int latitude, int longitude, int[] point) {
		if (! m_geoConverter.geoToMeters(latitude, longitude, point)) {
			point[0] = -1;
			point[1] = -1;
		}
	}

	/**
	 * Convert X and Y in meters from the origin to geo coordinates.
	 * On failure geo is set to (0,0).
	 * @param x
	 * @param y
	 * @param geo receives the latitude and longitude
	 * @return geo
	 */
	public int[] projectMetersToGeo(int x, int y, int[] geo) {
		if (! m_geoConverter.metersToGeo(x, y, geo)) {
			geo[0] = 0;
			geo[1] = 0;
		} else {
			// The two values the converter wrote are swapped; the failure branch needs no swap
			// since both are zero.
			int lon = geo[0];
			int lat = geo[1]; 
			geo[0] = lat;
			geo[1] = lon; 
		}
		return geo;
	}
	/**
	 * Project a point on the Segment in meters
	 * @param pointX X of point to project
	 * @param pointY Y of point to project
	 * @param seg Segment on which we project the point
 	 * @param isForward True when projecting on the forward link
	 * @param res coordinate in Segment 
	 */
	public static void projectPointOntoLink(int pointX,int pointY,Segment seg,boolean isForward,int[] res) 
	{
		// The segment needs at least two points; with fewer the loop never runs and the overload
		// below reads index 1.
		int minSqrDist=Integer.MAX_VALUE;
		int minIdx=0;
		// Find the closest line in Segment *Note : Project on Line and not Line Segment
		for (int lnIdx=0;lnIdx<seg.m_nPoints-1;lnIdx++) 
		{
			int	sqrDist=GeomUtils.pointToLineSqrDistance(pointX,pointY,seg.m_xPoints[lnIdx],seg.m_yPoints[lnIdx],
															 seg.m_xPoints[lnIdx+1],seg.m_yPoints[lnIdx+1]);
			// Strict comparison keeps the earliest line on ties.
			if (sqrDist<minSqrDist) {
				minSqrDist=sqrDist;
				minIdx=lnIdx;
			}
		}
		projectPointOntoLink(pointX,pointY,seg,minIdx,isForward,res);
	}
	/*
	* Project a point on the Segment in meters
	* @param pointX X of point to project
	* @param pointY Y of point to project
	* @param seg Segment on which we project the point
	* @param lineIdx index of the closest line is the Segment
	* @param isForward True when projecting on the forward link
	* @param res coordinate in Segment 
	*/
	public static void projectPointOntoLink(int pointX,int pointY,Segment seg,int lineIdx,boolean isForward,int[] res) 
	{
		// Sum up distance of segments before the current line
		int distance=0;
	    int lastLineDistance;
		int dx;
		int dy;
		
		// distance sums the lengths of the lines before lineIdx in travel direction, and res
		// starts at that line's first point in travel direction.
		if (isForward)
		{
			// Add the line distances
			for (int i=1;i<=lineIdx;i++) 
			{
				int dx1=seg.m_xPoints[i]-seg.m_xPoints[i-1];
				int dy1=seg.m_yPoints[i]-seg.m_yPoints[i-1];
				distance += MathUtil.sqrt(dx1*dx1+dy1*dy1);
			}
			// Project the point on the closest line
			lastLineDistance=GeomUtils.projectPointOntoLine(pointX,pointY,seg.m_xPoints[lineIdx],seg.m_yPoints[lineIdx],
														    seg.m_xPoints[lineIdx+1],seg.m_yPoints[lineIdx+1]);
			dx=seg.m_xPoints[lineIdx+1]-seg.m_xPoints[lineIdx];
			dy=seg.m_yPoints[lineIdx+1]-seg.m_yPoints[lineIdx];
			res[0]=seg.m_xPoints[lineIdx];
			res[1]=seg.m_yPoints[lineIdx];
		}
		else
		{
			// Add the line distances
			for (int i=seg.m_nPoints-2;i>lineIdx;i--) 
			{
				int dx1=seg.m_xPoints[i]-seg.m_xPoints[i+1];
				int dy1=seg.m_yPoints[i]-seg.m_yPoints[i+1];
				distance += MathUtil.sqrt(dx1*dx1+dy1*dy1);
			}
			// Project the point on the closest line
			lastLineDistance=GeomUtils.projectPointOntoLine(pointX,pointY,seg.m_xPoints[lineIdx+1],seg.m_yPoints[lineIdx+1],
															seg.m_xPoints[lineIdx],seg.m_yPoints[lineIdx]);	
			dx=seg.m_xPoints[lineIdx]-seg.m_xPoints[lineIdx+1];
			dy=seg.m_yPoints[lineIdx]-seg.m_yPoints[lineIdx+1];
			res[0]=seg.m_xPoints[lineIdx+1];
			res[1]=seg.m_yPoints[lineIdx+1];
		}			
		
		// Find coordinate of projected point on Segment
		int ratio=lastLineDistance*10000;
		int sqrt = MathUtil.sqrt(GeomUtils.pointToPointSqrDistance(seg.m_xPoints[lineIdx],seg.m_yPoints[lineIdx],
					  seg.m_xPoints[lineIdx+1],seg.m_yPoints[lineIdx+1]));
		// For a zero-length line res stays at the line's first point and res[2] is left unchanged.
		if (sqrt > 0) {
			ratio=ratio/sqrt;		
			// The long cast keeps ratio times dx from overflowing int.
			res[0]+=(ratio*(long)dx)/10000;
			res[1]+=(ratio*(long)dy)/10000;
			res[2]=distance+lastLineDistance;
		}

	}
	/**
	* getPositionFromLinkDistance - Returns a position may not lie on the segment but from where the distance was measured on
	*                               the segment. If distance passes bound, the position will be at segment bound.
	* @param seg		segment to measure
	* @param isForward	true if from seg start and false if from seg end
	* @param distance	distance from start
	* @param resultPoint in format<x><y><angle>
	* @return resultPoint as int[3], or null if distance < 0 or seg is null
	*/
	public static int[] getPositionFromLinkDistance(Segment seg, boolean isForward, int distance, int[] resultPoint) {
		// A null seg or negative distance returns null; otherwise resultPoint must hold at least 3
		// ints and seg at least two points.
		if(seg == null || distance < 0) {
			resultPoint = null;
		} else {
			int dx = 0, dy = 0;
			// Move along the segment
			int lastLineDistance=1;
			int ptIdx = 0;
			if (isForward) {
				// Each line's length is subtracted after it is measured, so the loop stops with
				// distance negative by the part of the last line not reached.
				for (ptIdx=1;distance >= 0 && ptIdx<seg.m_nPoints;distance-=lastLineDistance,ptIdx++) {
					dx=seg.m_xPoints[ptIdx]-seg.m_xPoints[ptIdx-1];
					dy=seg.m_yPoints[ptIdx]-seg.m_yPoints[ptIdx-1];
					lastLineDistance=MathUtil.sqrt(dx*dx+dy*dy);
				}
				// Undoes the extra step so ptIdx is the far end of the last measured line in
				// travel direction.
				ptIdx--;
			} else {
				for (ptIdx=seg.m_nPoints-2;distance >= 0 && ptIdx>=0;distance-=lastLineDistance,ptIdx--) {
					dx=seg.m_xPoints[ptIdx]-seg.m_xPoints[ptIdx+1];
					dy=seg.m_yPoints[ptIdx]-seg.m_yPoints[ptIdx+1];
					lastLineDistance=MathUtil.sqrt(dx*dx+dy*dy);
				}
				ptIdx++;
			}
			
			// distance only turns negative after subtracting a positive length, so
			// lastLineDistance is never 0 here.
			if(distance < 0) {
				// Inside the segment
				// Find angle of last line
				resultPoint[2] = GeomUtils.calculateAzimuth(dx, dy);
				// Find coordinate of projected point on line
				dx = dx*distance/lastLineDistance;
				dy = dy*distance/lastLineDistance;
				resultPoint[0] = seg.m_xPoints[ptIdx]+dx;
				resultPoint[1] = seg.m_yPoints[ptIdx]+dy;
			} else {
				// else after the end of the segment
				if (isForward) {
					resultPoint[0] = seg.m_xPoints[seg.m_nPoints-1]; 
					resultPoint[1] = seg.m_yPoints[seg.m_nPoints-1]; 
					resultPoint[2] = GeomUtils.calculateAzimuth(seg.m_xPoints[seg.m_nPoints-1]-seg.m_xPoints[seg.m_nPoints-2], seg.m_yPoints[seg.m_nPoints-1]-seg.m_yPoints[seg.m_nPoints-2]);
				} else {
					resultPoint[0] = seg.m_xPoints[0]; 
					resultPoint[1] = seg.m_yPoints[0]; 
					resultPoint[2] = GeomUtils.calculateAzimuth(seg.m_xPoints[0]-seg.m_xPoints[1], seg.m_yPoints[0]-seg.m_yPoints[1]);
				}
			}
		}
		return resultPoint;
	}

	/**
	 * project the meter to mixel in Mercator projection
	 * @param x
	 * @param y
	 * @param tmpGeo work buffer, allocated if null
	 * @return the mixels
	 */
	public long projectMetersToMixel(int x, int y, int[] tmpGeo) {
		if(tmpGeo == null)
			tmpGeo = new int[2];
		projectMetersToGeo(x, y, tmpGeo);
		
		long outMixels = GeomUtils.geoToMixelsMercator(tmpGeo[0], tmpGeo[1]);
	
		return GeomUtils.GeoPair_setMixels(outMixels);
	}

	/**
	 * moveForwardOnRoute -	move forward to the next link if needed
	 * 						in the last link the remaining distToGo will be the current link
	 * @param linkID
	 * @param distOnLink
	 * @param distToGo
	 * @param resultPoint<x><y><angle>
	 * @return resultPoint as int[3]: x,y,azimuth (if azimuth is -1 the segment could not be filled)
	 */
	public int[] moveForwardOnRoute(int linkID, int distOnLink, int distToGo, int[] resultPoint) {
		boolean forward=true;
		while (distToGo > 0) {
			int linkLen = s_repository.getRouteLinkLength(linkID);
			// An offset past the reported length is treated as the link's end, so the remaining
			// length on the link is never negative.
			if (distOnLink > linkLen){
				linkLen = distOnLink;
			}
			if ((linkLen-distOnLink) < distToGo) {
				int nextLinkID = s_repository.getNextLink(linkID);
				// A next link of 0 ends the route; the position clamps to the end of the current
				// link.
				if (nextLinkID != 0) {
					distToGo -= linkLen - distOnLink;
					distOnLink = 0;
					linkID = nextLinkID;
				} else {
					distOnLink = linkLen;
					distToGo = 0;
				}
			} else {
				// E.g. distOnLink 80 on a 100 link with distToGo 50 crosses 20, then lands 30 into
				// the next link.
				distOnLink += distToGo;
				distToGo = 0;
			}
		}

		if (s_repository.fillSegment(  linkID, s_workSeg )==1 ) {

			// Positive linkID is measured from the segment start, otherwise from the end; a
			// negative distOnLink returns null.
			resultPoint = getPositionFromLinkDistance( s_workSeg, linkID>0?forward:false, distOnLink, resultPoint);
		} else {
			// x and y are left as passed in.
			resultPoint[2] = -1;
		}
		return resultPoint;
	}

}
