package bradavik.gps;

import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.TopologyUtil;

import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dev.infra.gps.IGPSReader;

/** IGPSReader implementation for Demo GPS, that uses the route info from the
 *  repository and generates a GPS packet at most once per second when asked for data.
 *  
 *  initRoute()  ->  starts the simulation at the origin of the route.
 *  cancelRoute()  ->  stops advancing along the route.
 */
public class DemoGPSReader implements IGPSReader, Runnable {

    // ------------------------------------------------------------
    // Attributes 
    // ------------------------------------------------------------
    public  static int s_demoSpeedLevel = 200;
    /**
     * This flag is static, so setting it freezes every DemoGPSReader instance at once. It is
     * checked before the one-second throttle.
     */
    public  static boolean s_freezeGps = false;

    private boolean   m_hadRoute           = false;
    private boolean   m_hasActiveRoute     = false;
    private boolean   m_hasCreatedFirstPacket = false;
    private int       m_packetCount        = 0;
    /**
     * -1 means no packet has been timed yet. The first throttle check always passes, and
     * createNewPacket replaces the -1 with the first timestamp.
     */
    private long      m_packetCreationTime = -1;
    private int       m_lastLinkID         = 0;
    private int       m_lastSpeed          = -1;
    private int       m_lastDistToDest     = -1;
    private boolean   m_onDestination      = false;
    
    private GPSPacket   m_lastGpsPacket   = new GPSPacket();

    private Link        m_currWorkLink   = new Link();
    private Link        m_nextWorkLink   = new Link();
    private Segment     m_workSegment    = new Segment();
    private int[]       m_resultPoint    = new int[3]; // used for various purposes

    private IRepository  m_repository      = null;
    private TopologyUtil m_topoUtil        = null;

    // ------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------
    public DemoGPSReader(IRepository repository, TopologyUtil topoUtil) 
    {
        m_repository = repository;
        m_topoUtil   = topoUtil;
       
        // m_time counts simulated milliseconds and accumulates across packets, so it starts from
        // zero here.
        m_lastGpsPacket.m_time = 0;
        m_lastGpsPacket.m_source = 3;
    }

    public int getPacketCount() 
    {
        // Asking only for the count still moves the simulation forward, because it runs the same
        // throttled generation path.
        return packetCreateIfNeedFillIfGiven(null);
    }

    public int getGPSData(GPSPacket packet) 
    {
        return packetCreateIfNeedFillIfGiven(packet);
    }

    private int packetCreateIfNeedFillIfGiven(GPSPacket packet) 
    {
        // Calls made within one second of the last generated packet return the same count and data
        // unchanged.
        long timeStamp = System.currentTimeMillis();

        // If freeze option (for testing) is set, lets start staying in place
        if(s_freezeGps == true) {
            updateStandingLastPacket(timeStamp);
        }
        // Otherwise, generate packet only if more than 1 second has passed
        else if ((timeStamp - m_packetCreationTime) >= 1000) {
            generateGPS(timeStamp);
        }

        // Fill (returned) packet if given

        if(packet != null) {
            // The packet is filled from the m_lastGpsPacket.
            // If the last packet is not valid, only its status is passed on.
            if (m_lastGpsPacket.m_status != 1) {
                // Only the status is copied for a packet that is not valid, so the caller's
                // position, speed and heading keep whatever values they held.
                packet.m_status = m_lastGpsPacket.m_status;
            }
            else {
                packet.fillData(m_lastGpsPacket);
            }
        }
        
        return m_packetCount;
    }

    private void generateGPS(long timeStamp) 
    {
        // Until a route has ever been started, each generation reports status 5 and resets the
        // count to 0, so the count never grows.
        if (!m_hadRoute) {
            m_lastGpsPacket.m_status = 5;
            m_packetCount = 0;
        }
        // ROUTE. Condition for routed-demo GPS 
        else if (!m_hasActiveRoute) {
            // Case: had a route and now cancelled. Start staying in place at last location.
            updateStandingLastPacket(timeStamp);
        }
        else if (!m_hasCreatedFirstPacket) {
            // Case: had a route and simulation just started. Create first packet at beginning of route.
            createFirstPacket(timeStamp);
        }            
        // ROUTE-DEMO Condition for routed-demo GPS
        else if (m_onDestination) {
            // Case: we got to the end of route. Start staying in place at last location.
            updateStandingLastPacket(timeStamp); 
        }
        else {
            // General case: in the middle of route - run-it
            createGpsPacketByTimeStamp(timeStamp);
        }
    }

