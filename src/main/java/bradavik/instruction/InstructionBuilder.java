/*
 * Builds turn-by-turn navigation instructions from a located position on a route, and later
 * decides when each of their actions should be played. The build scans a Junction from the current
 * link, may chain further nearby junctions into one composite instruction, and then fills the
 * Instruction with covered links, per-junction distances and an ordered list of actions chosen by
 * an action mask: map, maneuver icon, text, sound, shield, speed camera and destination. Working
 * Link and Segment objects come from one shared Pool, which is emptied after a build returns
 * normally. The fields m_nDestinationSide, m_shouldMergeSound, m_linksToMap and
 * m_instructionActionsInfo carry state between helpers during a build, so builds on one instance
 * must not overlap, and init must run first. At play time, evaluateAction tests whether an action
 * is inside its allowed range, and checkNextSoundActions silences or skips a sound that a nearer
 * action of the same type would overlap.
 */
package bradavik.instruction;

import bradavik.common.app.IAppServices;
import bradavik.common.instruction.Action;
import bradavik.common.instruction.IInstructionBuilder;
import bradavik.common.instruction.Instruction;
import bradavik.common.instruction.InstructionLinkIDsArr;
import bradavik.common.instruction.LinkToMap;
import bradavik.common.instruction.MapActionData;
import bradavik.common.lc.LCResult;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.common.repository.SpeedCamEvent;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Params;
import bradavik.common.util.SoundTranslator;
import bradavik.common.util.TopologyUtil;
import bradavik.common.util.Translator;

public class InstructionBuilder implements IInstructionBuilder {
	
	/**
	 * Links gathered for the map action being built. calculateMapAction resets it, then
	 * calcRouteLinksToMap fills it.
	 */
	private InstructionLinkIDsArr m_linksToMap;

	/**
	 * Passed unchanged to every Junction.scanAndCreate call as its whole-route flag.
	 */
	private boolean 			m_useRollingRoute;
	/**
	 * Destination side. init sets it to 1, and each scanAndCreate updates it through a one-element
	 * array holder. calcSoundFiles and the icon-code calculation read it, so it reflects the last
	 * scan of the current build.
	 */
	private int					m_nDestinationSide;
	/**
	 * Only compared with "enus" in addWarningSounds, to pick the imperial second-warning distance
	 * on slow roads. It must therefore be non-null whenever imperial warnings are built.
	 */
	private String				m_langCode = null;
	/**
	 * addNamesBasedActions sets this to false before walking the junctions, and handleSoundsAction
	 * sets it to true after each junction's main sound. From the second junction on, the new
	 * junction's sound files are therefore merged into the previous sound action.
	 */
	private boolean				m_shouldMergeSound = false;
	
	/**
	 * Timing offset passed through to every InstUtil timing and range helper.
	 */
	protected int				m_soundTimingZeroLine = 0;
	
	protected IAppServices		m_appServices;

	/**
	 * Shared name and shield holder. Each junction resets it before its names are worked out, so
	 * its contents belong only to the junction being handled.
	 */
	protected InstActionsInfo	m_instructionActionsInfo;
	
	public IRepository 			m_repository;
	/**
	 * Pool of working Link and Segment objects. All junctions of one build share it, and
	 * cleanWorkingObjects returns everything to it.
	 */
	protected Pool 				m_linkPool;

	public InstructionBuilder() {}

	/**
	 * Must run before any build. It creates fresh working containers and a fresh pool, and resets
	 * the destination side to 1.
	 */
	@Override
	public void init(IRepository i_repository, 
						  boolean i_useRollingRoute,
	                      String langCode,
	                      IAppServices i_appServices,
	                      int i_soundTimingZeroLine){
		
		m_repository = i_repository;
		m_linksToMap = new InstructionLinkIDsArr();
		m_useRollingRoute = i_useRollingRoute;
		m_nDestinationSide = 1;		
		m_langCode = langCode;
		m_appServices = i_appServices;
		
		m_soundTimingZeroLine = i_soundTimingZeroLine;
		m_linkPool = new Pool();
		
		m_instructionActionsInfo = new InstActionsInfo();
	}
	
	@Override
	public boolean isInstructionValid(LCResult curPos, Instruction inst) {
		
		boolean isInstValid = false;
		
		if(isLocationValid(curPos)) {
			
			for(int i = 0; i < inst.m_numCoveredLinks; i++) {
				
				if(curPos.m_linkID == inst.m_coveredLinks[i]) {
					
					// Only the last index gets the distance cut-off. If the same link ID also
					// appears earlier in the array, that earlier match returns true first.
					if(i == inst.m_numCoveredLinks-1 && inst.m_distOnLastCoveredLink != -1) {
					
						if(curPos.m_distanceOnLink < inst.m_distOnLastCoveredLink) {
							return true;
						}
					}
					else {										
						return true;
					}
				}
			}
		}	
		return isInstValid;
	}
	
	@Override
	public int buildInstruction(LCResult curPos, //[In] current position of instruction
	        					Instruction prevInst, //[In] The preceding instruction
	        					Instruction inst, //[Out] The empty instruction allocated in the caller's context
	        					boolean isMetric, //[In] General desired measurement units: true - Metric, false Imperial
	        					boolean allowComposite, //[In] Whether to allow composite instructions
	        					int actionMask,
	        					boolean pedestrian){
		int retVal = -1;
		
		try{
			// The repository's driving side is read on each call, so composite U-turn merging and
			// icon codes follow the current map data.
			if(isLocationValid(curPos)) {
				retVal = buildNewInstruction(curPos, actionMask, inst, prevInst, 
						                     isMetric, allowComposite, m_repository.isRightDrivingSide(), pedestrian);
			} else {
				retVal = -2;
			}
		}
		catch(Throwable e){
		}
		
		return retVal;
	}

	protected int buildNewInstruction(LCResult curPos,
	        					  int actionMask,
	        					  Instruction emptyInst,
	        					  Instruction prevInst,
	        					  boolean isMetric,
	        					  boolean allowComposite,
	        					  boolean isRightDriveSide,
	        					  boolean pedestrian){

		int retVal;
		// A fresh Junction head is made for each build, but it draws its links and segments from
		// the instance pool, which is why cleanup must follow.
		Junction junction = new Junction(m_linkPool,  m_repository);
		
		retVal = createJunctions( junction, curPos, actionMask, emptyInst, prevInst, m_linkPool, m_instructionActionsInfo, isMetric, allowComposite, isRightDriveSide, pedestrian);
		
		// The state is worked out before cleanup because cleanup destroys the junction chain.
		retVal = getInstructionState(retVal);
		cleanWorkingObjects(junction, m_linkPool);				
		return retVal;		
	}

	/**
	 * Destroys the junction chain, then returns every pooled link and segment. The Instruction
	 * must not keep references to pooled objects after this.
	 */
	public void cleanWorkingObjects(Junction junction, Pool pool){

		junction.destroy();
        pool.returnAllLinksToPool();
        pool.returnAllSegmentsToPool();
	}
	
	/**
	 * Maps scan results to build results: 1 (junction created) and -4 (destination not in route, a
	 * dummy instruction was built) both give 1, -2 gives -4, and any other value, for example 0 or
	 * -1, gives -3.
	 */
	public int getInstructionState(int retVal){
		
		int instStt;
		if(retVal == 1 || retVal == -4){
			instStt = 1;
		} else {
			if(retVal == -2){ 
				instStt = -4;
			} else {
				instStt = -3;
			}
		}
		
		return instStt;
	}

	public int createJunctions(Junction junction ,
	        				    LCResult curPos,
	        					int actionMask,
	        				    Instruction emptyInst,
	        				    Instruction prevInst, 
	        				    Pool pool, 
	        				    InstActionsInfo actionsInfoStruct,		
	        				    boolean isMetric,
	        				    boolean allowComposite,	
	        				    boolean isRightDriveSide,
	        				    boolean pedestrian){ 			
		
		// Stays -1 when no composite scan runs, so the dummy branch after the loop is taken only
		// when a composite scan itself returned -4.
		int retVal = -1;
		int totNumCoveredLinks = 0;
		
		boolean hasComposite;
		Junction iterJunc;
		Junction lastJuncCreated;
		
		iterJunc = junction;
		
		// scanAndCreate reports the destination side through this holder. It is copied back into
		// the field after each scan.
		int[] destSideHolder = new int[] { m_nDestinationSide };
		
		int firstJunctionCreatedStt = junction.scanAndCreate(curPos.m_linkID, 
                curPos.m_distanceOnLink,
                Integer.MAX_VALUE, /*distToEdge*/
                m_useRollingRoute, /*bool i_isCreatingInstructionForTheWholeRoute*/
                destSideHolder /*&m_destinationSide*/);
		
		m_nDestinationSide = destSideHolder[0];
		
		// -4: destination not in route, 1: junction created
		if(firstJunctionCreatedStt == -4){
			createDummyInst(emptyInst, junction, pool, actionsInfoStruct);
		}
		else  if (firstJunctionCreatedStt == 1) {

			// Counts links of the head junction now. Links from later junctions and from exit
			// extensions are added as they appear, so the covered array can be sized in one step.
			totNumCoveredLinks += junction.m_coveredLinksList.m_numActualLinks;
			emptyInst.m_lastParticipantLinkID = iterJunc.m_lastParticipentLink.m_linkID;
			
			int numJunctions = 1;

			// Composite instructions are not built for pedestrians.
			if (pedestrian == false){
				// A chain is not grown past a destination junction (type 5), since the destination
				// ends the route.
				if(allowComposite && junction.m_junctionType != 5){			
	
					do{
			
						lastJuncCreated = iterJunc;
						// The next scan starts on the previous junction's last participant link at
						// distance 0, limited to a look-ahead distance that depends on the road
						// level.
						int nextJunctionLinkID = iterJunc.m_lastParticipentLink.m_linkID; 
						int compDist = getCompositeDistance(iterJunc);
						
						// The new junction is linked in before it is scanned. Every later walk
						// over the chain stops at null or at a junction whose m_isValid is false.
						iterJunc.m_nextJunction = new Junction(pool, m_repository);
						iterJunc = iterJunc.m_nextJunction;
						m_nDestinationSide = m_repository.getDestinationSide();
			
						retVal = iterJunc.scanAndCreate(nextJunctionLinkID,
													    0, 		//dist on link
													    compDist,
													    m_useRollingRoute, 			//bool i_isCreatingInstructionForTheWholeRoute
													    destSideHolder);
	
						m_nDestinationSide = destSideHolder[0];
					
						if(retVal == 1){
							hasComposite = true;
						}
						else{
							hasComposite = false;
						}
						
						if(hasComposite){
							totNumCoveredLinks += iterJunc.m_coveredLinksList.m_numActualLinks;
							// When two close turns form a U-turn, the second junction is folded
							// into the first and iterJunc returns to the first. numJunctions is
							// then left unchanged, and the next scan continues from the merged
							// junction's last participant link.
							if(!shouldMerge2TurnJunctionsToUturn(lastJuncCreated, iterJunc, isRightDriveSide)) {
								numJunctions++;
							}
							else {
								lastJuncCreated.merge2TurnsIntoUTurn(iterJunc, pool);
								iterJunc = lastJuncCreated;
							}
						}
					}
					// The loop ends on a failed scan, at the maximum number of composite
					// junctions, or once a destination junction has been added.
					while (hasComposite 
						   && numJunctions < Instruction.MAX_NUM_COMPOSITE_JUNCTIONS
						   && iterJunc.m_junctionType != 5);
				}
			}
			
			if(retVal == -4){
				createDummyInst(emptyInst, junction, pool, actionsInfoStruct);
			}
			else{
				// Extra covered links past the exit of the last junction keep the instruction
				// valid a little after the maneuver. Highway bifurcations use a separate distance.
				// The returned count is added to the total so the covered array is large enough.
				Junction lastJunction = getInstLastJunction(junction);
				
				if(lastJunction.m_junctionType != 5){
					
					if(InstUtil.isHighwayBifurcation(lastJunction)) {
						
						totNumCoveredLinks += lastJunction.addExtraCoveredLinks(InstConf.BIFURCATION_EXTRA_EXIT_DIST, numJunctions);
					}
					else{
						totNumCoveredLinks += lastJunction.addExtraCoveredLinks(InstConf.JUNCTION_EXTRA_EXIT_DIST, numJunctions);
					}
				}			
				addCoveredLinksToInstruction(junction, emptyInst, totNumCoveredLinks);
				// isInstructionValid checks this cut-off on the last covered link.
				emptyInst.m_distOnLastCoveredLink = lastJunction.m_lastLinkCoveredDist;
				
				addActions(junction, actionMask, emptyInst, pool, actionsInfoStruct, isMetric, isRightDriveSide, pedestrian, curPos);
		
				int index = 0;
				
				// The index follows chain order, so entry 0 belongs to the head junction.
				for(iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction){
				
					emptyInst.m_juncsDistToDestination[index] = getInstructionDistToDest(iterJunc);
					emptyInst.m_juncsStartCoverageDist[index] = iterJunc.m_startCoverageDistance;
					index++;
				}
				
				// Timing is corrected only after all actions exist, because it works on the
				// finished action list.
				InstUtil.fixInstructionTiming(emptyInst, m_appServices, m_soundTimingZeroLine);
			}
		}

		return firstJunctionCreatedStt;
	}
	
	/**
	 * The array is replaced only when it is too short, so it may be longer than m_numCoveredLinks.
	 * Readers must use the count, not the array length. Links are concatenated junction by
	 * junction in chain order.
	 */
	private void addCoveredLinksToInstruction(Junction junction, Instruction emptyInst, int totNumCoveredLinks){

		int numCoveredLinks;
		int i, index = 0;
		Junction iterJunc;
		
		// Fill in the currently covered links for the instruction.
		if(emptyInst.m_coveredLinks.length < totNumCoveredLinks){
			emptyInst.m_coveredLinks = new int[totNumCoveredLinks];
		}
		
		emptyInst.m_numCoveredLinks = totNumCoveredLinks;
		
		for(iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction){
			
			numCoveredLinks = iterJunc.m_coveredLinksList.m_numActualLinks;
		
			for(i = 0; i < numCoveredLinks; i++, index++){
				emptyInst.m_coveredLinks[index] = iterJunc.m_coveredLinksList.m_linksIDsArr[i];
			}
		}
	}
	
