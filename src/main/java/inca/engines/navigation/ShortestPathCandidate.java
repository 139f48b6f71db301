package inca.engines.navigation;

/** Helper entity class for shortest path algorithm implementation */

class ShortestPathCandidate
{
	int 	m_linkId = 0;
	int		m_cost = 0;
	ShortestPathCandidate m_prev = null;
	
	void set(int linkId, int cost, ShortestPathCandidate prev)
	{
		m_linkId = linkId;
		m_cost = cost;
		m_prev = prev;
	}
	
	// To support Hashtable
	
	public int
	hashCode()
	{
		return m_linkId;
	}
	
	public boolean
	equals(Object object)
	{
		return object != null && m_linkId == ((ShortestPathCandidate)object).m_linkId;
	}

	
}