    /** Returns if a new route has been inited  successfully.
     */
    public boolean initRoute() 
    {
        // These are cleared first, so a failed initialisation leaves no active route behind.
        m_hasActiveRoute      = false;
        m_hasCreatedFirstPacket = false;
        
        // Note the origin of the route and, if it is valid, start the simulation from it.
        int originLinkID   = m_repository.getOriginLinkID();
        int originPositionOnLink = m_repository.getOriginLinkPosition();

        // A link ID of 0 means there is no origin link. The position on the link must not be
        // negative.
        if (originLinkID != 0 && originPositionOnLink >= 0) {
            m_hadRoute         = true;
            m_hasActiveRoute   = true;
            // If this first packet fails, m_hasActiveRoute stays true and the method still returns
            // true. generateGPS then retries createFirstPacket on each later generation.
            createFirstPacket(System.currentTimeMillis());
        }
        
        // if there is no valid route origin - report error
        if (!m_hasActiveRoute) {
            modifyStateOfPrevPacket(System.currentTimeMillis(), 6);
        }

        return m_hasActiveRoute;
    }

    /** Cancels the current route.
     */
    public void cancelRoute() {
        // No further route handling, no more packet creation
        m_hasActiveRoute      = false;
        m_hasCreatedFirstPacket = false;
    }

    public void stop() {
        // Do nothing. Should never really stop.
    }

    public void start(int priority) {
        // Do nothing, always running.
    }

    public void destroy() {
        // Do nothing, can be started again
    }

    public void run() {
        // Do nothing. No internal thread.
    }

    public int getStatus()  {
        // Best we can do, needed by the IGPSReader interface. For all
        // intens and purposes this implementation is "always running".
        return 1;
    }

    public void suspend(boolean suspend)  {
        // Do nothing. Can always be suspended.
    }

    private void createFirstPacket(long timeStamp) 
    {
        // Something will prevent from creating first packet of route - repeat the no-route situation
         m_hasCreatedFirstPacket = false;

        // Create a packet at the origin position on the origin link of the route.
        int linkID = m_repository.getOriginLinkID();
        int  status = m_repository.fillLink(linkID, m_currWorkLink);

        if (status == 1) {
            // The first packet is placed at the origin offset with speed 0. This also sets
            // m_lastSpeed to 0, which gives later speed filtering a starting point.
            createNewPacket(0/*velocity*/, linkID, m_repository.getOriginLinkPosition(), timeStamp, false);
            // The status is checked because createNewPacket reports failure only by rewriting the
            // previous packet's status.
            if (m_lastGpsPacket.m_status == 1) {
                m_hasCreatedFirstPacket = true;
            }
        }
          
        if (!m_hasCreatedFirstPacket) {
            // When createNewPacket has already failed, this second error report increments
            // m_packetCount again.
            modifyStateOfPrevPacket(System.currentTimeMillis(), 6);
        }
    }