	/**
	 * Returns the last junction in the chain that is still valid. If the head itself is not valid,
	 * the loop never runs and the head is returned.
	 */
	private Junction getInstLastJunction(Junction junction){
		
		Junction lastJunc = junction;
		Junction iterJunc;
		
		for(iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction){
			
			if(iterJunc.m_nextJunction == null || !iterJunc.m_nextJunction.m_isValid) {
				lastJunc = iterJunc;
			}					
		}
		
		return lastJunc;
	}

	/**
	 * Decides whether two consecutive turns should be spoken as a single U-turn. Both junctions
	 * must be type 1 or 3 and turn the same way, with direction 14 on right-hand roads or 15 on
	 * left-hand roads. They must be closer than a limit set by road level, their angles together
	 * must be about 180 degrees, and the second junction's secure distance must reach its coverage
	 * start.
	 */
	private boolean shouldMerge2TurnJunctionsToUturn(Junction firstJunc, Junction secJunc, boolean isRightDriveSide) {
		
		boolean shouldMerge = false;
		int roadLevel;
		
		// Compute the max distance between 2 turn junctions that could be converted to a single u-turn
		// according to the road level of the instruction.
		if(secJunc.m_roadLevel < firstJunc.m_roadLevel) {
			roadLevel = secJunc.m_roadLevel;
		}
		else {
			roadLevel = firstJunc.m_roadLevel;
		}
		
		int maxDistToMerge;
		switch(roadLevel) {

			case 1 : maxDistToMerge = 35; break;
			case 2 : maxDistToMerge = 35; break;
			case 3 : maxDistToMerge = 30; break;
			case 4 : maxDistToMerge = 30; break;
			case 5 : maxDistToMerge = 25; break;

			default : maxDistToMerge = 25; break;
		}
		
		// The sum wraps at 360. Example: angles 270 and 270 give 540 % 360 = 180, which is inside
		// the U-turn window. Angles 95 and 90 give 185, which passes if U_TURN_ANGLE_MARGIN is at
		// least 5.
		int mergedJuncAngle = (firstJunc.m_junctionAngle + secJunc.m_junctionAngle)%360;
		
		if((firstJunc.m_junctionType == 1 
			|| firstJunc.m_junctionType == 3)
			&& (secJunc.m_junctionType == 1 
				|| secJunc.m_junctionType == 3)
			&& firstJunc.m_direction == secJunc.m_direction
			&& ((firstJunc.m_direction == 14 && isRightDriveSide)
				|| (firstJunc.m_direction == 15 && !isRightDriveSide))
			&& firstJunc.m_junctionDistance - secJunc.m_junctionDistance < maxDistToMerge
			&& firstJunc.m_isValid && secJunc.m_isValid
			&& mergedJuncAngle >= (180 - InstConf.U_TURN_ANGLE_MARGIN)
			&& mergedJuncAngle <= (InstConf.U_TURN_ANGLE_MARGIN + 180)
			&& secJunc.m_secureDistance >= secJunc.m_startCoverageDistance) {
			
			shouldMerge = true;
		}
		
		return shouldMerge;		
	}
	
	/**
	 * Fills a placeholder instruction. It sets per-junction distances for the valid chain, copies
	 * only the head junction's covered links, and adds at most a text action followed by a map
	 * icon with code 0. With no covered links, it adds no actions.
	 */
	private void createDummyInst(Instruction emptyInst, Junction junction, Pool pool, InstActionsInfo actionsInfo){
		
		int index = 0;
		int i;
		Junction iterJunc;

		emptyInst.m_isDummyInstruction = true;

		for(iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction){
			
			emptyInst.m_juncsDistToDestination[index] = iterJunc.m_junctionDistance;
			index++;
		}

		int numCoveredLinks = junction.m_coveredLinksList.m_numActualLinks;
		emptyInst.m_numCoveredLinks = numCoveredLinks;
		
		if(numCoveredLinks > 0) {
			if(emptyInst.m_coveredLinks.length < numCoveredLinks){
				emptyInst.m_coveredLinks = new int[numCoveredLinks];								
			}
		
			for(i = 0; i < numCoveredLinks; i++) {
				emptyInst.m_coveredLinks[i] = junction.m_coveredLinksList.m_linksIDsArr[i];
			}
		
			int lastLinkID = 0;
			int distToDest = -1;
			
			// With more than one covered link, names come from the last covered link and the
			// distance from the repository's value for the first link. With exactly one link,
			// lastLinkID stays 0 and distToDest stays -1.
			if(junction.m_coveredLinksList.m_numActualLinks > 1) {
				
				int firstLinkID = junction.m_coveredLinksList.m_linksIDsArr[0];
				lastLinkID = junction.m_coveredLinksList.m_linksIDsArr[junction.m_coveredLinksList.m_numActualLinks-1];
				distToDest = m_repository.getLinkDistToDest(firstLinkID);
			}
			
			int actionIndex = 0;
			Segment streetLayerWorkSeg = pool.getSegment();
			// Room for both the text action and the icon action.
			ensureInstCapacity(emptyInst, 2);

			if(m_repository.fillSegmentWithNames(lastLinkID, streetLayerWorkSeg) == 1) {
				
				// Only the text bit (mask 1) is passed, so only the text names are filled.
				actionsInfo.reset();		
				calcActInfoBasedOnAGivenSegment(1, junction, streetLayerWorkSeg, actionsInfo);
				String msg = InstUtil.calculateText (actionsInfo.m_textFirstSegName, actionsInfo.m_textSecSegName, actionsInfo.m_textTowardsNames);
				
				addTextAction(emptyInst, msg, distToDest, actionIndex++, junction.m_junctionDistance);
			}		
			
			// Written at index 1 when a text action was added, otherwise at index 0.
			addMapIconAction(emptyInst, 0, distToDest, actionIndex, -1, junction.m_junctionDistance);
			pool.returnSegmentToPool(streetLayerWorkSeg);
		}
	}
	
	/**
	 * Returns half the average estimated width of the link's successors, not counting U-turns.
	 * Example: two successors with widths 10 and 6 give 16 / (2*2) = 4. Successors with a width of
	 * 0 or less are ignored, and the result is 0 when none are left.
	 */
	private int calcInstShiftedDistToDest(Link junctionFirstLink) {

		int shiftedDis = 0;
		int currSuccLinkId, currRoadType, currRoadWidth;

		int numSuccNoUTurn = 0;
		int sumLensSuccsNoUTurns = 0;
		
		// The length check keeps the loop inside the successor array when m_numSuccessors is
		// larger than the array.
		if ( 	junctionFirstLink != null &&
				junctionFirstLink.m_numSuccessors > 0 &&
				junctionFirstLink.m_successors != null &&
				junctionFirstLink.m_successors.length >= junctionFirstLink.m_numSuccessors){
			
			int i = 0;
			// Go over successors.
			while (i < junctionFirstLink.m_numSuccessors) {
				
				currSuccLinkId = junctionFirstLink.m_successors[i];
				// U Turn
				if (junctionFirstLink.m_linkID == -currSuccLinkId) {
					i++;
					continue;
				}
				currRoadType = m_repository.getSegmentRoadType(currSuccLinkId);
				currRoadWidth = Segment.calculateRoadEstimateWidth(currRoadType);
				if (currRoadWidth > 0) {
					sumLensSuccsNoUTurns += currRoadWidth;
					numSuccNoUTurn++;
				}
				
				i++;
			}
			// Check if the shifted distance is relevant.
			if (numSuccNoUTurn > 0 &&
					sumLensSuccsNoUTurns > 0) {
				// Calculate shifted distance.
				shiftedDis = sumLensSuccsNoUTurns/(numSuccNoUTurn*2);
			}
		}
		return shiftedDis;
	}

	// ACTION HANDLERS
	
	private void calcActInfoBasedTowards(
			int actionMask, Segment signLayerWorkSeg, Segment streetLayerWorkSeg, 
			InstActionsInfo actionsInfo,
			int towardsRouteType, int towardsTextType, boolean isExit) {
		
		StringBuffer sbTowardsRoute = new StringBuffer();
		StringBuffer sbTowardsText = new StringBuffer();
		
		Segment.SegName workSegName;
		
		for(int i = 0; i < signLayerWorkSeg.m_numNames; i++) {
			
			workSegName = signLayerWorkSeg.m_names[i];
		
			// The exit check comes first, so a type 3 name is never also added to a towards list.
			if(isExit && workSegName.m_type == 3) {
				if((actionMask & 2) != 0) {
					actionsInfo.m_soundExitName = workSegName;				
				}
			}
			else if (workSegName.m_type == towardsRouteType) {
				if((actionMask & 1) != 0) {
					addNameToTowardsStr(workSegName, sbTowardsRoute);
				}
			}
			else if(workSegName.m_type == towardsTextType) {
				if((actionMask & 1) != 0) {
					addNameToTowardsStr(workSegName, sbTowardsText);
				}
			}
		}
	
		if(isExit) {
			// addExitSegName may replace an exit name taken from the sign with the street
			// segment's type 3 name.
			addExitSegName(actionMask, actionsInfo, streetLayerWorkSeg);
		}
		
		if((actionMask & 1) != 0) {
			actionsInfo.m_textTowardsNames = getAllTowardsNamesAsString(sbTowardsRoute, sbTowardsText);
		}		
		
		if((actionMask & 0x40) != 0) {
			
			if(actionsInfo.m_soundExitName != null) {
			
				// The shield uses the street segment's ID with name type 3, even when the exit
				// name was found on the sign.
				actionsInfo.m_shieldSegID = streetLayerWorkSeg.m_rID;
				actionsInfo.m_shieldNameType = 3;
			}
			else if (towardsRouteType != -1) {
				actionsInfo.m_shieldSegID = signLayerWorkSeg.m_rID;
				actionsInfo.m_shieldNameType = towardsRouteType;
			}
		}
	}
	
	/**
	 * Used when the sign has a branch text. The first matching branch text becomes the first name
	 * for text and for sound; for sound, the sign segment's ID is also kept. Towards names are
	 * collected as in calcActInfoBasedTowards, and the shield is set only when an exit name
	 * exists.
	 */
	private void calcActInfoBasedBranchText(
			int actionMask, Segment signLayerWorkSeg, 
			Segment streetLayerWorkSeg, 
			InstActionsInfo actionsInfo,
			int branchTextType, int towardsRouteType, int towardsTextType,
			boolean isExit) {
		
		StringBuffer sbTowardsRoute = new StringBuffer();
		StringBuffer sbTowardsText = new StringBuffer();
		
		Segment.SegName workSegName;
		
		for(int i = 0; i < signLayerWorkSeg.m_numNames; i++) {

			workSegName = signLayerWorkSeg.m_names[i];
			
			if(workSegName.m_type == branchTextType) {

				// The null checks keep the first matching name when the sign carries several names
				// of this type.
				if((actionMask & 2) != 0 && actionsInfo.m_soundFirstSegName == null) {
					actionsInfo.m_soundFirstSegName = workSegName;
					actionsInfo.m_firstSegID = signLayerWorkSeg.m_rID; 
				}					
				if((actionMask & 1) != 0 && actionsInfo.m_textFirstSegName == null) {
					actionsInfo.m_textFirstSegName = workSegName;
				}
			}
			else if(workSegName.m_type == towardsRouteType) {

				if((actionMask & 1) != 0) {
					addNameToTowardsStr(workSegName, sbTowardsRoute);
				}
			}
			else if(workSegName.m_type == towardsTextType) {
				if((actionMask & 1) != 0) {
					addNameToTowardsStr(workSegName, sbTowardsText);
				}
			}
		}
	
		if(isExit) {
			addExitSegName(actionMask, actionsInfo, streetLayerWorkSeg);
		}		
		
		// The towards string is written only when a towards type was chosen, so with both types at
		// -1 any earlier value is left as it is.
		if(	((actionMask & 1) != 0)
			&& 
			((towardsRouteType != -1) || (towardsTextType != -1))){
			
			actionsInfo.m_textTowardsNames = getAllTowardsNamesAsString(sbTowardsRoute, sbTowardsText);
		}
		
		if((actionMask & 0x40) != 0 && actionsInfo.m_soundExitName != null) {
			
			actionsInfo.m_shieldSegID = streetLayerWorkSeg.m_rID;
			actionsInfo.m_shieldNameType = 3;
		}		
	}	

