/*
 * Walks a route link by link from a start link, reading each link and segment through the
 * repository, until it reaches a link marked as carrying an instruction, the destination, a
 * partial link or a distance limit. Links passed on the way go into the covered list and the
 * instruction's own links into the participant list, while type, direction, road types, angles and
 * visibility are copied from the first participant link. Links and segments are borrowed from the
 * shared Pool and handed back on each exit path, except the two participant links, which are held
 * until destroy. Junctions chain through m_nextJunction, and calcIconCode turns the stored values
 * into an icon number.
 */
package bradavik.instruction;

import bradavik.common.instruction.Instruction;
import bradavik.common.instruction.InstructionLinkIDsArr;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;

public class Junction {	
	
	/**
	 * Copied from the first participant link and read by calcIconCode only for junction type 4.
	 */
	byte m_bifurcationType;

	/**
	 * Distance to destination at the start of the first participant link; m_endDistance holds the
	 * distance of the last link read while collecting participants.
	 */
	int m_startDistance;
	int m_endDistance;
	/**
	 * Chosen by calculateConfusingTurns, or set to the start coverage distance at the destination
	 * and after a merge.
	 */
	int m_secureDistance;
	/**
	 * Stays -1 unless addExtraCoveredLinks trims the last extra link, in which case it holds how
	 * much of that link is covered.
	 */
	int m_lastLinkCoveredDist;
	/**
	 * Distance at the end of the most recent link with a right successor, and on the next line
	 * with a left one; both start at the start link's distance.
	 */
	int m_lastRightDistance;
	int m_lastLeftDistance;
	/**
	 * Distance to destination of the start link when scanAndCreate began, or of the destination
	 * link if it was still -1 in handleDestination.
	 */
	int m_startCoverageDistance;
	int m_natStraightLinkID;
	int m_roundaboutAngle;

	public int m_junctionAngle;
	public int m_roadTypes;
	int m_roadLevel;
	int m_roadSpeed;
	int m_visibilityLevel;
	public int m_direction;
	public	int m_junctionType;
	boolean m_hasRoadChanged;
	public int m_junctionDistance;
	
	/**
	 * Participant links form the instruction itself; covered links are the ones walked before it,
	 * and addExtraCoveredLinks or merge2TurnsIntoUTurn can append more.
	 */
	public InstructionLinkIDsArr 	m_participantLinksList = new InstructionLinkIDsArr();
	InstructionLinkIDsArr 	m_coveredLinksList = new InstructionLinkIDsArr();
	
	/**
	 * True from the start of a scan until reset; a merge ORs in the other junction's flag.
	 */
	public boolean m_isValid;
	boolean m_isBorderUTurn;
	
	public Junction m_nextJunction;

	/**
	 * Both participant Link objects are borrowed in the constructor and kept until destroy; reset
	 * and discardJunction only clear their contents.
	 */
	public Link m_firstParticipentLink;
	Link m_lastParticipentLink;
	Pool m_pool;
	IRepository m_repository;
	
	public Junction (Pool pool, IRepository repository) {
		m_pool = pool;
		m_repository = repository;
		m_firstParticipentLink = m_pool.getLink();
		m_lastParticipentLink = m_pool.getLink();
		// The participant links must be obtained first, because reset calls their reset methods.
		reset();
	}