    //--------------------------------------------------------+
    //                                                        |
    // Tries to create gps packet by span of time,            |
    //   reports an error packet on failure.                  |
    //--------------------------------------------------------+
    private void createGpsPacketByTimeStamp(long timeStamp) 
    {
        int prevID = 0;
        int currID = m_lastLinkID;

        // First fill it and check the return status for errors

        if (m_repository.fillLink(currID, m_currWorkLink) == 1) {
            // get distance that should be covered; 
            // multiply speed by delta time, the division by 1000 converts milliseconds to seconds
            int deltaTime = (int)(timeStamp - m_packetCreationTime);
            // The distance to advance is the last speed times the elapsed time. For example, a
            // speed of 20 over 1500 ms gives 20 * 1500 / 1000 = 30.
            int deltaDist = m_lastSpeed * deltaTime / 1000;
            int distanceCovered = 0; // Ending distance from link start until end of it's last covered sub-portion
            // The remaining length of a link is added to distanceCovered only on the next pass,
            // after the loop condition confirms that the next link's start lies within deltaDist.
            int prevLinkLengthLeft = 0; // Length left to reach start of a link: won't be added until we know it wasn't reached
            int maxSpeedFound = -1;
            int currDistToDest = m_lastDistToDest; // Starting distance until end of first link

            // Try advancing along path whole segments at a time while not advancing more than distance available to us.
            int nextID = m_currWorkLink.m_nextLink;
            // -3 marks that no next link was loaded, so the loop below does not run at all.
            int statusOfNextLinkFillAction = -3;

            if (nextID != 0) {
                statusOfNextLinkFillAction = m_repository.fillLink(nextID, m_nextWorkLink);
            }

            // WHEN WE CROSS TO LAST SEGMENT OF ROUTE m_nextWorkLink.m_distanceToDestination == 0
            while (statusOfNextLinkFillAction == 1 && //  check for error
                (distanceCovered + prevLinkLengthLeft) <= deltaDist && //  check for reaching or overstepping origin of next link
                !m_repository.isDestinationLink(currID))      // check for reaching destination link
            {
                // If at this point, we can advance the covered length by the length of the last processed part of the connection link
                distanceCovered += prevLinkLengthLeft;

                // We've advanced this much into the route, so update the max speed found
                int currLinkTotalLength = m_currWorkLink.m_distanceToDestination - m_nextWorkLink.m_distanceToDestination;
                // Each link's length and travel time come from the difference between its own and
                // the next link's distance and time to the destination.
                int currLinkTime        = m_currWorkLink.m_timeToDestination - m_nextWorkLink.m_timeToDestination;
                // Speed bounds are enforced later in filterSpeedForNextPacket(...)
                if(currLinkTime <= 0) currLinkTime = 1; // some segmentes also tend to have zero or negative time value
                int currLinkSpeed       = (currLinkTotalLength / currLinkTime);

                if (currLinkSpeed > maxSpeedFound) maxSpeedFound = currLinkSpeed;

                // For next iteration
                prevLinkLengthLeft = currDistToDest - m_nextWorkLink.m_distanceToDestination;
                prevID             = currID;             
              
                currID    = nextID;
                // The loaded next link becomes the current one, so m_currWorkLink always describes
                // currID when the loop ends.
                m_nextWorkLink.copyTo(m_currWorkLink);
                nextID = m_currWorkLink.m_nextLink;
                if (nextID != 0) {
                    statusOfNextLinkFillAction = m_repository.fillLink(nextID, m_nextWorkLink);
                }
                else {
                    statusOfNextLinkFillAction = -3;
                }
                currDistToDest = m_currWorkLink.m_distanceToDestination;

            } // while(stopping)
             
            /****************       segment building logic       *****************/

            // At this point we will either bypass covered length or covered it in two possible ways:
            // i.e.  1] we exceed covered length at near end of link 
            //       2] the destination link is near enough
            int nextSpeed = 0;

            // [1] The distance to cover ends before the start of the next link,
            // so the new packet is placed on a sub portion of the previous link.
            if((distanceCovered + prevLinkLengthLeft) > deltaDist) {
                // Case 1 is the overshoot. The loop has moved one link past the target position,
                // so prevID is the link that holds it.
                nextSpeed = filterSpeedForNextPacket(maxSpeedFound, deltaTime);

                // This is true only when the loop ran exactly once, which means the target still
                // lies on the link the last packet was on.
                if(prevID == m_lastLinkID) {
                    // Here if we had no advance along last link and need to continue on
                    if (m_repository.fillLink(prevID, m_currWorkLink) == 1) {
                        // This point is on last link, add now passed distance onto last link found
                        int distToDest = m_currWorkLink.m_distanceToDestination;
                        // The previous offset is distToDest - m_lastDistToDest, and the elapsed
                        // distance is added to it. For example, with distToDest 1000 and
                        // m_lastDistToDest 800, the old offset is 200, and adding deltaDist 150
                        // gives 350.
                        int newPacketDistOnLink = distToDest + deltaDist - m_lastDistToDest;
                        createNewPacket(nextSpeed, prevID, newPacketDistOnLink, timeStamp, false);
                    }
                    else {
                        modifyStateOfPrevPacket(timeStamp, 6);
                    }
                }
                else {
                    // This point is on a link we advanced to,
                    // so create new GPS at the distance left after the covered length
                    int newPacketDistOnLink = deltaDist - distanceCovered;
                    // distanceCovered ends at the start of prevID, so the remainder is the offset
                    // into that link.
                    createNewPacket(nextSpeed, prevID, newPacketDistOnLink, timeStamp, false);
                }
            }
            // [2] If we're left without link to fill and the link we reached is the destination-link...
            else {
                // The loop stopped for a reason other than distance, so the last link's remaining
                // length counts as covered.
                distanceCovered += prevLinkLengthLeft;
                if (m_repository.isDestinationLink(currID)) {
                    int currLinkTotalLength = m_currWorkLink.m_distanceToDestination;
                    int currLinkTime        = m_currWorkLink.m_timeToDestination; 
                    
                    if(currLinkTime <= 0) currLinkTime = 1; // createNewPacket will cut speed to valid bounds

                    int currLinkSpeed       = (currLinkTotalLength / currLinkTime);
                    if (currLinkSpeed > maxSpeedFound) maxSpeedFound = currLinkSpeed;


                    // Here if last had no links skipped and still on destination link
                    if(currID == m_lastLinkID) {
                        // determine wether we reach the destination this time
                        int distanceLeftToDestination = m_lastDistToDest;

                        // On arrival the packet is placed at the end of the link and marked as the
                        // destination. After that, generateGPS only holds the position.
                        if(distanceCovered + distanceLeftToDestination <= deltaDist) {
                            // Here if the destination is reached: stop at the end of the link
                            nextSpeed = filterSpeedForNextPacket(0, deltaTime); // arriving so velocity is 0
                            createNewPacket(nextSpeed, currID, currLinkTotalLength, timeStamp, true);
                        }
                        else {
                            // Here if this packet is still on the destination link
                            nextSpeed = filterSpeedForNextPacket(maxSpeedFound, deltaTime);
                            int distToDest = m_currWorkLink.m_distanceToDestination;
                            int newPacketDistOnLink = distToDest + deltaDist - m_lastDistToDest;
                            createNewPacket(nextSpeed, currID, newPacketDistOnLink, timeStamp, false);
                        }
                    }
                    else {
                        // determine wether we reach the destination this time
                        int distanceLeftToDestination = currLinkTotalLength;
                        if(distanceCovered + distanceLeftToDestination <= deltaDist) {
                            // Here if the destination is reached: stop at the end of the link
                            nextSpeed = filterSpeedForNextPacket(0, deltaTime); // arriving so velocity is 0
                            createNewPacket(nextSpeed, currID, currLinkTotalLength, timeStamp, true);
                        }
                        else {
                            // Here if this packet is still on the destination link
                            nextSpeed = filterSpeedForNextPacket(maxSpeedFound, deltaTime);
                            int distToDest = deltaDist - distanceCovered;
                            createNewPacket(nextSpeed, currID, distToDest, timeStamp, false);
                        }
                    }
                }
                // In case none of the above was true - report error
                else {
                    // The loop stopped without reaching the destination link, so a next link was
                    // missing or failed to load. Status 6 is reported.
                    modifyStateOfPrevPacket(timeStamp, 6);
                }
            }
        } 
        // The currID wasn't found, send an error packet
        else {
            modifyStateOfPrevPacket(timeStamp, 6);
        }
    }

