package inca.engines.navigation;

import bradavik.common.instruction.Action;
import bradavik.common.instruction.IInstructionBuilder;
import bradavik.common.instruction.Instruction;
import bradavik.common.lc.LCResult;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.instruction.InstUtil;
import bradavik.instruction.InstructionBuilder;

import com.sun.lwuit.list.DefaultListModel;
import com.welrevia.dalranor.fonts.TMFont;

/**
 *	Builds the itinerary for an already defined route
 */
public class ItineraryBuilder implements Runnable{
	
	/**
	 * Counts retries for instructions that are not ready yet and is reset on each success. It is
	 * static, so builders running at the same time share it.
	 */
	private static int s_counter;

	/**
	 * Bit flags as used here: 1 when a build starts or is told to stop, 4 after an item is added,
	 * 8 when the end is reached, 16 after giving up on retries. It is reset to 0 before each
	 * instruction is built, and startItineraryCreation proceeds only when it is 0.
	 */
	public int m_state;
	
	private Instruction m_pPrevInst;
	private Instruction m_pCurrInst;
	private LCResult m_pWorkLcResult;
	private Link m_pWorkLink;
	private Segment m_pWorkSeg;
	
	private int[] m_tmpGeo;

	private int m_currLinkId;
	private int m_currDistOnLink;
	
	private int m_countReadyItems;
	private int m_distanceUnits;
	private boolean m_isListValid;
	private boolean m_isRunning; 
	
	public boolean m_basicItemExist;
	public boolean m_shouldStopRun;
	
	Route m_route;
	DefaultListModel m_itineraryList;

	
	/**
	 * Allocates the working objects after init0 has nulled them, then clears them and empties the
	 * route's itinerary list.
	 */
	ItineraryBuilder(Route route){
		m_route = route;
		m_itineraryList = m_route.m_itineraryList;
		init0();
		m_pPrevInst = new Instruction();
		m_pCurrInst = new Instruction();
		m_pWorkLcResult = new LCResult();
		m_pWorkLink = new Link();
		m_pWorkSeg = new Segment();
		m_tmpGeo = new int[2];
		resetAllObjects();
	}
	
	private void init0() // set all members to default (zero) values
	{			
		m_pCurrInst = null;
		m_pPrevInst = null;
		m_pWorkLcResult = null;
		m_pWorkLink = null;
		m_pWorkSeg = null;
		
		m_state = 0;
		m_currLinkId = 0;
		// Starts at 1, the same offset used when moving on to the next link.
		m_currDistOnLink = 1;
		m_countReadyItems = 0;
		
		m_isListValid = false;
		m_basicItemExist = false;
		m_shouldStopRun = false;
		m_isRunning = false;
		
		// -1 makes the first start see changed input unless the preference is itself -1.
		m_distanceUnits = -1;		
	}
	
	private void resetAllObjects() // reset all working objects
	{
	  clearInstruction(m_pPrevInst);
	  clearInstruction(m_pCurrInst);
	  
	  m_pWorkLcResult.reset();
	  
	  m_pWorkLink.reset();
	  m_pWorkSeg.reset();
	  
	  m_itineraryList.removeAll();
	}
	 
	 /**
	  * Expects every slot of m_actions to be non-null.
	  */
	 private void clearInstruction(Instruction pInstruction)
	 {
		 pInstruction.reset();
		 
		 for (int i = 0; i < pInstruction.m_actions.length; i++)
			pInstruction.m_actions[i].reset();
	 }
		 
