/*
 * Models one road link under consideration while matching a projected GPS point to the network,
 * and scores how likely the point lies on it. Instances are recycled through a stack in
 * LCRepository.m_candidateLinksPool: newInstance pops or allocates and fills link and geometry
 * from the repository, and dispose pushes back. Candidates form a graph through
 * m_accessibleSuccessors with reference counts; adding a new successor appends it to
 * LCRepository.m_candidateLinks, and dropping its last reference deletes it there, cascades to its
 * own successors and disposes it. A positive link ID means travel from the first segment point to
 * the last, a negative one the reverse.
 */
package bradavik.lc;

import bradavik.common.UserConst;
import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.TopologyUtil;

/**
 * Class CandidateLink represents a road network link that may be the link where the current position lies.
 */
public class CandidateLink {
  /**
   * The road link this candidate represents
   */
  public Link m_link = new Link();
  /**
   * Shape points for the same link ID as m_link; the end-point scoring assumes at least two
   * points.
   */
  public Segment m_segment = new Segment();
  public boolean m_isExpanded = false;
  /**
   * Fixed-capacity successor slots in which null marks an empty slot; a new array has at least 3
   * entries and is reused across pool cycles.
   */
  public CandidateLink[] m_accessibleSuccessors = null;

  /**
   * Probability of the road link that this CandidateLink object represents to be the actual link where current probe
   * point is positioned
   */
  public int m_probability = -1;
  /**
   * Index of the winner line of this object, i.e. the line that has the highest probability to be the path that the
   * current probe point is positioned
   */
  public int m_winnerLineIndex = -1;
  /**
   * Azimuth of the winner line
   */
  public int m_winnerAzimuth = Integer.MAX_VALUE;
  /**
   * Indicates if this CandidateLink object is positioned in winner path
   */
  public boolean m_isOnWinnerPath = false;
  /**
   * Indicates if this CandidateLink object is positioned in winner route
   */
  public boolean m_isOnWinnerRoute = false;
  /**
   * Distance along the path from the previous position to the point where travel enters this link;
   * Integer.MAX_VALUE after newInstance.
   */
  public int m_distanceFromPrevPosition = Integer.MAX_VALUE;
  /**
   * How many successor arrays hold this candidate; dispose pools the object only when the count is
   * 0 or below.
   */
  public byte m_refCount = 0;
  public int m_cycleCount = 0;
  /**
   * Route length of the link from the repository, used to carry the path distance across the link.
   */
  public int m_length = 0;

  /**
   * Instances come only from the newInstance methods so that pooled objects are reused.
   */
  private CandidateLink() {
  }

  /**
   * Drops the successor, link and segment references without returning the object to the pool,
   * unlike dispose.
   */
  void clear() {
    m_accessibleSuccessors = null;
    m_link = null;
    m_segment = null;
  }

  /**
   * Pops the top of the pool stack: with m_lastCandidateInPool at 3, slot 3 is returned and
   * cleared and the top becomes 2. An entry at index 0 is never taken, since the pop needs an
   * index above 0.
   */
  private static CandidateLink newInstance() {
    CandidateLink ret;
    if(LCRepository.m_lastCandidateInPool > 0) {
      ret = LCRepository.m_candidateLinksPool[LCRepository.m_lastCandidateInPool];
      LCRepository.m_candidateLinksPool[LCRepository.m_lastCandidateInPool] = null;
      LCRepository.m_lastCandidateInPool--;
    } else {
      ret = new CandidateLink();
    }
    return ret;
  }

  /**
   * Returns null, after disposing the object, when either repository fill does not report 1.
   * fillLink and fillSegment write into the Link and Segment the object already holds.
   * m_probability and m_winnerLineIndex keep earlier values until calculateProbability resets
   * them.
   */
  public static CandidateLink newInstance(int linkID) {
    CandidateLink ret = newInstance();
    if (LCRepository.m_repository.fillLink(linkID, ret.m_link) == 1) {
      if (LCRepository.m_repository.fillSegment(linkID, ret.m_segment) == 1) {
        /* Reuse the successors array if it is large enough, otherwise allocate a new one */
        int numOfAccessibleSuccessors = ret.m_link.getNumOfAccessibleSuccessors();
        // With 5 successors and an old array of 3 a new array of 5 is made; with 2 successors the
        // old array of 3 is kept and emptied.
        if (ret.m_accessibleSuccessors == null || numOfAccessibleSuccessors > ret.m_accessibleSuccessors.length) {
          ret.m_accessibleSuccessors = new CandidateLink[Math.max(numOfAccessibleSuccessors, 3)];
        } else {
          for (int i = 0; i < ret.m_accessibleSuccessors.length; i++) {
            ret.m_accessibleSuccessors[i] = null;
          }
        }
        ret.m_length = LCRepository.m_repository.getRouteLinkLength(linkID);
        ret.m_isExpanded = false;
        ret.m_isOnWinnerPath = false;
        ret.m_isOnWinnerRoute = false;
        ret.m_distanceFromPrevPosition = Integer.MAX_VALUE;
      } else {
        ret.dispose();
        ret = null;
      }
    } else {
      ret.dispose();
      ret = null;
    }
    return ret;
  }