    //----------------------------------------------------------------------------------+
    // Creates a packet out of the current processed link                                |
    //                          (incl. creating coordinate and updating lastLink fields).|
    //                                                                                   |
    // NOTE: deltaDist is the distance from the start of the link at which the packet    |
    //       is placed.                                                                  |
    //                                                                                   |
    // NOTE 2: if any step fails, the previous packet is turned into an error packet     |
    //         and no new packet is created.                                             |
    //NOTE 3: velocity is given in 10 times the real km/h                                |
    //----------------------------------------------------------------------------------+
    private void createNewPacket(int speed, int linkID, int deltaDist, long timeStamp, boolean isDestination) {
        // Note that any method serving this logic may report on error
        // that will turn the previous packet into an error state
        boolean wasErrorFound = false;

        // Only a failed segment returns early. Each other failed step rewrites the previous packet
        // again, so one call can raise m_packetCount and m_time more than once.
        if (m_repository.fillLink(linkID, m_currWorkLink) != 1) {
            modifyStateOfPrevPacket(timeStamp, 6);
            wasErrorFound = true;
        }
        if (m_repository.fillSegment(linkID, m_workSegment) != 1 || m_workSegment.m_nPoints < 2) {
            modifyStateOfPrevPacket(timeStamp, 6);
            wasErrorFound = true;
            return;
        }

        // Get next line's distance from start of multi-line
        int indexOfNextLinePoint = -1;
        try { 
            // The sign of the link ID gives the direction. A positive ID walks the points from
            // first to last, and a negative ID walks them in reverse.
            indexOfNextLinePoint = GeomUtils.distanceOnPolyline(m_workSegment.m_xPoints,
                            m_workSegment.m_yPoints,
                            m_workSegment.m_nPoints,
                            deltaDist, 
                            linkID > 0);   
        } catch (Exception e) {
            modifyStateOfPrevPacket(timeStamp, 0);
            wasErrorFound = true;
        }
           
        // Set segment of line-bisecting-point in respect of line of current link
        // If link is from start-to-finish iteration - then start of iteration on the bisecting segment would be one point back
        // If link is from finish-to-start iteration - then start of iteration on the bisecting segment would be one point forwards
        // Anyway, finish of iteration at bisecting segment will be at the bisecting point
        int startIdx;
        if (linkID > 0) {
            startIdx = indexOfNextLinePoint - 1;
        } else {
            startIdx = indexOfNextLinePoint + 1;
        }

        int endIdx = indexOfNextLinePoint;
        // If the index is unusable, the segment at the far end in the direction of travel is used.
        // That is the last two points for a positive link and points 1 to 0 for a negative link.
        if (startIdx < 0 || startIdx >= m_workSegment.m_nPoints ||
            endIdx < 0   || endIdx >= m_workSegment.m_nPoints) {

            // If no matching segment is given then use the last line for a positive link, else the first line
            if (linkID > 0) {
                startIdx = m_workSegment.m_nPoints - 2;
            }
            else {
                startIdx = 1;
            }
            if (linkID > 0) {
                endIdx = m_workSegment.m_nPoints - 1;
            }
            else {
                endIdx = 0;
            }
        }

        // All that's left to do now to finish creating the packet is getting the
        // new coordinate. This also updated the lastSpeed and LinkDistTo dest
        int x1 = m_workSegment.m_xPoints[startIdx];
        int y1 = m_workSegment.m_yPoints[startIdx];
        int x2 = m_workSegment.m_xPoints[endIdx];
        int y2 = m_workSegment.m_yPoints[endIdx];

        int[] tmpRes = new int[2];

        int[] currLocation = null;

        try {
            currLocation = TopologyUtil.getPositionFromLinkDistance(m_workSegment, linkID > 0, deltaDist, m_resultPoint);
        } catch (Exception e) {
            modifyStateOfPrevPacket(timeStamp, 0);
            wasErrorFound = true;
        }

        if (currLocation == null) {
            // couldn't find position
            modifyStateOfPrevPacket(timeStamp, 0);
            wasErrorFound = true;
        }
        else {
            try {
                m_topoUtil.projectMetersToGeo(currLocation[0], currLocation[1], tmpRes);
            } catch (Exception e) {
                // Point couldn't be translated into spherical coordinates, it must be outside the initial rectangle.
                modifyStateOfPrevPacket(timeStamp, 0);
                wasErrorFound = true;
            }
        }

        if (!wasErrorFound) {
            // The old m_time is kept across reset() so that simulated time keeps growing from
            // packet to packet.
            int packetTimeBeforeReset = m_lastGpsPacket.m_time;
            m_lastGpsPacket.reset();

            m_lastGpsPacket.m_status          = 1;
            m_lastGpsPacket.m_numberOfSatellites = 9;  // arbitrary number, seems OK.
            m_lastGpsPacket.m_velocity    = speed * 10; // NOTE: must be in 10 times of real km/h by GPS packet conventions
            m_lastSpeed               = speed;
            m_lastLinkID              = linkID;
            // This is measured from the new position. It is used to recover this packet's offset
            // on its link on the next step.
            m_lastDistToDest          = m_currWorkLink.m_distanceToDestination - deltaDist;
            m_lastGpsPacket.m_heading   = GeomUtils.calculateAzimuth(x1, y1, x2, y2);

            m_lastGpsPacket.m_lat       = tmpRes[0];
            m_lastGpsPacket.m_lon       = tmpRes[1];

            m_onDestination           = isDestination;

            if(m_packetCreationTime == -1) m_packetCreationTime = timeStamp; // needed because we started the count at 0
            // For example, a previous m_time of 5000 with 1200 ms elapsed gives 6200. This line
            // must use the old creation time, so it runs before the update below.
            m_lastGpsPacket.m_time      = (int)(timeStamp - m_packetCreationTime) + packetTimeBeforeReset;
            m_lastGpsPacket.m_creationTime= timeStamp;
            m_packetCreationTime      = timeStamp; // important that this is after action for m_lastGpsPacket.m_time
            m_packetCount++;
        }

    } // End of method