	/**
	 * Returns 1 when an instruction or the destination was found, -2 when the walk stopped at a
	 * border link, -4 when a rolling full route ran past the map boundary, and -1 otherwise.
	 * posOnLink applies only to the first link, maxDist bounds the summed link lengths, and
	 * dstSide[0] receives the driver's destination side when the destination ends the scan.
	 * Nothing is cleared first, so entries left from an earlier scan remain.
	 */
	int scanAndCreate (int startLinkID, int posOnLink,
			  int maxDist, boolean useRollingRoute,
			  int dstSide[]) {
int retVal = -1;
int tmpRetVal;

m_isValid = true;
boolean created = false;
int nextLinkID = startLinkID;
int totDist = 0;
// This one borrowed link is reused for every read below; each break leaves the while loop, so it
// is always returned after it.
Link link = m_pool.getLink();
tmpRetVal = m_repository.fillLink(nextLinkID, link);

if (tmpRetVal == 1) {
	m_startCoverageDistance = link.m_distanceToDestination;
	// Starting both side distances here means calculateConfusingTurns falls back to the start
	// distance when no link with a side successor was passed.
	m_lastLeftDistance = m_lastRightDistance = m_startCoverageDistance;



	while(!created) {
		tmpRetVal = m_repository.fillLink(nextLinkID, link);

		if (tmpRetVal != 1) {
			break;
		}
		totDist += m_repository.calcSegmentLength(link.m_linkID);
		// The link that crosses maxDist is neither covered nor examined. E.g. maxDist 500 with
		// links of 200, 200 and 150: the third brings totDist to 550 and ends the walk.
		if (totDist > maxDist) {
			break;
		}
		// Only the first link is tested against the caller's position; later links use position 0.
		int tmpPosOnLink = posOnLink;
		posOnLink = 0;

		if (isDestination(link.m_linkID, tmpPosOnLink)) {
			handleDestination(link);
			created = true;
			dstSide[0] = m_repository.getDriverDestinationSide(link.m_linkID);
			break;
		}

		// A partial link ends the walk; only a border link changes the result, to -2, which
		// survives the reset below.
		if (!link.m_isFullLink) {
			if (link.m_isBorder) {
				retVal = -2;//SEGMENT_NOT_AVAILABLE_BORDER
			}
			break;
		}

		Segment seg = m_pool.getSegment();

		tmpRetVal = m_repository.fillSegmentWithNames(link.m_linkID, seg);

		if (tmpRetVal != 1) {
			m_pool.returnSegmentToPool(seg);
			break;
		}

		updateJunctionRoadsInfoBasedOnLink(link, seg);

		boolean isJunction = link.m_ibHasInstruction;

		// The participant loop runs m_ibNumParticipantLinks - 1 times, each time covering the
		// current link and stepping to its successor. E.g. with 3 participants, links A, B and C
		// become participants and A and B are covered; C stays only a participant.
		if (isJunction) {
			m_pool.returnSegmentToPool(seg);

			m_participantLinksList.addElement(link.m_linkID);

			m_startDistance = link.m_distanceToDestination;
			// Distance at the end of the first participant link, clamped at 0. E.g. distance 500
			// and length 120 give 380.
			m_junctionDistance = m_startDistance - m_repository.calcSegmentLength(link.m_linkID);
			m_junctionDistance = (m_junctionDistance < 0) ? 0 : m_junctionDistance;
			boolean breakOutternal = false;

			int participatingLinksCount = link.m_ibNumParticipantLinks;
			int i = 0;
			for (i = 0; i<participatingLinksCount - 1; i++) {
				m_coveredLinksList.addElement(link.m_linkID);
				nextLinkID = link.m_nextLink;

				tmpRetVal = m_repository.fillLink(nextLinkID, link);
				if (tmpRetVal != 1) {
					breakOutternal = true;
					break;
				}
				if (link.m_isFullLink) {
					m_participantLinksList.addElement(link.m_linkID);
				} else {
					// A partial successor is kept only when it is the destination; either way
					// collection stops there, and any other partial link abandons the whole scan.
					if (isDestination(link.m_linkID, 0)) {
						m_participantLinksList.addElement(link.m_linkID);
					} else {
						breakOutternal = true;
					}
					break;
				}
			}

			if (breakOutternal) {
				break;
			}

			// link now holds the last link read, normally the last participant.
			m_endDistance = link.m_distanceToDestination;
			if (!fillParticipentBasicLinks()) {
				break;
			}
			// Both segments go back to the pool on every path below.
			Segment firstParticipentSeg = m_pool.getSegment();
			Segment lastParticipentSeg = m_pool.getSegment();

			tmpRetVal = m_repository.fillSegmentWithNames(m_firstParticipentLink.m_linkID, firstParticipentSeg);
			if (tmpRetVal != 1) {
				m_pool.returnSegmentToPool(firstParticipentSeg);
				m_pool.returnSegmentToPool(lastParticipentSeg);
				break;
			}
			tmpRetVal = m_repository.fillSegmentWithNames(m_lastParticipentLink.m_linkID, lastParticipentSeg);
			if (tmpRetVal != 1) {
				m_pool.returnSegmentToPool(firstParticipentSeg);
				m_pool.returnSegmentToPool(lastParticipentSeg);
				break;
			}
			calculateHasRoadChanged(m_firstParticipentLink, firstParticipentSeg, m_lastParticipentLink);
			calculateJunctionType(m_firstParticipentLink, firstParticipentSeg, m_lastParticipentLink, lastParticipentSeg);
			calculateRoadTypes(m_firstParticipentLink, m_firstParticipentLink.m_linkID, m_lastParticipentLink.m_linkID);
			calculateDirection(m_firstParticipentLink, firstParticipentSeg, m_lastParticipentLink, lastParticipentSeg);
			m_junctionType = m_firstParticipentLink.m_ibJunctionType;
			calculateVisibility(m_firstParticipentLink, firstParticipentSeg);
			// Must run after calculateJunctionType and calculateDirection, since it reads
			// m_junctionType and m_direction.
			calculateConfusingTurns();
			
			boolean keepOrIgnoreJuncState = true;
			m_pool.returnSegmentToPool(firstParticipentSeg);
			m_pool.returnSegmentToPool(lastParticipentSeg);
			if (keepOrIgnoreJuncState) created = true;
			else {
				int linkID = discardJunction();
				tmpRetVal = m_repository.fillLink(linkID, link);
				if (tmpRetVal != 1) {
					break;
				}
			}
		} else {
			m_coveredLinksList.addElement(link.m_linkID);
			m_pool.returnSegmentToPool(seg);
		}

		// Also runs for the junction link itself, but m_secureDistance is already fixed by then.
		// E.g. distance 800 and length 100 store 700.
		if (link.m_ibHasLeftSuccessor) 
			m_lastLeftDistance = link.m_distanceToDestination - m_repository.calcSegmentLength(link.m_linkID);
		if (link.m_ibHasRightSuccessor) 
			m_lastRightDistance = link.m_distanceToDestination - m_repository.calcSegmentLength(link.m_linkID);

		nextLinkID = link.m_nextLink;

	}
} 
m_pool.returnLinkToPool(link);

if (!created) {
	// tmpRetVal holds the status of the last repository read; on this code the partial state is
	// kept and -4 reported instead of resetting.
	if (useRollingRoute && m_repository.hasFullRoute()
			&& tmpRetVal == -3) { // URM_MAP_ERROR_POSITION_OUT_OF_BOUNDARIES
		retVal = -4;//SEGMENT_NOT_AVAILABLE_FINISH_FR_ROUTE
	} else {
		reset();
	}
}

if (created) {
	retVal = 1;//SEGMENT_AVAILABLE_AND_IB
	// A created junction is still reported as -1, without a reset, when the last participant link
	// has no logic name segment.
	if (InstUtil.getLogicNameSegID(m_lastParticipentLink, m_repository) == Integer.MIN_VALUE) {
		retVal = -1;//SEGMENT_NOT_AVAILABLE
	}
}
return retVal;
	}

	
	/**
	 * Keeps the smallest road type and the largest non-negative road speed over all links read;
	 * since reset starts them at 6 and 0, any type below 6 and any positive speed replace them.
	 */
	private void updateJunctionRoadsInfoBasedOnLink(Link link, Segment seg) {
		if (seg.m_roadType < m_roadLevel) {
			m_roadLevel = seg.m_roadType;
		}

		int roadSpeed = InstUtil.calculateRoadSpeed(link, m_pool, m_repository);

		if (roadSpeed >= 0 && roadSpeed > m_roadSpeed) {
			m_roadSpeed = roadSpeed;
		}
	}