  /**
   * Does nothing while another candidate still lists this one as a successor. When the stack is
   * full its top entry is dropped to make room: with length 10 and top 9, slot 9 is cleared and
   * this object is stored at 9. The link itself is not reset here.
   */
  public void dispose() {
    if (m_refCount <= 0) {
      if (m_segment != null) {
        m_segment.reset();
      }

      if (LCRepository.m_lastCandidateInPool == LCRepository.m_candidateLinksPool.length - 1) {
        LCRepository.m_candidateLinksPool[LCRepository.m_lastCandidateInPool] = null;
        LCRepository.m_lastCandidateInPool--;
      }
      LCRepository.m_lastCandidateInPool++;
      LCRepository.m_candidateLinksPool[LCRepository.m_lastCandidateInPool] = this;
      m_refCount = 0;
    }
  }

  /**
   * Returns true when the successor is stored or already present by link ID, and false when every
   * slot is taken; a duplicate leaves reference counts and the global list unchanged.
   */
  public boolean addAccessibleSuccessor(CandidateLink successor, boolean isNewCandidate) {
    boolean ret = true;

    int firstEmptyPosition = -1;
    // The scan runs to the end even after an empty slot is found, so a duplicate in a later slot
    // is still detected.
    for(int i = 0; i < m_accessibleSuccessors.length; i++) {
      if(m_accessibleSuccessors[i] == null) {
        if(firstEmptyPosition == -1) {
          firstEmptyPosition = i;
        }
      } else if(m_accessibleSuccessors[i].m_link.m_linkID == successor.m_link.m_linkID) {
        return ret;
      }
    }
    if(firstEmptyPosition == -1) {
      ret = false;
    } else {
      m_accessibleSuccessors[firstEmptyPosition] = successor;
      successor.m_refCount++;
      // Only new candidates are appended to the global list, so a candidate reached through
      // several predecessors is listed once.
      if(isNewCandidate) {
        LCRepository.m_lastCandidateLink++;
        LCRepository.m_candidateLinks[LCRepository.m_lastCandidateLink] = successor;
      }
    }
    return ret;
  }

  /**
   * Returns null for an index out of range or an empty slot; otherwise returns the removed
   * candidate, which is already back in the pool when this was its last reference.
   */
  public CandidateLink removeAccessibleSuccessor(int index) {
    CandidateLink ret;
    if(index >= 0 && index < m_accessibleSuccessors.length && m_accessibleSuccessors[index] != null) {
      ret = m_accessibleSuccessors[index];
      m_accessibleSuccessors[index] = null;
      ret.m_refCount--;
      if(ret.m_refCount <= 0) {
        /* Remove the link from the general list */
        int i;
        // Found by link ID, then removed by moving the last entry into its place, so order is not
        // kept: removing A from [A, B, C] leaves [C, B].
        for(i = 0; i <= LCRepository.m_lastCandidateLink; i++) {
          if(LCRepository.m_candidateLinks[i] != null && LCRepository.m_candidateLinks[i].m_link.m_linkID == ret.m_link.m_linkID) {
            break;
          }
        }
        if(i <= LCRepository.m_lastCandidateLink) {
          LCRepository.m_candidateLinks[i] = LCRepository.m_candidateLinks[LCRepository.m_lastCandidateLink];
          LCRepository.m_candidateLinks[LCRepository.m_lastCandidateLink] = null;
          LCRepository.m_lastCandidateLink--;

          // Releasing the removed candidate's own successors recurses, so links reachable only
          // through it are removed and pooled too; this runs only when it was found in the general
          // list.
          for(int j = 0; j < ret.m_accessibleSuccessors.length; j++) {
            if(ret.m_accessibleSuccessors[j] != null) {
              ret.removeAccessibleSuccessor(j);
            }
          }
        }

        ret.dispose();
      }
    } else {
      ret = null;
    }
    return ret;
  }