   //updateStandingLastPacket:
   //Method updates last packet properly in cases it did not move.
   // timeStamp is the stamp of the moment the packet was called.
    private void updateStandingLastPacket(long timeStamp) {
        // A standing packet stays valid and keeps its position and heading. Only the speed drops
        // to 0 and the clock advances.
        m_lastGpsPacket.m_status = 1;
        m_lastSpeed = 0;
        m_lastGpsPacket.m_velocity = m_lastSpeed;  
        m_lastGpsPacket.m_time     += timeStamp - m_packetCreationTime;
        m_lastGpsPacket.m_creationTime = timeStamp;
        m_packetCreationTime = timeStamp; // prepare time for next allocation of next packet
        m_packetCount++;
    }
    
   // modifyStateOfPrevPacket:
   // Method updates last packet properly in cases it needs error-transition handling
   // due to state of prev-last to result in no movement.
    private void modifyStateOfPrevPacket(long timeStamp, int newState) {

        // Turn previous state into error
        switch (newState) {
           case 0:
            {
            // Any state other than 6 is stored as 0. The position fields are left untouched.
            m_lastGpsPacket.m_status = 0;
            break;
            }
           case 6:
            {
            m_lastGpsPacket.m_status = 6;
            break;
            }
           default:
            {
            m_lastGpsPacket.m_status = 0;
            break;
            }
        }
        
        // let's stay up
        if (m_packetCreationTime != -1) m_lastGpsPacket.m_time     += (timeStamp - m_packetCreationTime);
        m_lastGpsPacket.m_creationTime = timeStamp;
        // The creation time is reset even on error, so the next generation waits another full
        // second.
        m_packetCreationTime = timeStamp; // prepare time for next allocation of next packet
        m_packetCount++;
    }

