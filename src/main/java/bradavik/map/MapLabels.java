/*
 * Keeps up to ten road-name labels in a fixed pool of slicers and places them on the slide map so
 * they do not cover each other or the car spot. Calls run in this order: resetLabels clears the
 * pool, the addLabel overloads fill it (by copying an existing slicer or by link id),
 * prepareLabels turns each entry into a screen box with anchor flags and drops conflicting
 * entries, then drawFrames paints backgrounds and drawLabels the text. These calls share the
 * slicer array, the parallel m_rdLabels text array and m_avoidLabel. A dropped entry is reset in
 * place and keeps its index.
 */
package bradavik.map;

import bradavik.common.DeviceConst;
import bradavik.common.map.SlideMapTemplate;
import bradavik.common.repository.IRepository;
import bradavik.common.repository.Segment;

import com.sun.lwuit.Graphics;
import com.sun.lwuit.bidi.BidiAlgorithm;

/**
 * Handle the map labels (Road names and junction names).<br>
 * The class collects the best matching road names for the fixes on the route.<br>
 * The class takes care about overlaps.
 * {@link bradavik.common.lc.LCResult}<br>
 * {@link ASlideMap}<br>
 * {@link MapSprites}<br>
 * {@link SlideMap}
 */
class MapLabels 
{
	/**
	 * Distance of the label from the slicer center.
	 */
	static final int PXLABEL_POSITION = (10 * DeviceConst.DPI_FACTOR) / 100;

	/**
	 * A label going to be remove if car spot 'to close'.
	 */
	private static final int HCAR_CHECK = (10 * DeviceConst.DPI_FACTOR) / 100;

	/**
	 * A label going to be remove if position 'to close to same line'.
	 */
	private static final int HREMOVE_CHECK = (5 * DeviceConst.DPI_FACTOR) / 100;

	/**
	 * A label going to be remove if position 'to close to same line'.
	 */
	private static final int WREMOVE_CHECK = (10 * DeviceConst.DPI_FACTOR) / 100;
	
	/**
	 * Line width of the frame printed around a label
 	 */
	private static final int FRAME_ONEPIX = (1 * DeviceConst.DPI_FACTOR) / 100 | 1;
	/**
	 * Length and width of the bended corner at the frame around a label
 	 */
	private static final int FRAME_CORNER = (2 * DeviceConst.DPI_FACTOR) / 100;
	/**
	 * Length of the leg from the frame around a label to the junction icon.
 	 */
	private static final int FRAME_XLEG = (9 * DeviceConst.DPI_FACTOR) / 100;
	/**
	 * Length of the leg from frame around a label to the junction icon icon.
 	 */
	private static final int FRAME_YLEG = (6 * DeviceConst.DPI_FACTOR) / 100;
	/**
	 * RD Network segment for road labels.
	 */
	private MapSegment m_oneSeg;
	/**
	 * Label slicers.
	 */
	private SegSlicer []m_rdLabelSlicers;
	/**
	 * The collected road names as UNICODE string.
	 */
	private char [][] m_rdLabels;
	/**
	 * Current number collected road names.
	 */
	private int m_rdLabelCount;
	/**
	 * On top junction label, if any.
	 */
	private int m_avoidLabel;
	/**
	 * The RD Network segment repository.
	 */
	private IRepository m_pReposi;
	/**
	 * Polygon drawer for the label frames.
	 */
	private ScanDraw m_pScanDraw;
	/**
	 * The slide map template.
	 */
	private SlideMapTemplate m_pTemplate;
	/**
	 * The slide map object is the owner.
	 */
	private ASlideMap m_pMap;


	/**
	 * Starts a new labelling pass. A non-null template replaces the current one, and m_avoidLabel
	 * goes back to -1 until a context-1 label is added again.
	 */
	final void resetLabels(SlideMapTemplate pTmpl)
	{
		if (pTmpl != null)
			m_pTemplate = pTmpl;
		if (m_rdLabelCount > 0)
		{
			m_rdLabelCount = 0;
			// Resets all ten pool slicers, not just the used ones, matching the fixed pool size
			// that both addLabel overloads enforce.
			for (int idx = 0; idx < 10; idx++)
				m_rdLabelSlicers[idx].reset();
		}
		m_avoidLabel = -1;
	}

