/*
 * Holds scratch state for a quad tree search: per-level path bounds and skip-point values, plus up
 * to 30 found segment groups with leaf ID, range and cross-offset bounds.
 */
package bradavik.repository;

import bradavik.common.repository.AClipData;

public class ClipDataQuadTree extends AClipData{
	// quad tree path 
	int m_qtPathX1[];
	int m_qtPathX2[];
	int m_qtPathY1[];
	int m_qtPathY2[];
	int m_qtSkipPoints[];
	
	// found group of segments
	final static int m_numSegGroupsMax=30;
	int m_numSegGroups;	
	int m_qtLeafId[]=new int[m_numSegGroupsMax];
	int m_segRangeStart[]=new int[m_numSegGroupsMax];
	int m_segRangeEnd[]=new int[m_numSegGroupsMax];
	int m_segCrossOffsetStart[]=new int[m_numSegGroupsMax];
	int m_segCrossOffsetEnd[]=new int[m_numSegGroupsMax];
		
	/**
	 * Call before each search: clears the group count, marks every leaf slot -1, and grows the
	 * five path arrays together only when shorter than the depth.
	 */
	void reserveSearchStack(byte qtreeDepth)
	{
		m_numSegGroups=0;
		for (int i=0;i< m_numSegGroupsMax;i++)
			m_qtLeafId[i]=-1;			 
		
		if (m_qtPathX1 == null || m_qtPathX1.length < qtreeDepth)
		{
			m_qtPathX1 =new int[qtreeDepth];
			m_qtPathY1 =new int[qtreeDepth];
			m_qtPathX2 =new int[qtreeDepth];
			m_qtPathY2 =new int[qtreeDepth];
			m_qtSkipPoints=new int[qtreeDepth];
		}
	}	
}