	/**
	 * Used when the sign has a branch route. The first two matching names fill the first and
	 * second name slots for both text and sound. For H2N junctions (road types 3), the shield
	 * prefers the exit name on the street segment; in every other case it uses the branch route
	 * from the sign.
	 */
	private void calcActInfoBasedBranchRoute(int actionMask, Segment signLayerWorkSeg, Segment streetLayerWorkSeg, 
											 InstActionsInfo actionsInfo,
			 								int branchRouteType, int towardsRouteType, int towardsTextType,
			 								Junction currJunc, boolean isExit) {
	
		StringBuffer sbTowardsRoute = new StringBuffer();
		StringBuffer sbTowardsText = new StringBuffer();
				
		Segment.SegName workSegName;
		
		for(int i = 0; i < signLayerWorkSeg.m_numNames; i++) {
	
			workSegName = signLayerWorkSeg.m_names[i];
			if(workSegName.m_type == branchRouteType) {

				// Sound and text fill their slots separately, so one mask bit being off does not
				// shift the other's names.
				if((actionMask & 2) != 0) {
					if(actionsInfo.m_soundFirstSegName == null) {
						actionsInfo.m_soundFirstSegName = workSegName;
						actionsInfo.m_firstSegID = signLayerWorkSeg.m_rID;
					}
					else if(actionsInfo.m_soundSecSegName == null) {
						actionsInfo.m_soundSecSegName = workSegName;
					}
				}
					
				if((actionMask & 1) != 0) {
					if(actionsInfo.m_textFirstSegName == null) {
						actionsInfo.m_textFirstSegName = workSegName;
					}
					else if(actionsInfo.m_textSecSegName == null) {
						actionsInfo.m_textSecSegName = workSegName;
					}
				}
			}
			else if(workSegName.m_type == towardsRouteType) {

				if((actionMask & 1) != 0) {
					addNameToTowardsStr(workSegName, sbTowardsRoute);
				}
			}
			else if(workSegName.m_type == towardsTextType) {

				if((actionMask & 1) != 0) {
					addNameToTowardsStr(workSegName, sbTowardsText);
				}
			}
		}
	
		if(isExit) {
			addExitSegName(actionMask, actionsInfo, streetLayerWorkSeg);
		}
		
		if(	((actionMask & 1) != 0)
				&& 
			((towardsRouteType != -1) || (towardsTextType != -1))){
				
				actionsInfo.m_textTowardsNames = getAllTowardsNamesAsString(sbTowardsRoute, sbTowardsText);
		}
		
		if((actionMask & 0x40) != 0) {
			
			if(currJunc.m_roadTypes == 3) {
				
				if(actionsInfo.m_soundExitName != null) {
				
					actionsInfo.m_shieldSegID = streetLayerWorkSeg.m_rID;
					actionsInfo.m_shieldNameType = 3;
				}
				else {
					// Take the route info from the first (sign) segment.
					actionsInfo.m_shieldSegID = signLayerWorkSeg.m_rID;
					actionsInfo.m_shieldNameType = branchRouteType;
				}
			}
			else {
				actionsInfo.m_shieldSegID = signLayerWorkSeg.m_rID;
				actionsInfo.m_shieldNameType = branchRouteType;
			}		
		}
	}

	/**
	 * Joins the two lists with route names first. Example: "A1/A2" and "North" give "A1/A2/North".
	 * Returns null when both are empty. Note that it appends into sbTowardsRoute.
	 */
	private String getAllTowardsNamesAsString(StringBuffer sbTowardsRoute, StringBuffer sbTowardsText) {
		
		String towardsStr = null;
		
		if(sbTowardsRoute.length() > 0) {
			if(sbTowardsText.length() > 0) {
				sbTowardsRoute.append("/");
				sbTowardsRoute.append(sbTowardsText);
				towardsStr =  sbTowardsRoute.toString();
			}
			else {
				towardsStr = sbTowardsRoute.toString();
			}
		}
		else if(sbTowardsText.length() > 0) {
			towardsStr = sbTowardsText.toString();
		}
				
		return towardsStr;
	}

	/**
	 * Adds a "/" separator before every name except the first.
	 */
	private void addNameToTowardsStr(Segment.SegName name, StringBuffer sbTowards) {
		
		if(sbTowards.length() > 0) {
			sbTowards.append("/");
		}
		sbTowards.append(name.getName());
	}

	// Builds a bit mask of the sign name types (4..15) present on the segment.
	private int getSegmentSignNamesMask(Segment seg) {
		
		// Type n sets bit n-4. Example: names of types 4 and 10 give 0x001 | 0x040 = 0x041.
		int nameTypesMask = 0;
		
		for(int i = 0; i < seg.m_numNames; ++i) {
			
			switch(seg.m_names[i].m_type) {
				
				case 4 : nameTypesMask |= 1; break;
				case 5 : nameTypesMask |= 2; break;
				case 6 : nameTypesMask |= 4; break;
				
				case 7 : nameTypesMask |= 8; break;
				case 8 : nameTypesMask |= 0x10; break;
				case 9 : nameTypesMask |= 0x20; break;

				case 10 : nameTypesMask |= 0x40; break;
				case 11 : nameTypesMask |= 0x80; break;
				case 12 : nameTypesMask |= 0x100; break;
				
				case 13 : nameTypesMask |= 0x200; break;
				case 14 : nameTypesMask |= 0x400; break;
				case 15 : nameTypesMask |= 0x800; break;

				default : break;
			}			
		}	
		return nameTypesMask;
	}
	
	/**
	 * Each of these four choosers covers three consecutive types. The first type wins whatever the
	 * direction; otherwise a positive link direction picks the second type and a negative one the
	 * third. Example: mask 0x002 with isPositive true gives 5, and with false gives -1. Here -1
	 * means no name of this group.
	 */
	private int chooseBranchRouteType(int namesTypesMask, boolean isPositive) {
		
		int type = -1;
		
		if((namesTypesMask & 1) != 0) {
			type = 4;
		}
		else {
			
			if(isPositive) {
				if((namesTypesMask & 2) != 0) {
					type = 5;
				}
			}
			else {
				if((namesTypesMask & 4) != 0) {
					type = 6;
				}						
			}
		}
		return type;
	}

	private int chooseBranchTextType(int namesTypesMask, boolean isPositive) {
		
		int type = -1;
		
		if((namesTypesMask & 8) != 0) {
			type = 7;
		}
		else {
			
			if(isPositive) {
				if((namesTypesMask & 0x10) != 0) {
					type = 8;
				}
			}
			else {
				if((namesTypesMask & 0x20) != 0) {
					type = 9;
				}						
			}
		}
		
		return type;
	}

	private int chooseTowardsRouteType(int namesTypesMask, boolean isPositive) {
		
		int type = -1;
		
		if((namesTypesMask & 0x40) != 0) {
			type = 10;
		}
		else {
			
			if(isPositive) {
				if((namesTypesMask & 0x80) != 0) {
					type = 11;
				}
			}
			else {
				if((namesTypesMask & 0x100) != 0) {
					type = 12;
				}						
			}
		}
		
		return type;		
	}

	private int chooseTowardsTextType(int namesTypesMask, boolean isPositive) {
		
		int type = -1;
		
		if((namesTypesMask & 0x200) != 0) {
			type = 13;
		}
		else {
			
			if(isPositive) {
				if((namesTypesMask & 0x400) != 0) {
					type = 14;
				}
			}
			else {
				if((namesTypesMask & 0x800) != 0) {
					type = 15;
				}						
			}
		}
		
		return type;		
	}
	
	/**
	 * Adds the sounds for one junction: optional early warnings, then the main sound with distance
	 * code 1 and priority 9. Nothing is added when visibility is below 2. Returns the next free
	 * action index.
	 */
	private int handleSoundsAction(Instruction inst, int actionIndex, boolean isMetric,
								   InstActionsInfo actionsInfo,
								   boolean isCurrJuncFirst, int startCoverageDist, int numJunctions, 
								   Junction iterJunc, boolean pedestrian){
		
		int i;
		int startRange, endRange;
		int confusingTurnDist;
		int nowTime, nowDist;
		int coverageDistBeforeJunction;
		int prevActionIndex;
		boolean added;

		if (iterJunc.m_visibilityLevel < 2) 
		{			
			return actionIndex;
		}
		
		// The play range starts at the previous junction's distance for later junctions, or at
		// this junction's start coverage for the first. This keeps composite sound ranges from
		// overlapping.
		startRange = startCoverageDist;			
		endRange = iterJunc.m_junctionDistance;
		
		if (iterJunc.m_junctionType == 5) 
		{
			// For a destination junction, the end of the range is left open.
			endRange = Integer.MIN_VALUE;
		}
		
		confusingTurnDist = Integer.MAX_VALUE;
		
		if(!isCurrJuncFirst && m_shouldMergeSound) 
		{
			// Merge this junction's sound into the last sound action of the previous junction.
			for(i = inst.m_numActions-1; i >= 0; i--) 
			{
				if(inst.m_actions[i].m_actionType == 2) 
				{
					// The previous sound is marked as composite. It is marked confusing when this
					// junction's secure distance is shorter than its start coverage.
					calcSoundFiles(pedestrian, iterJunc, actionsInfo, 1, true, 
								   (iterJunc.m_secureDistance < iterJunc.m_startCoverageDistance), inst.m_actions[i]);
					// Later junctions lower the merged sound's priority. Example: for the second
					// junction, 10 - 2 + 10 = 18.
					inst.m_actions[i].m_priority = 10 - numJunctions + 10;
					break;
				}
			}
		}
		
		nowTime = InstUtil.getNowTime(iterJunc, pedestrian);
		nowDist = InstUtil.getNowDistance(iterJunc, 
						   (iterJunc.m_nextJunction != null && iterJunc.m_nextJunction.m_isValid),
						   pedestrian);

		// Now distance can't be greater than the distance by which the route was covered.
		if(nowDist > iterJunc.m_secureDistance){
			
			nowDist = iterJunc.m_secureDistance;
			nowTime = -1;	
		}
		
		// Now distance can't be smaller than the minimal distance to destination.
		if(nowDist < InstConf.MIN_DIST_TO_DEST) {
			nowDist = InstConf.MIN_DIST_TO_DEST;
		}
		
		// Length of coverage before the junction. Example: start coverage 3600 and junction at
		// 3000 give 600, which decides which early warnings fit.
		coverageDistBeforeJunction = iterJunc.m_startCoverageDistance - iterJunc.m_junctionDistance;
		prevActionIndex = actionIndex;
	
		if(!pedestrian && iterJunc.m_visibilityLevel >= 3) 
		{			
			actionIndex = addWarningSounds(pedestrian, iterJunc, inst, actionIndex, isMetric, actionsInfo, coverageDistBeforeJunction, nowDist);
		}
		
		added = (actionIndex > prevActionIndex);			
		
		ensureInstCapacity(inst, actionIndex+1);

		// Sounds here are flagged as confusing only when the range starts beyond the secure
		// distance and another sound came earlier, either a warning or a previous junction's
		// sound. Otherwise confusingTurnDist stays at Integer.MAX_VALUE.
		if(startRange > iterJunc.m_secureDistance && (added || m_shouldMergeSound)) {
			confusingTurnDist = iterJunc.m_secureDistance;
		}
		
		addSoundAction(pedestrian, inst, iterJunc, actionsInfo, 1, false, false, 
				       nowDist, nowTime, iterJunc.m_junctionDistance,
					   9, startRange, 
					   endRange, confusingTurnDist, actionIndex);
		actionIndex++;
		m_shouldMergeSound = true;	

		return actionIndex;
	}
	
	/**
	 * The action's distance is raised to MIN_DIST_TO_DEST, while the raw junction distance is kept
	 * in m_juncDistToDest.
	 */
	private int addDestinationAction(Instruction emptyInst, int actionIndex, int juncDistToDest){
		
		ensureInstCapacity(emptyInst, actionIndex + 1);

		emptyInst.m_actions[actionIndex].m_actionType = 32;
		emptyInst.m_actions[actionIndex].m_distToDest = 
			juncDistToDest < InstConf.MIN_DIST_TO_DEST ? 
					InstConf.MIN_DIST_TO_DEST : juncDistToDest;

		emptyInst.m_actions[actionIndex].m_juncDistToDest = juncDistToDest; 
		emptyInst.m_numActions++;
		return actionIndex + 1;		
	}

	/**
	 * Adds the junction's text action. For a destination junction (type 5), it then adds a second
	 * text action with translated text 529, positioned at the junction distance but not below
	 * MIN_DIST_TO_DEST.
	 */
	private int handleTextAction(Instruction inst, InstActionsInfo actionsInfo, int distToDest, 
								 int actionIndex, int juncDistance, int juncType, 
								 boolean pedestrian) {

		ensureInstCapacity(inst, actionIndex+1);

		String text = InstUtil.calculateText(actionsInfo.m_textFirstSegName, 
				                           					 actionsInfo.m_textSecSegName, 
				                           					 actionsInfo.m_textTowardsNames);
		addTextAction(inst, text, distToDest, actionIndex, juncDistance);
		actionIndex++;
		
		// The destination text is added together with the text action.
		if(juncType == 5) {
			
			ensureInstCapacity(inst, actionIndex+1);
			
			int textDistToDest = juncDistance < InstConf.MIN_DIST_TO_DEST ?
					InstConf.MIN_DIST_TO_DEST : juncDistance;
			addTextAction(inst, Translator.getText(529), textDistToDest, actionIndex, juncDistance);
			actionIndex++;
		}
		
		return actionIndex;
	}

	/**
	 * Chooses the sound files for one action. A border U-turn has its own sound. H2H road types
	 * (4) without a road change are spoken as road type 1. For vehicles, a type 3 junction at
	 * distance codes 1 or 2 is spoken as type 1. For roundabouts (type 2), m_direction holds the
	 * exit number and the spoken direction comes from getRoundaboutDirection.
	 */
	private void calcSoundFiles(boolean isPedestrian, Junction junction,
			                    InstActionsInfo actionsInfo, 
								int distanceCode, boolean isComposite,
			                    boolean isCompositeConfusing, Action action){
		if(junction.m_isBorderUTurn) {
			
			InstUtil.addBorderUTurnSound(action);
		}
		else {
			
			int roadTypes = 	junction.m_roadTypes;
			if( roadTypes == 4 && !junction.m_hasRoadChanged) {
			
				roadTypes = 1;
			}
			
			int juncType = junction.m_junctionType;

			if( !isPedestrian && 
				junction.m_junctionType == 3 &&
				(distanceCode == 1 || distanceCode == 2)) {
				
				juncType = 1;
			}
				
			int junctionDirection = junction.m_direction;
			int raExitNumber 	  = -1;
			if(juncType == 2){
				raExitNumber = junction.m_direction;
				junctionDirection = junction.getRoundaboutDirection();
			}

			InstUtil.calcSoundFiles(isPedestrian, juncType, roadTypes,
									distanceCode, isComposite, isCompositeConfusing,
									junctionDirection, raExitNumber, action,
									actionsInfo.m_soundFirstSegName,
									actionsInfo.m_firstSegID,
									actionsInfo.m_soundSecSegName, 
									actionsInfo.m_soundExitName,
									m_nDestinationSide,
									actionsInfo.m_soundStayingOnSameRoadName);
		}
	}
	