	/**
	 * Returns false only when the list is non-empty and either read fails; an empty list yields
	 * true with both links left untouched.
	 */
	private boolean fillParticipentBasicLinks() {
		boolean retVal = false;
		if (m_participantLinksList.m_numActualLinks > 0) {
			int firstLinkID = m_participantLinksList.m_linksIDsArr[0];
			int stt1 = m_repository.fillLink(firstLinkID, m_firstParticipentLink);
			int lastLinkID = m_participantLinksList.m_linksIDsArr[m_participantLinksList.m_numActualLinks - 1];
			int stt2 = m_repository.fillLink(lastLinkID, m_lastParticipentLink);
			if (stt1 != 1
					|| stt2 != 1) {
				return retVal;
			}
		}
		return true;
	}

	/**
	 * Returns the two links borrowed in the constructor and destroys the rest of the chain
	 * recursively, so the chain's length sets the recursion depth.
	 */
	void destroy() {
		reset();
		
		m_pool.returnLinkToPool(m_firstParticipentLink);
		m_pool.returnLinkToPool(m_lastParticipentLink);
		
		if (m_nextJunction != null) {
			m_nextJunction.destroy();
			m_nextJunction = null;
		}
	}

	/**
	 * The first participant's ID is read before the links are reset, so the caller can resume the
	 * walk from it.
	 */
	int discardJunction() {
		int firstParticipentLinkID = m_firstParticipentLink.m_linkID;

		int participantSize = m_participantLinksList.m_numActualLinks;
		for (int i=0; i<participantSize; i++) {
			int tmpLinkID = m_participantLinksList.m_linksIDsArr[i];
			m_coveredLinksList.addElement(tmpLinkID);
		}
		m_participantLinksList.reset();

		m_firstParticipentLink.reset();
		m_lastParticipentLink.reset();
		m_isBorderUTurn = false;
		m_lastLinkCoveredDist = -1;
		m_natStraightLinkID = 0;
		m_roundaboutAngle = 180;
		m_junctionAngle = 180;
		return firstParticipentLinkID;
	}
	/**
	 * These calculate methods copy values already computed onto the first participant link; their
	 * segment and last-link parameters are not read.
	 */
	private void calculateJunctionType(Link firstParticipentLink, Segment firstParticipentSeg, 
			Link lastParticipentLink, Segment lastParticipentSeg) {
		m_junctionType = firstParticipentLink.m_ibJunctionType;
		m_roundaboutAngle = firstParticipentLink.m_ibRoundaboutAngle ;
	}