	final int getLabelCount()
	{
		return m_rdLabelCount;
	}

	/**
	 * Adds a copy of an existing slicer as a label, but only if the pool has room and the
	 * repository fills the segment (return 1). The segment's priority name offset identifies the
	 * text. Context 1 stores that offset in m_avoidLabel, so later addLabel(int,int,int) calls
	 * refuse the same name.
	 */
	final void addLabel(SegSlicer pOrigSlicer, int lblContext)
	{
		if ((m_rdLabelCount < 10) 
	&&  (m_pReposi.fillSegment(pOrigSlicer.m_linkID, m_oneSeg) == 1))
		{
			m_oneSeg.init(pOrigSlicer.m_linkID); // Seek the segment again
			m_pReposi.fillSegNames(m_oneSeg);
			// The slot is only claimed when the count is incremented, so a segment without a name
			// leaves it free for the next call.
			SegSlicer pSlicer = m_rdLabelSlicers[m_rdLabelCount];
			Segment.SegName segName = m_oneSeg.getPriorityName();
			if (segName != null)
			{
				pSlicer.copy(pOrigSlicer);
				// Cleared because prepareLabels ORs anchor bits and the quarter into the flags.
				pSlicer.m_flags = 0;
				pSlicer.m_rdLabelOffset = segName.m_nameOffset;
				pSlicer.m_rdLabelRefId = 0;
				pSlicer.m_drsFirst = lblContext; // Used from prepareLabels
				m_rdLabelCount += 1;
				if (lblContext == 1)
					m_avoidLabel = pSlicer.m_rdLabelOffset;
			}
		}
	}

	/**
	 * Adds a label by link id. refLinkId records the reference that removeDupJunction later
	 * compares.
	 */
	final void addLabel(int linkID, int refLinkId, int lblContext)
	{
		if ((m_rdLabelCount < 10) 
	&&  (m_pReposi.fillSegment(linkID, m_oneSeg) == 1))
		{
			SegSlicer pSlicer = m_rdLabelSlicers[m_rdLabelCount];
			// A link already pooled in either direction (stored id equal to linkID or -linkID)
			// blocks the add, so a road met from both ends is labelled once.
			for (int idx = 0; idx < m_rdLabelCount; idx++)
			{
				int checkId = m_rdLabelSlicers[idx].m_linkID;
				if ((checkId == linkID) || (-checkId == linkID))
				{
					pSlicer = null;
					break;
				}
			}
			if (pSlicer != null)
			{
				m_oneSeg.init(linkID);	// Seek the segment again
				m_pReposi.fillSegNames(m_oneSeg);
				Segment.SegName segName = m_oneSeg.getPriorityName();
				if ((segName != null) && (segName.m_nameOffset != m_avoidLabel))
				{
					pSlicer.setNormal(10, linkID, m_oneSeg);
					pSlicer.m_rdLabelOffset = segName.m_nameOffset;
					pSlicer.m_rdLabelRefId = refLinkId;
					pSlicer.m_drsFirst = lblContext;
					m_rdLabelCount += 1;
				}
			}
		}
	}