  public CandidateLink getAccessibleSuccessor(int linkID) {
    int i;
    for(i = 0; i < m_accessibleSuccessors.length; i++) {
      if(m_accessibleSuccessors[i] != null && m_accessibleSuccessors[i].m_link.m_linkID == linkID) {
        break;
      }
    }
    // i equals the array length only when no slot matched, which gives null.
    return (i < m_accessibleSuccessors.length) ? m_accessibleSuccessors[i] : null;
  }

  /**
   * Scores each line of the segment lying within 70 units of the projected GPS point (squared
   * distance at most 4900) and keeps the best line's score, index and azimuth; when no line is
   * that near, m_probability stays -1. The path distance is carried from line to line so the speed
   * bonus can test each line's two ends against LCRepository.m_traveledDistance.
   */
  public void calculateProbability() {
    m_probability = -1;
    m_winnerLineIndex = -1;
    int distanceFromPrevPosition = m_distanceFromPrevPosition;
    // For a negative ID travel enters at the last point, so point 0 lies a full link length
    // further and each line lowers the distance: start 100 and length 50 give 150 at point 0 and
    // 130 after a line of 20.
    if (m_link.m_linkID < 0) {
      distanceFromPrevPosition += m_length;
    }
    for (int i = 0; i < m_segment.m_nPoints - 1; i++) {
      int lineLength = GeomUtils.pointToPointDistance(m_segment.m_xPoints[i], m_segment.m_yPoints[i],
          m_segment.m_xPoints[i + 1], m_segment.m_yPoints[i + 1]);
      int nextDistFromPrevPosition;
      if (m_link.m_linkID > 0) {
        nextDistFromPrevPosition = distanceFromPrevPosition + lineLength;
      } else {
        nextDistFromPrevPosition = distanceFromPrevPosition - lineLength;
      }

      int sqrDistance = GeomUtils.pointToLineSqrDistance(
          LCRepository.m_projectedGPSPoint[0], LCRepository.m_projectedGPSPoint[1],
          m_segment.m_xPoints[i], m_segment.m_yPoints[i],
          m_segment.m_xPoints[i + 1], m_segment.m_yPoints[i + 1]);
      if (sqrDistance <= 4900) {
        int distanceProb = calculateDistanceProbability(sqrDistance);
        int lineAzimuth;
        if (m_link.m_linkID > 0) {
          lineAzimuth = GeomUtils.calculateAzimuth(m_segment.m_xPoints[i], m_segment.m_yPoints[i],
              m_segment.m_xPoints[i + 1], m_segment.m_yPoints[i + 1]);
        } else {
          lineAzimuth = GeomUtils.calculateAzimuth(m_segment.m_xPoints[i + 1], m_segment.m_yPoints[i + 1],
              m_segment.m_xPoints[i], m_segment.m_yPoints[i]);
        }
        int headingProb = 0;
        if (LCRepository.m_lastReliableHeading > -1) {
          int angleDiff = GeomUtils.absAngleDiff(lineAzimuth, LCRepository.m_lastReliableHeading);
          if (LCRepository.m_isPedestrian && angleDiff > 90) {
            /* On pedestrian mode a link matches the heading in both of its directions */
            angleDiff = 180 - angleDiff;
          }
          headingProb = calculateHeadingProbability(angleDiff);
        }
        int driveRestrictionBonus = 0;
        if (m_isOnWinnerPath) {
          driveRestrictionBonus = LCRepository.WINNER_PATH_BONUS;
        }
        int i1 = m_isOnWinnerRoute ? LCRepository.m_routePersistenceBonus : 0; // If link is on winner route
        int speedRestrictionBonus = 0;  // In case distance is within the traveled distance
        // The bonus applies when either end of the line is within the traveled distance, or when
        // the two ends' distances have opposite signs or one is zero, so the zero point falls on
        // this line.
        if (m_isOnWinnerPath &&
            ((distanceFromPrevPosition >= 0 && distanceFromPrevPosition <= LCRepository.m_traveledDistance) ||
            (nextDistFromPrevPosition >= 0 && nextDistFromPrevPosition <= LCRepository.m_traveledDistance) ||
            (distanceFromPrevPosition * nextDistFromPrevPosition <= 0))) {
          speedRestrictionBonus = 10000;
        }

        // Only the weighted terms are divided by 100; the route and winner path bonuses are added
        // whole.
        int lineProbability =
            (
              LCRepository.DISTANCE_PROBABILITY_WEIGHT * distanceProb +
              LCRepository.HEADING_PROBABILITY_WEIGHT * headingProb +
              LCRepository.SPEED_RESTRICTION_BONUS_WEIGHT * speedRestrictionBonus
            ) / 100 +
            i1 +
            driveRestrictionBonus;

        // The strict comparison keeps the earliest line when two lines tie.
        if(lineProbability > m_probability) {
          m_probability = lineProbability;
          m_winnerLineIndex = i;
          m_winnerAzimuth = lineAzimuth;
        }
      }
      distanceFromPrevPosition = nextDistFromPrevPosition;
    }

    // In pedestrian mode the side of a matched link nearer the destination gains 3. The penalty is
    // applied only when the score stays at 0 or above.
    if (LCRepository.m_isPedestrian && m_probability >= 0) {
      if (isThisSideCloserToDestination()) {
        m_probability += 3;
      } else {
        if (m_probability >= 3) {
          m_probability -= 3;
        }
      }
    }
  }

