/*
 * Growable list of link IDs kept in insertion order with no duplicates. addElement and
 * copyToEndOfOtherArray append only IDs not already present, and the array grows by 100 slots
 * whenever it runs short. Lookups scan the used part linearly, and reset() goes back to 100 slots.
 */
package bradavik.common.instruction;

public class InstructionLinkIDsArr
{
	public int[]	m_linksIDsArr	= new int[100]; // array holding list of links that the instruction covers
	public int		m_numActualLinks	= 0;		// number of links in the links array

	public void copyToEndOfOtherArray(InstructionLinkIDsArr otherList)
	{
		int i;
		int totalActualNumLinks = m_numActualLinks + otherList.m_numActualLinks;
		// Grows the target until it can hold both lists together, even if duplicates mean fewer
		// are appended; for example 60 + 50 = 110 grows 100 slots to 200.
		while (totalActualNumLinks >= otherList.m_linksIDsArr.length)
		{
			otherList.expandArrays();
		}

		for (i = 0; i < m_numActualLinks; i++)
		{
			if (otherList.isLinkIdInArray(m_linksIDsArr[i]) == false)
			{
				otherList.m_linksIDsArr[otherList.m_numActualLinks] = m_linksIDsArr[i];
				otherList.m_numActualLinks++;
			}
		}
	}

	public void reset()
	{
		// Only an array that grew past 100 is replaced; the old contents are ignored once the
		// count is 0.
		if (m_linksIDsArr.length > 100)
		{
			m_linksIDsArr = new int[100];
		}
		m_numActualLinks = 0;
	}

	public void addElement(int linkID)
	{
		if (isLinkIdInArray(linkID) == false)
		{
			if (m_numActualLinks >= m_linksIDsArr.length)
			{
				this.expandArrays();
			}
			m_linksIDsArr[m_numActualLinks] = linkID;
			m_numActualLinks++;
		}
	}

	public boolean isLinkIdInArray(int linkID)
	{
		int i;
		boolean isInArr = false;

		for (i = 0; i < m_numActualLinks; i++)
		{
			if (linkID == m_linksIDsArr[i])
			{
				isInArr = true;
				break;
			}
		}

		return isInArr;
	}

	/**
	 * Returns -1 when the ID is not among the used entries.
	 */
	public int indexOfLinkInArray(int linkID)
	{
		int i;
		int idx = -1;

		for (i = 0; i < m_numActualLinks; i++)
		{
			if (linkID == m_linksIDsArr[i])
			{
				idx = i;
				break;
			}
		}

		return idx;
	}

	private void expandArrays()
	{
		int[] tmpArr = m_linksIDsArr;
		m_linksIDsArr = new int[tmpArr.length + 100];
		// copy old vectors into new ones
		System.arraycopy(tmpArr, 0, m_linksIDsArr, 0, tmpArr.length);
	}
}