	/**
	 * Adds up to two early warning sounds, placed before the junction by distance and priority.
	 * The second slot falls back to a prepare sound (code 2) when the coverage is too short for
	 * the second distance. Returns the next free index.
	 */
	private int addWarningSounds(boolean isPedestrian, Junction junction,  
		               		Instruction inst, int actionIndex, 
		               		boolean isMetric, InstActionsInfo actionsInfo,
		               		int coverageBeforeJunction, int nowDistToDest){
		
		int firstSoundDist, firstSoundDistCode;
		int secondSoundDist, secondSoundDistCode;
		int distToDest;
		int endAllowedRange, coverageDistance;
		int prepareToDistance, prepareDistToDest;
		
		// Up to two actions can be added here; ensureInstCapacity grows the array when its length
		// is at most the requested index.
		ensureInstCapacity(inst, actionIndex+2);
		
		// Choose the early warning distances (in meters) and their distance codes.
		if(junction.m_roadSpeed >= InstConf.MIN_SPEED_TO_EARLY_WARNING_SOUNDS) {
			
			if(isMetric) {

				firstSoundDist = 2000;
				firstSoundDistCode = 6;
				
				secondSoundDist = 500;
				secondSoundDistCode = 4;
			}
			else {
				
				firstSoundDist = 3218;
				firstSoundDistCode = 10;
				
				secondSoundDist = 644;
				secondSoundDistCode = 8;				
			}
		}
		else {

			if(isMetric) {

				firstSoundDist = 500;
				firstSoundDistCode = 4;
				
				secondSoundDist = 200;
				secondSoundDistCode = 3;
			}
			else {
				
				firstSoundDist = 644;
				firstSoundDistCode = 8;
				
				if(m_langCode.equals("enus")){
					secondSoundDist = 322;
				}
				else {
					secondSoundDist = 274;
				}
				secondSoundDistCode = 7;				
			}
		}		

		coverageDistance = junction.m_startCoverageDistance;
		
		// When the start coverage distance generated for junction is greater than the chosen distance for sound,
		// we play the sound at the start coverage distance in order not to skip the action.
		if(coverageBeforeJunction >= firstSoundDist) {

			distToDest = junction.m_junctionDistance + firstSoundDist;
			if(distToDest > coverageDistance) {
				distToDest = coverageBeforeJunction;
			}
			endAllowedRange = (int)(junction.m_junctionDistance + (firstSoundDist * 0.95f)); // 95% of the play position
			if (endAllowedRange > coverageDistance){
					
				endAllowedRange = junction.m_junctionDistance; // if it's more than the start range - take the junction distance
			}		
			// A warning must be heard before the main sound, so it is placed at least one unit
			// further from the destination than nowDistToDest.
			if(distToDest <= nowDistToDest) {
				distToDest = nowDistToDest + 1;
			}
			
			addSoundAction(isPedestrian, inst, junction, actionsInfo, firstSoundDistCode, false, false, distToDest, 
					 	   -1, -1, 5, 
					 	   coverageDistance, endAllowedRange, Integer.MAX_VALUE, actionIndex);			
			actionIndex++;
		}
		
		if(coverageBeforeJunction >= secondSoundDist) {
			
			distToDest = junction.m_junctionDistance + secondSoundDist;
			if(distToDest > coverageDistance) {
				distToDest = coverageBeforeJunction;
			}
			endAllowedRange = (int)(junction.m_junctionDistance + (secondSoundDist * 0.95f)); // 95% of the play position
			if (endAllowedRange > coverageDistance){
				
				endAllowedRange = junction.m_junctionDistance; // if it's more than the start range - take the junction distance
			}				
			if(distToDest <= nowDistToDest) {
				distToDest = nowDistToDest + 1;
			}
			
			addSoundAction(isPedestrian, inst, junction, actionsInfo, secondSoundDistCode, false, false, distToDest,
					 	   -1, -1, 3, 
					 	   coverageDistance, endAllowedRange, Integer.MAX_VALUE, actionIndex);			
			actionIndex++;
		}
		else if((coverageBeforeJunction >= ((InstConf.PREPARE_SOUND_DIST_PERCENTAGE * secondSoundDist)/100)) 
					&& junction.m_junctionType != 5
					&& junction.m_direction != 16) {
					
				prepareToDistance = ((InstConf.PREPARE_SOUND_DIST_PERCENTAGE * secondSoundDist)/100);
				prepareDistToDest = junction.m_junctionDistance + prepareToDistance;
				if(prepareDistToDest > coverageDistance) {
					prepareDistToDest = coverageBeforeJunction;
				}
				
				endAllowedRange = (int)(junction.m_junctionDistance + (prepareToDistance * 0.95f)); 
				if (endAllowedRange > coverageDistance){
					
					endAllowedRange = junction.m_junctionDistance; 
				}		
				if(prepareDistToDest <= nowDistToDest) {
					prepareDistToDest = nowDistToDest + 1;
				}

				addSoundAction(isPedestrian, inst, junction, actionsInfo, 
						       2, false, false, 
						       prepareDistToDest, -1, -1,
						       3, 
						       coverageDistance, endAllowedRange, Integer.MAX_VALUE, actionIndex);			
				actionIndex++;
		}

		return actionIndex;
	}
	
	/**
	 * Adds a shield action when a shield segment was chosen (ID not 0). Otherwise, when asked
	 * (later junctions of a composite), it adds an empty shield with segment 0 and name type -1.
	 */
	private int addShieldAction(Instruction inst, InstActionsInfo actionsInfo, int distToDest, int actionIndex,
								boolean shouldAddEmptyShieldAction, int juncDistToDest){
		
		if(actionsInfo.m_shieldSegID != 0) {
			
			ensureInstCapacity(inst, actionIndex+1);

			Action act = inst.m_actions[actionIndex];
			
			act.m_actionType = 64;
			act.m_distToDest = distToDest;
			act.m_juncDistToDest = juncDistToDest;
			act.m_shieldSegID = actionsInfo.m_shieldSegID;
			act.m_shieldNameType = actionsInfo.m_shieldNameType;
			inst.m_numActions++;
			actionIndex++;
		}
		else if(shouldAddEmptyShieldAction) {

			Action act = inst.m_actions[actionIndex];

			ensureInstCapacity(inst, actionIndex+1);

			act.m_actionType = 64;
			act.m_distToDest = distToDest;
			act.m_juncDistToDest = juncDistToDest;
			act.m_shieldSegID = 0;
			act.m_shieldNameType = -1;
			inst.m_numActions++;
			actionIndex++;
		}

		return actionIndex;
	}
	
	/**
	 * Writes a text action at the given index and increments m_numActions. Callers must have made
	 * room and keep actionIndex in step with the count.
	 */
	private void addTextAction(Instruction inst, String msg, int distToDest, int index, int juncDistToDest){
		
		if(msg != null && msg.startsWith("**")) {
			System.out.println(msg);
		}
		Action act = inst.m_actions[index];
		act.m_actionType = 1;
		act.m_textMsg = msg;
		act.m_distToDest = distToDest;
		act.m_juncDistToDest = juncDistToDest;
		inst.m_numActions++;
	}
	
	/**
	 * For a roundabout icon, raExitNumber carries the exit; other callers pass -1.
	 */
	private void addMapIconAction(Instruction inst, int iconCode, int distToDest, int index, int raExitNumber, int juncDistToDest){
		
		Action act = inst.m_actions[index];
		act.m_actionType = 8;
		act.m_iconCode = iconCode;
		act.m_raExitNumber = raExitNumber;
		act.m_distToDest = distToDest;
		act.m_juncDistToDest = juncDistToDest;
		inst.m_numActions++;
	}
	
	/**
	 * Fills a junction sound action (sound type 1) at the given index. The junction distance is
	 * stored as the reference in m_juncDistToDest.
	 */
	private void addSoundAction(boolean isPedestrian, Instruction inst, Junction junction, InstActionsInfo actionsInfo,
								int distCode, boolean isComposite,
								boolean isCompositeConfusing, 
								int distToDest, int timeToPoint, int refPointDist, int priority,
								int startAllowedRange, int endAllowedRange,
								int confusingTurnDist, int index){
		Action act = inst.m_actions[index];
		
		act.m_actionType = 2;
		act.m_soundType = 1;
		
		calcSoundFiles(isPedestrian, junction, actionsInfo, distCode, isComposite, isCompositeConfusing, act);

		act.m_distToDest = distToDest;
		act.m_juncDistToDest = junction.m_junctionDistance;
		act.m_timeToPoint = timeToPoint;			
		act.m_refPointDist = refPointDist;
		act.m_priority = priority;
		act.m_startAllowedRange = startAllowedRange;
		act.m_endAllowedRange = endAllowedRange;
		act.m_confusingTurnDist = confusingTurnDist;

		inst.m_numActions++;
	}

	/**
	 * Collects the links the map must show into m_linksToMap. It returns two offsets: where the
	 * map starts on the first collected link and where it ends on the last.
	 */
	private int[] calcRouteLinksToMap(Junction junction, Pool pool){
		
		int[] margins = new int[2];
		boolean isDest = false;
		
		int marginBase = InstUtil.getMapMargins(junction);
		
		if(junction.m_junctionType == 5) {

			int firstLinkLength = m_repository.calcSegmentLength(junction.m_firstParticipentLink.m_linkID);
			int destDistOnLink = m_repository.checkDestinationPositionOnLink(junction.m_firstParticipentLink.m_linkID);
			
			// The destination link has only a single junction so this should be the only instruction.
			if(firstLinkLength >= 2*marginBase) {
				
				margins[0] = destDistOnLink - marginBase;
				margins[1] = destDistOnLink +  marginBase;					
			}
			else {
				
				margins[0] = 0;
				margins[1] = firstLinkLength;					
			}
			
			m_linksToMap.addElement(junction.m_firstParticipentLink.m_linkID);
			isDest = true;
		}
		else {

			// 1. First junction - calculate from the participating link (backwards). 			
			int startLinkCoverageSize = junction.m_coveredLinksList.indexOfLinkInArray(junction.m_firstParticipentLink.m_linkID);
			
			// Walks backwards through covered links from the first participant link until
			// marginBase is reached. Example: lengths 60 and 70 give 130, so the map starts 30
			// into the earliest added link. When the index is 0 or less, nothing is added here and
			// margins[0] stays 0.
			if(startLinkCoverageSize > 0) {

				int startCoveredIndex = startLinkCoverageSize;
				
				int firstLinkID = junction.m_coveredLinksList.m_linksIDsArr[startCoveredIndex];
				
				if(m_repository.isSegmentAvailable(firstLinkID)) {
					int firstLinkLength = m_repository.calcSegmentLength(firstLinkID);						
					int totStartLength = firstLinkLength;
					
					while(totStartLength < marginBase && startCoveredIndex > 0) {
						
						startCoveredIndex--;
						firstLinkID = junction.m_coveredLinksList.m_linksIDsArr[startCoveredIndex];
						
						if(!m_repository.isSegmentAvailable(firstLinkID)) {
							break;
						}
						
						firstLinkLength = m_repository.calcSegmentLength(firstLinkID);
						
						totStartLength += firstLinkLength;					
					}
			
					for(int i = startCoveredIndex; i < startLinkCoverageSize; i++) {

						m_linksToMap.addElement(junction.m_coveredLinksList.m_linksIDsArr[i]);
					}			
				
					margins[0] = totStartLength - marginBase;					
				}				
			}
		}
		
		if(!isDest) {
			// Add the links covered by the following junctions and the links participating in every junction.
			for(Junction iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction) {
				
				if(iterJunc != junction) {
					int numCovered = iterJunc.m_coveredLinksList.m_numActualLinks;
					
					for(int i = 0; i < numCovered; i++) {
						m_linksToMap.addElement(iterJunc.m_coveredLinksList.m_linksIDsArr[i]);
					}
				
					// In case the junction is a destination junction, take the
					// destination position as the end margin.
					if(iterJunc.m_junctionType == 5) {
						
						margins[1] = m_repository.checkDestinationPositionOnLink(iterJunc.m_firstParticipentLink.m_linkID) + marginBase;
						m_linksToMap.addElement(iterJunc.m_firstParticipentLink.m_linkID);
						isDest = true;
					}						
				}
									
				int numLinksInJunc = iterJunc.m_participantLinksList.m_numActualLinks;
					
				for(int i = 0; i < numLinksInJunc; i++) {				
					m_linksToMap.addElement(iterJunc.m_participantLinksList.m_linksIDsArr[i]);
				}
			}
		}
		
		marginBase = InstUtil.getMapMargins(junction);

		// Extends forward with getNextLink until marginBase is reached. Example: lengths 40 and 90
		// with marginBase 100 give 130, so the map ends at 90 - 30 = 60 on the last link. The loop
		// stops early at an unavailable link.
		if(!isDest && m_linksToMap.m_numActualLinks > 0) {
			
			// 2. Continue after the last link in the list until the end margin is reached.
			int lastLinkID = m_linksToMap.m_linksIDsArr[m_linksToMap.m_numActualLinks - 1];
			
			if(m_repository.isSegmentAvailable(lastLinkID)) {

				m_linksToMap.addElement(lastLinkID);
				
				int lastLinkLength = m_repository.calcSegmentLength(lastLinkID);
				int totEndLength = lastLinkLength;
				int nextLinkID;
				
				while(totEndLength < marginBase) {
					
					nextLinkID = m_repository.getNextLink(lastLinkID);
					
					if(!m_repository.isSegmentAvailable(nextLinkID)) {
						break;
					}
					
					lastLinkID = nextLinkID;
					lastLinkLength = m_repository.calcSegmentLength(lastLinkID);
					
					totEndLength += lastLinkLength;
					m_linksToMap.addElement(lastLinkID);
				}
				
				margins[1] = lastLinkLength - (totEndLength - marginBase);
			}				
		}
		
		return margins;
	}
	