  /**
   * If the next link from this side is its own reverse, this side counts as farther; if the next
   * link from the reverse side is this one, as closer. Otherwise both distances to destination
   * must be positive, else the result is false. It projects onto m_winnerLineIndex, so it needs a
   * chosen line, which calculateProbability ensures by calling it only when m_probability is at
   * least 0.
   */
  private boolean isThisSideCloserToDestination() {
    boolean isCloser = false;
    if (LCRepository.m_repository.getNextLink(m_link.m_linkID) == -m_link.m_linkID) {
      isCloser = false;
    } else if (LCRepository.m_repository.getNextLink(-m_link.m_linkID) == m_link.m_linkID) {
      isCloser = true;
    } else {
      int distThis = m_link.m_distanceToDestination;
      int distOpposite = LCRepository.m_repository.getLinkDistToDest(-m_link.m_linkID);
      if (distThis > 0 && distOpposite > 0) {
        // Example: distThis 500, distOpposite 520, length 100: 500 < 420 fails, so the point is
        // projected; at 30 along the link, 470 is compared with 520 - 70 = 450 and this side is
        // not closer.
        if (distThis < distOpposite - m_length) {
          isCloser = true;
        } else {
          TopologyUtil.projectPointOntoLink(LCRepository.m_projectedGPSPoint[0],
              LCRepository.m_projectedGPSPoint[1], m_segment, m_winnerLineIndex, (m_link.m_linkID > 0), LCRepository.m_tmpResult);
          int distanceOnLink1 = LCRepository.m_tmpResult[2];
          int distanceOnLink2 = m_length - distanceOnLink1;
          if (distThis - distanceOnLink1 < distOpposite-distanceOnLink2) {
            isCloser = true;
          }
        }
      }
    }
    return isCloser;
  }

  /**
   * Stops at the first successor whose turn score beats the current score, so later successors are
   * not tried once one wins.
   */
  public boolean considerEndPointProbability() {
    boolean ret;
    for (int i = 0; i < m_accessibleSuccessors.length; i++) {
      if (m_accessibleSuccessors[i] != null) {
        if (considerEndPointProbability(m_accessibleSuccessors[i])) {
          ret = true;
          return ret;
        }
      }
    }

    ret = false;
    return ret;
  }

