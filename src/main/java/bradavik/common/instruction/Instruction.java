/*
 * Reusable container for one instruction: ten preallocated Action objects, the IDs of the route
 * links it covers, and per-junction distances for up to MAX_NUM_COMPOSITE_JUNCTIONS composite
 * junctions. reset() clears these in place so the same object can be refilled.
 * getNextJunctionDistanceToDest uses the current distance to destination to choose which
 * junction's distance applies.
 */
package bradavik.common.instruction;

public class Instruction
{
	public static int		MAX_NUM_COMPOSITE_JUNCTIONS	= 5;

	public int				m_numActions;
	public Action[]			m_actions;
	public int[]			m_coveredLinks;
	public int				m_numCoveredLinks;
	public int				m_lastParticipantLinkID;
	public int				m_distOnLastCoveredLink;
	public boolean			m_isDummyInstruction;
	public int[]			m_juncsDistToDestination;
	public int[]			m_juncsStartCoverageDist;

	public Instruction()
	{
		int i;
		// Actions are created once; m_numActions counts how many are in use, and reset() only
		// clears them.
		m_actions = new Action[10];

		for (i = 0; i < m_actions.length; i++)
			m_actions[i] = new Action();
		m_numActions = 0;
		m_coveredLinks = new int[20];
		m_numCoveredLinks = 0;
		m_isDummyInstruction = false;
		m_lastParticipantLinkID = 0;
		m_juncsDistToDestination = new int[MAX_NUM_COMPOSITE_JUNCTIONS];
		// -1 marks a junction slot with no data.
		for (i = 0; i < m_juncsDistToDestination.length; i++)
			m_juncsDistToDestination[i] = -1;
		m_juncsStartCoverageDist = new int[MAX_NUM_COMPOSITE_JUNCTIONS];
		for (i = 0; i < m_juncsStartCoverageDist.length; i++)
			m_juncsStartCoverageDist[i] = -1;
	}

	public void reset()
	{
		int i;
		for (i = 0; i < m_actions.length; i++)
		{
			m_actions[i].reset();
		}

		// Shrinks the links array back to 40 only if it grew past that, so after a reset it can be
		// larger than the 20 slots of a new instance.
		if (m_coveredLinks.length > 2 * 20)
		{
			m_coveredLinks = new int[2 * 20];
		}
		m_numCoveredLinks = 0;

		for (i = 0; i < m_juncsDistToDestination.length; i++)
			m_juncsDistToDestination[i] = -1;
		for (i = 0; i < m_juncsStartCoverageDist.length; i++)
			m_juncsStartCoverageDist[i] = -1;
		m_numActions = 0;
		m_distOnLastCoveredLink = -1;
		m_isDummyInstruction = false;
	}

	/**
	 * get the distance to destination of the first relevant junction in the composite junctions list
	 */
	public int getFirstJunctionDistanceToDest()
	{
		return m_juncsDistToDestination[0];
	}

	/**
	 * get the start coverage distance of the first relevant junction in the composite junctions list
	 */
	public int getFirstJunctionStartCoverageDist()
	{
		return m_juncsStartCoverageDist[0];
	}

	/**
	 * Finds the first slot whose start coverage (-1 read as 0) is below the current distance and
	 * steps back one slot. With starts {500, 200, -1, ...} and distances {400, 150, ...}: 300
	 * gives slot 0 and returns 400; 100 gives slot 1 and returns 150; 600 gives -1. A distance of
	 * 0 or less passes every slot and also returns -1.
	 */
	public int getNextJunctionDistanceToDest(int curPosDistToDest)
	{
		int retVal, tmpCurJuncStartCoverage;
		int nextJuncIndex;
		retVal = -1;

		for (nextJuncIndex = 0; nextJuncIndex < m_juncsStartCoverageDist.length; nextJuncIndex++)
		{
			tmpCurJuncStartCoverage = m_juncsStartCoverageDist[nextJuncIndex];
			if (tmpCurJuncStartCoverage == -1)
			{
				tmpCurJuncStartCoverage = 0;
			}

			if (curPosDistToDest > tmpCurJuncStartCoverage)
			{
				nextJuncIndex--;
				break;
			}
		}

		if (nextJuncIndex >= 0 && nextJuncIndex < m_juncsDistToDestination.length)
		{
			retVal = m_juncsDistToDestination[nextJuncIndex];
		}

		return retVal;
	}
}