	private void calculateRoadTypes(Link startLink, int startSegID, int endSegID) {
		m_roadTypes = startLink.m_ibRoadTypes;
		return ;
	}

	private void calculateHasRoadChanged(Link startLink, Segment startSeg, Link endLink) {
		m_hasRoadChanged = startLink.m_ibHasRoadChanged;
		return ;
	}

	private boolean calculateDirection(Link firstParticipentLink, Segment firstParticipentSeg, Link lastParticipentLink,
			Segment lastParticipentSeg) {
		m_direction = firstParticipentLink.m_ibDirection;
		m_junctionAngle = firstParticipentLink.m_ibJunctionAngle;
		m_isBorderUTurn = firstParticipentLink.m_ibIsBorderUTurn;
		m_bifurcationType = firstParticipentLink.m_ibBifurcationType;
		return true;
	}

	private void calculateVisibility(Link firstParticipentLink, Segment firstParticipentSeg) {
		m_visibilityLevel = firstParticipentLink.m_ibVisibilityLevel;
	}

	/**
	 * For junction types 1 and 4, direction 15 takes the distance after the last link with a right
	 * successor and 14 the last left one; all other cases use the start coverage distance. E.g.
	 * type 1, direction 15 and m_lastRightDistance 700 give 700.
	 */
	private void calculateConfusingTurns() {
		if (m_junctionType == 1 || 
				m_junctionType == 4) {
			if (m_direction == 15) {
				m_secureDistance = m_lastRightDistance;
			} else if (m_direction == 14) {
				m_secureDistance = m_lastLeftDistance;
			} else {
				m_secureDistance = m_startCoverageDistance;
			}
		} else {
			m_secureDistance = m_startCoverageDistance;
		}
	}

	/**
	 * -1 marks an unset distance or code and 180 the default angles. m_nextJunction,
	 * m_natStraightLinkID, m_bifurcationType, m_isBorderUTurn and the left and right distances
	 * keep their values.
	 */
	private void reset() {
		m_coveredLinksList.reset();
		m_participantLinksList.reset();

		m_lastLinkCoveredDist = -1;
		m_junctionType = -1;
		m_roadTypes = -1;
		m_roadLevel = 6;
		m_direction = -1;
		m_secureDistance = -1;
		m_startCoverageDistance = -1;
		m_startDistance = -1;
		m_junctionDistance = -1;
		m_endDistance = -1;
		m_visibilityLevel = -1;
		m_roundaboutAngle = 180;
		m_junctionAngle = 180;
		m_roadSpeed = 0;
		m_isValid = false;
		m_firstParticipentLink.reset();
		m_lastParticipentLink.reset();
	}