	/**
	 * Starts the builder thread only from state 0. Does nothing while a build is running, after it
	 * has finished, or after a timeout (16).
	 */
	public void startItineraryCreation() {//inputs can be taken from Context 
		
	  if (m_isRunning || m_state == 16) { //we are already running - don't start a new thread
		  return;
	  }
	  if (m_state != 0) //we are finished building
		  return;
	  
	  //new route or input parameters changed?
	  if (m_distanceUnits != m_route.m_context.m_preferences.m_distanceUnits) { 
		  // A change of units discards the built list and signals any running pass to stop before
		  // the rebuild.
		  m_state = 0;
		  m_shouldStopRun = true;
		  m_isListValid = false;
		  resetAllObjects();
	  }
	  else // no release needed - state can be deleted only explicitly
	  {
		  m_state = 0;
	  }
	  
	  if (!(m_isListValid)) {//new session started	  
	  
		//set state variables
		m_isRunning = true;
		m_state |= 1;
		
		// The build starts from the last valid LC result only when the last LC status is 1 or 4.
		if ((m_route.m_navEngine.m_lastLCResult.m_status != 1) && (m_route.m_navEngine.m_lastLCResult.m_status != 4)) 
		{
		  //if there is no valid LC build from origin
		  m_currLinkId = m_route.m_repository.getOriginLinkID();
		  m_currDistOnLink = m_route.m_repository.getOriginLinkPosition();
		}
		else {//there is a valid LC
		  m_currLinkId = m_route.m_navEngine.m_lastValidLCResult.m_linkID;
		  m_currDistOnLink = m_route.m_navEngine.m_lastValidLCResult.m_distanceOnLink;
		}

		//initialize variables for next creation
	    m_countReadyItems = 0;
	    m_basicItemExist = false;
	    m_distanceUnits = m_route.m_context.m_preferences.m_distanceUnits;
	    m_shouldStopRun = false;
	    
		// m_isRunning stays true until this thread leaves its loop.
		Thread createItineraryThread = new Thread(this, "itinerary");
		createItineraryThread.setPriority(Thread.NORM_PRIORITY);
		createItineraryThread.start();
	  }
	}
	
	
	/**
	 * Builds one instruction per pass, adds one item, then moves the start point past the links
	 * that instruction covered. Stops at the end of parsing, when nothing was covered, after about
	 * a minute of retries, or on notifyStop. After an exception it retries the same step at once,
	 * skipping the 100 ms pause.
	 */
	public void run() { //the thread running method
		ItineraryInfo pCurrItem;
		String instText;
		IInstructionBuilder ib = new InstructionBuilder();
		int sttCBI;
		int actionsMask = 0; 
		
		ib.init(m_route.m_repository, false, m_route.m_navEngine.m_langCode, m_route.m_navEngine.m_appServices, m_route.m_navEngine.m_soundTimingZeroLine);
	    
		s_counter = 0;
		do {
			try {
				
				if (m_shouldStopRun) {
					m_state |= 1;
				} else {
	        	
	        	m_pWorkLcResult.reset();
	        	generateLCResult(m_currLinkId, m_pWorkLcResult, m_currDistOnLink);
	        	
	        	clearInstruction(m_pCurrInst);
	        	
	        	// 41 = 32 + 8 + 1, the action types handled below: end of parsing (32), icon (8)
	        	// and text (1).
	        	actionsMask = 41; // need text, icon and end of primary parsing detection
	        	
	        	sttCBI = ib.buildInstruction(m_pWorkLcResult, m_pPrevInst, m_pCurrInst, m_distanceUnits == 0,
						false, actionsMask,
						m_route.m_context.m_preferences.m_isPedestrian);

	        	m_state = 0; //reset building state of a single instruction	        	
	        	//instruction not ready
	        	if ((sttCBI == -1)||(sttCBI == -2)||(sttCBI == -3)) {

	        		try {
	        			Thread.sleep(500L);
	        		} catch (InterruptedException e1) {
	        			e1.printStackTrace();
	        		}

	        		if (m_shouldStopRun)
	        			break;

                    // give up after waiting about a minute (120 retries of 500 ms)
	        		if( ++s_counter >= 120 ) {
	        			m_state = 16;
	        			break;
                    }

	        		continue;
	        	}

	        	// A ready instruction restarts the retry budget.
	        	s_counter = 0;
	        	// if basic instruction has been built
	        	if ((sttCBI == 1) && (m_pCurrInst != null)) {
	        		pCurrItem = new ItineraryInfo();
	        		pCurrItem.init0();
	        		
	        		Action pCurrAction;
	        		for (int iAct = 0; iAct < m_pCurrInst.m_numActions; ++iAct) {
	        			
	        			pCurrAction = m_pCurrInst.m_actions[iAct];
	        			
	        			switch (pCurrAction.m_actionType) {
	        			case 32: // end of primary parsing
	        			{
	        				m_state |= 8;
	        				m_isListValid = true;
	        			}
	        			break;
	        			
	        			case 1: // text message
	        			{
	        				pCurrItem.m_nextStreetName = pCurrAction.m_textMsg;
	        			}
	        			break;
	        				        			
	        			case 8: // maneuver icon
	        			{
	        				pCurrItem.m_iconCode = pCurrAction.m_iconCode;
	        				pCurrItem.m_raExitNumber = pCurrAction.m_raExitNumber;
	        			}
	        			break;
	        			}
	        		}//end for

	        		pCurrItem.m_distToManeuver = calculateDistFromPrevInst(m_pPrevInst, m_pCurrInst); // dist to maneuver from previous item
	        		
	        		// fix for the empty distToManeuver that is received in the first Itinerary item when the build is started from an OFF link
	        		int prevDistToDest = m_pPrevInst.getFirstJunctionDistanceToDest();
	        		if( prevDistToDest <= 0 && pCurrItem.m_distToManeuver > m_currDistOnLink )
	        			pCurrItem.m_distToManeuver -= m_currDistOnLink;
	        			
	        		pCurrItem.m_currStreetName = getIBStreetName(m_pWorkLcResult.m_linkID);
	        		
	        		pCurrItem.m_maneuverLinkID = m_pCurrInst.m_lastParticipantLinkID;
	        		//calculate time and distance to destination
	        		if (pCurrItem.m_iconCode == 23){
	        			//action of arrival
	        			pCurrItem.m_distToDestination = 0;
	        			pCurrItem.m_timeToDestination = 0;
	        			//set center
	        			if (pCurrItem.m_maneuverLinkID < 0) {//use first point of link
	        				pCurrItem.m_center = m_route.m_topoUtil.projectMetersToMixel(
	        						m_route.m_repository.getSegmentFirstX(pCurrItem.m_maneuverLinkID), 
	        						m_route.m_repository.getSegmentFirstY(pCurrItem.m_maneuverLinkID), 
	        						m_tmpGeo
	        						);        			
	        					} else {//use last point of link
	        						pCurrItem.m_center = m_route.m_topoUtil.projectMetersToMixel(
		        						m_route.m_repository.getSegmentLastX(pCurrItem.m_maneuverLinkID), 
		        						m_route.m_repository.getSegmentLastY(pCurrItem.m_maneuverLinkID), 
		        						m_tmpGeo
		        						);
	        					}
	        				}
	        				else if (m_route.m_repository.fillLink(pCurrItem.m_maneuverLinkID, m_pWorkLink) == 1) {//action is not of arrival 
	        					pCurrItem.m_distToDestination = m_pWorkLink.m_distanceToDestination;
	        					pCurrItem.m_timeToDestination = m_pWorkLink.m_timeToDestination;

	        					if (pCurrItem.m_maneuverLinkID > 0) {//use first point of link
	        						pCurrItem.m_center = m_route.m_topoUtil.projectMetersToMixel(
	        								m_route.m_repository.getSegmentFirstX(pCurrItem.m_maneuverLinkID), 
	        								m_route.m_repository.getSegmentFirstY(pCurrItem.m_maneuverLinkID), 
	        								m_tmpGeo
	        								);        			
	        					} else {//use last point of link
	        						pCurrItem.m_center = m_route.m_topoUtil.projectMetersToMixel(
			        						m_route.m_repository.getSegmentLastX(pCurrItem.m_maneuverLinkID), 
			        						m_route.m_repository.getSegmentLastY(pCurrItem.m_maneuverLinkID), 
			        						m_tmpGeo
			        						);
	        					}
	        				}
	        		
	        		//consolidate text
	        		if (m_route.m_context.m_preferences.m_isPedestrian) {
	        			instText = InstUtil.formatPedestrianInstructionText(pCurrItem.m_iconCode, pCurrItem.m_distToManeuver, pCurrItem.m_nextStreetName, pCurrItem.m_currStreetName, pCurrItem.m_raExitNumber, m_distanceUnits);
	        		} else {
	        			instText = InstUtil.formatIncarInstructionText(pCurrItem.m_iconCode, pCurrItem.m_distToManeuver, pCurrItem.m_nextStreetName, pCurrItem.m_currStreetName, pCurrItem.m_raExitNumber, m_distanceUnits);
	        		}
	        		pCurrItem.m_textRich = TMFont.getRichString(instText);
	        		
	        		++m_countReadyItems;// counting ready items

	        		if (!m_shouldStopRun) {
	        			// Locks together with notifyStop, which nulls the list; the null check
	        			// inside the lock keeps items out of a list that has been dropped.
	        			synchronized (this) {
	        				if( m_itineraryList != null )
	        					m_itineraryList.addItem(pCurrItem);	        				
	        			}
	        		}

	        		m_state |= 4;
	        		
	        		//if we are not at destination need to move pPrevInst to span to the end and process next instruction
	        		Instruction tmp = m_pPrevInst;
	        		m_pPrevInst = m_pCurrInst;
	        		m_pCurrInst = tmp;

	        	} // end if - process built instruction
				//calculate the link ID for the new start 
	        	if (m_pPrevInst.m_numCoveredLinks < 1) {
	        		// An instruction that covered no links leaves nowhere to continue, so the
	        		// build ends as finished (8).
	        		m_state = 8;
	        		break;
	        	}
	        	// The next start comes from the last covered link. Full traversal (-1, or at least
	        	// the link length) moves to the next link at offset 1; otherwise the build resumes
	        	// on the same link at the same offset.
	        	final int linkId = m_pPrevInst.m_coveredLinks[m_pPrevInst.m_numCoveredLinks - 1];
	        	final int distOnLastLink = m_pPrevInst.m_distOnLastCoveredLink;
                // last covered link was fully traversed - continue from the next link
	        	if ((distOnLastLink == -1) || (distOnLastLink >= m_route.m_repository.calcSegmentLength(linkId))) {
	        		m_currDistOnLink = 1;
	        		m_currLinkId = m_route.m_repository.getNextLink(linkId);
	        	} else {
	        		// route continues midway thru linkId            	        		
	        		m_currDistOnLink = distOnLastLink;
	        		m_currLinkId = linkId;          
	        	}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			
			try {
    			Thread.sleep(100L);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
			
			if (m_shouldStopRun)
				break;
			
		}	while (((m_state & 8) == 0) && (!m_shouldStopRun)); // not the last instruction
		
		m_isRunning = false;
	}
	
	/**
	 * Builds a made-up LC result with status 1 so the instruction builder starts at the given link
	 * and offset.
	 */
	private void generateLCResult(final int linkID, final LCResult pEmptyLCR, final int distOnLink) {
		pEmptyLCR.m_status = 1;
		pEmptyLCR.m_linkID = linkID;
		pEmptyLCR.m_distanceOnLink = distOnLink;
	}
	
	/**
	 * If the previous instruction has a distance, the result is the difference: previous 5000 and
	 * current 3200 give 1800. Otherwise, with several covered links, it is the to-destination
	 * difference between the first and last links, or 0 if either is negative. In the remaining
	 * case it is the length of the first covered link.
	 */
	private int calculateDistFromPrevInst(final Instruction prevInst, final Instruction currentInst) { 
		int dist = 0;
		
		if ((prevInst.getFirstJunctionDistanceToDest() > 0)) {
			dist = prevInst.getFirstJunctionDistanceToDest() - currentInst.getFirstJunctionDistanceToDest();
		
		} else if (currentInst.m_numCoveredLinks > 1) {
			final int d1 = m_route.m_repository.getLinkDistToDest(currentInst.m_coveredLinks[0]);
			final int d2 = m_route.m_repository.getLinkDistToDest(currentInst.m_coveredLinks[currentInst.m_numCoveredLinks - 1]);
			if ((d1 >= 0) && (d2 >= 0)) {
				dist = d1 -	d2;
			}
		} else {
			dist = m_route.m_repository.calcSegmentLength(currentInst.m_coveredLinks[0]);
		}

		return dist;
	}
	
	/**
	 * Sets the stop flag before dropping the list. After this the running thread adds no more
	 * items and ends at its next check.
	 */
	public void notifyStop()
	{
		m_shouldStopRun = true;
		
		synchronized (this) {
			
			// drop the list so the builder thread stops adding items to it
			m_itineraryList = null;
		}
	}
	
	/**
	 * Returns "" for link 0 or when the names cannot be filled.
	 */
	private String getIBStreetName(int linkId) {
		String streetName = "";
				
		if (linkId != 0) {
			int stt = m_route.m_repository.fillSegmentWithNames(linkId, m_pWorkSeg);

			if (stt == 1) {
				Segment.SegName firstSegName = InstUtil.getLogicSegNameForSeg(m_pWorkSeg);
				Segment.SegName secSegName = null;
				// for a street name, add the name of type 2 as well when it is defined
				if ((firstSegName != null) && (firstSegName.m_type == 1)) {
					secSegName = m_pWorkSeg.getName(2);
					// A name offset of -1 is treated as no name.
					if ((secSegName != null) && (secSegName.m_nameOffset == -1)) {
						secSegName = null;
					}
				}			
				streetName = InstUtil.calculateText(firstSegName, secSegName, null);
			}
		}
		return streetName;
	}
}