  /**
   * Scores a turn into the given successor at the exit point of this link, the last point for a
   * positive ID and the first for a negative one, within the same 70-unit radius as line scoring.
   * On a win the winner line becomes the last line in travel direction and the azimuth becomes the
   * heading, or Integer.MIN_VALUE when the heading did not match the turn.
   */
  public boolean considerEndPointProbability(CandidateLink successor) {
    boolean ret = false;
    long sqrDistance;
    if (m_link.m_linkID > 0) {
      sqrDistance = GeomUtils.pointToPointSqrDistance(
          LCRepository.m_projectedGPSPoint[0], LCRepository.m_projectedGPSPoint[1],
          m_segment.m_xPoints[m_segment.m_nPoints - 1], m_segment.m_yPoints[m_segment.m_nPoints - 1]);
    } else {
      sqrDistance = GeomUtils.pointToPointSqrDistance(
          LCRepository.m_projectedGPSPoint[0], LCRepository.m_projectedGPSPoint[1],
          m_segment.m_xPoints[0], m_segment.m_yPoints[0]);
    }

    if (sqrDistance <= 4900L) {
      int distanceProb = calculateDistanceProbability((int)sqrDistance);
      int headingProb = 0;
      int turnAzimuth = Integer.MIN_VALUE;
      if (LCRepository.m_lastReliableHeading > -1) {
        int sourceLineAzimuth;
        if (m_link.m_linkID > 0) {
          sourceLineAzimuth = GeomUtils.calculateAzimuth(m_segment.m_xPoints[m_segment.m_nPoints - 2],
              m_segment.m_yPoints[m_segment.m_nPoints - 2],
              m_segment.m_xPoints[m_segment.m_nPoints - 1],
              m_segment.m_yPoints[m_segment.m_nPoints - 1]);
        } else {
          sourceLineAzimuth = GeomUtils.calculateAzimuth(m_segment.m_xPoints[1], m_segment.m_yPoints[1],
              m_segment.m_xPoints[0], m_segment.m_yPoints[0]);
        }
        int destLineAzimuth;
        if (successor.m_link.m_linkID > 0) {
          destLineAzimuth = GeomUtils.calculateAzimuth(successor.m_segment.m_xPoints[0],
              successor.m_segment.m_yPoints[0], successor.m_segment.m_xPoints[1], successor.m_segment.m_yPoints[1]);
        } else {
          destLineAzimuth = GeomUtils.calculateAzimuth(successor.m_segment.m_xPoints[successor.m_segment.m_nPoints - 1],
              successor.m_segment.m_yPoints[successor.m_segment.m_nPoints - 1],
              successor.m_segment.m_xPoints[successor.m_segment.m_nPoints - 2],
              successor.m_segment.m_yPoints[successor.m_segment.m_nPoints - 2]);
        }
        // For a turn angle below 180 the heading matches when its angle to the successor's
        // direction is smaller than the turn angle, otherwise when it is larger; a match gives the
        // fixed heading score 9850.
        int angleDiff = GeomUtils.angleDiff(sourceLineAzimuth, destLineAzimuth);
        if (angleDiff < 180) {
           if (GeomUtils.angleDiff(LCRepository.m_lastReliableHeading, destLineAzimuth) < angleDiff) {
             turnAzimuth = LCRepository.m_lastReliableHeading;
           }
        } else {
          if (GeomUtils.angleDiff(LCRepository.m_lastReliableHeading, destLineAzimuth) > angleDiff) {
            turnAzimuth = LCRepository.m_lastReliableHeading;
          }
        }
        if (turnAzimuth != Integer.MIN_VALUE) {
          headingProb = 9850;
        }
      }
      int driveRestrictionBonus = 0;
      if (m_isOnWinnerPath) {
        driveRestrictionBonus = LCRepository.WINNER_PATH_BONUS;
      }
      int routeBonus = 0;  // In case current link is on winner route
      if (m_isOnWinnerRoute) {
        routeBonus = LCRepository.m_routePersistenceBonus;
      }
      int speedRestrictionBonus = 0;  // In case distance is within the traveled distance
      // Unlike line scoring, this bonus needs the whole link, up to its exit point, within the
      // traveled distance.
      if (m_isOnWinnerPath &&
          m_distanceFromPrevPosition + m_length <= LCRepository.m_traveledDistance) {
        speedRestrictionBonus = 10000;
      }
      int turnProbability =
          (
            LCRepository.DISTANCE_PROBABILITY_WEIGHT * distanceProb +
            LCRepository.HEADING_PROBABILITY_WEIGHT * headingProb +
            LCRepository.SPEED_RESTRICTION_BONUS_WEIGHT * speedRestrictionBonus
          ) / 100 +
          routeBonus +
          driveRestrictionBonus;

      // The turn score is scaled by the percentage in UserConst.TURN_PROBABILITY_FACTOR before it
      // competes with the best line score.
      turnProbability = UserConst.TURN_PROBABILITY_FACTOR * turnProbability / 100;

      if(turnProbability > m_probability) {
        m_probability = turnProbability;
        m_winnerLineIndex = m_link.m_linkID > 0 ? m_segment.m_nPoints - 2 : 0;
        m_winnerAzimuth = turnAzimuth;
        ret = true;
      }
    }

    return ret;
  }

  /**
   * Falls linearly from 10000 at distance 0 to 0 at LCRepository.m_sqrErrorRange: with a range of
   * 2500, a squared distance of 625 gives 10000 - 2500 = 7500.
   */
  public int calculateDistanceProbability(int sqrDistance) {
    return (sqrDistance >= LCRepository.m_sqrErrorRange) ? 0 :
        10000 -
            (sqrDistance * 10000/ LCRepository.m_sqrErrorRange);
  }

  public int calculateHeadingProbability(int angleDiff) {
    /* The probability that a candidate is correct decreases with the angle difference
     * between the line azimuth and the heading, and is zero from 60 degrees on */
    int temp = (angleDiff < 60) ?
        10000 - (angleDiff * angleDiff *
          10000 / 3600) : 0;
    // Example: 30 degrees gives 10000 - 900 * 10000 / 3600 = 7500, which squaring and scaling turn
    // into 5625, so the score drops faster than the quadratic alone.
    return temp * temp / 10000;
  }
}
