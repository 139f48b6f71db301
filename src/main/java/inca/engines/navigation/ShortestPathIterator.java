package inca.engines.navigation;

import bradavik.common.repository.ILinkSliceIterator;

public class ShortestPathIterator implements ILinkSliceIterator
{
	// Current path traversed
	ShortestPathCandidate m_currentCandidate;
	int					m_lastLinkId;
	int					m_lastLinkEndDist;
	int					m_firstLinkId;
	int					m_firstLinkStartDist;
	
	ShortestPathIterator(ShortestPathCandidate candidate, int endLinkDist)
	{
		// Flip the order...
		ShortestPathCandidate flippedCandidate = null;
		ShortestPathCandidate current = candidate;
		while (current != null)
		{
			ShortestPathCandidate tmp = current.m_prev;
			current.m_prev = flippedCandidate;
			flippedCandidate = current;
			current = tmp;
		}
		m_currentCandidate = flippedCandidate;
		if (m_currentCandidate != null)
		{
			m_firstLinkId = m_currentCandidate.m_linkId;
			m_firstLinkStartDist = -m_currentCandidate.m_cost;
			m_lastLinkId = candidate.m_linkId;
			m_lastLinkEndDist = endLinkDist;
		}
		if (m_firstLinkId == m_lastLinkId && m_firstLinkStartDist > m_lastLinkEndDist)
		{
			int tmp = m_lastLinkEndDist;
			m_lastLinkEndDist = m_firstLinkStartDist;
			m_firstLinkStartDist = tmp;
		}
	}

	public boolean
	hasMoreElements()
	{
		return m_currentCandidate != null;
	}

	public void
	nextElement()
	{
		m_currentCandidate = m_currentCandidate.m_prev;
	}

	/** Convenience getter method. Returns the id of the current link in the iterator. */
	public int
	getLinkId()
	{
		return m_currentCandidate.m_linkId;
	}

	/** Convenience getter method. Returns the end distance of the iterator. */
	public int
	getEndDist()
	{
		return m_currentCandidate.m_linkId == m_lastLinkId ? m_lastLinkEndDist : -1;
	}

	/** Convenience getter method. Returns the start distance of the iterator. */
	public int
	getStartDist()
	{
		return m_currentCandidate.m_linkId == m_firstLinkId ? m_firstLinkStartDist : -1;
	}
}