	/**
	 * Builds a screen box for each pooled label: the position is the slicer center plus a normal
	 * offset, the anchor flags come from the quarter, the width comes from the label font, and the
	 * box is clamped at the screen edges. Three passes follow that drop duplicates at the same
	 * reference, overlaps with earlier labels, and boxes reaching below the map. The car rectangle
	 * x1Car..x2Car, y1Car..y2Car is kept clear.
	 */
	final void prepareLabels(int x1Car, int y1Car, int x2Car, int y2Car)
	{
		SegSlicer pSlicer;
		boolean isRightDrivingSide = m_pReposi.isRightDrivingSide();

		for (int labelIndex = 0; labelIndex < m_rdLabelCount; labelIndex++)
		{
			pSlicer = m_rdLabelSlicers[labelIndex];
			if ((pSlicer.m_linkID == 0) ||  (pSlicer.m_rdLabelOffset < 0)) 
				pSlicer.reset();

			else
			{
				m_pMap.transformPoint(pSlicer.m_wX0, pSlicer.m_wY0, true);
				int xp = m_pMap.m_x1Ret;
				int yp = m_pMap.m_y1Ret;
				
				// Points at or above the top edge (yp <= 0) after the 2D transform are dropped.
				if (yp > 0)
				{
					// The returned quarter (0 to 3) decides on which side of the point the label
					// goes. dlx and dly are the normal scaled to PXLABEL_POSITION.
					int quarter = m_pMap.transformNormal(pSlicer.m_dxNormal, pSlicer.m_dyNormal, PXLABEL_POSITION, 5);
	
					int dlx = m_pMap.m_x1Ret;	// Vector from slicer center towards rasterpoint
					int dly = m_pMap.m_y1Ret;
					pSlicer.m_rdLabelDx = 0;
					pSlicer.m_rdLabelDy = 0;
	
					// Context-1 labels are offset by the template arrow sizes instead of the
					// normal and are never placed in quarter 1. They carry a FRAME_YLEG leg and
					// get 0x100, so they win every conflict in removeOverlaping.
					if (pSlicer.m_drsFirst == 1)
					{
						dly = -((m_pTemplate.m_arrowWidth>>1));
						if (quarter == 1)
						{
							pSlicer.reset();
							continue;
						}
						if (quarter == 3)
						{
							dlx = m_pTemplate.m_arrowHeight >> 2;
							pSlicer.m_flags |= 0x80;
						}
						else if (quarter == 2)
						{
							pSlicer.m_flags |= 0x40;
							dlx = -(m_pTemplate.m_arrowHeight >> 2);
						}
						else
						{
							pSlicer.m_flags |= 0x200;
							dly = -m_pTemplate.m_arrowHeight;
							dlx = 0;
						}
						pSlicer.m_rdLabelDy = FRAME_YLEG;
						dly += FRAME_YLEG;
						pSlicer.m_flags |= 0x100;
					}
					else	// On a junction its more confortable to have twice the distance
					{
						// Quarters 2 and 3 put the box beside the point (0x80 to its left, 0x40 to
						// its right) with a leg, and context 3 halves the offset. Quarters 0 and 1
						// center the box horizontally (0x200): 0x10 above the point for quarter 0,
						// 0x20 below it for quarter 1.
						switch(quarter)
						{
						case 3:
						case 2:
							if (pSlicer.m_drsFirst == 3)
							{
								dlx >>= 1;
								dly >>= 1;
							}
							if (quarter == 2)
								pSlicer.m_flags |= 0x80;
							else
								pSlicer.m_flags |= 0x40;
							pSlicer.m_rdLabelDy = FRAME_YLEG;
							break;
						default:
							dlx <<= 1;
							dly <<= 1;
							pSlicer.m_flags |= 0x200;
							if (quarter == 0)
								pSlicer.m_flags |= 0x10;
							else
								pSlicer.m_flags |= 0x20;
							break;
						}
					}
	
					if (((pSlicer.m_flags & 0x30000000) != 0) 
				&&	(quarter == 1))
						pSlicer.reset();
					else
					{	
						xp += dlx;
						yp += dly;
						// In 3D view the point is only projected while it lies inside the map
						// height. A context-1 label landing in the top eighth of the ground below
						// the sky line is dropped. Example: pixHeight 320 and sky 80 give dly 30,
						// so yp <= 110 is dropped.
						if (m_pMap.m_v3dActive)
						{
							if ((yp > 0) && (yp < m_pMap.m_pixHeight))
							{
								m_pMap.v3dTransform(xp, yp);
								xp = m_pMap.m_x1Ret;
								yp = m_pMap.m_y1Ret;
							}
							if (pSlicer.m_drsFirst == 1)
							{
								dly = (m_pMap.m_pixHeight - m_pMap.m_v3dSky) >> 3;
								if (yp <= (m_pMap.m_v3dSky + dly))
								{
									pSlicer.reset();
									continue;
								}
							}
						}
	
						char []pName = m_pReposi.getSegLabel(pSlicer.m_rdLabelOffset);
						// The name is converted before it is measured, so the width matches the
						// chars that drawLabels draws.
						if (pName != null)
							pName = BidiAlgorithm.convertChars(pName);
						if (pName == null)
							pSlicer.reset();
						else
						{
							pSlicer.m_iconWidth = m_pTemplate.m_labelFont.charsWidth(pName, 0, pName.length);
							pSlicer.m_iconHeight = m_pTemplate.m_labelFont.getHeight();
							// Keeps the anchor point's x as the leg tip for drawFrames, before xp
							// is moved to the box's left edge.
							pSlicer.m_rdLabelDx = xp;
			
							// Without 0x20 the box sits above the point, so its top is raised by
							// the text height.
							if ((pSlicer.m_flags & 0x20) == 0)
								yp -= pSlicer.m_iconHeight;
							if ((pSlicer.m_flags & 0x200) != 0)
							{
								xp -= (pSlicer.m_iconWidth >> 1);
								if (((pSlicer.m_flags & 0x10) != 0)
							&&  (pSlicer.m_drsFirst != 1))
								{
									pSlicer.m_rdLabelDy = FRAME_YLEG;
									xp += isRightDrivingSide ? FRAME_XLEG : -FRAME_XLEG;
								}
							}
							else if ((pSlicer.m_flags & 0x80) != 0)
							{
								// A left-anchored box that would cross the left screen edge (with
								// a corner margin) is pushed right by the overflow, capped at a
								// third of its width. Example: width 90, xp -40 and FRAME_CORNER 2
								// give an overflow of 43, capped to 30, so xp becomes -10.
								xp -= pSlicer.m_iconWidth;
								dlx = xp - FRAME_CORNER - 1;
								if (dlx < 0)
								{
									dlx = -dlx;
									if (dlx > (pSlicer.m_iconWidth/3))
										dlx = pSlicer.m_iconWidth/3;
									xp += dlx;
								}
							}
							else
							{
								// The same clamp applies at the right screen edge, shifting left
								// by at most a third of the width.
								dlx = m_pMap.m_pixWidth - (pSlicer.m_iconWidth + xp + FRAME_CORNER + 1);
								if (dlx < 0)
								{
									dlx = -dlx;
									if (dlx > (pSlicer.m_iconWidth/3))
										dlx = pSlicer.m_iconWidth/3;
									xp -= dlx;
								}
							}
	
							pSlicer.setRasterPoint(xp, yp);
							// The low bits now hold the quarter, and the anchor bits stay in 0xf0.
							pSlicer.m_flags |= quarter;
							m_rdLabels[labelIndex] = pName;
	
							// moveSpot may first shift the box out of the car rectangle, and it
							// returns true only if the box still intersects it.
							if (moveSpot(pSlicer, x1Car, y1Car, x2Car, y2Car))
								pSlicer.reset();	// Remove if on top of a car spot
	
							// The label is dropped when less than twice WREMOVE_CHECK of it would
							// be on screen at either side. This uses xp as computed before
							// moveSpot.
							int xxl = xp + pSlicer.m_iconWidth - (WREMOVE_CHECK<<1);
							int xxr = xp + (WREMOVE_CHECK<<1);
							if ((xxl < 0) || (xxr > m_pMap.m_pixWidth))
								pSlicer.reset();
						}
					}
				}
				else
					pSlicer.reset();
			}
		}

		// Checks each live label against all others for the same name at the same reference,
		// dropping one of each pair found.
		for (int labelIndex = 0; labelIndex < m_rdLabelCount; labelIndex++)
		{
			pSlicer = m_rdLabelSlicers[labelIndex];
			if ((pSlicer != null) && (pSlicer.m_linkID != 0))
			{
				int id = pSlicer.m_linkID;
				SegSlicer pRemove = removeDupJunction(pSlicer, isRightDrivingSide);
				if (pRemove != null)
					pRemove.reset();
			}
		}
		
		// Starts at 1 because each label is compared only with lower indices. yBound puts the
		// ahead/behind split HCAR_CHECK below the car rectangle's top.
		for (int labelIndex = 1; labelIndex < m_rdLabelCount; labelIndex++)
		{
			pSlicer = m_rdLabelSlicers[labelIndex];
			if ((pSlicer.m_linkID != 0) && (pSlicer.m_rdLabelOffset >= 0))
			{
				int yBound = HCAR_CHECK + y1Car;
				SegSlicer pRemove = removeOverlaping(labelIndex, pSlicer, yBound);
				if (pRemove != null)
					pRemove.reset();
			}
		}
		// Drops boxes whose bottom, including the leg height in m_rdLabelDy, lies below the map's
		// pixel height.
		for (int labelIndex = 0; labelIndex < m_rdLabelCount; labelIndex++)
		{
			pSlicer = m_rdLabelSlicers[labelIndex];
			if ((pSlicer.m_rY0 + pSlicer.m_iconHeight + pSlicer.m_rdLabelDy) > m_pMap.m_pixHeight)
				pSlicer.reset();
		}
	}


