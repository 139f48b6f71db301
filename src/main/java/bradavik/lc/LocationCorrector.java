package bradavik.lc;

import bradavik.common.lc.ILocationCorrector;
import bradavik.common.lc.LCResult;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.MathUtil;
import bradavik.common.util.TopologyUtil;

import com.welrevia.dev.infra.gps.GPSPacket;

public class LocationCorrector
    implements ILocationCorrector
{
    /**
     * Difference from the latest cycle before averaging into m_xDiff and m_yDiff.
     */
    private int newxDiff;
    private int newyDiff;

    /**
     * Candidate link that has highest probability
     */
    private CandidateLink m_winnerCandidate = null;

    /**
     * Candidate link that was supposed to be the winner without considering
     * growth of current route in the probability
     */
    private CandidateLink m_secondaryWinnerCandidate = null;

    /**
     * Winner candidate from last cycle
     */
    private CandidateLink m_prevWinnerCandidate = null;

    /**
     * Result of last location correction
     */
    private LCResult m_prevResult = null;
    /**
     *  The time the prev result was created
     */
    private int m_prevResultCreationTime = -1;

    /**
     * Used to fetch link object when we want to use it temporarily
     */
    private Link m_workLink = null;
    /**
     * Used to fetch segment object when we want to use it temporarily
     */
    private Segment m_workSegment = null;

    /**
     * Number of candidate expansion cycles performed
     */
    private int m_cycleCount = 0;

    /**
     * Flag that indicates we have enough information to correct location
     */
    private boolean m_haveEnoughData = true;
    /**
     * Flag that indicates navigation is on for this route
     */
    private boolean m_isNavigationOn = false;

    /**
     * Last segment the user was passing through
     */
    private int m_lastKnownSegment = 0;

    /**
     * Used for storing calculated values intermediate values
     */
    private int[] m_resultPoint = new int[3];

    /**
     * Counts consecutive packets that moved while in stop
     */
    int m_stopCounter=0;

    int m_offsetCountdown=0;

    /**
     * Difference (X) in meters between my projected position and calculated position
     */
    private int m_xDiff = 0;
    /**
     * Difference (Y) in meters between my projected position and calculated position
     */
    private int m_yDiff = 0;
    
    /**
     * Holds the raw projected GPS point, without the offset from addDiff, for calcDiff.
     */
    private int[] m_projectedGPSPoint1 = new int[2];

    private StringBuffer m_gpsLogBuffer = new StringBuffer(80);


    /**
     * Perform initial init procedures
     *
     * @param repository The repository implementation to use
     */
    @Override
    public void init(IRepository repository, TopologyUtil topoUtil)
    {
        // LCRepository holds this state in static fields, so all LocationCorrector instances share
        // one repository, clip and topology helper.
        LCRepository.m_repository = repository;
        LCRepository.m_clip = LCRepository.m_repository.createClipData();
        LCRepository.m_topoUtil = topoUtil;
    }


    /**
     * Perform initial state cleaning for the beginning of a new route
     *
     * @param originGPSLat Starting point of the route (latitude)
     * @param originGPSLon Starting point of the route (longitude)
     * @param corridorRadius Maximum distance from route before triggering off route event
     * @param originRadius Maximum distance from origin point before triggering off route event
     * @param destinationRadius Maximum distance from destination point before triggering off route event
     */
    @Override
    public void initRoute(int originGPSLat,
                          int originGPSLon,
                          int corridorRadius,
                          int originRadius,
                          int destinationRadius,
                          boolean isReroute,
                          boolean isPedestrian)
    {
    	// Cancelling first releases the candidates and repository route state of a route still in
    	// progress.
    	if (this.m_isNavigationOn)
    	{
    		cancelRoute();
    	}
    	
        // recreate the work objects released by cancelRoute
        m_workLink = new Link();
        m_workSegment = new Segment();
        m_projectedGPSPoint1 = new int[2];


        LCRepository.init();
        LCRepository.initMode(isPedestrian);
        LCRepository.m_corridorRadius = corridorRadius;
        LCRepository.m_originRadius = originRadius;
        LCRepository.m_destinationRadius = destinationRadius;

        // Integer.MIN_VALUE in either coordinate means there is no origin. A reroute also skips
        // start-of-route handling.
        if (originGPSLat == Integer.MIN_VALUE ||
            originGPSLon ==  Integer.MIN_VALUE || isReroute)
        {
            LCRepository.m_isStartOfRoute = false;
        }
        else
        {
            LCRepository.m_isStartOfRoute = true;
            try
            {
                LCRepository.m_topoUtil.projectGeoToMeters( originGPSLat,
                                                            originGPSLon,
                                                            LCRepository.m_originGPSPoint);
            }
            catch (Exception e)
            {
                // error projecting geo point, handle error
            }
        }
        // Clearing these makes isOutOfCorridor rebuild the origin and destination points for the
        // new route.
        LCRepository.m_originPoint = null;
        LCRepository.m_destinationPoint = null;

        resetDiff();
        m_isNavigationOn = true;
    }

    /**
     * @see bradavik.common.lc.ILocationCorrector
     */
    @Override
    public void cancelRoute()
    {
    	// This locks on the shared repository object so the route state is not torn down in the
    	// middle of another block that holds the same lock.
    	synchronized (LCRepository.m_repository)
    	{
	        m_isNavigationOn = false;
	        LCRepository.stopRoute();
	        m_prevWinnerCandidate = null;
	        m_projectedGPSPoint1 = null;
	        m_secondaryWinnerCandidate = null;
	        m_winnerCandidate = null;
	        m_workLink = null;
	        m_workSegment = null;
	
	        m_lastKnownSegment = 0;
	
	        if (m_prevResult != null)
	        {
	            // Marking the saved result with 7 stops the stop branch in filter and the
	            // pedestrian hold in predictNextPosition from replaying a position from the
	            // cancelled route. Both exclude status 7.
	            m_prevResult.m_status = 7;
	        }
	        m_prevResultCreationTime = -1;
	        resetDiff();
    	}
    }


    
	private void calcDiff(LCResult lres)
	{
		if (!LCRepository.m_useDiffCorrection)
		{
			return;
		}
		try
		{
			LCRepository.m_topoUtil
					.projectGeoToMeters(LCRepository.m_lcGpsPacket.m_lat,
							LCRepository.m_lcGpsPacket.m_lon
							,m_projectedGPSPoint1);
		}
		catch (Exception e)
		{
			// error projecting geo point, handle error
		}

		newxDiff = m_projectedGPSPoint1[0] - lres.m_xPosition;
		newyDiff = m_projectedGPSPoint1[1] - lres.m_yPosition;
		// This is an exponential average with weight 1/8 for the new sample. Starting from 0 with
		// newxDiff 80, the steps give 10, then (70+80)/8 = 18. Integer division truncates toward
		// zero, so small offsets decay to 0.
		m_xDiff = (m_xDiff * 7 + newxDiff) / 8;
		m_yDiff = (m_yDiff * 7 + newyDiff) / 8;
		// if difference between my projected position and my calculated
		// position is too big ...reset difference data
		if (m_xDiff > 105 || m_yDiff > 105 || m_xDiff < -105 || m_yDiff < -105)
		{
			resetDiff();
		}
	}
	
	private void resetDiff()
	{
			m_xDiff = 0;
			m_yDiff = 0;
	}
	
	private void addDiff(int[] xy)
	{
		if (!LCRepository.m_useDiffCorrection)
		{
			return;
		}
		// The averaged offset is subtracted from the projected GPS point, so candidate search and
		// projection work on a shifted position. This only happens while m_useDiffCorrection is
		// set.
		xy[0] -= m_xDiff;
		xy[1] -= m_yDiff;
	}
	
	private int calcSpeedBetweenTwoPackets(GPSPacket gps1, GPSPacket gps2)
	{
		int calculatedSpeedDMS = 0;
		int dist = GeomUtils.getApproxDistanceMeters(gps1.m_lat, gps1.m_lon,gps2.m_lat,gps2.m_lon);
		if( dist >= 0 )
		{
		    int timeDiff = (int)(gps2.m_creationTime - gps1.m_creationTime);
			if(timeDiff>0)
				calculatedSpeedDMS = dist*10*1000/timeDiff;
		}
		return calculatedSpeedDMS;
	}
	
	/**
	 * Filter invalid GPS packets 
	 */
	private void filterGPS(GPSPacket newGPSPacket)
	{
        // The null-packet count uses the status as received, before the checks below change it.
        // predictNextPosition stops after more than 20 in a row.
        if (newGPSPacket.m_status == 0 ||
            newGPSPacket.m_status == 2)
        {
            LCRepository.m_numConsecutiveNullPackets++;
        }
        else
        {
            LCRepository.m_numConsecutiveNullPackets = 0;
        }

		// If status is valid, but the data suggests otherwise, fix the status to not-valid
		if (newGPSPacket.m_status == 1 &&
				(newGPSPacket.m_posAccuracy > 51
				|| (newGPSPacket.m_numberOfSatellites>0 && newGPSPacket.m_numberOfSatellites<5)))
		{
			newGPSPacket.m_status = 3;
		}

		// The raw speed above 700 is replaced by one computed from positions. After a 0 or 2
		// packet it is set to 0, since there is no usable position to compare.
		if (newGPSPacket.m_velocity > 700 && newGPSPacket.m_status == 1)
		{
			// The gps is giving too high speeds.
			// Recalculate the speed from the positions
			if (LCRepository.m_prevGpsPacket.m_status == 1)
			{
				int calcSpeed = calcSpeedBetweenTwoPackets(LCRepository.m_prevGpsPacket, newGPSPacket);
				newGPSPacket.m_velocity = calcSpeed;
			}
			else
			{
				if (LCRepository.m_prevGpsPacket.m_status == 0 ||
						LCRepository.m_prevGpsPacket.m_status == 2)
				{
					int calcSpeed = 0;//we dont trust the speed from the gps
					newGPSPacket.m_velocity = calcSpeed;
				}
				else
				{
					int calcSpeed = calcSpeedBetweenTwoPackets(LCRepository.m_prevGpsPacket, newGPSPacket);
					if (calcSpeed>700)
					{
						calcSpeed = 0;//we probably need to disregard this packet
					}
					newGPSPacket.m_velocity = calcSpeed;
				}
			}
		}

		// Reject the packet if the reported speed is much higher than the speed
		// calculated from the positions of the two packets.
		if (newGPSPacket.m_status == 1 && LCRepository.m_prevGpsPacket.m_status == 1 &&
			newGPSPacket.m_velocity > 0)
		{
		    int calcSpeed = calcSpeedBetweenTwoPackets(LCRepository.m_prevGpsPacket, newGPSPacket);
			// This rejects a reported speed more than 1.5 times the computed one. Computed 200
			// with reported 301 gives 602 > 600 and is rejected; reported 300 is kept.
			if (calcSpeed > 0 && newGPSPacket.m_velocity*2 > calcSpeed*3)
			{
				newGPSPacket.m_status = 3;

			}
		}


		if (newGPSPacket.m_heading < 0) {
			newGPSPacket.m_velocity = 0;
		}

		if (newGPSPacket.m_status == 6 ||
			newGPSPacket.m_status == 5) {
			// Statuses 5 and 6 are treated as invalid
			newGPSPacket.m_status = 3;

		}

		// m_prevGpsPacket still holds the previous packet here; it is updated only further down.
		if (newGPSPacket.m_status == 1 &&
		    LCRepository.m_prevGpsPacket.m_status == 1)
		{
			if (isCurrentGpsPacketUsable(LCRepository.m_prevGpsPacket,newGPSPacket) == false) {
				newGPSPacket.m_status = 3;
			}
		}

		// See if car has stopped
		boolean hasCarStoppedBySpeed = false;
		if (newGPSPacket.m_status == 1)
		{
			hasCarStoppedBySpeed = hasCarStoppedBySpeed(newGPSPacket);
			if (hasCarStoppedBySpeed)
			{
				LCRepository.m_lastReliableVelocity = 0;

				// Car has stopped. Now check
				// if car has really stopped or else
				// GPS is giving me jumpy positions.
				if (LCRepository.m_lcGpsPacket.m_status == 1 ||
					LCRepository.m_lcGpsPacket.m_status == 4)
				{
					// We know we have a valid or stopped loc corrected
					// position from GPS. Now let us check if GPS is
					// giving me new position since the
					// last time it supposedly we were in stopped state.
					boolean hasGpsMovedToNewPosition = false;
					if (m_prevResult != null &&
						(newGPSPacket.m_lat != m_prevResult.m_GPSlat ||
						 newGPSPacket.m_lon != m_prevResult.m_GPSlon))
					{
						hasGpsMovedToNewPosition = true;
					}

					boolean hasGpsGivenYetAnotherPosition = false;
					// Same position as the last stored packet with a new creation time means the
					// receiver is repeating a fix.
					if (newGPSPacket.m_lat == LCRepository.m_prevGpsPacket.m_lat &&
						newGPSPacket.m_lon == LCRepository.m_prevGpsPacket.m_lon &&
						newGPSPacket.m_creationTime != LCRepository.m_prevGpsPacket.m_creationTime)
					{
						hasGpsGivenYetAnotherPosition = true;
					}

					if ( LCRepository.m_isInStop && hasGpsMovedToNewPosition && hasGpsGivenYetAnotherPosition)
					{
						// Packets keep repeating the same new position
						// so this may not be a stop.

						LCRepository.m_ignoredStoppedGpsPacketCounter++;
					}
					else
					{
						// The counter restarts at 1, so two more repeats in a row are needed to
						// reach 3.
						LCRepository.m_ignoredStoppedGpsPacketCounter = 1;
					}

					if (LCRepository.m_ignoredStoppedGpsPacketCounter >= 3)
					{
						// It is a issue with gps - changing
						// this to non-stopped state.
						LCRepository.m_isInStop = false;
						// The velocity is rebuilt from the two stored packets and capped at
						// MAX_SPEED_CHANGE_PER_SEC.
						newGPSPacket.m_velocity = calcSpeedBetweenTwoPackets(LCRepository.m_lcGpsPacket,LCRepository.m_prevGpsPacket);
						if (newGPSPacket.m_velocity > LCRepository.MAX_SPEED_CHANGE_PER_SEC)
						{
							newGPSPacket.m_velocity = LCRepository.MAX_SPEED_CHANGE_PER_SEC;
						}
					}
					else
					{
						//ignore packet and not do anything
						LCRepository.m_isInStop = true;
					}
				}
				else
				{
					// No valid corrected position, so cancel the heading
					newGPSPacket.m_heading = Integer.MIN_VALUE;
				}
			}
			else
			{
				LCRepository.m_isInStop = false;
			}
		}

		// Only statuses 1 and 3 update the previous packet, so later speed and time checks compare
		// against a packet that held a position.
		if (newGPSPacket.m_status == 1 || newGPSPacket.m_status == 3)
		{
			// Remember the last GPS packet even if it is
			// not usable so that we get a good delta time
			LCRepository.m_prevGpsPacket.fillData(newGPSPacket);
		}

        if( newGPSPacket.m_velocity > 700)
		{
		}

        // Calculate the time interval before actually updating the current packet
        LCRepository.m_deltaTime = calculateDeltaTime(LCRepository.m_lcGpsPacket, newGPSPacket);

		LCRepository.m_lcGpsPacket.fillData(newGPSPacket);
		
	}

    /**
     * Filter given GPS packet and calculate position on route
     *
     * @param newGPSPacket GPS packet to be used
     * @param outLCResult LocationCorrected position
     * @return status of the location corrected result
     */
    @Override
    public int filter(GPSPacket newGPSPacket,
                      GPSPacket outLCResultGPSPacket,
                      LCResult outLCResult)
    {
        filterGPS(newGPSPacket);
        
        // in case LC-ers will not fill the result data or will not initialize the object to the default all kinds of problems could happen...
        if (newGPSPacket.m_status == 1)
        {
            // Raw packet data goes in first. Corrected lat/lon, heading and velocity overwrite it
            // only for statuses 1 and 4.
            outLCResultGPSPacket.fillData(newGPSPacket);
        }

        updateReliableHeadingAndVelocity();

		byte resultStatus;
        // filterGPS has already run, so packet history stays current even while navigation is off.
        if (!m_isNavigationOn)
        {
            outLCResult.m_status = 7;
            resultStatus = 7;
        }
        else
        {
            m_haveEnoughData = true;
            // The winner is chosen afresh each cycle; the old one is kept only in
            // m_prevWinnerCandidate.
            m_winnerCandidate = null;

            performProjection();

            if (LCRepository.m_lcGpsPacket.m_status != 1)
            {
                // Junction delay applies when the packet status is 0 or 2, or when it is 4 at low
                // reliable velocity (under 100).
                doMotionPrediction(outLCResult,
                                   (LCRepository.m_lcGpsPacket.m_status == 4 && LCRepository.m_lastReliableVelocity < 100)
                                   	|| LCRepository.m_lcGpsPacket.m_status == 0 
                                   	|| LCRepository.m_lcGpsPacket.m_status == 2);//TODO: change the LastReliableVelocity into the reliableVelocity
            }
            else
            {
            	// Prior statuses 3, 5, 6 and 7 are never replayed as a frozen stop position; only
            	// results from a matched or predicted position are reused.
            	if (LCRepository.m_isInStop && m_prevResult != null 
            			&& m_prevResult.m_status != 6
            			&& m_prevResult.m_status != 7
            			&& m_prevResult.m_status != 5
            			&& m_prevResult.m_status != 3 )
            	{
	                // The car has stopped. So let me just give
	                // a static x y position of the previous position...
	            	outLCResult.copy(m_prevResult);
	            	outLCResult.m_velocity = 0;
	            	calcDiff(outLCResult);
	                if (newGPSPacket.m_status == 1 && 
	                		(outLCResult.m_status == 1 ||
	                		 outLCResult.m_status == 4))
	                {
		            	
		            	//todo, maybe we don't need to project here
		            	LCRepository.m_topoUtil.projectMetersToGeo(outLCResult.m_xPosition, outLCResult.m_yPosition,LCRepository.m_tmpResult);
		                outLCResultGPSPacket.m_lat = LCRepository.m_tmpResult[0];
		                outLCResultGPSPacket.m_lon = LCRepository.m_tmpResult[1];
		                
		                outLCResultGPSPacket.m_heading = outLCResult.m_heading;
		                outLCResultGPSPacket.m_velocity = outLCResult.m_velocity; 
	                }
	            	// This early return skips calculateExtraInformation and the m_prevResult and
	            	// m_prevWinnerCandidate updates. While stopped, m_prevResult keeps the last
	            	// moving result.
	            	return outLCResult.m_status;
            	}

                doLClogicForValidGPS(outLCResult);
            }

            calculateExtraInformation(outLCResult);

            m_prevWinnerCandidate = m_winnerCandidate;

            if (m_winnerCandidate != null)
            {
                m_lastKnownSegment = m_winnerCandidate.m_segment.m_rID;
            }

            if (m_prevResult == null)
            {
                m_prevResult = new LCResult();
            }
            m_prevResult.copy(outLCResult);
            m_prevResultCreationTime = LCRepository.m_lcGpsPacket.m_time;

            // This runs after m_prevResult is saved. m_projectedGPSPoint1 comes from the raw
            // packet without addDiff, so the offset tracks the raw GPS position minus the
            // corrected position.
            calcDiff(outLCResult);
            
            if (newGPSPacket.m_status == 1 && 
            		(outLCResult.m_status == 1 ||
            		 outLCResult.m_status == 4))
            {
            	
            	//todo, maybe we don't need to project here
            	LCRepository.m_topoUtil.projectMetersToGeo(outLCResult.m_xPosition, outLCResult.m_yPosition,LCRepository.m_tmpResult);
                outLCResultGPSPacket.m_lat = LCRepository.m_tmpResult[0];
                outLCResultGPSPacket.m_lon = LCRepository.m_tmpResult[1];
                
                outLCResultGPSPacket.m_heading = outLCResult.m_heading;
                outLCResultGPSPacket.m_velocity = outLCResult.m_velocity; 
            }
            resultStatus = outLCResult.m_status;
        }
        return resultStatus;
    }

    /**
     * Location correction for a valid GPS packet
     */
    private void doLClogicForValidGPS(LCResult outLCResult)
    {
        determineErrorRange();
        detectStartOfRoute();

        // m_maxTravelOutOfCover caps how far expandRoot walks beyond the cover radius, e.g.
        // velocity 300 gives 30.
        LCRepository.m_maxTravelOutOfCover = LCRepository.m_lcGpsPacket.m_velocity / 10;

        if (m_prevWinnerCandidate == null)
        {
            // Reset if we are starting afresh
        	resetDiff();
        	// With no previous winner the point is projected again without addDiff, replacing the
        	// offset-corrected value set in performProjection.
        	LCRepository.m_topoUtil.projectGeoToMeters(
        			LCRepository.m_lcGpsPacket.m_lat,
        			LCRepository.m_lcGpsPacket.m_lon,
        			LCRepository.m_projectedGPSPoint);
            m_haveEnoughData = reset();
        }

        if (m_haveEnoughData)
        {
            ++m_cycleCount;

            resetWinnerPathFlag();

            if (m_prevWinnerCandidate != null)
            {
                m_prevWinnerCandidate.m_isOnWinnerPath = true;
                m_prevWinnerCandidate.m_isOnWinnerRoute = true;
                // A negative start offset makes the end-point distance computed in expandRoot,
                // distance plus m_length, equal to the part of the link still ahead of the
                // previous position.
                m_prevWinnerCandidate.m_distanceFromPrevPosition = -m_prevResult.m_distanceOnLink;
            }

            expandCandidates();

            if (m_haveEnoughData)
            {
                chooseBestPosition();

                detectOffRoad();

                detectAndHandleJunction();

                if (LCRepository.m_isPedestrian)
                {
                    checkOppositeDirection();
                }

                updatePathPersistenceBonus();
            }
        }

        if (m_haveEnoughData)
        {
            LCRepository.m_isOutOfCorridor = isOutOfCorridor();
            // recalculate closest link to route
            // when there is no winner, the winner is a border link
            // or we are out of the corridor
            if (m_winnerCandidate == null ||
                (m_winnerCandidate != null && m_winnerCandidate.m_link.m_isBorder) ||
                LCRepository.m_isOutOfCorridor)
            {
                m_haveEnoughData = calculateEntryLink();
            }
            else
            {
                LCRepository.m_isClosestEntryLinkCalculated = false;
            }
        }

        // Precedence: missing data gives 5, then out of corridor 3, then 1 with a winner and 2
        // without one.
        if (m_haveEnoughData == false)
        {
            outLCResult.m_status = 5;
        }
        else if (LCRepository.m_isOutOfCorridor)
        {
            outLCResult.m_status = 3;
        }
        else if (m_winnerCandidate != null)
        {
            outLCResult.m_status = 1;
        }
        else
        {
            outLCResult.m_status = 2;
        }

        if (m_winnerCandidate != null)
        {
            outLCResult.m_linkID = m_winnerCandidate.m_link.m_linkID;
            outLCResult.m_heading = m_winnerCandidate.m_winnerAzimuth;
            outLCResult.m_isOnCurrentRoute = m_winnerCandidate.m_isOnWinnerRoute;

            // Project the GPS position onto the winner link
            TopologyUtil.projectPointOntoLink(LCRepository.m_projectedGPSPoint[0],
                                                LCRepository.m_projectedGPSPoint[1],
                                                m_winnerCandidate.m_segment,
                                                m_winnerCandidate.m_winnerLineIndex,
                                                m_winnerCandidate.m_link.m_linkID > 0,
                                                LCRepository.m_tmpResult);
            outLCResult.m_xPosition = LCRepository.m_tmpResult[0];
            outLCResult.m_yPosition = LCRepository.m_tmpResult[1];
            outLCResult.m_distanceOnLink = LCRepository.m_tmpResult[2];
            
            outLCResult.m_GPSlon = LCRepository.m_lcGpsPacket.m_lon;
            outLCResult.m_GPSlat = LCRepository.m_lcGpsPacket.m_lat;
            outLCResult.m_GPSaccuracy = LCRepository.m_lcGpsPacket.m_posAccuracy;
            if (LCRepository.m_isPedestrian)
            {
                int currRoadType = LCRepository.m_repository.getSegmentRoadType(outLCResult.m_linkID);
                // Half the estimated road width is subtracted so the distance is measured from the
                // road edge rather than its centre line.
                int roadRadius = Segment.calculateRoadEstimateWidth(currRoadType) >> 1;
                int d1 = LCRepository.m_projectedGPSPoint[0] - outLCResult.m_xPosition;
                int d2 = LCRepository.m_projectedGPSPoint[1] - outLCResult.m_yPosition;
                int dist = MathUtil.sqrt(d1 * d1 + d2 * d2) - roadRadius;
                outLCResult.m_pedIsOnRoad = false;
                if (dist < LCRepository.s_PED_ATTACH_DISTANCE)
                {
                    outLCResult.m_pedIsOnRoad = true;
                }
                else if (dist < (LCRepository.s_PED_ATTACH_DISTANCE + LCRepository.s_PED_DETACH_BUFFER) && m_prevResult!=null)
                {
                    outLCResult.m_pedIsOnRoad = m_prevResult.m_pedIsOnRoad;
                }
                if (!outLCResult.m_pedIsOnRoad)
                {
                    // Near the link end, the link's own successors are checked; near its start,
                    // those of the reverse link, -m_linkID. A junction with more than 2 successors
                    // lets the point attach from farther away.
                    if ((outLCResult.m_distanceOnLink + LCRepository.s_PED_ATTACH_DISTANCE_JUNCTION) >
                        LCRepository.m_repository.getRouteLinkLength(outLCResult.m_linkID))
                    {
                        if (LCRepository.m_repository.fillLink(outLCResult.m_linkID, m_workLink) == 1 &&
                            m_workLink.m_numSuccessors > 2 &&
                            dist < LCRepository.s_PED_ATTACH_DISTANCE_JUNCTION)
                        {
                            outLCResult.m_pedIsOnRoad = true;
                        }
                    }
                    else if (outLCResult.m_distanceOnLink < LCRepository.s_PED_ATTACH_DISTANCE_JUNCTION)
                    {
                        if (LCRepository.m_repository.fillLink(-outLCResult.m_linkID, m_workLink) == 1 &&
                            m_workLink.m_numSuccessors > 2 &&
                            dist < LCRepository.s_PED_ATTACH_DISTANCE_JUNCTION)
                        {
                            outLCResult.m_pedIsOnRoad = true;
                        }
                    }
                }
            }
            outLCResult.m_velocity = LCRepository.m_lastReliableVelocity;
        }
        else // winner link is null!
        {
            outLCResult.m_linkID = 0;
            outLCResult.m_heading = LCRepository.m_lastReliableHeading;
            outLCResult.m_velocity = LCRepository.m_lastReliableVelocity;
            outLCResult.m_xPosition = LCRepository.m_projectedGPSPoint[0];
            outLCResult.m_yPosition = LCRepository.m_projectedGPSPoint[1];
            outLCResult.m_distanceOnLink = -1;
        }
    } // end of LC logic

    private void doMotionPrediction(LCResult outLCResult,
			boolean delayMotionPredictionInJunc)
	{
		if( !predictNextPosition(outLCResult, delayMotionPredictionInJunc))
        {
        	if(m_haveEnoughData)
        	{
	            outLCResult.m_status = 6;
        	}
        	else
        	{
        		outLCResult.m_status = 5;
        	}
        }
	}

	private void performProjection()
	{
		try
		{
		    LCRepository.m_topoUtil.projectGeoToMeters(   LCRepository.m_lcGpsPacket.m_lat,
		    		LCRepository.m_lcGpsPacket.m_lon,
		                                            LCRepository.m_projectedGPSPoint);
		    addDiff(LCRepository.m_projectedGPSPoint);
        }
        catch (Exception e)
        {
            // error projecting geo point, handle error
        }
	}

	private void updateReliableHeadingAndVelocity()
	{
		if (LCRepository.m_lcGpsPacket.m_status == 1)
		{
		    LCRepository.m_isHeadingReliable = isHeadingReliable(LCRepository.m_lcGpsPacket);

		    if (LCRepository.m_isHeadingReliable && LCRepository.m_lcGpsPacket.m_heading != Integer.MIN_VALUE)
		    {
		        LCRepository.m_lastReliableHeading = LCRepository.m_lcGpsPacket.m_heading;
		    }
		    else if (LCRepository.m_isPedestrian)
		    {
		        // Pedestrian mode marks the heading unknown with -1, which detectOffRoad checks
		        // with > -1. Vehicle mode keeps the last reliable heading.
		        LCRepository.m_lastReliableHeading = -1;
		    }

		    LCRepository.m_lastReliableVelocity = LCRepository.m_lcGpsPacket.m_velocity;
		}
	}

	/**
     * Returns the delta time - ie. Duration between the prev gps packet and the current one this is useful for velocity calculation.
     * The gps packets' timestamps are used when available, otherwise the creation times of the packets.
     * @param prevPacket The gps packet before the current packet
     * @param currPacket The current gps packet
     * @return int - time interval between prev and  curr packets in mili secs
     */
    private int calculateDeltaTime(GPSPacket prevPacket, GPSPacket currPacket)
    {
    	int deltaTime;
   		if (prevPacket != null)
   		{
   			// GPS time is preferred. Creation times are used for status 0 or when either packet's
   			// m_time is negative.
   			if (currPacket.m_status == 0 ||
   			    prevPacket.m_time < 0 ||
   			    currPacket.m_time < 0)
   			{
   				// When gps is not sending any
   				// time info, use my time
   				deltaTime = (int)(currPacket.m_creationTime - prevPacket.m_creationTime);
   			}
   			else
   			{
   				// Use the GPS's timestamp
   				deltaTime = currPacket.m_time - prevPacket.m_time;
   			}
   		}
   		else
   		{
   			//use default delta time of 1 sec when no prev packet was known
   		    deltaTime = 1000;
   		}

        // Defend against calculated small deltaTime
        if (deltaTime < 1000)
        {
            deltaTime = 1000;
        }

        return deltaTime;
    }
    
    /**
     * private function to check if heading is reliable
     * @param packet
     * @return
     */
    private boolean isHeadingReliable(GPSPacket packet)
    {
    	return (packet.m_velocity >= LCRepository.VELOCITY_THRESHOLD_FOR_RELIABLE_HEADING);
    }
    
    /**
     * private function to check if current packet is usable
     * @param prevGpsPacket The prev packet
     * @param currGpsPacket The latest packet
     * @return
     */
    private boolean isCurrentGpsPacketUsable(GPSPacket prevGpsPacket, GPSPacket currGpsPacket)
    {
    	boolean isCurrPktValid = true;
    	
    	if (currGpsPacket.m_heading == Integer.MIN_VALUE)
    	{
    		//If current heading is not valid, it is is not usable
    		isCurrPktValid = false;
    	}
    	else if (prevGpsPacket.m_heading == Integer.MIN_VALUE ||
    	         prevGpsPacket.m_velocity < 0)
    	{
    		//prevGpsPacket heading is not valid. This means that this
    		//packet could be valid. Assume usable and return true
    	}
    	else
    	{
    		int deltaTimeMiliSec = calculateDeltaTime(prevGpsPacket,currGpsPacket);
    		// calculateDeltaTime never returns less than 1000, so this test always passes.
    		if (deltaTimeMiliSec != 0)
    		{
    			int headChangePerSec = calculateHeadingChangePerSec
											(deltaTimeMiliSec,
											 prevGpsPacket.m_heading,
											 currGpsPacket.m_heading);
    			if (headChangePerSec > LCRepository.MAX_HEADING_CHANGE_PER_SEC)
    			{
    				isCurrPktValid = false;
    			}
    			else
    			{
    				int speedChangePerSec = calculateSpeedChange
    											(deltaTimeMiliSec,
    											 prevGpsPacket.m_velocity,
    											 currGpsPacket.m_velocity);
    				if (speedChangePerSec > LCRepository.MAX_SPEED_CHANGE_PER_SEC)
    				{
    					isCurrPktValid = false;
    				}
    			}
    		}
    	}
    	
    	return isCurrPktValid;
    }

	/**
	 * Private function to calculate the speed change per sec
	 * in between two packets;
	 * @param deltaTimeMiliSec The time diff between the 2 packets in mili second
	 * @param prevGpsPacketVelocity The speed of the prev packet
	 * @param currGpsPacketVelocity The speed of the succeeding packet
	 * @return
	 */
	private int calculateSpeedChange(int deltaTimeMiliSec, int prevGpsPacketVelocity, int currGpsPacketVelocity)
	{
		int deltaSpeedDMSecMul1000 = (currGpsPacketVelocity - prevGpsPacketVelocity)*1000;
		// The change is scaled to one second. From 100 to 300 over 2000 ms gives 200*1000/2000 =
		// 100, always made non-negative.
		int speedChangePerSec = deltaSpeedDMSecMul1000/deltaTimeMiliSec;
		
		if (speedChangePerSec < 0)
		{
			speedChangePerSec = -speedChangePerSec;
		}
		
		return speedChangePerSec;
	}

	/**
	 * Private function to calculate the heading change per sec
	 * in between two packets;
	 * @param deltaTimeMiliSec The time diff between the 2 packets in mili second
	 * @param prevGpsPacketHeading The heading of the prev packet
	 * @param currGpsPacketHeading The heading of the succeeding packet
	 * @return
	 */
	private int calculateHeadingChangePerSec(int deltaTimeMiliSec, int prevGpsPacketHeading, int currGpsPacketHeading)
	{
		int headingIn360Range = currGpsPacketHeading - prevGpsPacketHeading;
		// The difference is normalised to the shortest turn, 0 to 180. From 350 to 10 gives 20,
		// and from 10 to 350 also gives 20.
		while (headingIn360Range < 0)
		{
			headingIn360Range += 360;
		}
		
		int deltaHeadingMul1000 = 0;
		if (headingIn360Range > 180)
		{
			deltaHeadingMul1000 = (360 - headingIn360Range) * 1000;
		}
		else
		{
			deltaHeadingMul1000 = headingIn360Range * 1000;
		}
		
		return deltaHeadingMul1000/deltaTimeMiliSec;
	}
	/**
	 * Indicate if car is stopped
	 * @param gpsPacket
	 * @return
	 */
	private boolean hasCarStoppedBySpeed(GPSPacket gpsPacket)
	{
		boolean stopped = false;

		// This is hysteresis: entering a stop needs velocity at or below
		// MIN_SPEED_TO_STOP_DETECTION, and staying stopped needs it at or below
		// MAX_SPEED_TO_STOP_DETECTION.
		if (LCRepository.m_isInStop)
		{
			if (gpsPacket.m_velocity <= LCRepository.MAX_SPEED_TO_STOP_DETECTION)
			{
				int dDist = calcDistanceBetweenPacketsGPS(LCRepository.m_prevGpsPacket,gpsPacket);
                //increment counter based on distance between current and prev packets
                if (12 < dDist )
                {
                	++m_stopCounter;
                }
                else
                {
                    m_stopCounter = 0;
                }
                //still stopped while the counter is below the threshold
                if( 3 > m_stopCounter)
                {
                	stopped = true;
                }
			}
		}
        else
        {
			if (gpsPacket.m_velocity <= LCRepository.MIN_SPEED_TO_STOP_DETECTION)
			{
                m_stopCounter = 0;
				stopped = true;
			}
        }
		return stopped;
	}

	
	/**
	 * To calculate the distance between two successive gps position
	 * @param packetA
	 * @param packetB
	 * @return
	 */
	int calcDistanceBetweenPacketsGPS(GPSPacket packetA,GPSPacket packetB)
	{
		return GeomUtils.getApproxDistanceMeters(packetA.m_lat, packetA.m_lon,packetB.m_lat,packetB.m_lon);
	}
    /**
     *  Reset previous state and perform initial candidates search
     *  @return true if succeeded to find candidates roots
     */
    private boolean reset()
    {
        boolean hasCandidates = true;
        boolean wasRootAdded = false;
        
        // Add howMany closest links as candidate
        int howMany = 5;

        // not enough of the route is loaded yet past the last known segment
        if (!LCRepository.m_repository.hasFullRoute() &&
            LCRepository.m_repository.getLastSegmentID() < (m_lastKnownSegment + 50))
        {
            hasCandidates = false;
        }
        else
        {
            LCRepository.clearAllCandidates();
            m_winnerCandidate = null;
            m_prevWinnerCandidate = null;
            // The box is 140 by 140 centred on the projected point, i.e. ±70, matching the 4900
            // (70²) cover radius.
            int x0 = LCRepository.m_projectedGPSPoint[0] - 70;
            int y0 = LCRepository.m_projectedGPSPoint[1] - 70;
            int x1 = x0 + 140;
            int y1 = y0 + 140;
            LCRepository.m_clip.setClipLimits(x0, y0, x1, y1);
            LCRepository.m_clip.setParameters(1, 2);
            LCRepository.m_repository.findSegments(LCRepository.m_clip);
            if (LCRepository.m_clip.m_objCount > 0)
            {
                int numChosenSegments = howMany;
                if( numChosenSegments > LCRepository.m_clip.m_objCount )
                {
                	numChosenSegments = LCRepository.m_clip.m_objCount;
                }

                int[] chosenSegIDs = new int[numChosenSegments];

                // This is a partial selection sort: it picks the up to 5 smallest m_flags values
                // and sets each pick to Integer.MAX_VALUE so it is not chosen again.
                for (int j, min, idx, i = 0; i < numChosenSegments; ++i)
                {
                    min = Integer.MAX_VALUE;
                    idx = -1;
                    for (j = 0; j < LCRepository.m_clip.m_objCount; ++j)
                    {
                        if (min > LCRepository.m_clip.m_flags[j])
                        {
                            min = LCRepository.m_clip.m_flags[j];
                            idx = j;
                        }
                    }
                    if (idx != -1)
                    {
                        chosenSegIDs[i] = LCRepository.m_clip.m_obj[idx];
                        LCRepository.m_clip.m_flags[idx] = Integer.MAX_VALUE;
                    }
                }

                for (int i = 0; i < chosenSegIDs.length; ++i)
                {
                    CandidateLink candidate = CandidateLink.newInstance(chosenSegIDs[i]);
                    if (candidate != null && candidate.m_link.m_isNavigable)
                    {
                        addRoot(candidate);
                        wasRootAdded = true;
                    }
                    // Each chosen segment is tried in both travel directions, giving up to 10
                    // roots from 5 segments.
                    candidate = CandidateLink.newInstance(-chosenSegIDs[i]);
                    if (candidate != null && candidate.m_link.m_isNavigable)
                    {
                        addRoot(candidate);
                        wasRootAdded = true;
                    }
                }
            }
            // With a full route, true is returned even when no navigable root was found. The
            // winner is then null and the corridor logic decides the status.
            hasCandidates = wasRootAdded || LCRepository.m_repository.hasFullRoute(); // todo: improve this
        }

        return hasCandidates;
    }

    /**
     * Expand all candidate roots
     */
    private void expandCandidates()
    {
        for (int i = 0; i <= LCRepository.m_lastCandidateRoot; ++i)//remember to decrease size after excluding a root
        {
            if (LCRepository.m_candidateRoots[i] != null)
            {
                if (isSegmentInCoverRadius(LCRepository.m_candidateRoots[i].m_segment))
                {
                    expandRoot(LCRepository.m_candidateRoots[i], true, 0);
                }
                else
                {
                    expandRoot(LCRepository.m_candidateRoots[i], false, 0);
                    removeRoot(i);
                    // removeRoot moves the last root into slot i, so the same index must be
                    // checked again. The loop bound is re-read each pass because
                    // m_lastCandidateRoot shrinks here and grows when expandRoot calls addRoot.
                    --i; // recheck the current index which has been overrided
                }
            }
        }
    }

    /**
     * Recursively expands accessible successors of given root until it meets a point that is outside cover radius
     *
     * @param root Root to be expanded
     * @param isRootInCoverRadius true for lineInCoverRadius of root, false for other links
     * @param travelDistance Overall distance traveled outside cover radius till this link
     */
    private void expandRoot(CandidateLink root, boolean isRootInCoverRadius, int travelDistance)
    {
        // A candidate reachable by several paths, or through a loop in the road graph, is expanded
        // only once per cycle. Without this guard the recursion would not end.
        if (root.m_cycleCount == m_cycleCount) // Already processed that root in this cycle
            return;
        root.m_cycleCount = m_cycleCount;

        if (isRootInCoverRadius)
        {
            if (isEndPointInCoverRadius(root))
            {
                for (int i = 0; i < root.m_link.m_numSuccessors; ++i)
                {
                    if (root.m_link.m_isAccessible[i] == true)
                    {
                        CandidateLink candidate;
                        if (root.m_isExpanded == true)// reuse existing successors if we don't need to create them
                        {
                            candidate = root.getAccessibleSuccessor(root.m_link.m_successors[i]);
                            if (candidate != null)
                            {
                                // Flags are ORed because a candidate can be reached from several
                                // roots in one cycle and must keep any true value already set.
                                candidate.m_isOnWinnerPath = candidate.m_isOnWinnerPath || root.m_isOnWinnerPath;
                                // The route flag passes only to the successor that is the root
                                // link's m_nextLink. This keeps it on the planned route and off
                                // side branches.
                                candidate.m_isOnWinnerRoute = candidate.m_isOnWinnerRoute || (root.m_isOnWinnerRoute && candidate.m_link.m_linkID == root.m_link.m_nextLink);

                                // Along the winner path each successor keeps the smallest distance
                                // from the previous position seen over all paths that reach it.
                                int endPointDistanceFromPrevPosition = root.m_distanceFromPrevPosition + root.m_length;
                                if (root.m_isOnWinnerPath &&
                                    endPointDistanceFromPrevPosition < candidate.m_distanceFromPrevPosition)
                                {
                                    candidate.m_distanceFromPrevPosition = endPointDistanceFromPrevPosition;
                                }
                                expandRoot(candidate, true, 0);
                                continue;
                            }
                        }

                        candidate = LCRepository.getCandidate(root.m_link.m_successors[i]);
                        if (candidate == null)// The link isn't a root, it is new, we need to add it as a new root
                        {
                            candidate = CandidateLink.newInstance(root.m_link.m_successors[i]);
                            if (candidate == null)
                            {
                                // A successor that cannot be loaded aborts expansion.
                                // m_haveEnoughData false then skips choosing a winner and leads to
                                // status 5.
                                m_haveEnoughData = false;
                                return;
                            }
                            // The second argument is true only for a candidate created here, and
                            // false for one that already exists as a candidate.
                            root.addAccessibleSuccessor(candidate, true);
                            candidate.m_isOnWinnerPath = root.m_isOnWinnerPath;
                            candidate.m_isOnWinnerRoute = (root.m_isOnWinnerRoute && candidate.m_link.m_linkID == root.m_link.m_nextLink);

                            if (root.m_isOnWinnerPath)
                            {
                                candidate.m_distanceFromPrevPosition = root.m_distanceFromPrevPosition + root.m_length;
                            }

                            expandRoot(candidate, true, 0);
                        }
                        else// link is already root, we just need to reference it
                        {
                            root.addAccessibleSuccessor(candidate, false);
                            int endPointDistanceFromPrevPosition = root.m_distanceFromPrevPosition + root.m_length;
                            if (root.m_isOnWinnerRoute &&
                                candidate.m_link.m_linkID == root.m_link.m_nextLink &&
                                endPointDistanceFromPrevPosition < candidate.m_distanceFromPrevPosition)
                            {
                                // For an existing candidate the winner path is spread along the
                                // route's next link only, and only when this path gives a shorter
                                // distance.
                                setWinnerPathFlag(candidate, endPointDistanceFromPrevPosition);
                            }
                        }
                    }
                }
                root.m_isExpanded = true;
            }// endPoint is not in coverRadius
            else
            {
                if (root.m_isExpanded == true)// reuse existing successors if we don't need to delete them
                {
                    for (int i = 0; i < root.m_accessibleSuccessors.length; ++i)
                    {
                        CandidateLink candidate = root.m_accessibleSuccessors[i];
                        if (candidate != null)
                        {
                            if (isSegmentInCoverRadius(candidate.m_segment))
                            {
                                expandRoot(candidate, true, 0);
                            }
                            else
                            {
                                expandRoot(candidate, false, 0);
                                root.removeAccessibleSuccessor(i);
                            }
                        }
                    }
                }
            }
        }
        else// Current root is out of cover range
        {
            if (root.m_isExpanded == true)// reuse existing successors if we don't need to delete them
            {
                for (int i = 0; i < root.m_accessibleSuccessors.length; ++i)
                {
                    CandidateLink candidate = root.m_accessibleSuccessors[i];
                    if (candidate != null)
                    {
                        candidate.m_isOnWinnerPath = candidate.m_isOnWinnerPath || root.m_isOnWinnerPath;
                        candidate.m_isOnWinnerRoute = candidate.m_isOnWinnerRoute || (root.m_isOnWinnerRoute && candidate.m_link.m_linkID == root.m_link.m_nextLink);

                        if (isSegmentInCoverRadius(candidate.m_segment))
                        {
                            // A successor back inside the cover radius becomes a root again, so it
                            // is expanded from the candidate list next cycle.
                            addRoot(candidate);
                            expandRoot(candidate, true, 0);
                        }
                        else// current candidate is out of cover range
                        {
                            int newTravelDistance = travelDistance;
                            newTravelDistance += candidate.m_length;
                            expandRoot(candidate, false, newTravelDistance);
                            root.removeAccessibleSuccessor(i);
                        }
                    }
                }
            }
            else
            {
                for (int i = 0; i < root.m_link.m_numSuccessors; ++i)
                {
                    if (root.m_link.m_isAccessible[i] == true)
                    {
                        CandidateLink candidate = LCRepository.getCandidate(root.m_link.m_successors[i]);
                        if (candidate == null)
                        {
                            candidate = CandidateLink.newInstance(root.m_link.m_successors[i]);
                        }

                        if (candidate != null)
                        {
                            if (isSegmentInCoverRadius(candidate.m_segment))
                            {
                                addRoot(candidate);
                                candidate.m_isOnWinnerPath = root.m_isOnWinnerPath;
                                candidate.m_isOnWinnerRoute = (root.m_isOnWinnerRoute && candidate.m_link.m_linkID == root.m_link.m_nextLink);

                                int endPointDistanceFromPrevPosition = root.m_distanceFromPrevPosition + root.m_length;
                                if (root.m_isOnWinnerPath &&
                                    endPointDistanceFromPrevPosition < candidate.m_distanceFromPrevPosition)
                                {
                                    candidate.m_distanceFromPrevPosition = endPointDistanceFromPrevPosition;
                                }

                                expandRoot(candidate, true, 0);
                            }
                            else// current candidate is out of cover range
                            {
                                // A walk outside the cover radius ends once the summed link
                                // lengths reach m_maxTravelOutOfCover (the GPS velocity / 10, e.g.
                                // 300 gives 30).
                                if (travelDistance < LCRepository.m_maxTravelOutOfCover )
                                {
                                    int newTravelDistance = travelDistance;
                                    newTravelDistance += candidate.m_length;
                                    candidate.m_isOnWinnerPath = root.m_isOnWinnerPath;
                                    candidate.m_isOnWinnerRoute = (root.m_isOnWinnerRoute && candidate.m_link.m_linkID == root.m_link.m_nextLink);

                                    int endPointDistanceFromPrevPosition = root.m_distanceFromPrevPosition + root.m_length;
                                    if (root.m_isOnWinnerPath &&
                                        endPointDistanceFromPrevPosition < candidate.m_distanceFromPrevPosition)
                                    {
                                        candidate.m_distanceFromPrevPosition = endPointDistanceFromPrevPosition;
                                    }

                                    expandRoot(candidate, false, newTravelDistance);
                                }
                            }
                            candidate.dispose();
                        }
                    }
                }
            }
        }
    }

    /**
     * Make sure we are not traveling in the wrong direction
     */
    private void checkOppositeDirection()
    {
        boolean isForward = true;
        if (m_winnerCandidate != null)
        {
            int linkId = m_winnerCandidate.m_link.m_linkID;
            int d1 = LCRepository.m_repository.getLinkDistToDest(linkId);
            int d2 = LCRepository.m_repository.getLinkDistToDest(-linkId);
            // The switch is only considered when both directions report a positive distance to
            // destination.
            if (d1 > 0 && d2 > 0)
            {
                // Calculate winner location on link
                TopologyUtil.projectPointOntoLink(  LCRepository.m_projectedGPSPoint[0],
                                                    LCRepository.m_projectedGPSPoint[1],
                                                    m_winnerCandidate.m_segment,
                                                    m_winnerCandidate.m_winnerLineIndex,
                                                    m_winnerCandidate.m_link.m_linkID > 0 ? isForward : false,
                                                    LCRepository.m_tmpResult);
                int distanceOnLink1 = LCRepository.m_tmpResult[2];
                int distanceOnLink2 = m_winnerCandidate.m_length - distanceOnLink1;
                // If more distance remains going forward than going back, the reverse link becomes
                // the winner.
                if ((d1 - distanceOnLink1) > (d2 - distanceOnLink2))
                {
                    CandidateLink oppositeCandidate = LCRepository.getCandidate(-linkId);

                    if (oppositeCandidate == null)
                    {
                        oppositeCandidate = CandidateLink.newInstance(-linkId);
                        if (oppositeCandidate != null)
                        {
                            addRoot(oppositeCandidate);
                        }
                    }

                    if (oppositeCandidate != null)
                    {
                        // The +1 makes the reverse link outrank the current winner. Its azimuth is
                        // turned 180 degrees, e.g. 300 becomes 120.
                        oppositeCandidate.m_probability = m_winnerCandidate.m_probability + 1;
                        oppositeCandidate.m_winnerLineIndex = m_winnerCandidate.m_winnerLineIndex;
                        oppositeCandidate.m_winnerAzimuth = (m_winnerCandidate.m_winnerAzimuth + 180) % 360;
                        if (m_secondaryWinnerCandidate == m_winnerCandidate)
                        {
                            m_secondaryWinnerCandidate = oppositeCandidate;
                            m_winnerCandidate = oppositeCandidate;
                        }
                        else
                        {
                            m_winnerCandidate = oppositeCandidate;
                        }
                    }
                }
            }
        }
    }

    /**
     * Choose most probable position from roots points
     */
    private void chooseBestPosition()
    {
        // With m_lastReliableVelocity 300 and m_deltaTime 1000 this gives 300*1000/10000 + 10 =
        // 40. m_deltaTime is never below 1000.
        LCRepository.m_traveledDistance = ((LCRepository.m_lastReliableVelocity * LCRepository.m_deltaTime) / 10000) + 10;

        m_winnerCandidate = null;
        m_secondaryWinnerCandidate = null;
        // a candidate must exceed this probability to become a winner
        int winnerProb = 1000;
        int secondaryWinnerProb = winnerProb;
        int i;
        CandidateLink candidate;
        int probWithoutBonus;

        // Both arrays must have no null entries up to their last index, because
        // calculateProbability is called without a null check. addRoot and removeRoot keep them
        // packed by moving the last entry into any freed slot.
        for (i = 0; i <= LCRepository.m_lastCandidateRoot; ++i)
        {
            candidate = LCRepository.m_candidateRoots[i];
            candidate.calculateProbability();
            if (candidate.m_probability > winnerProb)
            {
                winnerProb = candidate.m_probability;
                m_winnerCandidate = candidate;
            }
            probWithoutBonus = candidate.m_probability - (candidate.m_isOnWinnerRoute ? LCRepository.m_routePersistenceBonus : 0);
            if (probWithoutBonus > secondaryWinnerProb)
            {
                secondaryWinnerProb = probWithoutBonus;
                m_secondaryWinnerCandidate = candidate;
            }
        }

        for (i = 0; i <= LCRepository.m_lastCandidateLink; ++i)
        {
            candidate = LCRepository.m_candidateLinks[i];
            candidate.calculateProbability();
            if (candidate.m_probability > winnerProb)
            {
                winnerProb = candidate.m_probability;
                m_winnerCandidate = candidate;
            }
            probWithoutBonus = candidate.m_probability - (candidate.m_isOnWinnerRoute ? LCRepository.m_routePersistenceBonus : 0);
            if (probWithoutBonus > secondaryWinnerProb)
            {
                secondaryWinnerProb = probWithoutBonus;
                m_secondaryWinnerCandidate = candidate;
            }
        }
    }

    /**
     * Add a root if it is not a root already
     * And removes the node from existing link list
     * @warning Don't delete root here
     */
    private void addRoot(CandidateLink root)
    {
        int i;
        for (i = 0;
            i <= LCRepository.m_lastCandidateRoot &&
            (LCRepository.m_candidateRoots[i] == null ||
            LCRepository.m_candidateRoots[i].m_link.m_linkID != root.m_link.m_linkID);
            ++i);
        if (i > LCRepository.m_lastCandidateRoot)// Not found
        {
            for (i = 0;
                i <= LCRepository.m_lastCandidateLink &&
                (LCRepository.m_candidateLinks[i] == null ||
                LCRepository.m_candidateLinks[i].m_link.m_linkID != root.m_link.m_linkID);
                ++i);
            if (i <= LCRepository.m_lastCandidateLink)//found -> remove from old position
            {
                // Moving the last link into slot i keeps m_candidateLinks packed. It also changes
                // the scan order, so ties in chooseBestPosition can resolve differently afterward.
                LCRepository.m_candidateLinks[i] = LCRepository.m_candidateLinks[LCRepository.m_lastCandidateLink];
                LCRepository.m_candidateLinks[LCRepository.m_lastCandidateLink] = null;
                --LCRepository.m_lastCandidateLink;
            }

            if (LCRepository.m_lastCandidateRoot+1 >= LCRepository.m_candidateRoots.length)
            {
            }
            ++LCRepository.m_lastCandidateRoot;
		    LCRepository.m_candidateRoots[LCRepository.m_lastCandidateRoot] = root;

            // m_refCount counts root entries; removeRoot decrements it and frees successors only
            // at zero.
            ++root.m_refCount;
        }
    }

    /**
     * Remove root
     */
    private CandidateLink removeRoot(int index)
    {
        CandidateLink ret;
        if (index < 0 || index >= LCRepository.m_candidateRoots.length)
        {
            ret = null;
        }
        else
        {
            ret = LCRepository.m_candidateRoots[index];
            LCRepository.m_candidateRoots[index] = LCRepository.m_candidateRoots[LCRepository.m_lastCandidateRoot];
            LCRepository.m_candidateRoots[LCRepository.m_lastCandidateRoot] = null;
            --LCRepository.m_lastCandidateRoot;

            // Successors are released only when no other root still refers to this candidate.
            // dispose is still called either way.
            --ret.m_refCount;
            // remove all accessible successors when removing a root, that way link objects won't be kept for a long time in memory
            // and we will always get new ones
            if (ret.m_refCount <= 0)
            {
                for (int i = 0; i < ret.m_accessibleSuccessors.length; ++i)
                {
                    if (ret.m_accessibleSuccessors[i] != null)
                    {
                        ret.removeAccessibleSuccessor(i);
                    }
                }
            }
            ret.dispose();
        }
        return ret;
    }

    /**
     * Reset isOnWinnerPath flag on all candidates
     */
    private void resetWinnerPathFlag()
    {
        int i;
        for (i=0; i<=LCRepository.m_lastCandidateRoot; ++i)
        {
            LCRepository.m_candidateRoots[i].m_isOnWinnerPath = false;
            LCRepository.m_candidateRoots[i].m_isOnWinnerRoute = false;
            LCRepository.m_candidateRoots[i].m_distanceFromPrevPosition = Integer.MAX_VALUE;
        }
        for (i=0; i<=LCRepository.m_lastCandidateLink; ++i)
        {
            LCRepository.m_candidateLinks[i].m_isOnWinnerPath = false;
            LCRepository.m_candidateLinks[i].m_isOnWinnerRoute = false;
            LCRepository.m_candidateLinks[i].m_distanceFromPrevPosition = Integer.MAX_VALUE;
        }
    }

    /**
     * Recursively set isOnWinnerPath flag on all accessible successors
     */
    private void setWinnerPathFlag( CandidateLink root,
                                    int distanceFromPrevPosition)
    {
        root.m_isOnWinnerPath = true;
        root.m_distanceFromPrevPosition = distanceFromPrevPosition;
        int endPointDistanceFromPrevPosition = distanceFromPrevPosition + root.m_length;
        for (int i = 0; i < root.m_accessibleSuccessors.length; ++i)
        {
            // We must continue along the route's next link, otherwise roads that enter a junction
            // would always give their successors their winner path
            if (root.m_accessibleSuccessors[i] != null &&
                root.m_accessibleSuccessors[i].m_link.m_linkID == root.m_link.m_nextLink &&
                distanceFromPrevPosition < root.m_accessibleSuccessors[i].m_distanceFromPrevPosition)
            {
                setWinnerPathFlag(root.m_accessibleSuccessors[i], endPointDistanceFromPrevPosition);
            }
        }
    }

    /**
     * Check if any part of segment is in cover radius
     *
     * @param segment Checked segment
     * @return true for in, false for out of cover radius
     */
    private boolean isSegmentInCoverRadius(Segment segment)
    {
        boolean retValue = false;
        for(int i =0;
            retValue == false && i < segment.m_nPoints - 1;
            ++i)
		{
		    if (GeomUtils.pointToLineSqrDistance(   LCRepository.m_projectedGPSPoint[0],
		                                            LCRepository.m_projectedGPSPoint[1],
		                                            segment.m_xPoints[i],
		                                            segment.m_yPoints[i],
		                                            segment.m_xPoints[i+1],
		                                            segment.m_yPoints[i+1]) < 4900)
		    {
		        retValue = true;
		    }
		    else
		    {
                retValue = false;
		    }
		}

        return retValue;
    }

    /**
     * Check if candidate End point is in cover radius
     *
     * @param link Checked link
     * @return true for in, false for out of cover radius
     */
    private boolean isEndPointInCoverRadius(CandidateLink link)
    {
        boolean inRange = true;
        int endPointX;
        int endPointY;
        // A positive id runs along the segment's point order and a negative id runs against it, so
        // the end point is the last or the first point.
        if (link.m_link.m_linkID > 0)
        {
            endPointX = link.m_segment.m_xPoints[link.m_segment.m_nPoints - 1];
            endPointY = link.m_segment.m_yPoints[link.m_segment.m_nPoints - 1];
        }
        else
        {
            endPointX = link.m_segment.m_xPoints[0];
            endPointY = link.m_segment.m_yPoints[0];
        }

        long retValue = GeomUtils.pointToPointSqrDistance( LCRepository.m_projectedGPSPoint[0],
                                                                LCRepository.m_projectedGPSPoint[1],
                                                                endPointX,
                                                                endPointY);
        return retValue < 4900L ? inRange : false;
    }

    private boolean isCloseToMainRoute(int pX, int pY, int maxDist)
    {
        int segId = findClosestSegmentOnRoute(pX, pY, maxDist);
        return segId != 0;
    }

    /**
     * Check if out of corridor/out of origin/out of destination regions
     *
     * @return true for those 3 conditions
     */
    private boolean isOutOfCorridor()
    {
        if (m_winnerCandidate != null)
        {
            // With a winner, being out depends only on whether the link is a full link or the
            // destination link.
            if (m_winnerCandidate.m_link.m_isFullLink == false &&
                !LCRepository.m_repository.isDestinationLink(m_winnerCandidate.m_link.m_linkID))
            {
                return true;
            }
            return false;
        }
        else if (LCRepository.m_isOutOfCorridor) // link may be found by next try
        {
            return true;
        }
        else // in case winner candidate is null try a secondary measure to detect off navigation
        {
            if (isCloseToMainRoute( LCRepository.m_projectedGPSPoint[0],
                                    LCRepository.m_projectedGPSPoint[1],
                                    LCRepository.m_corridorRadius))
            {
                return false;
            }

            // Check origin point
            if (LCRepository.m_originPoint == null)
            {
                // get origin point link id and position on it
                int orgLinkId = LCRepository.m_repository.getOriginLinkID();
                if (LCRepository.m_repository.fillSegment((orgLinkId > 0) ? orgLinkId : -orgLinkId, m_workSegment) == 1)
                {
                    int[] point = TopologyUtil.getPositionFromLinkDistance( m_workSegment,
                                                                            orgLinkId > 0,
                                                                            LCRepository.m_repository.getOriginLinkPosition(),
                                                                            m_resultPoint);
                    if (point != null)
                    {
                        LCRepository.m_originPoint = new int[2];
                        LCRepository.m_originPoint[0] = point[0];
                        LCRepository.m_originPoint[1] = point[1];
                    }
                }
            }

            // Check destination point
            if (LCRepository.m_destinationPoint == null)
            {
                // get destination point link id and position on it
                int destLinkId = LCRepository.m_repository.getDestinationLinkID1();
                if (LCRepository.m_repository.fillSegment(destLinkId, m_workSegment) == 1)
                {
                    int[] point = TopologyUtil.getPositionFromLinkDistance( m_workSegment,
                                                                            destLinkId > 0,
                                                                            LCRepository.m_repository.getDestinationPositionOnLink1(),
                                                                            m_resultPoint);
                    if (point != null)
                    {
                        LCRepository.m_destinationPoint = new int[2];
                        LCRepository.m_destinationPoint[0] = point[0];
                        LCRepository.m_destinationPoint[1] = point[1];
                    }
                }
            }

            long sqrDistFromOrigin = (LCRepository.m_originPoint == null) ?
                                        0 :
                                        GeomUtils.pointToPointSqrDistance(  LCRepository.m_projectedGPSPoint[0],
                                                                            LCRepository.m_projectedGPSPoint[1],
                                                                            LCRepository.m_originPoint[0],
                                                                            LCRepository.m_originPoint[1]);
            long sqrDistFromDestination = (LCRepository.m_destinationPoint == null) ?
                                            0 :
                                            GeomUtils.pointToPointSqrDistance(  LCRepository.m_projectedGPSPoint[0],
                                                                                LCRepository.m_projectedGPSPoint[1],
                                                                                LCRepository.m_destinationPoint[0],
                                                                                LCRepository.m_destinationPoint[1]);

            // Out only when away from both origin and destination. A point that could not be built
            // counts as away. A radius of 200 is compared as 40000 against the squared distance.
            return (
                (LCRepository.m_originPoint == null ||
                sqrDistFromOrigin > (LCRepository.m_originRadius * LCRepository.m_originRadius))
                    &&
                (LCRepository.m_destinationPoint == null ||
                sqrDistFromDestination > (LCRepository.m_destinationRadius * LCRepository.m_destinationRadius))
                );
        }
    }

    /**
     * Set the squared error range
     */
    private void determineErrorRange() {
        LCRepository.m_sqrErrorRange = 4900;
    }

    /**
     * Check whether the vehicle is still near the start of the route
     */
    private void detectStartOfRoute() {
        if (LCRepository.m_isStartOfRoute) {
            long sqrDistanceFromStartOfRoute =
                GeomUtils.pointToPointSqrDistance(  LCRepository.m_projectedGPSPoint[0],
                                                    LCRepository.m_projectedGPSPoint[1],
                                                    LCRepository.m_originGPSPoint[0],
                                                    LCRepository.m_originGPSPoint[1]);

            // check if we are still within 100 meters of the start
            // and are not traveling fast
            LCRepository.m_isStartOfRoute = ( ( m_prevResult == null || m_prevResult.m_status != 1 ) && 
            								  sqrDistanceFromStartOfRoute < 10000L &&
                                              LCRepository.m_lastReliableVelocity < 150);
        }
    }

    /**
     * Discriminate between on and off road
     */
    private void detectOffRoad()
    {
        if (m_winnerCandidate != null && LCRepository.m_isStartOfRoute)
        {
            int headingProbThreshold = 9500;
            int distProbThreshold = 6000;
            int distProbNoHeadingThreshold = 8000;
            int headingProb = 0;
            int distanceProb = 0;
            int angleDiff;
            int sqrDistance;

            if (LCRepository.m_lastReliableHeading > -1)
            {
                angleDiff = GeomUtils.absAngleDiff( m_winnerCandidate.m_winnerAzimuth, LCRepository.m_lastReliableHeading);
                headingProb = m_winnerCandidate.calculateHeadingProbability(angleDiff);
            }
            sqrDistance = GeomUtils.pointToLineSqrDistance( LCRepository.m_projectedGPSPoint[0],
                                                            LCRepository.m_projectedGPSPoint[1],
                                                            m_winnerCandidate.m_segment.m_xPoints[m_winnerCandidate.m_winnerLineIndex],
                                                            m_winnerCandidate.m_segment.m_yPoints[m_winnerCandidate.m_winnerLineIndex],
                                                            m_winnerCandidate.m_segment.m_xPoints[m_winnerCandidate.m_winnerLineIndex + 1],
                                                            m_winnerCandidate.m_segment.m_yPoints[m_winnerCandidate.m_winnerLineIndex + 1]);

            distanceProb = m_winnerCandidate.calculateDistanceProbability(sqrDistance);

            // With no reliable heading, headingProb stays 0, so only distanceProb above 8000 keeps
            // the winner. With distanceProb 7000 and headingProb 9600 the winner is kept.
            if( (headingProb <= headingProbThreshold || distanceProb <= distProbThreshold) &&
                distanceProb <= distProbNoHeadingThreshold )
            {
                m_winnerCandidate = null;
            }
        }
    }

    /**
     * Put bonus on current openRoute existence propability
     */
    private void updatePathPersistenceBonus()
    {
        if (m_winnerCandidate != null)
        {
            if (LCRepository.m_isPedestrian)
            {
                LCRepository.m_routePersistenceCount = 10; //this is to enforce that we always stick to the base roads in pedestrian mode
            }
            else if (m_winnerCandidate.m_isOnWinnerRoute)
            {
                // If the winner is the same with and without the route bonus, the route is winning
                // on its own and the count rises toward 10. If the bonus alone made it win, the
                // count falls toward 0.
                if (m_winnerCandidate == m_secondaryWinnerCandidate)
                {
                    if (LCRepository.m_routePersistenceCount < 10)
                    {
                        ++LCRepository.m_routePersistenceCount;
                    }
                }
                else if (LCRepository.m_routePersistenceCount > 0)
                {
                    --LCRepository.m_routePersistenceCount;
                }
            }
            else
            {
                LCRepository.m_routePersistenceCount = 5;
            }
            // The count runs from 0 to 10, so this is
            // count*1000*ROUTE_PERSISTENT_BONUS_WEIGHT/100. Count 5 gives
            // 5000*ROUTE_PERSISTENT_BONUS_WEIGHT/100.
            LCRepository.m_routePersistenceBonus = ((LCRepository.m_routePersistenceCount * 10000) / 10) * LCRepository.ROUTE_PERSISTENT_BONUS_WEIGHT / 100;
        }
    }

	/**
	 * Keep the winner on the previous winner or on the route when passing a junction
	 */
	private void detectAndHandleJunction()
	{
		if (m_winnerCandidate != null &&
			m_prevWinnerCandidate != null &&
			m_prevWinnerCandidate.m_link.m_isFullLink &&
			m_winnerCandidate != m_prevWinnerCandidate)
		{
            // 25 is measured back from the previous winner's end. The end-point probability check
            // decides whether to stay on the previous link rather than jump to a new winner.
            if (m_prevResult.m_distanceOnLink > (m_prevWinnerCandidate.m_length - 25) &&
                m_prevWinnerCandidate.considerEndPointProbability() &&
                m_prevWinnerCandidate.m_probability > m_winnerCandidate.m_probability)
            {
                m_winnerCandidate = m_prevWinnerCandidate;
            }
            else
            {
                // Detect if we enter a successor link of the prev winner
                // or if we are at the end of the winner, what's the successor
                CandidateLink routeSuccessor = null;
                boolean isSwitchToSuccessorOccured = false;
                for (int i = 0; i < m_prevWinnerCandidate.m_accessibleSuccessors.length; ++i)
                {
                    if (m_prevWinnerCandidate.m_accessibleSuccessors[i] != null)
                    {
                        if (m_prevWinnerCandidate.m_accessibleSuccessors[i] == m_winnerCandidate)
                        {
                            isSwitchToSuccessorOccured = true;
                        }
                        if (m_prevWinnerCandidate.m_accessibleSuccessors[i].m_link.m_linkID ==
                                m_prevWinnerCandidate.m_link.m_nextLink)
                        {
                            routeSuccessor = m_prevWinnerCandidate.m_accessibleSuccessors[i];
                        }
                    }
                }
                if (routeSuccessor != null && routeSuccessor != m_winnerCandidate)
                {
                    CandidateLink routeCandidate;
                    if (isSwitchToSuccessorOccured)
                    {
                        m_prevWinnerCandidate.considerEndPointProbability(routeSuccessor);
                        routeCandidate = (m_prevWinnerCandidate.m_probability > routeSuccessor.m_probability) ? m_prevWinnerCandidate : routeSuccessor;
                        // The 500 margin lets a route candidate win even when it is up to 500
                        // below the raw winner.
                        if ((routeCandidate.m_probability + 500) > m_winnerCandidate.m_probability)
                        {
                            m_winnerCandidate = routeCandidate;
                        }
                    }
                    else if (m_prevResult.m_distanceOnLink > (m_prevWinnerCandidate.m_length - 25))
                    {
                        if (m_prevWinnerCandidate.considerEndPointProbability(routeSuccessor) &&
                            m_prevWinnerCandidate.m_probability > m_winnerCandidate.m_probability)
                        {
                            m_winnerCandidate = m_prevWinnerCandidate;
                        }
                        else
                        {
                            routeCandidate = routeSuccessor;
                            // Consider routeSuccessorSuccessor
                            CandidateLink nextRouteCandidate = LCRepository.getCandidate(routeSuccessor.m_link.m_nextLink);
                            // This walks ahead along the route's m_nextLink chain until one link
                            // wins or getCandidate returns null.
                            while (routeCandidate != null)
                            {
                                if ((routeCandidate.m_probability + 500) > m_winnerCandidate.m_probability)
                                {
                                    m_winnerCandidate = routeCandidate;
                                    routeCandidate = null;
                                }
                                else
                                {
                                    if (nextRouteCandidate != null &&
                                        routeCandidate.considerEndPointProbability(nextRouteCandidate) &&
                                        routeCandidate.m_probability > m_winnerCandidate.m_probability)
                                    {
                                        m_winnerCandidate = routeCandidate;
                                        routeCandidate = null;
                                    }
                                    else
                                    {
                                        routeCandidate = nextRouteCandidate;
                                        if (nextRouteCandidate != null)
                                        {
                                            nextRouteCandidate = LCRepository.getCandidate(nextRouteCandidate.m_link.m_nextLink);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
		}
	}

    /**
     * Use velocity to predict positions when no gps data
     *
     * @param lcResult outLcResult to eventually output
     * @return true for succeeded, false otherwise
     */
    private boolean predictNextPosition(LCResult lcResult, boolean delayMotionPredictionInJunc)
    {
        boolean ret;

        // For pedestrian mode, the last winner is considered to be the new position
        if (LCRepository.m_isPedestrian &&
            m_prevWinnerCandidate != null &&
            m_prevResult != null &&
            m_prevResult.m_status != 6 &&
            m_prevResult.m_status != 7 &&
            m_prevResult.m_status != 3 &&
            m_prevResult.m_status != 5 )
        {
            //TODO check if the previous candidate has a successor junction, assign an appropriate distance
        	lcResult.copy(m_prevResult);
        	// Pedestrians are never moved by prediction; the previous matched result is repeated
        	// with status 4 and velocity 0.
        	lcResult.m_status = 4;
        	lcResult.m_velocity = 0;
            // just for coloring, velocity is only used for UI
            m_winnerCandidate = m_prevWinnerCandidate;
            ret = true;
        }
        else //LC mode
	    if (m_prevWinnerCandidate != null &&
	        LCRepository.m_lastReliableVelocity >= 0 &&
            m_prevWinnerCandidate.m_link.m_isFullLink &&
            LCRepository.m_numConsecutiveNullPackets <= 20)
	    {
            // The counters reset only at the start of a gap in valid fixes. While the previous
            // result was already a prediction (4 or 6) they keep counting.
            if (m_prevResult.m_status != 4 &&
                m_prevResult.m_status != 6)
            {
                LCRepository.m_passedJunctions = 0;
                LCRepository.m_predictionTimeElapsed = 0;
                LCRepository.m_isEndOfTunnelReached = false;
                LCRepository.m_isInTunnel =
                    (m_prevWinnerCandidate.m_segment.m_visualType == 1);
                LCRepository.m_junctionDelayCount = 0;
            }
	    	
	    	
	        // In a tunnel the junction limit is ignored; prediction ends instead when the next
	        // link is no longer a tunnel (visualType 1).
	        if ((LCRepository.m_passedJunctions < 10 &&
                 LCRepository.m_predictionTimeElapsed < Long.MAX_VALUE) ||
                LCRepository.m_isInTunnel)
	        {
                // Once prediction has reached its end, keep the previous
                // position until the gps status becomes valid.
                if (LCRepository.m_isEndOfTunnelReached)
                {
                	lcResult.copy(m_prevResult);
            		lcResult.m_status = 4;
            		lcResult.m_velocity = 0;
                    m_winnerCandidate = m_prevWinnerCandidate; // just for coloring, velocity is only used for UI
                    ret = true;
                }
                else
                {
                    LCRepository.m_predictionTimeElapsed += LCRepository.m_deltaTime;
                    CandidateLink currCandidate = m_prevWinnerCandidate;
                    int currLineIndex = m_prevWinnerCandidate.m_winnerLineIndex;

                    int lineLength =    GeomUtils.pointToPointDistance(currCandidate.m_segment.m_xPoints[currLineIndex],
                                                                            currCandidate.m_segment.m_yPoints[currLineIndex],
                                                                            currCandidate.m_segment.m_xPoints[currLineIndex + 1],
                                                                            currCandidate.m_segment.m_yPoints[currLineIndex + 1]);
                    // With m_lastReliableVelocity 300 and m_deltaTime 1000 the prediction advances
                    // 300*1000/10000 = 30.
                    int travelDistance = ((LCRepository.m_lastReliableVelocity * LCRepository.m_deltaTime) / 10000);
                    int prevDistanceOnLine;
                    if (currCandidate.m_link.m_linkID > 0)
                    {
                        prevDistanceOnLine = GeomUtils.pointToPointDistance(m_prevResult.m_xPosition, m_prevResult.m_yPosition,
                                                                                currCandidate.m_segment.m_xPoints[currLineIndex],
                                                                                currCandidate.m_segment.m_yPoints[currLineIndex]);
                    }
                    else
                    {
                        prevDistanceOnLine =    GeomUtils.pointToPointDistance(m_prevResult.m_xPosition,
                                                                                m_prevResult.m_yPosition,
                                                                                currCandidate.m_segment.m_xPoints[currLineIndex + 1],
                                                                                currCandidate.m_segment.m_yPoints[currLineIndex + 1]);
                    }
                    // Adding the distance already covered on the current line lets the loop below
                    // measure from the line's start point.
                    travelDistance += prevDistanceOnLine;
                    int distanceOnLink = m_prevResult.m_distanceOnLink - prevDistanceOnLine;
                    boolean stopPrediction = false;
                    while (travelDistance > lineLength && !stopPrediction)
                    {
                        travelDistance -= lineLength;
                        distanceOnLink += lineLength;
                        boolean moveToNextLink = false;
                        if (currCandidate.m_link.m_linkID > 0)
                        {
                            if (currLineIndex < (currCandidate.m_segment.m_nPoints - 2))
                            {
                                ++currLineIndex;
                            }
                            else
                            {
                                moveToNextLink = true;
                            }
                        }
                        else
                        {
                            if (currLineIndex > 0)
                            {
                                --currLineIndex;
                            }
                            else
                            {
                                moveToNextLink = true;
                            }
                        }

                        if (moveToNextLink)
                        {
                            if (shouldCountJunctionInMotionPredict(lcResult) && delayMotionPredictionInJunc)
                            {
                                ++LCRepository.m_junctionDelayCount;
                                // Up to 2 junction arrivals in a row hold the previous position.
                                // On the third the junction is entered and counted.
                                if (LCRepository.m_junctionDelayCount <= 2)
                                {
                                    // Don't enter the junction yet, keep the previous position for a few cycles
                                	lcResult.copy(m_prevResult);
 		                            lcResult.m_status = 4;
 		                            lcResult.m_velocity = 0;
                                    m_winnerCandidate = m_prevWinnerCandidate; // just for coloring, velocity is only used for UI
                                    // Rewinding both packet times by m_deltaTime makes the next
                                    // calculateDeltaTime, which uses m_lcGpsPacket as the previous
                                    // packet, span the held cycle as well. The next prediction
                                    // then advances the full distance that was skipped.
                                    LCRepository.m_lcGpsPacket.m_time -= LCRepository.m_deltaTime;
                                    LCRepository.m_lcGpsPacket.m_creationTime -= LCRepository.m_deltaTime;
                                    return true;
                                }
                                LCRepository.m_junctionDelayCount = 0;
                                ++LCRepository.m_passedJunctions;
                        	}

                            // After 10 counted junctions outside a tunnel, prediction stops. The
                            // position then stays at the link end until a valid fix arrives.
                            if (LCRepository.m_passedJunctions >= 10 &&
                                LCRepository.m_isInTunnel == false)
                            {
                                // Too many junctions passed without gps
                                stopPrediction = true;
                                LCRepository.m_isEndOfTunnelReached = true;
                            }
                            else
                            {
	                            int i;
	                            for (i = 0;
	                                i < currCandidate.m_accessibleSuccessors.length &&
	                                (currCandidate.m_accessibleSuccessors[i] == null ||
	                                currCandidate.m_accessibleSuccessors[i].m_link.m_linkID != currCandidate.m_link.m_nextLink);
	                                ++i);
	                            CandidateLink candidate;
	                            if (i < currCandidate.m_accessibleSuccessors.length)
	                            {
	                                candidate = currCandidate.m_accessibleSuccessors[i];
	                            }
	                            else
	                            {
	                                candidate = LCRepository.getCandidate(currCandidate.m_link.m_nextLink);
	                                if (candidate == null)
	                                {
	                                    candidate = CandidateLink.newInstance(currCandidate.m_link.m_nextLink);
	                                    // Dont stop here on the destination link because we keep
	                                    // blind predicting even if we approach the destination.
	                                    boolean isDest = LCRepository.m_repository.isDestinationLink(currCandidate.m_link.m_linkID);
                                        // A missing successor ends prediction with
                                        // not-enough-data, except past the destination link, where
                                        // prediction goes on on the current candidate.
                                        if (candidate == null)
                                        {
                                            if (!isDest)
                                            {
	                                            m_haveEnoughData = false;
        	                                    return false;
                                            }
                                        }
                                        else
                                        {
                                            currCandidate.addAccessibleSuccessor(candidate, true);
                                        }
	                                }
	                                else
	                                {
	                                    currCandidate.addAccessibleSuccessor(candidate, false);
	                                }
	                            }

	                            if (LCRepository.m_isInTunnel &&
	                                candidate != null &&
	                                candidate.m_segment.m_visualType != 1)
	                            {
                                    // Stop prediction here if tunnel ends.
	                                stopPrediction = true;
	                                LCRepository.m_isEndOfTunnelReached = true;
	                            }
	                            else
	                            {
	                                if (candidate != null)
	                                    currCandidate = candidate;
	
	                                if (currCandidate.m_link.m_linkID > 0)
	                                {
	                                    currLineIndex = 0;
	                                }
	                                else
	                                {
	                                    // A negative id traverses points backward, so prediction
	                                    // starts on the last line, at index m_nPoints - 2, and
	                                    // steps down.
	                                    currLineIndex = currCandidate.m_segment.m_nPoints - 2;
	                                }
	                                distanceOnLink = 0;
                                }
                            }
                        }
                        lineLength = GeomUtils.pointToPointDistance(currCandidate.m_segment.m_xPoints[currLineIndex],
                                                                    currCandidate.m_segment.m_yPoints[currLineIndex],
                                                                    currCandidate.m_segment.m_xPoints[currLineIndex + 1],
                                                                    currCandidate.m_segment.m_yPoints[currLineIndex + 1]);
                    }
                    m_winnerCandidate = currCandidate;
                    m_winnerCandidate.m_winnerLineIndex = currLineIndex;
                    lcResult.m_status = 4;
                    lcResult.m_linkID = m_winnerCandidate.m_link.m_linkID;
                    lcResult.m_isOnCurrentRoute = true;

                    if (!stopPrediction)
                    {
                        lcResult.m_distanceOnLink = travelDistance + distanceOnLink;

                        int x1 = currCandidate.m_segment.m_xPoints[currLineIndex];
                        int y1 = currCandidate.m_segment.m_yPoints[currLineIndex];
                        int x2 = currCandidate.m_segment.m_xPoints[currLineIndex + 1];
                        int y2 = currCandidate.m_segment.m_yPoints[currLineIndex + 1];
                        // The ratio is scaled by 10000. For 15 along a 60-long line it is 2500, so
                        // the position lands a quarter of the way from the start point.
                        int ratio = (travelDistance * 10000) / lineLength;
                        if (m_winnerCandidate.m_link.m_linkID > 0)
                        {
                            lcResult.m_heading =    GeomUtils.calculateAzimuth(x1, y1, x2, y2);
                            lcResult.m_xPosition = (((x2 - x1) * ratio) / 10000) + x1;
                            lcResult.m_yPosition = (((y2 - y1) * ratio) / 10000) + y1;
                        }
                        else
                        {
                            lcResult.m_heading =    GeomUtils.calculateAzimuth(x2, y2, x1, y1);
                            lcResult.m_xPosition = (((x1 - x2) * ratio) / 10000) + x2;
                            lcResult.m_yPosition = (((y1 - y2) * ratio) / 10000) + y2;
                        }
                        lcResult.m_velocity = LCRepository.m_lastReliableVelocity;
                    }
                    else
                    {
                        // When prediction stops, the position is pinned to the link end in the
                        // travel direction with velocity 0.
                        lcResult.m_distanceOnLink = currCandidate.m_length;
                        if (m_winnerCandidate.m_link.m_linkID > 0)
                        {
                            currLineIndex = currCandidate.m_segment.m_nPoints - 2;
                            lcResult.m_heading =    GeomUtils.calculateAzimuth( currCandidate.m_segment.m_xPoints[currLineIndex],
                                                                                    currCandidate.m_segment.m_yPoints[currLineIndex],
                                                                                    currCandidate.m_segment.m_xPoints[currLineIndex + 1],
                                                                                    currCandidate.m_segment.m_yPoints[currLineIndex + 1]);
                            lcResult.m_xPosition = currCandidate.m_segment.m_xPoints[currLineIndex + 1];
                            lcResult.m_yPosition = currCandidate.m_segment.m_yPoints[currLineIndex + 1];
                        }
                        else
                        {
                            lcResult.m_heading =    GeomUtils.calculateAzimuth( currCandidate.m_segment.m_xPoints[1],
                                                                                    currCandidate.m_segment.m_yPoints[1],
                                                                                    currCandidate.m_segment.m_xPoints[0],
                                                                                    currCandidate.m_segment.m_yPoints[0]);
                            lcResult.m_xPosition = currCandidate.m_segment.m_xPoints[0];
                            lcResult.m_yPosition = currCandidate.m_segment.m_yPoints[0];
                        }
                        lcResult.m_velocity = 0;
                    }


                    ret = true;
                }
	        }
	        else
	        {
	            ret = false;
	        }
	
		} //endof LC mode
		else
        {
            ret = false;
        }

        return ret;
    }

    /**
     * Decides if the given lcCresult is a junction that we acount for junction drop
     *
     * @param lcResult LcResult object we want to decide upon
     * @return true if we want to count this junction, false if we don't
     */
    private boolean shouldCountJunctionInMotionPredict(LCResult lcResult)
    {
        boolean shouldCountJunc = true;
        int numSuccTunnels = 0;
        if ((LCRepository.m_repository.fillSegment(lcResult.m_linkID, m_workSegment) == 1) &&
            m_workSegment.m_visualType == 1)
        {
            if( (LCRepository.m_repository.fillLink(lcResult.m_linkID, m_workLink) == 1) )
            {
                for (int i = 0; i < m_workLink.m_numSuccessors; ++i)
                {
                    if ((LCRepository.m_repository.fillSegment( m_workLink.m_successors[i],
                                                                m_workSegment) == 1) &&
                        m_workSegment.m_visualType == 1)
                    {
                        ++numSuccTunnels;
                    }
                }

                // A junction counts unless the current link is a tunnel and exactly two of its
                // successors are tunnels. The loop reuses m_workSegment, overwriting the current
                // link's segment.
                if (numSuccTunnels == 2)
                {
                    // Juntion that connect two tunnels
                    shouldCountJunc = false;
                }
            }
        }
        return shouldCountJunc;
    }

    /**
     * Calculate distances and times estimating
     *
     * @param lcResult LCResult object to fill
     */
    private void calculateExtraInformation(LCResult lcResult) {
        if (lcResult.m_status == 1 ||
            lcResult.m_status == 4) {
            // m_winnerCandidate is non-null here: status 1 is set only with a winner, and every
            // path that sets status 4 sets a winner first.
            if (LCRepository.m_repository.isDestinationLink(m_winnerCandidate.m_link.m_linkID)) {
                lcResult.m_distanceToDestination = m_winnerCandidate.m_link.m_distanceToDestination - lcResult.m_distanceOnLink;
                int dist = m_winnerCandidate.m_link.m_distanceToDestination;
                if (dist != 0) {
                    // Time is scaled by the remaining share of the link. Distance 400, time 60 and
                    // distanceOnLink 100 give 300 left and 60*300/400 = 45.
                    lcResult.m_timeToDestination = (m_winnerCandidate.m_link.m_timeToDestination * lcResult.m_distanceToDestination) / dist;
                }
            } else if (m_winnerCandidate.m_link.m_isFullLink) {
                lcResult.m_distanceToDestination = m_winnerCandidate.m_link.m_distanceToDestination - lcResult.m_distanceOnLink;
                if (LCRepository.m_repository.fillLink(m_winnerCandidate.m_link.m_nextLink, m_workLink) == 1) {
                    // Time is interpolated between this link's and the next link's time to
                    // destination. 120 and 90 on a 200-long link at distanceOnLink 50 give 120 -
                    // 30*50/200 = 113.
                    lcResult.m_timeToDestination = m_winnerCandidate.m_link.m_timeToDestination -
                        (m_winnerCandidate.m_link.m_timeToDestination - m_workLink.m_timeToDestination) * lcResult.m_distanceOnLink / m_winnerCandidate.m_length;
                }
                else {
                    lcResult.m_timeToDestination = m_winnerCandidate.m_link.m_timeToDestination;
                }
            }
        }
        else if (lcResult.m_status == 3 ||
                  lcResult.m_status == 2) {
            // calculate heading, distance and link to closest point on route
            LCRepository.m_repository.fillSegment(LCRepository.m_closestRouteLinkID, m_workSegment);
            int[] closestPoint = TopologyUtil.getPositionFromLinkDistance(  m_workSegment,
                                                                            LCRepository.m_closestRouteLinkID > 0,
                                                                            LCRepository.m_distOnClosestRouteLink + 50,// todo: improve closestroutesegid
                                                                            m_resultPoint);
            if (m_winnerCandidate == null) {
                lcResult.m_headingToCorridor =
                    GeomUtils.calculateAzimuth( LCRepository.m_projectedGPSPoint[0],
                                                LCRepository.m_projectedGPSPoint[1],
                                                closestPoint[0],
                                                closestPoint[1]);
            }
            else {
                lcResult.m_headingToCorridor =
                    GeomUtils.calculateAzimuth( lcResult.m_xPosition,
                                                lcResult.m_yPosition,
                                                closestPoint[0],
                                                closestPoint[1]);
            }
            lcResult.m_distanceToCorridor =
                GeomUtils.pointToPointDistance( LCRepository.m_projectedGPSPoint[0],
                                                LCRepository.m_projectedGPSPoint[1],
                                                closestPoint[0],
                                                closestPoint[1]);
            lcResult.m_entryLinkID = LCRepository.m_closestEntryLinkID;
            // Check for positive/negative link id nature
            lcResult.m_closestRouteSegID =
                (  LCRepository.m_closestRouteLinkID > 0) ?
                LCRepository.m_closestRouteLinkID :
                -LCRepository.m_closestRouteLinkID;
        }
    }

    /**
     * Calculate closest point on route and its distance from projected GPS position
     *
     * @return true if success, false if failed
     */
    private boolean calculateEntryLink()
    {
        boolean success = false;
        // The first search uses the largest of the three radii around the GPS point. Later
        // searches look within 100 of the stored closest point. doLClogicForValidGPS clears the
        // flag once a normal in-corridor winner exists.
        if (!LCRepository.m_isClosestEntryLinkCalculated)
        {
            int searchRadius = Math.max(LCRepository.m_corridorRadius,
                                        Math.max(   LCRepository.m_originRadius,
                                                    LCRepository.m_destinationRadius));
            // find closest point on route
            if (findClosestPointOnRoute(LCRepository.m_projectedGPSPoint[0],
                                        LCRepository.m_projectedGPSPoint[1],
                                        searchRadius) == true)
            {
                LCRepository.m_isClosestEntryLinkCalculated = true;
            }
            else
            {
                return success;
            }
        }
        else if (findClosestPointOnRoute(   LCRepository.m_closestPointOnRoute[0],
                                            LCRepository.m_closestPointOnRoute[1],
                                            100) == false)
        {
            return success;
        }

        success = true;
        return success;
    }

    /**
     * Add to clip and check score to find closest segment to route
     *
     * @return closest segment id within the radius, 0 if none
     */
    private int findClosestSegmentOnRoute(int centerX, int centerY, int radius)
    {
        int i;
        int closestSegID = 0;
        LCRepository.m_clip.setClipLimits(  centerX - radius,
                                              centerY - radius,
                                              centerX + radius,
                                              centerY + radius);
        LCRepository.m_clip.setParameters(1, 2);
        LCRepository.m_repository.findSegments(LCRepository.m_clip);

        int closestDistanceSqr = Integer.MAX_VALUE;
        int radiusSqr = radius * radius;
        for (i = 0; i < LCRepository.m_clip.m_objCount; ++i)
        {
            // keep the closest segment within the radius
            if (LCRepository.m_clip.m_flags[i] < radiusSqr &&
                closestDistanceSqr > LCRepository.m_clip.m_flags[i])
            {
                closestDistanceSqr = LCRepository.m_clip.m_flags[i];
                closestSegID = LCRepository.m_clip.m_obj[i];
            }
        }

        return closestSegID;
 	}
    /**
     * Add to clip and check score to find closest point on route
     *
     * @return true if success, false if failed
     */
    private boolean findClosestPointOnRoute(int centerX, int centerY, int radius)
    {
        boolean success = true;
        int closestSegID = findClosestSegmentOnRoute(centerX, centerY, radius);
        // if nothing was found use the origin link
        if (closestSegID == 0 && LCRepository.m_repository.hasFullRoute())
        {
            // entry link is the origin link of the route
            int orgLinkId = LCRepository.m_repository.getOriginLinkID();
            closestSegID = (orgLinkId > 0) ? orgLinkId : -orgLinkId;
        }

        if (LCRepository.m_repository.fillLink(closestSegID, m_workLink) == 1)
        {
            // positive linkID for a full link and negative otherwise
            if (m_workLink.m_isFullLink)
            {
                // The sign of m_closestRouteLinkID records whether the link is full: positive for
                // full, negative otherwise.
                LCRepository.m_closestRouteLinkID = closestSegID;
            }
            else
            {
                LCRepository.m_closestRouteLinkID = -closestSegID;
            }
            // saving the closest point projection
            LCRepository.m_repository.fillSegment(closestSegID, m_workSegment);
            TopologyUtil.projectPointOntoLink(  LCRepository.m_projectedGPSPoint[0],
                                                LCRepository.m_projectedGPSPoint[1],
                                                m_workSegment,
                                                true,
                                                LCRepository.m_tmpResult);
            LCRepository.m_closestPointOnRoute[0] = LCRepository.m_tmpResult[0];
            LCRepository.m_closestPointOnRoute[1] = LCRepository.m_tmpResult[1];

            // for negative links save the distance from the other end of the segment
            if (LCRepository.m_closestRouteLinkID > 0)
            {
                LCRepository.m_distOnClosestRouteLink = LCRepository.m_tmpResult[2];
            }
            else
            {
                // For a negative id the distance is taken from the other end of the segment.
                LCRepository.m_distOnClosestRouteLink =
                    LCRepository.m_repository.calcSegmentLength(m_workSegment.m_rID) - LCRepository.m_tmpResult[2];
            }
        }
        else
        {
            success = false;
        }

        return success;
    }

    @Override
    public void resetGPSdata()
    {
        // This clears GPS history first and then every candidate, so no candidate refers to
        // dropped data.
        LCRepository.resetGPSdata();
        LCRepository.clearAllCandidates();
        LCRepository.clearAll();
    }
}