	/**
	 * Builds one map action's data. Route links (type 3) get the map start and end offsets, arrow
	 * start and end switch points, and any destination position. Extra roundabout links, the
	 * pivot, the map angle and the first route link to draw are then added.
	 */
	private void calculateMapAction(Junction junction, MapActionData maData, Pool pool, boolean pedestrian){
		
		short destPos;
		int angle;
		int[] pivot;
		
		m_linksToMap.reset();			
		
		int[] mapMargins = calcRouteLinksToMap(junction, pool);

		int startArrowMargin = InstUtil.getMapMargins(junction)/2;
		int endArrowMargin = startArrowMargin;
		
		// Pedestrians get fixed arrow margins of 10 instead of half the map margin.
		if(pedestrian)
		{
			startArrowMargin = 10;
			endArrowMargin = 10;
		}
		
		int[] arrowMargins = calcArrowMargins(junction, pool, startArrowMargin, endArrowMargin); 
		
		// Create the links to map (all the covered links and links belonging to the junctions).
		int numLinks = m_linksToMap.m_numActualLinks;
		
		for(int i = 0; i < numLinks; i++) {
			
			int linkID = m_linksToMap.m_linksIDsArr[i];
			
			LinkToMap linkToMap = new LinkToMap();
			linkToMap.m_linkID = linkID;
			linkToMap.m_type   = 3;
			
			if(i == 0) {
				linkToMap.m_mapStart = (short)mapMargins[0];
			}
			if(i == numLinks - 1) {
				linkToMap.m_mapEnd = (short)mapMargins[1];
			}

			// Add the switch information
			if(linkToMap.m_linkID == arrowMargins[0]) {
				
				linkToMap.m_firstSwitchPos = (short)arrowMargins[1];
				linkToMap.m_firstSwitchType = 3;
				
			}
			
			// The end switch uses type 1 on a destination link and type 2 otherwise.
			if(linkToMap.m_linkID == arrowMargins[2]) {
				
				linkToMap.m_secondSwitchPos = (short)arrowMargins[3];
				if(m_repository.isDestinationLink(linkToMap.m_linkID)) {
					linkToMap.m_secondSwitchType = 1;
				}
				else {
					linkToMap.m_secondSwitchType = 2;
				}
			}						
			
			destPos = calcDestPos(pool, linkToMap.m_linkID);
			if(destPos >= 0) {
				linkToMap.m_destPos = destPos;
			}
			
			maData.add(linkToMap);
		}
				
		for(Junction iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction) {

			if(iterJunc.m_junctionType == 2) {
								
				calcAdditionalRoundaboutLinksToMap(iterJunc, maData, pool);
			}
		}
		
		pivot = calcMapPivot(junction, pool);

		if(pivot != null) {
			
			maData.m_xPivot = pivot[0];
			maData.m_yPivot = pivot[1];
		}		
		
		angle = calcMapAngle(junction, pool);
		
		maData.m_mapAngle = angle;
		
		// Walks back from the last covered link, adding available link lengths until
		// MAN_MAP_ROUTE_DISTANCE is reached. The walk stops at index 1, so index 0 is used when
		// the covered links are shorter than that distance.
		int idx = junction.m_coveredLinksList.m_numActualLinks - 1;
		int workLinkID, totDistBeforeJunc = 0;
		
		while(idx > 0) {
			
			workLinkID = junction.m_coveredLinksList.m_linksIDsArr[idx];
			
			if(m_repository.isSegmentAvailable(workLinkID)) {
	
				totDistBeforeJunc += m_repository.calcSegmentLength(workLinkID);
				
				if(totDistBeforeJunc >= InstConf.MAN_MAP_ROUTE_DISTANCE) {
					break;
				}
			}
			--idx;
		}
		
		maData.m_firstLinkOnRoute = junction.m_coveredLinksList.m_linksIDsArr[idx];
	}
	
	/**
	 * Adds the roundabout links that are not on the route, as type 2 entries. It starts from the
	 * last participant link with visual type 4 and repeatedly moves to the first connected,
	 * accessible successor that is also visual type 4. It stops at a link already in the map data,
	 * at a link with fewer than NORMAL_NUM_SUCCESSORS successors, or when no such successor
	 * exists.
	 */
	private void calcAdditionalRoundaboutLinksToMap(Junction junction, MapActionData maData, Pool pool)
	{
		if(junction.m_junctionType == 2) {

			// Find the last round-about link among the participating links.
			int index = junction.m_participantLinksList.m_numActualLinks - 1;
			int linkID;
			
			while(index >= 0) {

				linkID = junction.m_participantLinksList.m_linksIDsArr[index];
				
				if(m_repository.getSegmentVisualType(linkID) == 4) {
					break;
				}				
				--index;
			}
			
			Link link = pool.getLink();
			int stt;
			
			stt = m_repository.fillLink(junction.m_participantLinksList.m_linksIDsArr[index], link);
			
			boolean visited = false;
			boolean isRoundAbout = true;
			
			while(stt == 1 && !visited && isRoundAbout) {
				
				isRoundAbout = false;
				
				if(link.m_numSuccessors < InstConf.NORMAL_NUM_SUCCESSORS) {
					break;
				}
				
				for(int i = 0; i < link.m_numSuccessors; i++) {
					
					if(link.m_isPhysicallyConnected[i] && link.m_isAccessible[i]) {
						
						if(m_repository.getSegmentVisualType(link.m_successors[i]) == 4) {
							
							isRoundAbout = true;
						}
						else {
							isRoundAbout = false;
						}

						if(isRoundAbout) {

							if(!maData.contains(link.m_successors[i])) {
								
								LinkToMap linkToMap = new LinkToMap();
								linkToMap.m_linkID = link.m_successors[i];
								linkToMap.m_type   = 2;
								
								short destPos = calcDestPos(pool, linkToMap.m_linkID);
								if(destPos >= 0) {
									linkToMap.m_destPos = destPos;
								}
								
								maData.add(linkToMap);

								// Continue around the round-about from the added link.
								stt = m_repository.fillLink(link.m_successors[i], link);
								break;
							}
							else {
								visited = true;
								break;
							}
						}
					}
				}
			}

			pool.returnLinkToPool(link);
		}
	}

	/**
	 * Returns the destination position on this link, or -1 when the link is not a destination
	 * link.
	 */
	private short calcDestPos(Pool pool, int linkID) {
		
		short destPos = -1;
		
		if(m_repository.getDestinationLinkID1() == linkID) {

			destPos = (short)m_repository.getDestinationPositionOnLink1();
		}
		else if(m_repository.getDestinationLinkID2() == linkID) {

			destPos = (short)m_repository.getDestinationPositionOnLink2();
		}
		// The destination may be represented by the negative link ID.
		// In such a case the position is complemented to the length of
		// the link in order to get the destination position on the specific link.
		else if(m_repository.getDestinationLinkID1() == -linkID) {
			
			// Example: link length 200 and destination at 50 on the reversed link give 150.
			destPos = (short)(m_repository.calcSegmentLength(linkID) - m_repository.getDestinationPositionOnLink1());
		}
		
		return destPos;
	}
	
	/**
	 * Returns {start link ID, offset on it, end link ID, offset on it} for the route arrow. The
	 * start is found by walking back beforeDistance from the first participant link. The end is
	 * the destination position, or a point afterDistance past the last junction's last participant
	 * link.
	 */
	private int[] calcArrowMargins(Junction junction, Pool pool, int beforeDistance, int afterDistance) {
		
		int[] margins = new int[4];
		boolean isDest = false;

		int lastLinkId = 0;
		int startLinkCoverageSize = junction.m_coveredLinksList.indexOfLinkInArray(junction.m_firstParticipentLink.m_linkID);
		int startCoveredIndex = startLinkCoverageSize;
		int workLinkID = junction.m_coveredLinksList.m_linksIDsArr[startCoveredIndex];
		int totStartLength;
		int lastLinkLength;
		
		totStartLength = m_repository.calcSegmentLength(workLinkID);
	
		// Take the start margin before the junction and find the relevant link.
		while(totStartLength < beforeDistance && startCoveredIndex > 0) {
			
			startCoveredIndex--;
			workLinkID = junction.m_coveredLinksList.m_linksIDsArr[startCoveredIndex];
			totStartLength += m_repository.calcSegmentLength(workLinkID);					
		}
		
		margins[0] = workLinkID;
		margins[1] = totStartLength - beforeDistance;
		
		if(junction.m_junctionType == 5) {

			// The destination link has only a single junction so this should be the only instruction.
			int destDistOnLink = m_repository.checkDestinationPositionOnLink(junction.m_firstParticipentLink.m_linkID);
			
			margins[2] = junction.m_firstParticipentLink.m_linkID;
			margins[3] = destDistOnLink;
			
			isDest = true;
		}
		
		if(!isDest) {
			// Find the last participating link of the last junction.
			for(Junction iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction) {
				
				lastLinkId = iterJunc.m_lastParticipentLink.m_linkID;
				
				if(iterJunc.m_junctionType == 5) {
					isDest = true;
				}
				else {
					isDest = false;
				}
			}
			
			// When the chain's last valid junction is a destination, the end offset is set only if
			// the repository confirms the link as a destination link; otherwise it stays 0.
			if(isDest) {

				try {
					margins[2] = lastLinkId;
				}
				catch(Exception e)
				{
					System.err.println(":");
				}
				
				if(m_repository.isDestinationLink(lastLinkId)) {
					margins[3] = m_repository.checkDestinationPositionOnLink(lastLinkId);
				}
			}
			else {
				// Continue after the last link until the end margin is reached.
				int nextLinkID = m_repository.getNextLink(lastLinkId);

				lastLinkLength = m_repository.calcSegmentLength(lastLinkId);
				
				int totEndLength = lastLinkLength;
				
				// Example: afterDistance 50, last link 30 and next link 40 give 70, so the end
				// offset is 40 - 20 = 20 on the next link.
				while(totEndLength <  afterDistance && m_repository.isSegmentAvailable(nextLinkID)) {
									
					lastLinkLength = m_repository.calcSegmentLength(nextLinkID);
					totEndLength += lastLinkLength;
					
					// Move to the following link
					lastLinkId = nextLinkID;
					nextLinkID = m_repository.getNextLink(nextLinkID);									
				}
				
				margins[2] = lastLinkId;
				margins[3] = lastLinkLength - (totEndLength - afterDistance);
			}	
		}	
		
		return margins;
	}
	
	/**
	 * The map pivot is averaged from each junction's point: for a roundabout, the mean of its
	 * roundabout link end points; for other junctions, the mean end point of every participant
	 * link but the last; for the destination, its position on the link. Example: junction points
	 * (100,200) and (300,400) give (200,300). Returns null if any segment cannot be filled.
	 */
	private int[] calcMapPivot(Junction junction, Pool pool) {

		// The pivot is the average of the junction points of all the junctions in the instruction.
		int[] pivot = null;
		Segment seg = pool.getSegment(); 
		
		int totSumX = 0, totSumY = 0;
		int numJunctions = 0;
		int i, linkID;
		boolean error = false;

		int[] resultPoint = new int[3];
		
		for(Junction iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction) 
		{

			int sumX = 0, sumY = 0;
			
			if(iterJunc.m_junctionType != 5)
			{
				if(iterJunc.m_junctionType == 2)
				{
					// Calculate only the round-about data...
					int numLinks = 0;
					
					for(i = 0; i < iterJunc.m_participantLinksList.m_numActualLinks; i++) {
						
						linkID = iterJunc.m_participantLinksList.m_linksIDsArr[i];
						
						if(m_repository.fillSegment(linkID, seg) != 1) {
							error = true;
							break;
						}
						
						if(seg.m_visualType == 4) {
							// The numbering below depends on the direction of the link. Since we don't keep the
							// link direction inside the junction we use the linkID.
							if(linkID > 0) {
								sumX += seg.m_xPoints[seg.m_nPoints-1];
								sumY += seg.m_yPoints[seg.m_nPoints-1];
							}
							else {
								sumX += seg.m_xPoints[0];
								sumY += seg.m_yPoints[0];
							}
							numLinks++;
						}
						
					}		
					
					if(error) {
						break;
					}
					
					Link workLink = pool.getLink();
					
					// Continues around the roundabout from the second-to-last participant link,
					// adding end points until it returns to a participant link, runs out of
					// roundabout successors, or reaches 100 links.
					int stt = m_repository.fillLink(iterJunc.m_participantLinksList.m_linksIDsArr[iterJunc.m_participantLinksList.m_numActualLinks-2], workLink);
					
					while(stt == 1 && numLinks < 100) {
						
						boolean hasRoundaboutSuccessor = false;
						
						for(i = 0; i < workLink.m_numSuccessors; i++) {
							
							if(workLink.m_isPhysicallyConnected[i] && workLink.m_isAccessible[i]) {
								stt = m_repository.fillSegment(workLink.m_successors[i], seg);
								
								if(stt == 1 && seg.m_visualType == 4) {
									hasRoundaboutSuccessor = true;
									stt = m_repository.fillLink(workLink.m_successors[i], workLink);
									break;
								}
							}									
						}
						
						if(stt != 1 || !hasRoundaboutSuccessor || iterJunc.m_participantLinksList.isLinkIdInArray(workLink.m_linkID)) {
							break;
						}
						
						if(workLink.m_linkID > 0) {
							sumX += seg.m_xPoints[seg.m_nPoints-1];
							sumY += seg.m_yPoints[seg.m_nPoints-1];
						}
						else {
							sumX += seg.m_xPoints[0];
							sumY += seg.m_yPoints[0];
						}
						
						numLinks++;
					}
					
					totSumX += (sumX / numLinks);
					totSumY += (sumY / numLinks);				
					
					pool.returnLinkToPool(workLink);
				}
				else
				{
					// Go backwards and use the end coordinate of the link.
					for(i = iterJunc.m_participantLinksList.m_numActualLinks-2; i  >= 0; i--)
					{
						linkID = iterJunc.m_participantLinksList.m_linksIDsArr[i];
						
						if(m_repository.fillSegment(linkID, seg) != 1) {
							error = true;
							break;
						}					
						
						if(linkID > 0)
						{
							sumX += seg.m_xPoints[seg.m_nPoints-1];
							sumY += seg.m_yPoints[seg.m_nPoints-1];
						}
						else
						{
							sumX += seg.m_xPoints[0];
							sumY += seg.m_yPoints[0];
						}
					}
					
					if(error) {
						break;
					}
										
					totSumX += sumX / (iterJunc.m_participantLinksList.m_numActualLinks-1);
					totSumY += sumY / (iterJunc.m_participantLinksList.m_numActualLinks-1);
				}
			}
			else //Destination entry
			{
				linkID = iterJunc.m_firstParticipentLink.m_linkID;
				
				if(m_repository.fillSegment(linkID, seg) != 1) 
				{
					error = true;
					break;
				}				
				
				int destPos = m_repository.checkDestinationPositionOnLink(linkID);
				
				int[] destPoint = TopologyUtil.getPositionFromLinkDistance(seg,(linkID>0),destPos,resultPoint);
				// A destination whose point cannot be found still counts in numJunctions, which
				// pulls the average toward the origin.
				if(destPoint != null)
				{
					totSumX += destPoint[0];totSumY += destPoint[1];
				}
			}
			
			numJunctions++;
		}
		
		if(!error) {
			pivot = new int[] { totSumX / numJunctions, totSumY / numJunctions };			
		}
				
		pool.returnSegmentToPool(seg);

		return pivot;
	}
	