	/**
	 * Moves a box out of the car rectangle x1..x2, y1..y2 and reports whether it still overlaps.
	 * Boxes above a point (0x10) and context-1 boxes move up by the vertical overlap, but only
	 * when that overlap is smaller than the text height. Side boxes move horizontally past the
	 * rectangle and update m_rdLabelDx so the leg tip follows. Boxes anchored 0x20 are not moved.
	 */
	private final boolean moveSpot(SegSlicer pCheck, int x1, int y1, int x2, int y2)
	{
		int anchore = (pCheck.m_flags & 0xf0);	// Anchor bits of the flags
		if ((anchore == 0x10) || (pCheck.m_drsFirst == 1))
		{
			int x3 = pCheck.m_rX0 + pCheck.m_iconWidth;
			if ((pCheck.m_rX0 <= x2) && (x3 >= x1))
			{
				x3 = pCheck.m_rY0 + pCheck.m_iconHeight;
				if (x3 >= y1)
				{
					// Example: rY0 100, height 20 and y1 110 give an overlap of 11, so rY0 becomes
					// 89 and the bottom ends at 109, just above the rectangle.
					x3 = x3 - y1 + 1;
					if (x3 < pCheck.m_iconHeight)
						pCheck.m_rY0 -= x3;
				}
			}
		}
		else if (anchore != 0x20)
		{
			int yTxt = pCheck.m_rY0 + pCheck.m_iconHeight;
			if ((pCheck.m_rY0 <= y2) && (yTxt >= y1))
			{
				// The leg tip is kept this far inside the box edge: one frame corner, one frame
				// line width and one pixel.
				final int dxMove = FRAME_CORNER + FRAME_ONEPIX + 1;
				if (anchore == 0x40)
				{
					if (pCheck.m_rX0 <= x2)
					{
						pCheck.m_rX0 = x2 + 1;
						pCheck.m_rdLabelDx = pCheck.m_rX0 + dxMove;
					}
				}
				else
				{
					int left = pCheck.m_rX0 + pCheck.m_iconWidth;
					if (left >= x1)
					{
						pCheck.m_rX0 -= (left - x1 + 1);
						pCheck.m_rdLabelDx = pCheck.m_rX0 + pCheck.m_iconWidth - dxMove;
					}
				}
			}
		}
		
		boolean clipit = false;
		int x3 = pCheck.m_rX0 + pCheck.m_iconWidth;
		if ((pCheck.m_rX0 <= x2) && (x3 >= x1))
		{
			x3 = pCheck.m_rY0 + pCheck.m_iconHeight;
			if ((pCheck.m_rY0 <= y2) && (x3 >= y1))
				clipit = true;
		}
		return clipit;
	}


