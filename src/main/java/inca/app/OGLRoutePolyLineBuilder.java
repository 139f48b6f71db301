package inca.app;

import bradavik.common.repository.IRepository;
import bradavik.common.repository.Link;
import bradavik.common.repository.RouteLinkIterator;
import bradavik.common.repository.Segment;
import bradavik.common.repository.TrafficFlowData;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.Logger;
import bradavik.common.util.TopologyUtil;
import bradavik.map.vector.Points;

import inca.engines.navigation.Route;

/**
 * OpenGL route color line data generator which caches the data so that the route polyline need not be rendered in
 * the rendering loop. a single background thread operates; cancels previous job.
 */
public class OGLRoutePolyLineBuilder implements Runnable {

	// externally provided parameters for generation.
	private Route 	m_route;
	private int   	m_startLinkId;
	private int     m_distOnLink;
	private int		m_contentMask; // flags identify which data to create.

	// thread control. Thread runner is for while generatin. thread stopper is for canceling thread when a new job if forced.
	private volatile boolean m_isRunning = false;
	private volatile boolean m_stopRunning = false;

	/**
	 * Set the route polyline
	 *
	 * @param route roite handel
	 * @param startLinkId - start link Id
	 * @param distOnLink distance from "From" node
	 * @param contentMask set 1 in
	 * <br> Bit0 when updating route line
	 * <br> Bit1 when updating traffic flows
	 */
	public synchronized void setNewRoutePolyLine(Route route, int startLinkId, int distOnLink, int contentMask) {
		// A job must request at least one of bit 0 (route line) or bit 1 (traffic flows).
		if (contentMask == 0) {
			throw new IllegalArgumentException("content mask cannot be empty");
		}
		Logger.info("OGLRoutePolyLineBuilder.setNewRoutePolyLine contentMask=" + contentMask);

		// Blocks the caller, polling every 200 ms, until the running worker sees m_stopRunning and
		// clears both flags in its finally block.
		while (m_isRunning) { // cancel an ongoing generation
			m_stopRunning = true;
			try {
				Thread.sleep(200); // wait a little to make sure that the cancel has propagated
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}

		// Set before the thread starts so that a call arriving meanwhile waits for this job.
		m_stopRunning = false;
		m_isRunning = true;

		m_route 	  	= route;
		m_startLinkId   = startLinkId;
		m_distOnLink	= distOnLink;

		m_contentMask   = contentMask; // store mask.

		new Thread(this, "OGLMapRoutePolyLine").start();
	}


	/**
	 * thread runner method
	 */
	public void run () {
		buildOglRouteLine();
	}

	/**
	 * build the polyline. runs in separate thread
	 */
	private void buildOglRouteLine() {
		try {

			IRepository repository = m_route.m_repository; // get repository handle

			RouteLinkIterator linkIterator = new RouteLinkIterator(repository, m_startLinkId, m_distOnLink, 0, -1); // create route iterator
			Segment seg = new Segment();
			Link link = new Link();
			Points points = new Points(100); // create and init points object which will contain the output.
			
			int[] geo = new int[2];
			
			TrafficFlowData flowData = new TrafficFlowData();
			TrafficFlowData nextFlowData = new TrafficFlowData();

			int linkId;
			int[] resultPoint = new int[3];
			int pointD2D;
			boolean forward;
			int splittedSubLine;

			byte flowSeverity = 0;
			int flowEndD2D = 0;
			int flowIdx = 0;
			// Traffic flows are read only when bit 1 is set; otherwise the whole route is one
			// sub-line.
			int flowCount = (m_contentMask & 2) == 0 ? 0 : repository.getTrafficFlowCount();
			if (flowCount > 0) {
				repository.fillTrafficFlowByIndex(flowIdx, flowData);
				flowSeverity = flowData.m_severity;
				// flowEndD2D is the distance to destination where the next flow starts; 0 means no
				// further change.
				if (1 < flowCount) {
					repository.fillTrafficFlowByIndex(1, nextFlowData);
					flowEndD2D = nextFlowData.m_startDistToDest;
				}
			}

			// Output format: an entry with x = Integer.MAX_VALUE starts a sub-line and carries its
			// flow severity in y; other entries hold projected geo points.
			splittedSubLine = Integer.MAX_VALUE;
			points.m_xPoints[points.m_nPoints] = splittedSubLine; // splitter
			points.m_yPoints[points.m_nPoints] = flowSeverity;
			points.m_nPoints++;

			while (!m_stopRunning && linkIterator.hasMoreElements()) { // continue as long as there are links to process
				linkId = linkIterator.getLinkId(); // get link
				if (repository.fillSegment(linkId, seg ) != 1 ||
						repository.fillLink(linkId, link) != 1) { // fill segment and link DAOs.
					linkIterator.nextElement();
					continue; // skip this link and advance the iterator
				}

				pointD2D = link.m_distanceToDestination;
				// A negative link id means the segment is walked from its last point backwards.
				forward = linkId > 0;

				points.ensureCapacity(points.m_nPoints + seg.m_nPoints * 3); // calling here as now we know the size of segement

				int x=0; int y=0;
				for (int i = 0; i < seg.m_nPoints; i++) {
					int ipoint =  forward ? i : (seg.m_nPoints - 1 - i); // i is always stored forward. take the opposite point if direction is backward
					int px = x;
					int py = y;
					x = seg.m_xPoints[ipoint]; // current x,y
					y = seg.m_yPoints[ipoint];

					// pointD2D is only tracked while a flow change is pending.
					if (flowEndD2D != 0 && i > 0) {
						pointD2D -= GeomUtils.pointToPointDistance(x, y, px, py);
					}

					// check if any flow needs to start at this point
					if (flowEndD2D != 0 && pointD2D <= flowEndD2D) {
						// if so, project the location as needed and add the splitted point..
						int distanceOfFlowChangeOnLink = link.m_distanceToDestination - flowEndD2D;
						// Example: a link 1000 m from destination and a next flow starting at 700
						// m give a change 300 m into the link. A negative result means the change
						// lies before this link, so it is placed on the current point.
						distanceOfFlowChangeOnLink = (distanceOfFlowChangeOnLink < 0) ? 0 : distanceOfFlowChangeOnLink;

						// project and add for the current flow
						if (distanceOfFlowChangeOnLink == 0) { // the current point
							m_route.m_topoUtil.projectMetersToGeo(x, y, geo);
						}  else {	// the distance is now aleady on link, so from the last point
							TopologyUtil.getPositionFromLinkDistance(seg,forward,distanceOfFlowChangeOnLink,resultPoint);
							m_route.m_topoUtil.projectMetersToGeo(resultPoint[0], resultPoint[1], geo);
						}

						// Geo results are stored swapped: geo[0] into y, geo[1] into x.
						points.m_yPoints[points.m_nPoints] = geo[0];
						points.m_xPoints[points.m_nPoints] = geo[1];
						points.m_nPoints++;

						// read next flow for next change
						flowIdx++;
						repository.fillTrafficFlowByIndex(flowIdx, flowData);
						flowSeverity = flowData.m_severity;
						if ((flowIdx + 1) < flowCount ) { // +1 because the cached fetch already fetched me the end of the current one..
							repository.fillTrafficFlowByIndex(flowIdx + 1, nextFlowData);
							flowEndD2D = nextFlowData.m_startDistToDest;
						}  else {
							flowEndD2D = 0;
						}

						splittedSubLine = Integer.MAX_VALUE;
						points.m_xPoints[points.m_nPoints] = splittedSubLine; // splitter
						points.m_yPoints[points.m_nPoints] = flowSeverity;
						points.m_nPoints++;

						// A change inside the link also opens the new sub-line at the same joint
						// so the two lines meet.
						if (distanceOfFlowChangeOnLink != 0) { // repeat the joint point in the new flow line.
							points.m_yPoints[points.m_nPoints] = geo[0];
							points.m_xPoints[points.m_nPoints] = geo[1];
							points.m_nPoints++;
						}
					}



					// add point coordinates
					m_route.m_topoUtil.projectMetersToGeo(x, y , geo);
					points.m_yPoints[points.m_nPoints] = geo[0];
					points.m_xPoints[points.m_nPoints] = geo[1];
					points.m_nPoints++;

					if (m_stopRunning) break;
				} // for

				linkIterator.nextElement();
			}

			// A cancelled job publishes nothing.
			if (!m_stopRunning) {
				boolean clear =  (m_contentMask & 1) == 0;
				Polaris.getInstance().getOGLMap().setRoutePolyLine(points.m_nPoints, points.m_xPoints, points.m_yPoints, clear);
			}
		}	catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Reset in all cases, including exceptions, so setNewRoutePolyLine never waits on a
			// dead worker.
			m_stopRunning = false;
			m_isRunning = false;
		}
	}

}