	/**
	 * True only for the destination link, and only when posOnLink is at or before the
	 * destination's position on it.
	 */
	private boolean isDestination(int linkID, int posOnLink) {
		boolean retVal = false;
		if (m_repository.isDestinationLink(linkID)) {
			if (posOnLink <= m_repository.checkDestinationPositionOnLink(linkID)) {
				retVal = true;
			} else {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Adds the destination link to both lists and copies its instruction values; the results of
	 * the two fills at the end are not checked.
	 */
	private void handleDestination(Link link) {
		m_coveredLinksList.addElement(link.m_linkID);
		m_participantLinksList.addElement(link.m_linkID);
		m_junctionType = link.m_ibJunctionType;
		m_roadTypes = link.m_ibRoadTypes;
		m_direction = link.m_ibDirection;
		m_visibilityLevel = link.m_ibVisibilityLevel;

		if (m_startCoverageDistance < 0) {
			m_startCoverageDistance = link.m_distanceToDestination;
		}
		m_secureDistance = m_startCoverageDistance;


		if (m_repository.isDestinationLink(link.m_linkID)) {
			// E.g. distance 300 with the destination 120 along the link gives start, junction and
			// end distances of 180.
			m_startDistance = link.m_distanceToDestination - m_repository.checkDestinationPositionOnLink(link.m_linkID);
			m_startDistance = (m_startDistance < 0) ? 0 : m_startDistance;
			m_junctionDistance = m_startDistance;
			m_endDistance = m_startDistance;
		}

		int firstLinkID = m_participantLinksList.m_linksIDsArr[0];
		m_repository.fillLink(firstLinkID, m_firstParticipentLink);

		int lastLinkID = m_participantLinksList.m_linksIDsArr[m_participantLinksList.m_numActualLinks - 1];
		m_repository.fillLink(lastLinkID, m_lastParticipentLink);
	}


	/**
	 * Appends nextJunc's participant and covered links, takes its last participant link and clears
	 * them in nextJunc, which still owns its two pooled links. Road level takes the minimum, speed
	 * and visibility the maximum, and the end distance and chain successor come from nextJunc.
	 * Direction becomes 16, the code getRoundaboutDirection gives for an angle of 0.
	 */
	public void merge2TurnsIntoUTurn(Junction nextJunc, Pool pool) {
		nextJunc.m_participantLinksList.copyToEndOfOtherArray(m_participantLinksList);
		nextJunc.m_lastParticipentLink.copyTo(m_lastParticipentLink);
		nextJunc.m_participantLinksList.reset();
		nextJunc.m_lastParticipentLink.reset();
		nextJunc.m_firstParticipentLink.reset();

		nextJunc.m_coveredLinksList.copyToEndOfOtherArray(m_coveredLinksList);
		nextJunc.m_coveredLinksList.reset();

		m_roadTypes = getMergedRoadTypes(m_roadTypes, nextJunc.m_roadTypes);
		m_direction = 16;
		m_roadLevel = (nextJunc.m_roadLevel < m_roadLevel) ? nextJunc.m_roadLevel : m_roadLevel;
		m_roadSpeed = (nextJunc.m_roadSpeed > m_roadSpeed) ? nextJunc.m_roadSpeed : m_roadSpeed;
		m_endDistance = nextJunc.m_endDistance;

		m_secureDistance = m_startCoverageDistance;

		m_visibilityLevel = (nextJunc.m_visibilityLevel > m_visibilityLevel) ? nextJunc.m_visibilityLevel : m_visibilityLevel;

		Segment startSeg = pool.getSegment();
		// Uses the pool passed in rather than m_pool; hasRoadChanged is refreshed only if the
		// segment read succeeds.
		int stt = m_repository.fillSegmentWithNames(m_firstParticipentLink.m_linkID, startSeg);

		if (stt == 1) {
			calculateHasRoadChanged(m_firstParticipentLink, startSeg, m_lastParticipentLink);
		}
		pool.returnSegmentToPool(startSeg);

		m_nextJunction = nextJunc.m_nextJunction;

		m_isValid |= nextJunc.m_isValid;
		m_isBorderUTurn |= nextJunc.m_isBorderUTurn;
	}

	/**
	 * The first type picks the pair, {1,2} or {3,4}, and the second picks within it: 1 or 3 gives
	 * the lower member, 2 or 4 the higher. E.g. 4 then 1 gives 3; any value outside 1 to 4 gives
	 * 1.
	 */
	private int getMergedRoadTypes(int firstRoadType, int secRoadType) {
		int roadType = 1;
		if (firstRoadType == 4
				|| firstRoadType == 3) {
			if (secRoadType == 1
					|| secRoadType == 3)
				roadType = 3;
			else if (secRoadType == 2
					|| secRoadType == 4)
				roadType = 4;
		} else if (firstRoadType == 2
				|| firstRoadType == 1) {
			if (secRoadType == 1
					|| secRoadType == 3)
				roadType = 1;
			else if (secRoadType == 2
					|| secRoadType == 4)
				roadType = 2;
		}
		return roadType;
	}

	/**
	 * Appends links after the last covered link until their summed length reaches extraDistToAdd,
	 * stopping early at the destination or an unavailable segment, and returns the count added.
	 * The covered list must not be empty. At the maximum number of composite junctions only one
	 * link is added, with its covered part trimmed.
	 */
	public int addExtraCoveredLinks(int extraDistToAdd, int numCompositeJunctions) {
		int numExtraLinks = 0;
		int extraLength = 0;

		boolean shouldStopAfter1Link = false;
		boolean nextLinkAvailable = false;
		if (numCompositeJunctions == Instruction.MAX_NUM_COMPOSITE_JUNCTIONS) 
			shouldStopAfter1Link = true;

		int nextLinkID = m_coveredLinksList.m_linksIDsArr[m_coveredLinksList.m_numActualLinks - 1];

		if (!m_repository.isSegmentAvailable(nextLinkID)) {
			return numExtraLinks;
		}

		while (extraLength < extraDistToAdd) {
			nextLinkID = m_repository.getNextLink(nextLinkID);
			if (isDestination(nextLinkID, 0)) break;

			nextLinkAvailable = m_repository.isSegmentAvailable(nextLinkID);
			if (!nextLinkAvailable) break;

			int nextLinkLength = m_repository.calcSegmentLength(nextLinkID);
			extraLength += nextLinkLength;
			if (!shouldStopAfter1Link) {
				// add the full link
				m_coveredLinksList.addElement(nextLinkID);
				numExtraLinks++;
			} else {
				if (extraLength <= extraDistToAdd) {
					m_coveredLinksList.addElement(nextLinkID);
					numExtraLinks++;
					// leave the last 7 units of the last link uncovered
					m_lastLinkCoveredDist = nextLinkLength - 7; 
				} else {
					m_coveredLinksList.addElement(nextLinkID);
					numExtraLinks++;

					// E.g. extraDistToAdd 100 and a 150 link overshoot by 50, so 100 of it is
					// covered.
					m_lastLinkCoveredDist = nextLinkLength - (extraLength - extraDistToAdd);
				}
				break;
			}

		}
		// In full-link mode the last link counts only up to the target. E.g. target 100 with links
		// of 60 and 80 sums to 140, so 80 - 40 = 40 of the last is covered. Stopping at the
		// destination leaves extraLength short, so nothing is set.
		if (nextLinkAvailable && !shouldStopAfter1Link && extraLength >= extraDistToAdd) {
			m_lastLinkCoveredDist = m_repository.calcSegmentLength(nextLinkID) - (extraLength - extraDistToAdd);
		}

		return numExtraLinks;
	}


	/**
	 * Rounds the stored angle, then maps 180 to 13, 0 to 16, below 180 to 15 and anything else to
	 * 14, so 360 gives 14. E.g. 170 rounds to 180 and gives 13.
	 */
	public int getRoundaboutDirection() {
		int angle = fixRoundaboutAngle(m_roundaboutAngle);
		
		int direction;
		if (angle == 180) {
			direction = 13;
		} else if (angle == 0) {
			direction = 16;
		} else {
			if (angle < 180) {
				direction = 15;
			} else {
				direction = 14;
			}
		}
		
		return direction;
	}
	
	/**
	 * Combinations that match no branch leave -1, which becomes 0 only when direction is 13.
	 */
	public int calcIconCode(boolean isRightDriveSide, int destinationSide) {
		int iconCode = -1;
		boolean left;
		
		if (m_direction == 14)
			left = true;
		else
			left = false;
		
		if (m_junctionType == 1) {
			if (m_direction == 16) {
				if (isRightDriveSide)
					iconCode = 21;
				else
					iconCode = 22;
			} else if (m_roadTypes == 1 || m_roadTypes == 2) {
				if (left)
					iconCode = 1;
				else
					iconCode = 2;
			} else if (m_roadTypes == 3) {
				if (left)
					iconCode = 24;
				else
					iconCode = 25;
			} else if (m_roadTypes == 4) {
				// Compares m_natStraightLinkID with the first participant's successor to choose
				// between icons 30/31 and 3/4.
				if (m_natStraightLinkID == m_firstParticipentLink.m_nextLink) {
					if (left)
						iconCode = 30;
					else
						iconCode = 31;
				} else {
					if (left)
						iconCode = 3;
					else
						iconCode = 4;
				}
			}
		} else if (m_junctionType == 4) {
			if (m_roadTypes == 3) {
				if (left)
					iconCode = 24;
				else
					iconCode = 25;
			} else if (m_roadTypes == 4) {
				if (m_natStraightLinkID == m_firstParticipentLink.m_nextLink) {
					if (left)
						iconCode = 30;
					else
						iconCode = 31;
				} else {
					if (left)
						iconCode = 3;
					else
						iconCode = 4;
				}
			} else if (m_roadTypes == 1 || m_roadTypes == 2) {
				// Bifurcation types other than 1 and 2 leave -1.
				switch (m_bifurcationType) {
				case 1: {
					if (left)
						iconCode = 26;
					else
						iconCode = 27;
					break;
				}
				case 2: {
				if (left)
					iconCode = 3;
				else
					iconCode = 4;
				}
				}
			}
		}
		else if(m_junctionType == 3) {
			if (m_direction == 16) {
				if (isRightDriveSide)
					iconCode = 21;
				else
					iconCode = 22;
			} else if (m_roadTypes == 1 || m_roadTypes == 2) {
				if (left)
					iconCode = 28;
				else
					iconCode = 29;
			} else if (m_roadTypes == 3) {
				if (left)
					iconCode = 24;
				else
					iconCode = 25;
			} else if (m_roadTypes == 4) {
				if (m_natStraightLinkID == m_firstParticipentLink.m_nextLink) {
					if (left)
						iconCode = 30;
					else
						iconCode = 31;
				} else {
					if (left)
						iconCode = 3;
					else
						iconCode = 4;
				}
			}
		} 
		else if(m_junctionType == 2) { 
			// Only rounded angles from 0 to 360 in steps of 45 have icons; e.g. 350 rounds to 360,
			// while anything rounding past 360 gets none.
			int angle = fixRoundaboutAngle(m_roundaboutAngle);
			switch (angle) {
			case 0:
			case 45: {
				if (isRightDriveSide)
					iconCode = 13;
				else
					iconCode = 11;
				break;
			}
			case 90: {
				if (isRightDriveSide)
					iconCode = 14;
				else
					iconCode = 10;
				break;
			}
			case 135: {
				if (isRightDriveSide)
					iconCode = 15;
				else
					iconCode = 9;
				break;
			}
			case 180: {
				if (isRightDriveSide)
					iconCode = 16;
				else
					iconCode = 8;
				break;
			}
			case 225: {
				if (isRightDriveSide)
					iconCode = 17;
				else
					iconCode = 7;
				break;
			}
			case 270: {
				if (isRightDriveSide)
					iconCode = 18;
				else
					iconCode = 6;
				break;
			}
			case 315: {
				if (isRightDriveSide)
					iconCode = 19;
				else
					iconCode = 5;
				break;
			}
			case 360: {
				if (isRightDriveSide)
					iconCode = 20;
				else
					iconCode = 12;
				break;
			}
			}				
		} 
		else if(m_junctionType == 5) {
			// Every destination side yields 23.
			switch (destinationSide) {
			case 0:
				iconCode = 23;
				break;
			case 2:
				iconCode = 23;
				break;
			default:
				iconCode = 23;
			}
		}
	
		if (iconCode == -1 && m_direction == 13) {
			iconCode = 0;
		}
		
		return iconCode;
	}
	
	// rounds the angle to the nearest multiple of 45
	private int fixRoundaboutAngle(int angle) {
		// Adding 22 before integer division sends remainders up to 22 down and 23 or more up. E.g.
		// 157 gives 135 and 158 gives 180; division truncates toward zero, so -30 gives 0.
		return ((angle + 22) / 45) * 45;
	}
	
}
