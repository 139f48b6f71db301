package bradavik.common.instruction;

/**
 * Positions run 0-8015 and fit a short.
 */
public class LinkToMap
{
	public int	m_linkID; // ID of the link
	public byte	m_type; // instruction type to be displayed on the map
	public short	m_mapStart; // per-link relative position (0-8015)
	public short	m_mapEnd; // per-link relative position (0-8015)
	public short	m_firstSwitchPos; // per-link relative position (0-8015)
	public byte	m_firstSwitchType; // type of first switch
	public short	m_secondSwitchPos; // per-link relative position (0-8015)
	public byte	m_secondSwitchType; // type of second switch
	// next 2 fields are meaningful only if the link is part of composite juncion (which is signified by the juncion instruction type)
	public short	m_origPos; // The off set on link of the juncion in the original route, which contains the juncion
	public short	m_destPos; // The off set on link of the return to route point in the original route, which contains the juncion
	public boolean	m_hasUTurn; // true if the instruction contains a U-turn, which starts at 'm_firstSwitchPos' and ends at
								// 'm_secondSwitchPos'

	public LinkToMap()
	{
		this.reset();
	}

	/**
	 * Link ID resets to 0 while positions and switch types reset to -1, meaning unset; the U-turn
	 * flag is false.
	 */
	public void reset()
	{
		m_linkID = 0;
		m_type = -1;
		m_mapStart = -1;
		m_mapEnd = -1;
		m_firstSwitchPos = -1;
		m_firstSwitchType = -1;
		m_secondSwitchPos = -1;
		m_secondSwitchType = -1;
		m_origPos = -1;
		m_destPos = -1;
		m_hasUTurn = false;
	}
}