	/**
	 * Returns a label to drop when another live label shows the same name offset for the same
	 * non-zero reference link, otherwise null. The checked label's anchor and the driving side
	 * decide which one goes: in right-hand traffic a checked label anchored 0x80 or 0x20 is
	 * dropped, otherwise the other one is. Left-hand traffic uses 0x40 or 0x20 instead. Labels
	 * with reference 0 never match.
	 */
	private final SegSlicer removeDupJunction(SegSlicer pCheck, boolean isRightDrivingSide)
	{
		SegSlicer pRemove = null;
		final int maxChecks = m_rdLabelCount;
		for (int labelIndex = 0; ((labelIndex < maxChecks) && (pRemove == null)); labelIndex++)
		{
			SegSlicer pSlicer = m_rdLabelSlicers[labelIndex];
			if ((pSlicer != pCheck) && (pSlicer.m_linkID != 0) && (pSlicer.m_rdLabelOffset == pCheck.m_rdLabelOffset))
			{
				if ((pSlicer.m_rdLabelRefId != 0) 
			&&	(pSlicer.m_rdLabelRefId == pCheck.m_rdLabelRefId))
				{
					int checkAnchore = pCheck.m_flags & 0xf0;
					if (isRightDrivingSide)
					{
						if ((checkAnchore == 0x80) || (checkAnchore == 0x20))
							pRemove = pCheck;
						else
							pRemove = pSlicer;
					}
					else
					{
						if ((checkAnchore == 0x40) 
					||	(checkAnchore == 0x20))
							pRemove = pCheck;
						else
							pRemove = pSlicer;
					}
				}
			}
		}
		return pRemove;
	}

	
	/**
	 * Compares pCheck with lower-index labels and returns one label of the first conflicting pair,
	 * or null. The other box is widened by HREMOVE_CHECK above and WREMOVE_CHECK on each side, and
	 * both boxes include their leg height. A label flagged 0x100 wins. Otherwise the earlier label
	 * is dropped when its top lies below yCarPosition, and pCheck is dropped when it does not.
	 */
	private final SegSlicer removeOverlaping(int lastCheck, SegSlicer pCheck, int yCarPosition)
	{
		SegSlicer pRemove = null;
		int x1Clip = pCheck.m_rX0;
		int x2Clip = pCheck.m_rX0 + pCheck.m_iconWidth;
		int y1Clip = pCheck.m_rY0;
		int y2Clip = pCheck.m_rY0 + pCheck.m_iconHeight + pCheck.m_rdLabelDy;
		
		for (int labelIndex = 0; ((labelIndex < lastCheck) && (pRemove == null)); labelIndex++)
		{
			SegSlicer pSlicer = m_rdLabelSlicers[labelIndex];
			if ((pSlicer.m_linkID != 0) && (pSlicer != pCheck))
			{
				int minBound = pSlicer.m_rY0 - HREMOVE_CHECK;
				int maxBound = pSlicer.m_rY0 + pSlicer.m_iconHeight + pSlicer.m_rdLabelDy;
				if ((minBound <= y2Clip) && (maxBound >= y1Clip))
				{
					minBound = pSlicer.m_rX0 - WREMOVE_CHECK;
					maxBound = pSlicer.m_rX0 + pSlicer.m_iconWidth + WREMOVE_CHECK;
					if ((minBound <= x2Clip) && (maxBound >= x1Clip))
					{
						if ((pSlicer.m_flags & 0x100) != 0)
							pRemove = pCheck;
						else if ((pCheck.m_flags & 0x100) != 0)
							pRemove = pSlicer;
						else
						{
							int identCheck = pSlicer.m_rY0;
							if (identCheck > yCarPosition)		// Current slicer is behind car spot
								pRemove = pSlicer;
							else
								pRemove = pCheck;
						}
					}
				}
			}
		}
		return pRemove;
	}