    /**
     * s_demoSpeedLevel is a percentage, and the change per call is limited to 5 per 1000 ms. For
     * example, with a level of 200, a speed of 30, a last speed of 20 and 1000 ms elapsed, 30
     * doubles to 60 and is capped at 25.
     */
    private int filterSpeedForNextPacket(int speed, int deltaTime) {
        // do not handle too high changes in speed
        //   emulating limitations of ACC change of car on speed
        final int MAX_ACC_KPH_IN_MSEC = 5; // maximal change of 5K/h per second
        // deltaTime is in milliseconds, so divide by 1000 to get the change allowed in this interval
        int maxAcceleration = (deltaTime * MAX_ACC_KPH_IN_MSEC) / 1000;
        // do not handle too strong decelerating
        int maxDecceleration = (deltaTime * MAX_ACC_KPH_IN_MSEC) / 1000;

        // Multiply speed given each time by speed-level of demo (percent)
        int result = (DemoGPSReader.s_demoSpeedLevel * speed) / 100;
        // Speed correction: if we are way too fast - cut the too-speed above acceleration+initSpeed limit
        if (result > (m_lastSpeed + maxAcceleration)) {
            result = m_lastSpeed + maxAcceleration;
        }
        // Speed correction: if we are way too slow - fix by cutting too-much speed in de-acceleration
        if (result < (m_lastSpeed - maxDecceleration)) {
            result = m_lastSpeed - maxDecceleration;
        }

        // Finally correct speed to min or to max if need
        if (result < 3) {
            // The 3 to 330 bounds are applied after the acceleration limits, so they win. Even an
            // arrival requested at speed 0 yields at least 3.
            result = 3; 
        } else if (result > 330) {
            result = 330;
        }

        return result;
    }
}
