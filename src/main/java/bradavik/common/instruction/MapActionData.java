/*
 * Holds the links to show on the map for one action, along with a map angle and a pivot point.
 * add() appends links and grows the array by five slots when it is full. contains() scans only the
 * used entries for a link ID.
 */
package bradavik.common.instruction;

/**
 * Case the Action involves complicated markers and focus - additional relevant information should be added here
 */
public class MapActionData
{
	public LinkToMap[]	m_links;
	public int			m_numLinks;
	public int			m_mapAngle;
	public int			m_xPivot;
	public int			m_yPivot;
	public int			m_firstLinkOnRoute;

	public MapActionData()
	{
		m_links = new LinkToMap[10];
		this.reset();
	}

	public void reset()
	{
		for (int i = 0; i < m_links.length; i++)
		{
			// Slots that were never filled are still null, so only stored links are reset in
			// place.
			if (m_links[i] != null)
				m_links[i].reset();
		}
		m_numLinks = 0;
		m_mapAngle = 0;
		m_xPivot = -1;
		m_yPivot = -1;
	}

	public void add(LinkToMap link)
	{
		// When the array is full, for example at 10 links, it is copied into a new array of 15.
		if (m_numLinks == m_links.length)
		{
			LinkToMap[] tmpLinks = new LinkToMap[m_numLinks + 5];
			System.arraycopy(m_links, 0, tmpLinks, 0, m_numLinks);
			m_links = tmpLinks;
		}
		m_links[m_numLinks] = link;
		m_numLinks++;
	}

	public boolean contains(int linkID)
	{
		boolean retVal = false;

		for (int i = 0; i < m_numLinks; i++)
		{
			if (m_links[i].m_linkID == linkID)
			{
				retVal = true;
				break;
			}
		}

		return retVal;
	}
}