	/**
	 * Returns the azimuth from a point one map margin along the first participant link to that
	 * link's end in travel direction. When the link is shorter than the margin, the far end of the
	 * polyline is used instead. Returns 0 if the segment cannot be filled.
	 */
	private int calcMapAngle(Junction junction, Pool pool) {
		
		int angle = 0;
		Segment seg = pool.getSegment();		
		int firstLinkID = junction.m_firstParticipentLink.m_linkID;
		
		if(m_repository.fillSegment(firstLinkID, seg) == 1) {
			
			int endIndex = 0;
			boolean startFromZero = true;
			if(firstLinkID > 0) {
				startFromZero = false;
				endIndex = seg.m_nPoints - 1;
			}
		
			int startIndex = GeomUtils.distanceOnPolyline(seg.m_xPoints, seg.m_yPoints, seg.m_nPoints, InstUtil.getMapMargins(junction), startFromZero);
		
			if(startIndex < 0) {
				
				if(startFromZero) {					
					startIndex = seg.m_nPoints - 1;
				}
				else {
					startIndex = 0;
				}				
			}
			
			angle = GeomUtils.calculateAzimuth(seg.m_xPoints[startIndex], seg.m_yPoints[startIndex],
										   	   seg.m_xPoints[endIndex], seg.m_yPoints[endIndex]);			
		}
		
		pool.returnSegmentToPool(seg);
		
		return angle;
	}	
	
	/**
	 * Grows the action array to capacity + 5 when its length is at most capacity. Existing Action
	 * objects are kept and new slots get fresh ones. Example: length 6 with capacity 6 gives 11
	 * slots, so index capacity is always writable afterwards.
	 */
	private void ensureInstCapacity(Instruction inst, int capacity){
		
		if(inst.m_actions.length <= capacity){
			
			Action[] actions = new Action[capacity + 5];
			
			for(int i = 0; i < actions.length; i++){
				
				if (i < inst.m_actions.length){
					actions[i] = inst.m_actions[i];
				}
				else{
					actions[i] = new Action();
				}
			}
			
			inst.m_actions = actions;
		}
	}

	/**
	 * The look-ahead for the next composite junction depends on road level: levels 1-3 use the
	 * highway distance, level 4 the main-road distance, and others the street distance.
	 * Bifurcations add the extra exit distance.
	 */
	private int getCompositeDistance(Junction junction) {
		
		int compDist;
		
		if(junction.m_roadLevel == 1	||
				junction.m_roadLevel == 2 ||
				junction.m_roadLevel == 3) 	{
			
			compDist = InstConf.HIGHWAY_COMPOSITE_DIST;
		}
		else if(junction.m_roadLevel == 4) {
			compDist = InstConf.MAIN_ROAD_COMPOSITE_DIST;
		}
		else {

			compDist = InstConf.STREET_COMPOSITE_DIST;
		}
		
		if(InstUtil.isHighwayBifurcation(junction)) {
			compDist += InstConf.BIFURCATION_EXTRA_EXIT_DIST;
		}
		
		return compDist;
	}

	private boolean isLocationValid(LCResult lcResult){
		// Only location statuses 1 and 4 are used for building and for validity checks.
		return ((lcResult.m_status == 1) ||
				(lcResult.m_status == 4));
	}

	/**
	 * Adds actions in a fixed order: map, maneuver icon, per-junction text/sound/shield, speed
	 * cameras, then destination. Each step starts at the index returned by the previous one, so
	 * the order of the array follows this order.
	 */
	private void addActions(Junction junction, 
							int actionMask,
							Instruction emptyInst, 
							Pool pool, InstActionsInfo actionsInfo,
							boolean isMetric,
							boolean isRightDriveSide,
							boolean forPedestrian,
							LCResult curPos){		
		
		int actionIndex = 0;

		ensureInstCapacity(emptyInst, 6);

		actionIndex = addMapAction(junction, actionMask, emptyInst, pool, actionIndex, forPedestrian);			
		actionIndex = handleManeuverIconAction(junction, actionMask, emptyInst, isRightDriveSide, actionIndex);
		actionIndex = addNamesBasedActions(junction, actionMask, emptyInst, pool, actionsInfo,
				isMetric, actionIndex, forPedestrian);
		actionIndex = handleSpeedCameraActions(junction, actionMask, emptyInst, actionIndex, pool, isMetric, curPos);
		handleDestination(emptyInst, actionIndex, actionMask, junction);
	}
	
	private int handleManeuverIconAction(Junction junction,	int actionMask,
			Instruction emptyInst, boolean isRightDriveSide, int actionIndex)
	{
		if((actionMask & 8) != 0) 
		{			
			int iconCode, distToDest;
			
			for(Junction iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction) 
			{			
				// One icon per valid junction. For roundabouts (type 2), the junction's direction
				// is passed as the exit number.
				iconCode = iterJunc.calcIconCode(isRightDriveSide, m_nDestinationSide);				
				ensureInstCapacity(emptyInst, actionIndex+1);
				
				distToDest = iterJunc.m_startCoverageDistance;
				if(distToDest < InstConf.MIN_DIST_TO_DEST) {
					distToDest = InstConf.MIN_DIST_TO_DEST;
				}
				
				addMapIconAction(emptyInst, iconCode, distToDest, actionIndex, 
								 iterJunc.m_junctionType == 2 ? iterJunc.m_direction : -1, iterJunc.m_junctionDistance);
				actionIndex++;
			}
		}
		
		
		return actionIndex;
	}

	private int addMapAction(Junction junction, int actionMask,	Instruction emptyInst, 
			Pool pool,int actionIndex, boolean forPedestrian)
	{
		if((actionMask & 4) != 0) 
		{			
			for(Junction iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction) 
			{
				ensureInstCapacity(emptyInst, actionIndex+1);
				
				int distToDest;
				
				emptyInst.m_actions[actionIndex].m_actionType = 4;
				// The map data is written into the action's existing m_maData object.
				calculateMapAction(iterJunc, emptyInst.m_actions[actionIndex].m_maData, pool, forPedestrian);
				
				distToDest = iterJunc.m_startCoverageDistance;
				
				if(distToDest < InstConf.MIN_DIST_TO_DEST) {
					distToDest = InstConf.MIN_DIST_TO_DEST;
				}
				
				emptyInst.m_actions[actionIndex].m_distToDest = distToDest;
				emptyInst.m_actions[actionIndex].m_juncDistToDest = iterJunc.m_junctionDistance; 
				actionIndex++;
				emptyInst.m_numActions++;

				
				// Without SWITCH_COMPOSITE_MAPS, only the head junction gets a map action.
				if(!InstConf.SWITCH_COMPOSITE_MAPS)
				{
					return actionIndex;
				}				
			}			
		}
		
		return actionIndex;
	}

	/**
	 * Adds one destination action, for the first destination junction in the chain, when the mask
	 * asks for it.
	 */
	int handleDestination(Instruction emptyInst, int actionIndex, int actionMask, Junction junction)
	{
			if((actionMask & 0x20) != 0) 
			{
				
				for(Junction iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction) 
				{
					if(iterJunc.m_junctionType == 5) 
					{
						actionIndex = addDestinationAction(emptyInst, actionIndex, iterJunc.m_junctionDistance);	
						return actionIndex;
					}
				}				
			}
			
			return actionIndex;	
	}

	/**
	 * For each valid junction, it resets the shared name info, fills it according to road types,
	 * and then adds text, sound and shield actions as the mask allows. The two pooled segments are
	 * reused for every junction and returned at the end.
	 */
	private int addNamesBasedActions(Junction junction, int actionMask,
		Instruction emptyInst, Pool pool, InstActionsInfo actionsInfo,
		boolean isMetric, int actionIndex, boolean pedestrian)
	{
		int numJunctions = 0;
		int prevJuncDistToDest = -1;
		boolean isCurrJuncFirst;
		int distToDest;
		
		Segment signLayerWorkSeg = pool.getSegment();
		Segment streetLayerWorkSeg = pool.getSegment();
		
		m_shouldMergeSound = false;
		
		for(Junction iterJunc = junction; iterJunc != null && iterJunc.m_isValid; iterJunc = iterJunc.m_nextJunction) {
			
			numJunctions++;

			isCurrJuncFirst = (iterJunc == junction);
			
			distToDest = iterJunc.m_startCoverageDistance;
			
			if(distToDest < InstConf.MIN_DIST_TO_DEST) {
				distToDest = InstConf.MIN_DIST_TO_DEST;
			}

			// 1. Action info:
			actionsInfo.reset();
		
			// Road types: 2 - N2H, 3 - H2N, 4 - H2H.
			switch(iterJunc.m_roadTypes) {
			
				case 2 : calcActInfoN2HJct(actionMask, iterJunc, actionsInfo,
																   signLayerWorkSeg, streetLayerWorkSeg, pool); 
				                                  break;

				case 3 : calcActInfoH2NJct(actionMask, iterJunc, actionsInfo,
																   signLayerWorkSeg, streetLayerWorkSeg, pool);
												  break;

				case 4 : calcActInfoH2HJct(actionMask, iterJunc, actionsInfo,
																   signLayerWorkSeg, streetLayerWorkSeg, pool);
												  break;

				default :  calcActInfoBasedStreetLayerNames(actionMask, iterJunc,
										actionsInfo, streetLayerWorkSeg, pool);
						   break;
			}

			// 2. Add text action
			if((actionMask & 1) != 0) {
			
				actionIndex = handleTextAction(emptyInst, actionsInfo, distToDest, actionIndex, iterJunc.m_junctionDistance, iterJunc.m_junctionType, pedestrian);
			}
			
			// 3. Add sound action
			if((actionMask & 2) != 0) {
			
				actionIndex = handleSoundsAction(emptyInst, actionIndex, isMetric, 
												 actionsInfo, isCurrJuncFirst,
									   			 (prevJuncDistToDest != -1) ? prevJuncDistToDest : iterJunc.m_startCoverageDistance,
									   			 numJunctions, iterJunc, pedestrian);				
			}
			
			// 4. Add shield action. 
			if((actionMask & 0x40) != 0) {
			
				actionIndex = addShieldAction(emptyInst, actionsInfo, distToDest, actionIndex, (numJunctions > 1), iterJunc.m_junctionDistance);
			}
			
			// The next junction's sound range starts here, so composite sound ranges follow one
			// another along the route.
			prevJuncDistToDest = iterJunc.m_junctionDistance;
		}
		
		pool.returnSegmentToPool(signLayerWorkSeg);
		pool.returnSegmentToPool(streetLayerWorkSeg);		
		return actionIndex;
	}

	// SpeedCameras.
	private int handleSpeedCameraActions(Junction junction, int actionMask,
			Instruction inst, int actionIndex, Pool pool, boolean isMetric, LCResult curPos) {
		
		Junction instLastJunc = junction;
		
		// Speed cameras are added only with sound actions and when the instruction has a covered range.
		if (	(actionMask & 2) != 0 &&
				junction.m_coveredLinksList.m_numActualLinks > 0) {

			// The end of the coverage range is the end of the last junction. 
			while(instLastJunc.m_nextJunction != null && instLastJunc.m_nextJunction.m_isValid) {
				instLastJunc	= instLastJunc.m_nextJunction;
			}
			
			// The beginning of the coverage range is the junction's coverage start.
			int scStartRange = junction.m_startCoverageDistance;
			
			int scEndRange = instLastJunc.m_endDistance;
			if (instLastJunc.m_junctionType == 4) {
				scEndRange -= 800;
			}
			// The beginning of the playable range is the min(Coverage start, current distance to destination).
			int alertFrom = Math.min(junction.m_startCoverageDistance, curPos.m_distanceToDestination);
			
			// Add spot alerts.
			actionIndex = addSpotSpeedCameraActionsInRange(scStartRange, scEndRange, alertFrom, inst, 
						  							actionIndex, isMetric, junction.m_junctionDistance);
			
			// Add zone alerts.
			actionIndex = addZoneSpeedCameraActionsInRange(scStartRange, scEndRange, alertFrom, inst, 
  							actionIndex, isMetric, junction.m_junctionDistance);									
		
		}
	
		return actionIndex;
	}
	
