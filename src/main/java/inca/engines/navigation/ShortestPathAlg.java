package inca.engines.navigation;

import bradavik.common.repository.IRepository;

import java.util.Enumeration;
import java.util.Hashtable;

/** Shortest Path algorithm implementation */
public class ShortestPathAlg
{
	/** Main method. Takes as input the start point (specified by linkId and startDist) and the end point of the
	 * search (specified by lastLinkId and endDist). The number of iterations for the search process is explicitly
	 * limited by the maxIterations argument (values below 1 mean no limit), so the shortest path may not be found.
	 * In each step the candidate with the smallest cost is expanded. The parameter isRoadSideImportant is used for
	 * determining whether "hopping" over to the other side of road is allowed. */
	public static final ShortestPathIterator
	run(IRepository repository, int linkId, int startDist, int lastLinkId, int endDist, int maxIterations, boolean isRoadSideImportant)
	{
		Hashtable candidates = new Hashtable();
		Hashtable closed = new Hashtable();
		ShortestPathCandidate tmpCandidate = new ShortestPathCandidate();
		int tmpSuccessors[] = new int[33];
		
		int loopCounter = 0;
		if (maxIterations < 1)
			maxIterations = Integer.MAX_VALUE;
		
		if (startDist < 0)
			startDist = 0;

		// Include this link
		ShortestPathCandidate startPoint = new ShortestPathCandidate();
		startPoint.set(linkId, -startDist, null);
		candidates.put(startPoint, startPoint);
		// If "other side of road" is possible also include that link(reverse)
		if (!isRoadSideImportant)
		{
			startPoint = new ShortestPathCandidate();
			int len = repository.getRouteLinkLength(linkId);
			startPoint.set(-linkId, -(len > startDist ? len - startDist : startDist), null);
			candidates.put(startPoint, startPoint);
		}
		
		boolean found = false;
		boolean done = false;
		ShortestPathCandidate testedNode = null;
		while (!done && !found)
		{
			loopCounter++;
			testedNode = null;
			// Find new testedNode, by finding that with the smallest cost
			Enumeration keys = candidates.keys();   
			while (keys.hasMoreElements()) 
			{
				ShortestPathCandidate newTestedNode = (ShortestPathCandidate)keys.nextElement();
				if (testedNode == null || testedNode.m_cost > newTestedNode.m_cost)
					testedNode = newTestedNode; 
			}
			if (testedNode != null)
			{
				candidates.remove(testedNode);
				closed.put(testedNode, testedNode);
				// Is this the goal node
				if (testedNode.m_linkId == lastLinkId || (!isRoadSideImportant && testedNode.m_linkId == -lastLinkId))
					found = true;
				else
				{
					int numOfSuccessors = repository.getAccessibleSuccessors(testedNode.m_linkId, tmpSuccessors);
					int testedNodeCost = Integer.MIN_VALUE;
					for (int i = 0; i < numOfSuccessors; i++)
					{
						int id = tmpSuccessors[i];
						if (id != 0)
						{ 		
							if (testedNodeCost == Integer.MIN_VALUE)
								testedNodeCost = testedNode.m_cost + 
									(repository.getRouteLinkLength(testedNode.m_linkId));
							tmpCandidate.set(id, testedNodeCost, testedNode);
							if (!closed.containsKey(tmpCandidate))
							{
								// Check if we already know about the node
								ShortestPathCandidate candidate = (ShortestPathCandidate)candidates.get(tmpCandidate);
								if (candidate != null)
								{
									// Haven't open it, so check whether it has
									// smaller cost now...
									if (candidate.m_cost > tmpCandidate.m_cost)
									{
										candidate.set(tmpCandidate.m_linkId, tmpCandidate.m_cost, tmpCandidate.m_prev);
									}
								}
								else
								{
									// New accessible Not in closed list. Put it in
									// candidates list...
									candidate = new ShortestPathCandidate();
									candidate.set(tmpCandidate.m_linkId, tmpCandidate.m_cost, tmpCandidate.m_prev);
									candidates.put(candidate, candidate);
								}
							}
						}
					}
				}							
			}
			else // Not found
				done = true;
			// Check that we haven't went over the maximum...
			if (loopCounter >= maxIterations)
				done = true;
		}


		int endLinkDist = endDist;
		ShortestPathCandidate path = null;
		if (found)
		{
			path = testedNode;
			if (path.m_linkId == -lastLinkId)
			{
				int len = repository.getRouteLinkLength(-lastLinkId);
				if (len > endDist)
					endLinkDist = len - endDist;
			}
		}
		else
		{
			// An error occured...
			path = null;
		}
		ShortestPathIterator iterator = new ShortestPathIterator(path, endLinkDist);
		// Free up the memory allocated by candidates

		candidates.clear();
		closed.clear();
		tmpCandidate.set(0, 0, null);
		
		return iterator;
	}

}