	/**
	 * Fills the label backgrounds as polygons using the template's label colours and alpha. The
	 * box top is raised by m_rdLabelDy, so the leg tip at y2 + m_rdLabelDy reaches the point
	 * chosen in prepareLabels.
	 */
	final void drawFrames()
	{
		SegSlicer pSlicer;
		m_pScanDraw.setPolyMode(m_pTemplate.m_labelBack, m_pTemplate.m_labelFrame, m_pTemplate.m_labelBackAlpha);
		boolean isRightDrivingSide = m_pReposi.isRightDrivingSide();
		int counter = 10;
		int xLeg, yLeg, dx, anchore;
		for (int labelIndex = 0; (labelIndex < m_rdLabelCount) && (counter > 0); labelIndex++)
		{
			pSlicer = m_rdLabelSlicers[labelIndex];
			if (pSlicer.m_linkID != 0)
			{
				counter--;
				final int x1 = pSlicer.m_rX0 - (FRAME_ONEPIX << 1);
				final int x2 = pSlicer.m_rX0 + pSlicer.m_iconWidth + (FRAME_ONEPIX << 1);
				final int y1 = pSlicer.m_rY0 - pSlicer.m_rdLabelDy + 1;
				final int y2 = y1 + pSlicer.m_iconHeight;
				anchore = (pSlicer.m_flags & 0xf0);
				// Centered-above labels outside context 1 were shifted by FRAME_XLEG in
				// prepareLabels. They get a side leg here: 0x40 in right-hand traffic, 0x80
				// otherwise.
				if ((anchore == 0x10) && (pSlicer.m_drsFirst != 1))
				{
					if (isRightDrivingSide)
						anchore = 0x40;
					else
						anchore = 0x80;
				}
				
				xLeg = pSlicer.m_rdLabelDx;
				// At most eleven points follow: three for a leg and eight for the cut-corner
				// frame. Labels anchored neither 0x40 nor 0x80 get no leg.
				m_pScanDraw.startPoly(12, false);

				// The leg triangle's base spans FRAME_XLEG/2 to FRAME_XLEG from xLeg along the
				// bottom edge, and its tip lies m_rdLabelDy below, at xLeg.
				if (anchore == 0x80)
				{
					dx = xLeg - (FRAME_XLEG>>1);
					m_pScanDraw.movePoly(dx, y2);
					yLeg = y2 + pSlicer.m_rdLabelDy;	
					m_pScanDraw.movePoly(xLeg, yLeg);
					dx = xLeg - FRAME_XLEG;
					m_pScanDraw.movePoly(dx, y2);
				}
				else if (anchore == 0x40)
				{
					dx = xLeg + FRAME_XLEG;
					m_pScanDraw.movePoly(dx, y2);
					yLeg = y2 + pSlicer.m_rdLabelDy;	
					m_pScanDraw.movePoly(xLeg, yLeg);
					dx = xLeg + (FRAME_XLEG>>1);
					m_pScanDraw.movePoly(dx, y2);
				}
									// Corner-cut frame, traversed clockwise starting at the bottom left
				m_pScanDraw.movePoly(x1 + FRAME_CORNER, y2);
				m_pScanDraw.movePoly(x1, y2 - FRAME_CORNER);
				m_pScanDraw.movePoly(x1, y1 + FRAME_CORNER);
				m_pScanDraw.movePoly(x1 + FRAME_CORNER, y1);
				m_pScanDraw.movePoly(x2 - FRAME_CORNER, y1);
				m_pScanDraw.movePoly(x2, y1 + FRAME_CORNER);
				m_pScanDraw.movePoly(x2, y2 - FRAME_CORNER);
				m_pScanDraw.movePoly(x2 - FRAME_CORNER, y2);
				m_pScanDraw.endPoly();
			}
		}
	}

	/**
	 * Draws the texts in the template label colour, using the same top edge that drawFrames uses
	 * and shifted by xOffs and yOffs. Nothing is drawn without a template or for slicers with no
	 * stored name.
	 */
	final void drawLabels(Graphics gr, final int xOffs, final int yOffs)
	{
		int x0, y0;
		final SlideMapTemplate pTmpl = m_pTemplate;
		if (pTmpl != null)
		{
			gr.setColor(pTmpl.m_labelColor);
			int counter = 10;
			for (int labelIndex = 0; (labelIndex < m_rdLabelCount) && (counter > 0); labelIndex++)
			{
				SegSlicer pSlicer = m_rdLabelSlicers[labelIndex];
				if (pSlicer.m_linkID != 0)
				{
					counter--;
					char []pName = m_rdLabels[labelIndex];
					if (pName != null)
					{
						x0 = xOffs + pSlicer.m_rX0;
						y0 = pSlicer.m_rY0 + yOffs - pSlicer.m_rdLabelDy + 1;
						gr.setFont(pTmpl.m_labelFont);
						gr.drawChars(pName, 0, pName.length, x0, y0);
					}
				}
			}
		}
	}
	
	
}