	/**
	 * Adds alerts for spot cameras (logic type other than 1). The room before each camera is
	 * measured from alertFrom, and alertFrom then moves to that camera, so the next camera's room
	 * starts after the previous one.
	 */
	private int addSpotSpeedCameraActionsInRange(	int scStartRange,
		 											int scEndRange, 
		 											int alertFrom,
		 											Instruction inst,
		 											int actionIndex, 
		 											boolean isMetric,
		 											int juncDistToDest){
		
		int speedCameraFirstWarning,speedCameraSecondWarning, speedCamDistance;
		int i;
		SpeedCamEvent speedCam;
		int placeToPlay;
		SpeedCamEvent[] speedCamEvents;
		
		// Get the speed camera array:
		speedCamEvents = m_repository.getSpeedCamArrayByRange(scStartRange, scEndRange);		
		
		if(speedCamEvents != null) {
			
			for(i = 0; i < speedCamEvents.length; i++) {
				
				speedCam = speedCamEvents[i];
			 
				// Logic type 1 (zone cameras) is handled in addZoneSpeedCameraActionsInRange.
			    if(speedCam.m_logicType != 1) {
					 
					speedCameraFirstWarning = m_appServices.getIncidentSoundKey(speedCam, true, isMetric);				
					speedCameraSecondWarning = m_appServices.getIncidentSoundKey(speedCam, false, isMetric);
					 
					ensureInstCapacity(inst, actionIndex + 2);
					
					speedCamDistance = alertFrom - speedCam.m_distToDest;
					  
					// In this mode a single warning is placed 800, 400 or 100 before the camera,
					// whichever is the largest that fits. Example: 500 of room gives 400. Nothing
					// is added with less than 100.
					if(Params.DontUseExactSpeedCamPosition)
					{
						if(speedCamDistance >= 100) {
							placeToPlay = 0;
							if(speedCamDistance >= 800)
							{
								placeToPlay = 800;
							}else if(speedCamDistance >= 400)
							{
								placeToPlay = 400;
							}else if(speedCamDistance >= 100) {
								placeToPlay = 100;
							}
					
							addSpeedCameraAction(inst, speedCameraFirstWarning, speedCam.m_distToDest, placeToPlay, 0, actionIndex, juncDistToDest, alertFrom);
							actionIndex++;
						}
					}
					else
					{
						// If there is a distance bigger than the alert range, add 800 or 400. 
						if(speedCamDistance >= 800) {
							
							placeToPlay = 800;
							// Add camera action to the instruction.
							addSpeedCameraAction(inst, speedCameraFirstWarning, speedCam.m_distToDest, placeToPlay, 1, actionIndex, juncDistToDest, alertFrom);
							actionIndex++;
						}
						else if(speedCamDistance >= 400) {
							
							placeToPlay = 400;
							addSpeedCameraAction(inst, speedCameraSecondWarning, speedCam.m_distToDest, placeToPlay, 1, actionIndex, juncDistToDest, alertFrom);
							actionIndex++;
						}
						if(speedCamDistance >= 0 ){
							
							placeToPlay = 100;
							addSpeedCameraAction(inst, 24, speedCam.m_distToDest, placeToPlay, 0, actionIndex, juncDistToDest, alertFrom);
							actionIndex++;
						}
					}
					alertFrom = speedCam.m_distToDest;
				}
			}
		}
		
		return actionIndex;
	}
	
	/**
	 * Adds zone camera alerts (logic type 1) and marks each camera's sound as added. The alert is
	 * placed up to the camera's range before it, capped by the room left after alertFrom. Unlike
	 * spot cameras, alertFrom is not moved here.
	 */
	private int addZoneSpeedCameraActionsInRange(	int scStartRange, 
     												int scEndRange, 
     												int alertFrom,
     												Instruction inst,
     												int actionIndex, 
     												boolean isMetric,
     												int juncDistToDest){

		int i;
		SpeedCamEvent[] speedCamEvents;
		SpeedCamEvent speedCam;
		int speedCamSoundId;

		speedCamEvents = m_repository.findSpeedCamInRangeByRange(scStartRange, scEndRange);
		
		if(speedCamEvents != null) {
			
			for(i = 0; i < speedCamEvents.length; i++) {
				
				// Check relevance.
				if(speedCamEvents[i].m_logicType == 1) {
					
					ensureInstCapacity(inst, actionIndex+1);
	
					speedCam = speedCamEvents[i];
					
					speedCam.m_soundAddedAsAction = true;
					
					speedCamSoundId = m_appServices.getIncidentSoundKey(speedCam, true, isMetric);
					
					addZoneSpeedCameraAction(inst, speedCamSoundId, speedCam.m_distToDest, Math.min(speedCam.m_range, alertFrom - speedCam.m_distToDest), 1, actionIndex, juncDistToDest);					
					actionIndex++;
				}
			}
		}
		
		return actionIndex;
	}
	
	/**
	 * A zone alert's allowed range starts at its own play position, and no alert sound is put in
	 * front of it.
	 */
	private void addZoneSpeedCameraAction(Instruction inst, int soundKey, int cameraDistToDest, int distToCamera,
	                                  int priority, int index, int juncDistToDest){
		
		addSpeedCameraAction(inst, soundKey, cameraDistToDest, distToCamera, priority, index, juncDistToDest, cameraDistToDest + distToCamera, false);
	}
	
	/**
	 * An alert sound is put in front of the camera sound only when exact camera positions are
	 * used.
	 */
	private void addSpeedCameraAction(Instruction inst, int soundKey, int cameraDistToDest, int distToCamera,
                                      int priority, int index, int juncDistToDest, int startAllowedRange){
	        
		addSpeedCameraAction(inst, soundKey, cameraDistToDest, distToCamera, priority, index, juncDistToDest, startAllowedRange, !Params.DontUseExactSpeedCamPosition);  
	}

	/**
	 * Fills a speed camera sound action (sound type 2). Sound files are appended after any already
	 * in the action. The range ends 200 past the play position but never past the camera. Example:
	 * camera 4500 played at 4600 gives an end of 4400, which is clamped to 4500.
	 */
	private void addSpeedCameraAction(Instruction inst, int soundKey, int cameraDistToDest, int distToCamera,
                                      int priority, int index, int juncDistToDest, int startAllowedRange, boolean speedCameraAlert){
	        
		Action act = inst.m_actions[index];
	        
		act.m_actionType = 2;
		act.m_soundType = 2;
	        
		act.m_distToDest = cameraDistToDest + distToCamera;
		
		act.m_juncDistToDest = juncDistToDest;
	        
		act.m_priority = priority;
	        
		// Prepend the camera alert sound.
		if(speedCameraAlert) {
			
			act.m_soundFiles[act.m_numSoundFiles++] = SoundTranslator.getSound(23);
		}
	        
		// Add the camera sound files to the action.
		int [] cameraSoundTypes = SoundTranslator.getSounds(soundKey);
		
		for(int i = 0; i < cameraSoundTypes.length; ++i) {
			act.m_soundFiles[act.m_numSoundFiles++] = cameraSoundTypes[i];
		}
	        
		act.m_startAllowedRange = startAllowedRange;
	        
		act.m_endAllowedRange = act.m_distToDest-200;

		inst.m_numActions++;
		
		// The end range may not pass the camera position.
		if (act.m_endAllowedRange < cameraDistToDest){
			
			act.m_endAllowedRange = cameraDistToDest;
		}
	}

	/**
	 * Names with m_nameOffset -1 are treated as empty and ignored.
	 */
	private void addExitSegName(int actionMask, InstActionsInfo actionsInfo, Segment streetLayerWorkSeg){
		
		if((actionMask & 2) != 0) {
	
			 Segment.SegName workSegName = streetLayerWorkSeg.getName(3);
			 if(workSegName != null && workSegName.m_nameOffset != -1) {
				actionsInfo.m_soundExitName = workSegName;
			 }
		}	
	}
	
	// ACTION INFO CALCULATION FUNCTIONS 
	
	private void calcActInfoH2HJct(int actionMask, Junction currJunc, 
								   InstActionsInfo actionsInfo,
								   Segment signLayerWorkSeg, Segment streetLayerWorkSeg, Pool pool){

		boolean isPositive;
		int namesTypesMask, branchRouteType, branchTextType, 
		towardsRouteType, towardsTextType;
		
		// The link ID's sign gives the travel direction used to pick direction-specific sign
		// names.
		if(currJunc.m_firstParticipentLink.m_linkID > 0) {
			isPositive = true;
		}
		else {
			isPositive = false;				
		}
	
		// Get the sign from the first segment and the street names from the last segment of the junction.
		if(m_repository.fillSegmentWithNames(currJunc.m_firstParticipentLink.m_segID, signLayerWorkSeg) == 1 &&
			
		   m_repository.fillSegmentWithNames(currJunc.m_lastParticipentLink.m_segID, streetLayerWorkSeg) == 1) {
			
			// Check if it contains relevant names:
			namesTypesMask = getSegmentSignNamesMask(signLayerWorkSeg);
			
			branchRouteType  = chooseBranchRouteType(namesTypesMask, isPositive);
			branchTextType   = chooseBranchTextType(namesTypesMask, isPositive);
			towardsRouteType = chooseTowardsRouteType(namesTypesMask, isPositive);
			towardsTextType  = chooseTowardsTextType(namesTypesMask, isPositive);
			
			// H2H - the first priority is for route names. After that we take any other names.
			if(branchRouteType != -1) {
				
				calcActInfoBasedBranchRoute(actionMask, signLayerWorkSeg, streetLayerWorkSeg, actionsInfo,
											branchRouteType, towardsRouteType, towardsTextType, currJunc, true);
			}
			else if(branchTextType != -1){	
				
				calcActInfoBasedBranchText(actionMask, signLayerWorkSeg, streetLayerWorkSeg, actionsInfo,
										   branchTextType, towardsRouteType, towardsTextType, true);
			}
			else if(towardsRouteType == -1 && towardsTextType == -1) {
				
				// 3. Take the names from the last segment.
				calcActInfoBasedStreetLayerNames(actionMask, currJunc, actionsInfo, streetLayerWorkSeg, pool);
			}
			else {
				
				calcActInfoBasedTowards(actionMask, signLayerWorkSeg,streetLayerWorkSeg, 
										actionsInfo, towardsRouteType, towardsTextType, true);				
			}
		}
	}
	
	/**
	 * H2N junction naming, the same as H2H except that branch text comes before branch route. Exit
	 * names are collected.
	 */
	private void calcActInfoH2NJct(int actionMask, Junction currJunc, 
							   	   InstActionsInfo actionsInfo,
							   	   Segment signLayerWorkSeg, Segment streetLayerWorkSeg, 
							   	   Pool pool){
	
		boolean isPositive;
		int namesTypesMask, branchRouteType, branchTextType,
		towardsRouteType, towardsTextType;
		
		if(currJunc.m_firstParticipentLink.m_linkID > 0) {
			isPositive = true;
		}
		else {
			isPositive = false;				
		}
		
		// Get the sign from the first segment and the street names from the last segment of the junction.
		if(m_repository.fillSegmentWithNames(currJunc.m_firstParticipentLink.m_segID, signLayerWorkSeg) == 1 &&
				
			m_repository.fillSegmentWithNames(currJunc.m_lastParticipentLink.m_segID, streetLayerWorkSeg) == 1) {
				
			// Check if it contains relevant names:
			namesTypesMask = getSegmentSignNamesMask(signLayerWorkSeg);
			
			branchRouteType  = chooseBranchRouteType(namesTypesMask, isPositive);
			branchTextType   = chooseBranchTextType(namesTypesMask, isPositive);
			towardsRouteType = chooseTowardsRouteType(namesTypesMask, isPositive);
			towardsTextType  = chooseTowardsTextType(namesTypesMask, isPositive);
			
			// H2N - priorities: 1. Exit text. 2. Exit route. 3. Street. 4. Towards.
			if(branchTextType != -1){				
				
				calcActInfoBasedBranchText(actionMask, signLayerWorkSeg, streetLayerWorkSeg, actionsInfo,
						   branchTextType, towardsRouteType, towardsTextType, true);
			}
			else if(branchRouteType != -1) {
				
				calcActInfoBasedBranchRoute(actionMask, signLayerWorkSeg, streetLayerWorkSeg, actionsInfo, 
						branchRouteType, towardsRouteType, towardsTextType, currJunc, true);
			}				
			else if(towardsRouteType == -1 && towardsTextType == -1) {
			
				// 3. Take the names from the last segment.
				calcActInfoBasedStreetLayerNames(actionMask, currJunc, actionsInfo, streetLayerWorkSeg, pool);
			}
			else {
					
				calcActInfoBasedTowards(actionMask, signLayerWorkSeg, streetLayerWorkSeg, 
									   actionsInfo, towardsRouteType, towardsTextType, true);				
			}						
		}
	}
	
	/**
	 * N2H junction naming, with the same priorities as H2H but without exit names.
	 */
	private void calcActInfoN2HJct(int actionMask, Junction currJunc, 
							   	   InstActionsInfo actionsInfo,
							   	   Segment signLayerWorkSeg, Segment streetLayerWorkSeg, Pool pool){

		boolean isPositive;
		int namesTypesMask, branchRouteType, branchTextType,
		towardsRouteType, towardsTextType;
		
		if(currJunc.m_firstParticipentLink.m_linkID > 0) {
			isPositive = true;
		}
		else {
		isPositive = false;				
		}
		
	// Get the sign from the first segment and the street names from the last segment of the junction.
	if(m_repository.fillSegmentWithNames(currJunc.m_firstParticipentLink.m_segID, signLayerWorkSeg) == 1 &&
		
	   m_repository.fillSegmentWithNames(currJunc.m_lastParticipentLink.m_segID, streetLayerWorkSeg) == 1) {
		
			// Check if it contains relevant names:
			namesTypesMask = getSegmentSignNamesMask(signLayerWorkSeg);

			branchRouteType  = chooseBranchRouteType(namesTypesMask, isPositive);
			branchTextType   = chooseBranchTextType(namesTypesMask, isPositive);
			towardsRouteType = chooseTowardsRouteType(namesTypesMask, isPositive);
			towardsTextType  = chooseTowardsTextType(namesTypesMask, isPositive);
			
			if(branchRouteType != -1) {
			
			calcActInfoBasedBranchRoute(actionMask, signLayerWorkSeg, streetLayerWorkSeg, actionsInfo,
										branchRouteType, towardsRouteType, towardsTextType, currJunc, false);
			}
			else if(branchTextType != -1){
				
				calcActInfoBasedBranchText(actionMask, signLayerWorkSeg, streetLayerWorkSeg, actionsInfo,
										   branchTextType, towardsRouteType, towardsTextType, false);
			}
			else if(towardsRouteType == -1 && towardsTextType == -1){

				// 3. Take the names from the last segment.
				calcActInfoBasedStreetLayerNames(actionMask, currJunc, actionsInfo, streetLayerWorkSeg, pool);
			}
			else {
				
				calcActInfoBasedTowards(actionMask, signLayerWorkSeg, streetLayerWorkSeg, 
										actionsInfo, towardsRouteType, towardsTextType, false);				
			}
		}
	}
	
	/**
	 * Fills names from the logical name segment of the junction's last participant link. For type
	 * 4 junctions, it also records whether the road keeps the same name through the junction.
	 */
	private void calcActInfoBasedStreetLayerNames(int actionMask, Junction currJunc, InstActionsInfo actionsInfo,
            							   		  Segment streetLayerWorkSeg, Pool pool) {
		
		int endStNameSegID = InstUtil.getLogicNameSegID(currJunc.m_lastParticipentLink, m_repository);
		
		// Fill the last segment with names.
		if(endStNameSegID > 0 &&
			m_repository.fillSegmentWithNames(endStNameSegID, streetLayerWorkSeg) == 1) {
			
			calcActInfoBasedOnAGivenSegment(actionMask, currJunc, streetLayerWorkSeg, actionsInfo);
		}

		// Update "stay on same road" flag.
		actionsInfo.m_soundStayingOnSameRoadName = false;
		if(currJunc.m_junctionType == 4)
		{
			actionsInfo.m_soundStayingOnSameRoadName = isStayingOnSameRoadName(actionsInfo, currJunc, pool);
		} 
	}
	
	/**
	 * The main name type is 1 when street names are not preferred and the segment is a highway or
	 * the junction has road types 4 or 2. Otherwise type 0 comes first. The other type is used
	 * only if the first has no name.
	 */
	private void calcActInfoBasedOnAGivenSegment(int actionMask, Junction currJunc, Segment streetLayerWorkSeg,
            							         InstActionsInfo actionsInfo) {
		
		if((actionMask & 1) != 0 || 
		   (actionMask & 2) != 0) {
		
			// Get the relevant name info.
			int primaryType, secondaryType;
		
			if(!Params.useStreetNameForHighWayIfPossible	&&
				(InstUtil.isHighway(streetLayerWorkSeg) ||
				currJunc.m_roadTypes == 4 ||
				currJunc.m_roadTypes == 2)) {
	
				primaryType = 1;
				secondaryType = 0;
			}
			else {
				primaryType = 0;
				secondaryType = 1;
			}
			
			if(!addTextAndSoundAIForGivenNT(streetLayerWorkSeg, actionMask, actionsInfo, primaryType)) {
				addTextAndSoundAIForGivenNT(streetLayerWorkSeg, actionMask, actionsInfo, secondaryType);
			}
			
			if((actionMask & 2) != 0) {
				 Segment.SegName workSegName = streetLayerWorkSeg.getName(3);
				 if(workSegName != null && workSegName.m_nameOffset != -1) {
					actionsInfo.m_soundExitName = workSegName;
				 }
			}		
		}

		// For H2N junctions (road types 3), an exit name takes the shield first. In every case, a
		// first sound name of type 1 gives a type 1 shield from the street segment.
		if((actionMask & 0x40) != 0) {
			if (currJunc.m_roadTypes == 3) {			
				if (actionsInfo.m_soundExitName != null) {			
					actionsInfo.m_shieldSegID = streetLayerWorkSeg.m_rID;
					actionsInfo.m_shieldNameType = 3;				
				}
				else if(actionsInfo.m_soundFirstSegName != null && 
						actionsInfo.m_soundFirstSegName.m_type == 1) {			
					actionsInfo.m_shieldSegID = streetLayerWorkSeg.m_rID;
					actionsInfo.m_shieldNameType = 1;								
				}			
			}
			else if(actionsInfo.m_soundFirstSegName != null && 
					actionsInfo.m_soundFirstSegName.m_type == 1) {
			
				actionsInfo.m_shieldSegID = streetLayerWorkSeg.m_rID;
				actionsInfo.m_shieldNameType = 1;
			}		
		}
	}

	/**
	 * Returns true when the segment has a non-empty name of this type. Type 1 also brings in the
	 * type 2 name as the second name. Any other type sets the sound name only if none was set
	 * before.
	 */
	private boolean addTextAndSoundAIForGivenNT(Segment seg, int actionMask, InstActionsInfo actionsInfo, int nameType) {
	
		boolean hasAddedName = false;		
		Segment.SegName workSegName = seg.getName(nameType);
		
		if(workSegName != null && workSegName.m_nameOffset != -1) {
			
			hasAddedName = true;
			
			if( (actionMask & 1) != 0) {
				actionsInfo.m_textFirstSegName = workSegName;
			}
			
			if(nameType == 1) {
				
				if((actionMask & 2) != 0) {
					actionsInfo.m_soundFirstSegName = workSegName;
					actionsInfo.m_firstSegID = seg.m_rID;
				}
				
				workSegName = seg.getName(2);
				if(workSegName != null && workSegName.m_nameOffset != -1) {
					
					if( (actionMask & 1) != 0) {
						actionsInfo.m_textSecSegName = workSegName;
					}

					if( (actionMask & 2) != 0) {
						actionsInfo.m_soundSecSegName = workSegName;
					}
				}
			}
			else if((actionMask & 2) != 0 && actionsInfo.m_soundFirstSegName == null) {

				actionsInfo.m_soundFirstSegName = workSegName;
				actionsInfo.m_firstSegID = seg.m_rID; 
			}				
		}		
		
		return hasAddedName;
	}	
	
	/**
	 * Compares the first sound name of the junction's incoming segment, found with a sound-only
	 * mask, with the first sound name already chosen for the outgoing road. Only an exact,
	 * non-empty match returns true.
	 */
	private boolean isStayingOnSameRoadName(InstActionsInfo actionsInfo, Junction currJunc, Pool pool) 
	{
		boolean isStaying = false;
		// Get names of the "from" link of the junction.
		InstActionsInfo tempActionInfo = new InstActionsInfo(); 
		tempActionInfo.reset();
		Segment fromSeg = pool.getSegment();
		// The absolute link ID is used as the segment ID.
		int fromSegID = Math.abs(currJunc.m_firstParticipentLink.m_linkID);
		String firstFromName = null;
		String firstToName = null;
		
		if(fromSegID > 0 && m_repository.fillSegmentWithNames(fromSegID, fromSeg) == 1)
		{
			int actionMask = 0;
			actionMask |= 2;
			calcActInfoBasedOnAGivenSegment(actionMask, currJunc, fromSeg, tempActionInfo); 
			
			// Get name from "from" segment.
			if(tempActionInfo.m_soundFirstSegName != null && tempActionInfo.m_soundFirstSegName.m_nameOffset != -1)
			{
				firstFromName = tempActionInfo.m_soundFirstSegName.getName();
			}
			
			// Get name from "to" segment. 
			if(actionsInfo.m_soundFirstSegName != null && actionsInfo.m_soundFirstSegName.m_nameOffset != -1)
			{
				firstToName = actionsInfo.m_soundFirstSegName.getName();
			}
			
			// Compare
			if(firstFromName != null && firstToName != null && firstFromName.length() > 0 && 
			   firstFromName.equals(firstToName))
			{			
				// From & To names are exactly the same.
				isStaying = true;
			}
		}
		pool.returnSegmentToPool(fromSeg);
		
		return isStaying;
	}
	
	
	// AUDIO MANAGEMENT 
	
	
	@Override
	public void checkNextSoundActions(Instruction inst, Action action, LCResult curPos, int speed, boolean isPedestrian) {
		
		int i;
		int nextActionStartPos, actionEndPos;
		boolean equalSoundType;
		
		// Sound timing uses at least 111 for the speed.
		if(action.m_actionType == 2 && speed < 111) {
			speed = 111;
		}
		
		if(action.m_actionType == 2) {
			// Example: distance 1000, play time 3000 and speed 111 give 1000 - 333000/10000 = 1000
			// - 33 = 967 as the point where playback ends.
			actionEndPos = curPos.m_distanceToDestination - (action.m_soundPlayTime*speed)/10000;
		}
		else {
			actionEndPos = curPos.m_distanceToDestination;
		}
		
		for(i = 0; i < inst.m_numActions; i++) {
			
			if(inst.m_actions[i].m_shouldPlay && 
			   inst.m_actions[i].m_actionType == action.m_actionType &&  // Both are of the same action type...
				
			   // The other action is closer to the junction.
			   inst.m_actions[i].m_distToDest < action.m_distToDest && (inst.m_actions[i] != action)) {
				
				nextActionStartPos = InstUtil.calcMaxActionPlayPosition(inst.m_actions[i], speed, m_appServices, m_soundTimingZeroLine, isPedestrian);
				
				// Check if it is in the range of the sound action.				
				if(nextActionStartPos >= actionEndPos) {
					
					if(action.m_soundType == inst.m_actions[i].m_soundType) {
						equalSoundType = true;	
					}
					else {
						equalSoundType = false;	
					}
					
					if(action.m_priority <= inst.m_actions[i].m_priority) {
						
						if(equalSoundType) {
							action.m_shouldPlay = false;		
							return;
						}
						
						action.m_shouldSkip = true;	
						return;
					}
				}
			}
		}
	}

	@Override
	public int[] evaluateAction(Action action, LCResult curPos, int speed, boolean isPedestrian) {

		int[] result = new int[] {0, Integer.MAX_VALUE};// position
		
		if((curPos.m_distanceToDestination <= action.m_startAllowedRange)  &&
				(curPos.m_distanceToDestination >= action.m_endAllowedRange) ){
			
			int startRangeSpeed = speed;
			int endRangeSpeed = speed;
			int startRange, endRange;
			boolean evalResult = false;		
			int actionPosition = Integer.MAX_VALUE;
			boolean isSoundAction;
			boolean isSoundBeingPlayed;

			if(action.m_actionType == 2 
					&& speed < 111) {
				startRangeSpeed = 111;
			}

			if(action.m_actionType == 2){
				isSoundAction = true;
			}
			else{
				isSoundAction = false;
			}
			
			if(!m_appServices.canPlaySound()){
				isSoundBeingPlayed = true;
			}
			else{
				isSoundBeingPlayed = false;
			}
			
			if(!isSoundAction || !isSoundBeingPlayed){
	
				// The start range uses the raised sound speed, while the end range uses the real
				// speed.
				startRange = InstUtil.calcStartRange(action, startRangeSpeed, m_appServices, m_soundTimingZeroLine, isPedestrian);
				
				if(curPos.m_distanceToDestination <= startRange){
					
					endRange = InstUtil.calcEndRange(action, endRangeSpeed, startRange, m_appServices, m_soundTimingZeroLine, isPedestrian);
					
					if(curPos.m_distanceToDestination >= endRange) {
						
						actionPosition = InstUtil.calcMaxActionPlayPosition(action, startRangeSpeed, m_appServices, 
								                                            m_soundTimingZeroLine, isPedestrian);
						if(actionPosition >= curPos.m_distanceToDestination){
							
							evalResult = true;
						}
					}
				}
			}
			result[0] = evalResult ? 1 : 0;
			result[1] = actionPosition;
		}
		return result;
	}

	
	/**
	 * Turn junctions (types 1 and 3) are shifted by half the average width of the roads leaving
	 * the first participant link. Other junctions use their distance as it is.
	 */
	private int getInstructionDistToDest(Junction junction) {
		
		int distToDest;
		
		switch(junction.m_junctionType) {
	
			case 1 :
			case 3 : {
				
				int shiftedDisToAdd =
					calcInstShiftedDistToDest(junction.m_firstParticipentLink);
				distToDest = junction.m_junctionDistance + shiftedDisToAdd;
				break;
			}
			
			default: {
				distToDest = junction.m_junctionDistance;
				break;
			}
		}

		return distToDest;
	}

	/**
	 * Names, IDs and shield choice for one junction, shared by the naming helpers and the text,
	 * sound and shield builders.
	 */
	public static class InstActionsInfo {
		
		public Segment.SegName m_soundFirstSegName;
		public Segment.SegName m_soundSecSegName;
		public int		m_firstSegID;
		public Segment.SegName m_textFirstSegName;
		public Segment.SegName m_textSecSegName;
		public int		m_shieldSegID;
		public int		m_shieldNameType;
		public String	m_textTowardsNames;
		public Segment.SegName m_soundExitName;
		public boolean	m_soundStayingOnSameRoadName;
		
		public InstActionsInfo() {
			reset();
		}
		
		/**
		 * A shield segment ID of 0 means no shield, which addShieldAction checks. A shield name
		 * type of -1 means no type.
		 */
		public void reset() {
			
			m_textFirstSegName = null;
			m_textSecSegName = null;
			m_soundFirstSegName = null;
			m_soundSecSegName = null;
			m_soundExitName = null;
			m_soundStayingOnSameRoadName = false;
			m_textTowardsNames = null;
			m_firstSegID = 0;
			m_shieldNameType = -1;
			m_shieldSegID = 0;
		}		
	}
}
