/*
 * Turns stroke and polygon outlines into scan-converted edges and paints them, row by row, through
 * a Blender that does the actual pixel fills and anti-alias blends. Callers pass whole-unit
 * points; the polygon path shifts them left by 4 into 1/16 units, addEdge optionally applies a
 * perspective (V3d) projection and rounds them to whole pixels, and addEdge0 or addHzEdge stores
 * them in reusable ScanEdge pools. A stroke runs setStrokeMode or startStroke, then moveStroke for
 * each point, then endStroke or endArrow; a polygon runs setPolyMode, startPoly, then skipPoly and
 * movePoly per point, then endPoly. beReady must run before any edge is stored, and again after
 * flash. At the end of a shape, fillPoly sorts and links the edges, walks rows from the
 * bottom-most edge end down to m_topScan, steps each active edge Bresenham-style and fills or
 * blends the span between edge pairs.
 */
package bradavik.map;

/*===========================================================================*/
/*===========================================================================*/
final class ScanDraw
{
   /**
    * Set by startStroke; moveStroke passes isLast on to the stroke only while this is true.
    */
   private boolean m_processLastFlag = true;

   /**
    * False while the stroke still holds a last point it has not yet committed; endStroke and
    * endArrow replay that point with processLast true.
    */
   private boolean    m_doneLastPoint = true;
   /**
    * False until a first point arrives; while false, newMove and moveStroke treat any point as
    * new, so a repeated first point is not dropped.
    */
   private boolean    m_lastIsValid = false;
   /**
    * m_v3dSave holds the V3d on/off state that endPoly restores after startPoly switched it off.
    */
   boolean            m_v3dActive, m_v3dSave;
   /**
    * Horizon, height, lens and y-shift are kept in 1/16 units (shifted left by 4) so they match
    * the coordinates addEdge projects.
    */
   int                m_v3dHorizon;
   int                m_v3dHeight;
   int                m_v3dLens;
   int                m_v3dYshift;
   /**
    * Clip width and height in 1/16 units; half the width is the projection centre x.
    */
   int                m_pixSpaceWidth, m_pixSpaceHeight;
/*---------------------------------------------------------------------------*/

   private Blender m_pBlender;
   /**
    * Clip bounds; rows are painted only strictly between m_tClip and m_bClip, and interior fills
    * only strictly between m_lClip and m_rClip.
    */
   private int     m_lClip, m_rClip;
   private int     m_tClip, m_bClip;

   private ScanStroke m_pStroke;
   /**
    * Edge most recently stored by addEdge0 or addHzEdge; addEdge sets it to null first, so it
    * stays null when no edge is stored.
    */
   ScanEdge           m_pLastEdge;

   /**
    * Last accepted point, in the caller's whole units; compared against new points to drop
    * duplicates and short polygon steps.
    */
   int m_xLast, m_yLast;
   /**
    * Points in the current polygon subpath: skipPoly sets 1, each stored movePoly edge adds one,
    * closePoly resets to 0.
    */
   private int m_polyPoints;
   private int m_pxFirst, m_pyFirst;

   /**
    * Pools of ScanEdge objects reused across shapes; only the first m_nEdges (or m_nHzEdges)
    * entries are live, and ScanEdge.set overwrites old contents.
    */
   private ScanEdge m_edges[];
   private ScanEdge m_hzEdges[];

   /**
    * Counter for edge ids handed out by addEdge0; startStroke and startPoly reset it.
    */
   private int m_ixEdge;
   private int m_nEdges, m_nHzEdges;
   /**
    * 1 for strokes, 0 for polygons; it picks the horizontal-edge handling in addEdge and the span
    * pairing in fillPoly.
    */
   private int m_fillType;

   /**
    * Row range touched by edges added since the last reset; fillPoly scans down to m_topScan, and
    * endStroke drops the shape when the range misses the clip.
    */
   private int m_topScan, m_bottomScan;
   /**
    * 0: no point yet; 1: stroke initialised or polygon subpath closed; 2: stroke opened or polygon
    * subpath started.
    */
   private int m_state;
   /**
    * Row currently being filled by fillPoly; incriementEdges, fillScanLine and doBlendX read it
    * instead of taking it as an argument.
    */
   private int d_scanIndex;
/*===========================================================================*/
//==  Constructor:
/*===========================================================================*/
   ScanDraw(Blender pBlender)
   {
      // Clip bounds are read straight from the Blender's fields here, while setRaster reads them
      // through accessors.
      m_pBlender = pBlender;
      m_lClip = pBlender.m_lClip;
      m_rClip = pBlender.m_rClip;
      m_tClip = pBlender.m_tClip;
      m_bClip = pBlender.m_bClip;
      // For example, a clip from 0 to 320 gives 320 << 4 = 5120.
      m_pixSpaceWidth = ((m_rClip - m_lClip) << 4);
      m_pixSpaceHeight = ((m_bClip - m_tClip) << 4);

      // The stroke helper receives this object and shares its state.
      m_pStroke = new ScanStroke(this);

      // Extreme starting values, so the first stored edge sets both bounds.
      m_topScan = Integer.MAX_VALUE;
      m_bottomScan = -m_topScan;
      m_state = 0;
   }
/*---------------------------------------------------------------------------*/

   final void setV3d(boolean onOff) { m_v3dActive = onOff; }

   final void setV3d(int horizon, int height, int lens, int yShift, boolean set)
   {
      // Passing set also saves it into m_v3dSave, so endPoly later restores this state.
      m_v3dHorizon = (horizon << 4);
      m_v3dHeight  = (height  << 4);
      m_v3dLens    = (lens    << 4);
      m_v3dYshift  = (yShift  << 4);
      m_v3dSave = m_v3dActive = set;
   }
/*---------------------------------------------------------------------------*/

   final void beReady()
   {
      // Allocates at least 41 regular and 11 horizontal edge slots; expandEdges never shrinks, so
      // pools that are already larger are kept.
      expandEdges(40, false);
      expandEdges(10, true);

      m_polyPoints = 0;
   }
/*---------------------------------------------------------------------------*/

   final void flash()
   {
      // Drops pools that have grown past 80 or 40 slots; since addEdge0 and addHzEdge read the
      // pool lengths, beReady must run again before the next shape.
      if((m_edges != null) && (m_edges.length > 80)) m_edges = null;
      if((m_hzEdges != null) && (m_hzEdges.length > 40)) m_hzEdges = null;

      m_nHzEdges = m_nEdges = 0;
   }
/*---------------------------------------------------------------------------*/

   public void setRaster(Blender pBlender)
   {
      m_pBlender = pBlender;
      // Same clip and pixel-space setup as the constructor, but for a new Blender.
      m_lClip = pBlender.leftClip();    m_rClip = pBlender.rightClip();
      m_tClip = pBlender.topClip();     m_bClip = pBlender.bottomClip();
      m_pixSpaceWidth = ((m_rClip - m_lClip) << 4);
      m_pixSpaceHeight = ((m_bClip - m_tClip) << 4);
   }
/*---------------------------------------------------------------------------*/

   final void setStrokeMode(int width, int fillColor, int borderColor)
   {
      // Puts the drawer into stroke mode and clears every pending edge and point.
      m_fillType = 1;
      m_doneLastPoint = true;
      m_lastIsValid = false;
      m_state = 0;
      m_nHzEdges = m_nEdges = 0;
      // -1 marks the stroke as having no points; endStroke only closes a stroke when m_nPoints is
      // above 0.
      m_pStroke.m_nPoints = -1;
      m_pStroke.setWidth(width);
      m_pBlender.setStrokeColors(fillColor, borderColor);
   }
/*---------------------------------------------------------------------------*/

   final void setPolyMode(int fillColor, int borderColor, int alpha)
   {
      // Puts the drawer into polygon mode; unlike startPoly, it neither grows the edge pool nor
      // resets m_topScan.
      m_fillType = 0;
      m_doneLastPoint = true;
      m_lastIsValid = false;
      m_state = 0;
      m_nHzEdges = m_nEdges = 0;
      m_pBlender.setPolyColors(fillColor, borderColor, alpha);
   }
/*---------------------------------------------------------------------------*/

   final void checkBorder(boolean set) { m_pBlender.checkBorder(true, set); }
/*---------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Check for new move (return false if not)
   //---------------------------------------------------------------------------
   final boolean newMove(int x1, int y1)
   {
      // Returns false only when a valid last point exists and exactly matches (x1, y1).
      return (!m_lastIsValid || (x1 != m_xLast) || (y1 != m_yLast));
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Begin a stroke.
   //---------------------------------------------------------------------------
   final void startStroke(boolean processLastFlag)
   {
      m_fillType = 1;
      // Resets the same per-shape state as setStrokeMode, but does not touch width or colours.
      m_processLastFlag = processLastFlag;
      m_ixEdge = 0;
      m_nHzEdges = m_nEdges = 0;
      m_doneLastPoint = true;
      m_lastIsValid = false;
      m_state = 0;
      m_pStroke.m_nPoints = -1;
      m_polyPoints = 0;
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Within a stroke, move to the given point
   //---------------------------------------------------------------------------
   final void moveStroke(int x2, int y2, boolean isLast)
   {
      // Consecutive duplicate points are ignored entirely, including their isLast flag.
      if(!m_lastIsValid || (x2 != m_xLast) || (y2 != m_yLast))
      {
         // The stroke gets processLast only for the final point, and only when startStroke enabled
         // it.
         boolean processLast = ((isLast) && (m_processLastFlag)) ? true : false;

         // The first point initialises the stroke; later points call openStroke until it reports
         // true, after which each point goes to moveTo.
         switch(m_state)
         {
            case 0:
               m_pStroke.init(x2, y2);
               m_state = 1;
               m_doneLastPoint = true;
               break;
            case 1:
               // The result is both the point-consumed flag and the signal that the stroke is now
               // open.
               if((m_doneLastPoint = m_pStroke.openStroke(x2, y2, processLast)) == true)
                  m_state = 2; 

               break;
            default:
               m_doneLastPoint = m_pStroke.moveTo(x2, y2, processLast);
               break;
         }

         // Saved even when the stroke has not consumed the point, so endStroke can replay it.
         m_xLast = x2;
         m_yLast = y2;
         m_lastIsValid = true;
      }
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Finish a stroke (called internally or externally)
   //---------------------------------------------------------------------------
   final void endStroke()
   {
      // Edges are filled only in stroke mode, but the reset at the end runs in both modes.
      if(m_fillType == 1)
      {
         // Replays the last uncommitted point as the final one, using openStroke or moveTo
         // depending on whether the stroke is open yet.
         if((m_state > 0) && !m_doneLastPoint)
         {
            if(m_state > 1)
               m_doneLastPoint = m_pStroke.moveTo(m_xLast, m_yLast, true);
            else
            {
               if((m_doneLastPoint = m_pStroke.openStroke(m_xLast, m_yLast, true)) == true)
                  m_state = 2;
            }
         }

         // Only an open stroke with points is closed; any other state drops all collected edges.
         if((m_state == 2) && (m_pStroke.m_nPoints > 0))
         {
            m_pStroke.closeStroke();

            // A shape whose edges all lie below m_bClip or end above row 0 is discarded without
            // painting.
            if((m_topScan > m_bClip) || (m_bottomScan < 0))
               m_nHzEdges = m_nEdges = 0;
         }
         else m_nHzEdges = m_nEdges = 0;

         // Horizontal edges are painted before the sloped fill here; endPoly uses the opposite
         // order.
         if(m_nHzEdges > 0) drawHzEdges();
         if(m_nEdges > 1) fillPoly();
      }

      // Resets all per-shape state, including the row bounds, so the next shape starts clean.
      m_nHzEdges = m_nEdges = 0;
      m_lastIsValid = false;
      m_doneLastPoint = true;
      m_state = 0;
      m_pStroke.m_nPoints = -1;
      m_topScan = Integer.MAX_VALUE;
      m_bottomScan = -m_topScan;
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    End an arrow (like Stroke but filled)
   //---------------------------------------------------------------------------
   final void endArrow(int width, int height)
   {
      // Same flow as endStroke, except the stroke is finished with closeArrow, which is given the
      // arrow size and the V3d flag.
      if(m_fillType == 1)
      {
         if((m_state > 0) && !m_doneLastPoint)
         {
            if(m_state > 1)
               m_doneLastPoint = m_pStroke.moveTo(m_xLast, m_yLast, true);
            else
            {
               if((m_doneLastPoint = m_pStroke.openStroke(m_xLast, m_yLast, true)) == true)
                  m_state = 2;
            }
         }

         if((m_state == 2) && (m_pStroke.m_nPoints > 0))
         {
            // Only closeArrow differs from endStroke; the checks and fill steps around it are the
            // same.
            m_pStroke.closeArrow(width, height, m_v3dActive);

            if((m_topScan > m_bClip) || (m_bottomScan < 0))
               m_nHzEdges = m_nEdges = 0;
         }
         else m_nHzEdges = m_nEdges = 0;

         if(m_nHzEdges > 0) drawHzEdges();
         if(m_nEdges > 1) fillPoly();
      }

      m_nHzEdges = m_nEdges = 0;
      m_lastIsValid = false;
      m_doneLastPoint = true;
      m_state = 0;
      m_pStroke.m_nPoints = -1;
      m_topScan = Integer.MAX_VALUE;
      m_bottomScan = -m_topScan;
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Start new polygon fill
   //---------------------------------------------------------------------------
   final void startPoly(int nPoints, boolean useV3d)
   {
      m_fillType = 0;
      // Makes room for at least 40 edges, or nPoints when larger, before any edge is added.
      expandEdges((nPoints < 40) ? 40 : nPoints, false);
      m_lastIsValid = false;
      m_state = 0;

      m_nHzEdges = m_nEdges = m_ixEdge = 0;
      m_topScan = Integer.MAX_VALUE;
      // Calls the Blender's border check with both flags false; checkBorder(boolean) passes true
      // as the first flag.
      m_pBlender.checkBorder(false, false);

      // With useV3d false, projection is switched off for this polygon and the previous state is
      // saved for endPoly.
      if(!useV3d)
      {
         m_v3dSave = m_v3dActive;
         m_v3dActive = false;
      }

      m_polyPoints = 0;
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Start new poly at given point (closes a previous poly first).
   //---------------------------------------------------------------------------
   final void skipPoly(int x1, int y1)
   {
      // Starts a new subpath; it does nothing outside polygon mode.
      if(m_fillType == 0)
      {
         // A previous subpath with at least three points is closed first, so all subpaths land in
         // one edge list and endPoly fills them together.
         if(m_polyPoints > 2) closePoly();       //-- End previous
         m_polyPoints = 1;
         m_pxFirst = m_xLast = x1;
         m_pyFirst = m_yLast = y1;
         m_state = 2;
         m_lastIsValid = true;
      }
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Movee poly at given point (the draw routines).
   //---------------------------------------------------------------------------
   final void movePoly(int x2, int y2)
   {
      if(m_fillType == 0)
      {
         // The first point of a subpath is handled as a skip.
         if(m_polyPoints <= 0) skipPoly(x2, y2);
         else
         {
            int dx = x2 - m_xLast, dy = y2 - m_yLast;

            // Steps of squared length 4 or less are skipped without updating the last point, so
            // short steps add up until one is long enough: from (0,0), (1,1) gives 2 and is
            // skipped, while (2,1) gives 5 and adds an edge.
            if(((dx * dx) + (dy * dy)) > 4)
            {
               // Shift into 1/16 units; addEdge rounds back to whole pixels after any projection.
               int xx1 = (m_xLast << 4), yy1 = (m_yLast << 4);
               int xx2 = (x2 << 4), yy2 = (y2 << 4);

               // The last point advances only when addEdge returns true, which with type 256 fails
               // only when the rounded endpoints coincide.
               if(addEdge(xx1, yy1, xx2, yy2, 256))
               {
                  m_polyPoints++;
                  m_xLast = x2;
                  m_yLast = y2;
               }
            }
         }

         m_lastIsValid = true;
      }
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    End poly at firstPoint.
   //---------------------------------------------------------------------------
   final void closePoly()
   {
      // Adds the closing edge back to the first point only when the subpath has more than two
      // points and does not already end there.
      if((m_fillType == 0) && (m_polyPoints > 2) &&
         ((m_xLast != m_pxFirst) || (m_yLast != m_pyFirst)))
      {
         int xx1 = (m_xLast << 4), yy1 = (m_yLast << 4);
         int xx2 = (m_pxFirst << 4), yy2 = (m_pyFirst << 4);
         addEdge(xx1, yy1, xx2, yy2, 256);
      }

      m_lastIsValid = false;
      // State 1 marks the subpath as closed.
      m_state = 1;
      m_polyPoints = 0;
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    End a poly (called externally).
   //---------------------------------------------------------------------------
   final void endPoly()
   {
      // Closes the open subpath so the edge list forms closed outlines before filling.
      closePoly();

      // Sloped edges are filled first, then horizontal edges are drawn, but only if sloped edges
      // exist.
      if(m_nEdges > 1) fillPoly();
      if((m_nHzEdges > 0) && (m_nEdges > 0)) drawHzEdges();

      m_nHzEdges = m_nEdges = 0;
      m_state = 0;
      // Restores the projection state that startPoly switched off.
      m_v3dActive = m_v3dSave;
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Determines if distance squared between given points is large enough
   //--    to add an edge.
   //---------------------------------------------------------------------------
   final boolean checkLength(int x1, int y1, int x2, int y2, int checkDist)
   {
      boolean ok = false;
      // Coordinates are in 1/16 units and reduced to whole pixels before squaring: (0,0) to
      // (48,64) gives 3 and 4, so 25, which passes checkDist 16.
      int  dx = ((x2 - x1) >> 4), dy = ((y2 - y1) >> 4);

      if((dx * dx + dy * dy) > checkDist) ok = true;

      //-- V3d check: test in world-view
      if(ok && m_v3dActive)
      {
          // With V3d on, both points are projected like in addEdge and the length is tested again,
          // so a segment can pass in flat space but still fail after projection.
          int xc = (m_pixSpaceWidth >> 1), yc = m_v3dHorizon;
          int  depth1 = (y1 - yc), depth2 = (y2 - yc);

          x1 = (xc + m_v3dLens * (x1 - xc) / (m_v3dLens - depth1));
          y1 = (m_v3dYshift + (m_v3dLens * m_v3dHeight) / (m_v3dLens - depth1));

          x2 = (xc + m_v3dLens * (x2 - xc) / (m_v3dLens - depth2));
          y2 = (m_v3dYshift + (m_v3dLens * m_v3dHeight) / (m_v3dLens - depth2));

          dx = ((x2 - x1) >> 4);
          dy = ((y2 - y1) >> 4);

          // A segment that shrinks to checkDist or less after projection is rejected.
          if((dx * dx + dy * dy) <= checkDist) ok = false;
      }

      return ok;
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Add edge to the array of edges.
   //---------------------------------------------------------------------------
   final boolean addEdge(int x1, int y1, int x2, int y2, int edgType)
   {
      int     dx, dy;
      int     x12 = 0;
      boolean result = true;
      // Stays null when no edge is stored, for example for a zero-length edge.
      m_pLastEdge = null;

      //-- V3d check
      if(m_v3dActive)
      {
          // Perspective projection in 1/16 units around the clip centre and horizon: with xc 160
          // and lens 320, a point 160 below the horizon has divisor 160, so its offset from xc
          // doubles; a point whose distance below the horizon equals the lens makes the divisor
          // zero.
          int xc = (m_pixSpaceWidth >> 1), yc = m_v3dHorizon;
          x1 -= xc;   x2 -= xc;   y1 -= yc;   y2 -= yc;

          x1 = (xc + m_v3dLens * x1 / (m_v3dLens - y1));
          y1 = (m_v3dYshift + (m_v3dLens * m_v3dHeight) / (m_v3dLens - y1));

          x2 = (xc + m_v3dLens * x2 / (m_v3dLens - y2));
          y2 = (m_v3dYshift + (m_v3dLens * m_v3dHeight) / (m_v3dLens - y2));
      }

      // Rounds 1/16 units to the nearest whole pixel: 24 becomes (24+8)>>4 = 2.
      x1 = ((x1 + 8) >> 4);
      x2 = ((x2 + 8) >> 4);
      y1 = ((y1 + 8) >> 4);
      y2 = ((y2 + 8) >> 4);

      dx = (x2 - x1);
      dy = (y2 - y1);
      // Widens the shape's row range; for edges with dy of 0 or less, the top bound is set one row
      // above y2.
      if(dy > 0)
      {
         if(y1 <= m_topScan) m_topScan = y1;
         if(y2 > m_bottomScan) m_bottomScan = y2;
      }
      else
      {
         if(y2 <= m_topScan) m_topScan = y2 - 1;
         if(y1 > m_bottomScan) m_bottomScan = y1;
      }

      // Rounded horizontal edges get special handling; a zero-length edge, or a horizontal one
      // with flag 0x2000, is dropped and makes the result false.
      if(dy == 0)
      {
         if((dx == 0) || ((edgType & 0x2000) != 0))
            result = false;
         else
         {
            // Midpoint of the horizontal run, used as the shared apex when the run is split.
            x12 = (x1 + (dx >> 1));

            // In polygon mode, a run wider than 3 pixels becomes two one-row sloped edges meeting
            // one row below: (10,5)-(20,5) becomes (10,5)-(15,6) and (20,5)-(15,6); shorter runs
            // and all stroke runs go to addHzEdge.
            if((m_fillType == 0) && ((dx > 3) || (dx < -3)))
            {
               addEdge0(x1, y1, x12, y2 + 1, edgType);
               addEdge0(x2, y2, x12, y2 + 1, edgType);
            }
            else addHzEdge(y1, x1, x2, edgType);
         }
      }
      else addEdge0(x1, y1, x2, y2, edgType);

      return result;
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Add edge to the array of edges (called from addEdge()).
   //---------------------------------------------------------------------------
   private final void addEdge0(int x1, int y1, int x2, int y2, int edgType0)
   {
      int  edgId, flags = 0;

      // Flag 0x2000 gives a fixed id of 1000 and flag 8192; any other edge takes the next counter
      // id, and bit 0x1000 sets flag 4.
      if((edgType0 & 0x2000) != 0)
      {
         flags = 8192;
         edgId = 1000;
      }
      else
      {
         edgId = ++m_ixEdge;

         if((edgType0 & 0x1000) != 0) flags = 4;
      }

      // Only bits 0xf00 of the type are kept, and they are stored in m_flags together with the low
      // flag bits.
      int  edgType = (edgType0 & 0xf00);

      // Types 512 and 768 mark the edge direction in flag bits 1 and 2, with opposite meanings;
      // the stroke fill in fillPoly pairs edges by these bits.
      if(edgType == 512)
         flags |= ((y2 >= y1) ? 2 : 1);
      else if(edgType == 768)
      {
         flags |= ((y2 >= y1) ? 1 : 2);
         // Type 768 also negates the id.
         edgId = -edgId;
      }

      int  nEdges = m_edges.length;
      // Grows the pool by 16 spare slots when it is full; for example, 41 live edges in 41 slots
      // grows it to 58 slots.
      if(m_nEdges >= nEdges) expandEdges(m_nEdges + 16, false);

      // Reuses the next pooled object; set overwrites its coordinates and stepping state.
      m_pLastEdge = m_edges[m_nEdges++];
      m_pLastEdge.set(x1, y1, x2, y2, m_fillType);
      m_pLastEdge.m_id = (short)edgId;
      m_pLastEdge.m_flags = (flags | edgType);
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Expand the array of edges to the given number.
   //---------------------------------------------------------------------------
   private final void expandEdges(int nPoints, boolean hzEdges)
   {
      // Grows a pool to nPoints + 1 slots when it has nPoints or fewer; existing objects are
      // carried over and only new slots get fresh ScanEdge objects.
      ScanEdge oldEdges[], edges[] = (hzEdges) ? m_hzEdges : m_edges;

      if((edges == null) || (edges.length <= nPoints))
      {
         oldEdges = edges;
         edges = new ScanEdge[nPoints + 1];
         int  ix = 0;

         if(oldEdges != null)
         {
            ix = oldEdges.length;
            System.arraycopy(oldEdges, 0, edges, 0, ix);
         }

         // Fills from the old length through index nPoints inclusive, so every slot holds an
         // object.
         do{ edges[ix] = new ScanEdge(); } while(++ix <= nPoints);

         if(hzEdges) m_hzEdges = edges;
         else m_edges = edges;
      }
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Create a horizontal edge object.
   //---------------------------------------------------------------------------
   private final void addHzEdge(int yy, int x1, int x2, int edgType)
   {
      // Rows on or outside the top and bottom clip are dropped.
      if((yy < m_bClip) && (yy > m_tClip))
      {
         int  nEdges = m_hzEdges.length, flags;

         // Direction bits use the x order here, with 768 and 512 swapped compared with addEdge0.
         if((edgType & 0xf00) == 768)
            flags = (x2 >= x1) ? 2 : 1;
         else if((edgType & 0xf00) == 512)
            flags = (x2 >= x1) ? 1 : 2;
         else flags = 0;

         //-- Curve flag
         if((edgType & 0x1000) != 0) flags |= 4;

         //-- Swap if necessary
         if(x1 > x2) { int temp = x1; x1 = x2; x2 = temp; }

         //-- Add to edges
         if(x2 >= x1)
         {
            // Grows the horizontal pool by 4 spare slots when full.
            if(m_nHzEdges >= nEdges) expandEdges(m_nHzEdges + 4, true);

            m_pLastEdge = m_hzEdges[m_nHzEdges++];
            m_pLastEdge.set(x1, yy, x2, yy, m_fillType);
            // The id records the stroke's point count when this edge was added.
            m_pLastEdge.m_id = (short)m_pStroke.m_nPoints;
            m_pLastEdge.m_flags = (flags | edgType);
         }
      }
   }
/*-------------------------------------------------------------------------*/

   //---------------------------------------------------------------------------
   //-- Explain
   //--    Draw horizontal edges (horizontal lines).
   //---------------------------------------------------------------------------
   private final void drawHzEdges()
   {
      int      flags;

      // Each stored run is painted as one row from m_xMin to m_xMax.
      for(int i = 0; i < m_nHzEdges; i++)
      {
         ScanEdge pEdg = m_hzEdges[i];
         flags = pEdg.m_flags;
         int  yy = pEdg.m_yMax, blendCode;

         if((flags & 1) != 0) blendCode = 16;
         else if((flags & 2) != 0) blendCode = 32;
         else blendCode = 0;

         if((flags & 4) != 0) blendCode |= 256;
         // Flag bits 1 and 2 become blend codes 16 and 32, and the curve flag adds 256; the fourth
         // argument is a fixed code.
         m_pBlender.doHzLine(yy, pEdg.m_xMin, pEdg.m_xMax, 177, blendCode);
      }
   }
/*-------------------------------------------------------------------------*/

   //-----------------------------------------------------------------------------
   //-- Explain
   //--    Incriement the x-values for the given edges.  This handles "normal"
   //--    edges (not near horizontal edges).
   //-----------------------------------------------------------------------------
   private final void incriementEdges(ScanEdge edgStart, ScanEdge edgStop)
   {
      // Advances each edge in the active list by one row, keeping the previous x and decision in
      // m__x and m__decision for fillScanLine and doBlendX.
      ScanEdge edg = edgStart;

      while(edg != edgStop)
      {
         edg.m__x = edg.m_x;
         edg.m__decision = edg.m_decision;

         // A steep edge moves at most one pixel per row: with incSame 4, incDiff -8 and decision
         // -2, the first row only raises the decision to 2, and the next row moves x by xInc and
         // lowers the decision to -6.
         if(edg.m_xyEdge == 2)
         {
            if(edg.m_decision >= 0)
            {
               edg.m_decision += edg.m_incDiff;
               edg.m_x += edg.m_xInc;
            }
            else edg.m_decision += edg.m_incSame;

            // The sort key is the inner side of the step: the old x when moving left, the new x
            // otherwise.
            edg.m_xRef = (edg.m_xInc < 0) ? edg.m__x : edg.m_x;
         }
         else
         {
            // A shallow edge moves several pixels per row; it keeps stepping x while the decision
            // is negative, then takes one more step.
            int  decision = edg.m_decision;
            int  same = edg.m_incSame;
            int  xx = edg.m_x;
            int  xRef = xx;

            if(edg.m_xInc > 0)
            {
               while(decision < 0) { decision += same; xx++; }
               xx++;
               // On the edge's last row the run is extended to one past its far end, so the edge
               // is fully covered.
               if(edg.m_yMin == d_scanIndex) xx = edg.m_xMax + 1;
            }
            else
            {
               while(decision < 0) { decision += same; xx--; }
               xx--;
               if(edg.m_yMin == d_scanIndex) xx = edg.m_xMin - 1;
            }

            // The step that ends the run uses incDiff, which sets up the decision for the next
            // row.
            edg.m_decision = (short)(decision + edg.m_incDiff);
            edg.m_x = (short)xx;
            // The sort key is near the middle of the run covered on this row.
            edg.m_xRef = (short)(((xRef + xx) - edg.m_xInc) >> 1);
         }

         edg = edg.m_pNext;
      }
   }
/*-------------------------------------------------------------------------*/

   //-----------------------------------------------------------------------------
   //-- Explain
   //--    Fill the polygon.
   //-----------------------------------------------------------------------------
   private final void fillPoly()
   {
                                    //-- Sort edges (descending by y value)
      sortEdgeList();
      // After sorting, the list is ordered from the largest yMax down; edgStart and edgStop mark
      // the active window, where edges before edgStop have begun and edges before edgStart have
      // ended.
      ScanEdge edg, pp, qq, edgStop = m_edges[0], edgStart = edgStop;

      // Rows at or above the top clip are never scanned.
      if(m_topScan <= m_tClip) m_topScan = m_tClip + 1;
/*-------------------------------------------------------------------------*/

      for(d_scanIndex = edgStart.m_yMax - 1; d_scanIndex >= m_topScan; d_scanIndex--)
      {
                                       //-- Find first active edge
         while(edgStop.m_yMax > d_scanIndex) edgStop = edgStop.m_pNext;
         while(edgStart.m_yMin > d_scanIndex) edgStart = edgStart.m_pNext;

         // An empty window means no edge covers this row.
         if(edgStart != edgStop)
         {
                                       //-- Remove finished edges
            for(qq = null, pp = edgStart; pp != edgStop; pp = pp.m_pNext)
            {
               // Relinks the window to skip edges that ended above this row; leading ended edges
               // were already passed by the edgStart loop.
               if(pp.m_yMin <= d_scanIndex)
               {
                  if(qq != null) qq.m_pNext = pp;
                  qq = pp;
               }
            }

            // The last kept edge is linked back to edgStop so the window stays closed.
            if(qq != null) qq.m_pNext = edgStop;

                                       //-- Incriement x values
            incriementEdges(edgStart, edgStop);

            // A single active edge cannot bound a span, so nothing is painted.
            if(edgStart.m_pNext != edgStop)
            {
               boolean switchEdges;

               // With exactly two edges, they only need to be put in x order, with the x-slope
               // breaking ties.
               if(edgStart.m_pNext.m_pNext == edgStop)
               {
                                       //-- Sort for two edges
                  switchEdges = false;
                  ScanEdge paintStart = edgStart, paintStop = edgStart.m_pNext;
                  // Edges are ordered by xRef, and on a tie by m_coTan, so the span runs from left
                  // to right.
                  if(paintStop.m_xRef < paintStart.m_xRef) switchEdges = true;
                  else if(paintStop.m_xRef == paintStart.m_xRef)
                  {
                     if(paintStop.m_coTan < paintStart.m_coTan) switchEdges = true;
                  }

                  // Swaps the two list nodes and updates edgStart and edgStop to the new order.
                  if(switchEdges)
                  {
                     paintStart = paintStop;
                     paintStop = edgStart;
                     paintStop.m_pNext = edgStart.m_pNext.m_pNext;
                     edgStart = paintStart;
                     edgStart.m_pNext = paintStop;
                     edgStop = paintStop.m_pNext;
                  }

                  // Rows at or below the bottom clip are stepped but not painted.
                  if(d_scanIndex < m_bClip) fillScanLine(paintStart, paintStop);
               }
               else
               {
                                       //-- Multiple edge sort
                  int  evenOdd, evenOddCheck, skip;
                  ScanEdge paintStart, paintStop, ppNext, xPrev;
                  // Repeats a bubble sort over the active list by xRef then m_coTan until one pass
                  // makes no swap; edg tracks the new head.
                  edg = edgStart;
                  boolean didSwitch = true;

                  while(didSwitch)
                  {
                     didSwitch = false;
                     xPrev = pp = edg;
                     for(qq = pp.m_pNext; qq != edgStop; qq = ppNext)
                     {
                        ppNext = qq.m_pNext;
                        switchEdges = false;
                        if(qq.m_xRef < pp.m_xRef) switchEdges = true;
                        else if(qq.m_xRef == pp.m_xRef)
                        {
                           if(qq.m_coTan < pp.m_coTan) switchEdges = true;
                        }

                        if(switchEdges)
                        {
                           if(edg == pp) edg = qq;
                           else xPrev.m_pNext = qq;
                           pp.m_pNext = qq.m_pNext;
                           qq.m_pNext = pp;
                           didSwitch = true;
                           xPrev = qq;
                        }
                        else
                        {
                           xPrev = pp;
                           pp = qq;
                        }
                     }
                  }

                  edgStart = edg;
                  if(m_fillType == 0)
                  {
                     // Polygons fill even-odd: the sorted edges are painted in pairs, first to
                     // second, third to fourth, and an odd last edge is left out.
                     for(pp = edg; (pp != edgStop) && (pp.m_pNext != edgStop); pp = pp.m_pNext.m_pNext)
                     {
                                       //-- Fill scan line between pairs of edges
                        if(d_scanIndex < m_bClip) fillScanLine(pp, pp.m_pNext);
                     }
                  }
                  else
                  {
                     // Strokes pair each start edge with the first later edge of opposite
                     // direction that is not balanced by an earlier same-direction edge; the last
                     // edge in the window always closes the span.
                     for(pp = edg; pp != null; pp = ppNext)
                     {
                        skip = 0;
                        ppNext = pp.m_pNext;
                        paintStop = null;
                        paintStart = pp;
                        // Flag bits 1 and 2 hold the direction written by addEdge0 or addHzEdge.
                        evenOddCheck = (paintStart.m_flags & 3);

                        while((paintStop == null) && (ppNext != null) && (ppNext != edgStop))
                        {
                           qq = ppNext;
                           ppNext = (ppNext.m_pNext == edgStop) ? null : ppNext.m_pNext;
                           evenOdd = (qq.m_flags & 3);

                           // For example, start direction 1 followed by 1, 2, 2 gives skip 1, then
                           // 0, then stop at the second edge of direction 2.
                           if(ppNext == null) paintStop = qq;
                           else if(evenOdd == evenOddCheck) skip++;
                           else
                           {
                              if(skip > 0) skip--;
                              else paintStop = qq;
                           }

                           if((paintStop != null) && (d_scanIndex < m_bClip))
                              fillScanLine(paintStart, paintStop);
                        }

                                       //-- Paint last bit if necessary
                        if((ppNext != null) && (ppNext.m_pNext == edgStop)) ppNext = null;
                     }
                  }
               }
            }
         }
      }
   }
/*-------------------------------------------------------------------------*/

   //-----------------------------------------------------------------------------
   //-- Explain
   //--    Fill scan line between the given edges.
   //-----------------------------------------------------------------------------
   private final void fillScanLine(ScanEdge edgStart, ScanEdge edgStop)
   {
      // Paints one row between a left and a right edge: each side is either a single steep pixel
      // blended with a coverage alpha or a shallow run blended by doBlendX, and the pixels in
      // between are filled solid.
      int  x1, x2, alpha;
      int  blend1 = 0, blend2 = 0;
      // lxLimit is the right end of the left edge's run on this row, and rxLimit is the left end
      // of the right edge's run; each is used to clip the opposite side's blend in strokes.
      int lxLimit = (edgStart.m_xInc < 0) ? edgStart.m__x : edgStart.m_x;
      int rxLimit = (edgStop.m_xInc < 0) ? edgStop.m_x : edgStop.m__x;

                                    //-- Fill begin x-value (endpoint or blend region)
      ScanEdge edg = edgStart;
      // For a steep left edge, coverage comes from the decision value, scaled by 256; for example,
      // with incSame 4, incDiff -8 and alphaShift 3, the scale is 15, and an x-decreasing edge
      // with previous decision -2 gives (6 << 8) / 15 = 102.
      if(edg.m_xyEdge == 2)
      {
         x1 = edg.m_x;
         // The denominator adds m_alphaShift to the full decision range; ScanEdge.set makes it 3
         // for sloped edges.
         int  alphaScale = (edg.m_incSame - edg.m_incDiff + edg.m_alphaShift);
         if(edg.m_xInc > 0) alpha = ((edg.m_decision - edg.m_incDiff) << 8) / alphaScale;
         else if(edg.m_xInc < 0)
         {
            x1 = edg.m__x;
            alpha = ((edg.m_incSame - edg.m__decision) << 8) / alphaScale;
         }
         else alpha = 121;

         // Bit 0x40 marks a left-side blend and 0x80 a right-side blend; bit 256 carries the curve
         // flag, and the alpha is packed above bit 16.
         blend1 |= 0x40;
         if((edg.m_flags & 4) != 0) blend1 |= 256;
         blend1 |= (alpha << 16);
      }
      else
      {
         // A shallow left edge gets its run blended, and the returned x is the pixel just before
         // the solid fill.
         x1 = doBlendX(edg, rxLimit + 1, true);
      }

                                    //-- Fill end x-value
      edg = edgStop;
      if(edg.m_xyEdge == 2)
      {
         x2 = edg.m_x;
         int  alphaScale = (edg.m_incSame - edg.m_incDiff + edg.m_alphaShift);
         if(edg.m_xInc > 0)
         {
            x2 = edg.m__x;
            alpha = ((edg.m_incSame - edg.m__decision) << 8) / alphaScale;
         }
         else if(edg.m_xInc < 0) alpha = (((edg.m_decision - edg.m_incDiff) << 8) / alphaScale);
         else alpha = 121;

         blend2 |= 0x80;
         if((edg.m_flags & 4) != 0) blend2 |= 256;
         blend2 |= (alpha << 16);
      }
      else
      {
         // Same for the right edge, with its blend clipped on the left at one before the left
         // edge's run in strokes.
         x2 = doBlendX(edg, lxLimit - 1, false);
      }

                                    //-- Fill scan line
      if((x1 <= m_lClip) || (x1 >= m_rClip)) blend1 = 0;
      // A boundary pixel on or outside the side clips is not blended.
      if((x2 <= m_lClip) || (x2 >= m_rClip)) blend2 = 0;
      // When the two boundary pixels cross, the right one is moved onto the left before blending.
      if((blend1 | blend2) != 0)
      {
         if(x1 > x2) x2 = x1;
         m_pBlender.doBlendY(d_scanIndex, x1, blend1, x2, blend2);
      }

      // The solid fill excludes both boundary pixels and stays strictly inside the side clips;
      // nothing is filled when the span is empty.
      x2--; x1++;
      if(x1 <= m_lClip) x1 = m_lClip + 1;
      if(x2 >= m_rClip) x2 = (m_rClip - 1);

      if(x2 >= x1) m_pBlender.doFill(d_scanIndex, x1, x2);
   }
/*-------------------------------------------------------------------------*/

   //-----------------------------------------------------------------------------
   //-- Explain
   //--    Blend-fill x-values for the given edge.  Called from fillScanLine().
   //-----------------------------------------------------------------------------
   private final int doBlendX(ScanEdge edg, int xLimit, boolean isStart)
   {
      // Blends the pixels an edge covers on this row, from its previous x to its current x, with a
      // per-pixel alpha starting value and step, and returns the x just inside the span for the
      // solid fill to start or end at.
      int  x1Tmp = Integer.MIN_VALUE, x2Tmp = Integer.MIN_VALUE;
      int  x1, x2, lClip, rClip, decision, same, diff, alpha, alphaStep;
      int  blendCode, alphaScale, xReturn, x1LastValue = Integer.MIN_VALUE, x2LastValue = Integer.MIN_VALUE;

      // Blends stay strictly inside the side clips.
      lClip = (m_lClip + 1); rClip = (m_rClip - 1);
      x1 = edg.m__x;
      x2 = edg.m_x;
      decision = edg.m__decision;
      same = edg.m_incSame;
      diff = edg.m_incDiff;
      alphaScale = (same - diff +edg.m_alphaShift);
      // Per-pixel alpha change, scaled by 256; its sign is flipped where the alpha must fall along
      // the run.
      alphaStep = (same << 8) / alphaScale;

      if(isStart)
      {
         // For strokes, a left edge's blend may not pass the right edge's run, and a right edge's
         // blend may not pass the left edge's run.
         if((xLimit < rClip) && (m_fillType == 1)) rClip = xLimit;
         if(edg.m_xInc > 0)
         {
            blendCode = 16;
            xReturn = x2 - 1;
            alpha = ((same - decision) << 8) / alphaScale;
            alphaStep = -alphaStep;
         }
         else
         {
            blendCode = 32;
            xReturn = x1;
            alpha = ((decision - diff) << 8) / alphaScale;
         }
      }
      else
      {
         if((xLimit > lClip) && (m_fillType == 1)) lClip = xLimit;
         if(edg.m_xInc > 0)
         {
            blendCode = 32;
            xReturn = x1;
            alpha = ((decision - diff) << 8) / alphaScale;
         }
         else
         {
            blendCode = 16;
            xReturn = x2 + 1;
            alpha = ((same - decision) << 8) / alphaScale;

            alphaStep = -alphaStep;
         }
      }

      int  span;
      if(x2 > x1)
      {
         if(x1 < lClip)
         {
            // When the run starts left of the clip, the alpha is advanced by one step for each
            // skipped pixel, so the visible part keeps the right shading.
            alpha += ((lClip - x1) * alphaStep);
            x1 = lClip;
            x1Tmp = x1;
         }

         if(x2 > rClip) { x2 = rClip; x2Tmp = x2; }

         x1LastValue = (x1Tmp != Integer.MIN_VALUE) ? x1Tmp : x1;
         x2LastValue = (x2Tmp != Integer.MIN_VALUE) ? x2Tmp : x2;
         // A run that lies entirely outside the clip ends up with span 0 and is not blended.
         span = (x2LastValue > x1LastValue) ? (x2LastValue - x1LastValue) : 0;
      }
      else if(x1 > x2)
      {
         if(x2 < lClip) { x2 = lClip; x2Tmp = x2; }

         if(x1 > rClip)
         {
            alpha += ((x1 - rClip) * alphaStep);
            x1 = rClip;
            x1Tmp = x1;
         }

         x1LastValue = (x1Tmp != Integer.MIN_VALUE) ? x1Tmp : x1;
         x2LastValue = (x2Tmp != Integer.MIN_VALUE) ? x2Tmp : x2;
         span = (x1LastValue > x2LastValue) ? (x1LastValue - x2LastValue) : 0;
      }
      else span = 0;

      // The Blender gets the clipped endpoints, starting alpha, step and side code; the curve flag
      // adds 256.
      if(span > 0)
      {
         if((edg.m_flags & 4) != 0) blendCode |= 256;
         m_pBlender.doBlendX(d_scanIndex, x1LastValue, x2LastValue, alpha, alphaStep, blendCode);
      }

      // The returned x does not depend on clipping; fillScanLine clips the solid fill itself.
      return xReturn;
   }
/*-------------------------------------------------------------------------*/

   //-----------------------------------------------------------------------------
   //-- Explain
   //--    Sort the edges for the polygon fill.
   //-----------------------------------------------------------------------------
   private final void sortEdgeList()
   {
      //-- Selection Sort (selects largest first: sorts from yMax - 1 to yMin)
      int     i, j;
      ScanEdge edg;

      // One spare slot past the live edges must exist to serve as the end sentinel.
      if(m_nEdges == m_edges.length) expandEdges(m_nEdges + 1, false);
      int  count = m_nEdges, spot;

      // Selection sort by yMax from largest to smallest, with ties broken by the larger yMin
      // first.
      for(i = 0; i < (count - 1); i++)
      {
         spot = i;
         for(j = i+1; j < count; j++)
         {
            ScanEdge edgSpot = m_edges[spot];
            edg = m_edges[j];

            int  edgMax = edg.m_yMax, spotMax = edgSpot.m_yMax;
            if(edgMax > spotMax) spot = j;
            else if(edgMax == spotMax)
            {
               if(edg.m_yMin > edgSpot.m_yMin) spot = j;
            }
         }

         if(i != spot)
         {
            edg = m_edges[i];
            m_edges[i] = m_edges[spot];
            m_edges[spot] = edg;
         }
      }

      //-- Must provide null stop point for edge list
      edg = m_edges[count];
      // The sentinel ends every list walk: its null next pointer stops the stroke loop, and its
      // rows of -32767 are never reached by the scan.
      edg.m_pNext = null;
      edg.m_flags = 0;
      edg.m__x = edg.m_x = -1;
      edg.m_yMin = edg.m_yMax = -32767;

      //-- Link edges
      for(i = 0; i < count; i++) m_edges[i].m_pNext = m_edges[i + 1];
   }
/*-------------------------------------------------------------------------*/




/*===========================================================================*/
/*===========================================================================*/
   static final class ScanEdge
   {
                           //-- Next edge in the edge list
      ScanEdge m_pNext;
/*-------------------------------------------------------------------------*/

      short m_xMin, m_xMax;  //-- x-values to left and right of endpoints
      /**
       * Row range with m_yMin <= m_yMax; the edge is active on rows m_yMin through m_yMax - 1.
       */
      short m_yMin, m_yMax;

      byte  m_xyEdge;         //-- 2: |dy| >= |dx| (or vertical), 1: |dx| > |dy|, 0: horizontal
      short m_incSame;        //-- decision incriements (based on edge type)
      short m_incDiff;

      short	m_x;              //-- current x-value (fill scan line starts here)
      short	m__x;             //   previous x-value
      /**
       * Added to the alpha denominator in fillScanLine and doBlendX; it is 3 for sloped edges and
       * 0 for vertical and horizontal ones.
       */
      short m_alphaShift;

      /**
       * x change per row scaled by 2048, used to break xRef ties when sorting.
       */
      int   m_coTan;          //-- x-slope
      short m_xInc;           //-- x-incriement value (1 or -1)
      short m_decision;
      short m__decision;      //   previous decision value
      int   m_flags;	         //-- eoMask, Curve, hzType, barbDown/Up, arrowDown/Up
      /**
       * Sort key for ordering active edges left to right, set by incriementEdges.
       */
      short m_xRef;
      short m_id;              //-- special id for tracking edges
/*-------------------------------------------------------------------------*/

      //-------------------------------------------------------------------------
      //-- Explain
      //--     Set ScanEdge attributes (called when creating edge)
      //-------------------------------------------------------------------------
      final void set(int x1, int  y1, int  x2, int  y2, int  fillType)
      {
         int dx, dy;

         // The decision setup follows Bresenham's line algorithm, with x starting at the endpoint
         // of larger y and stepping toward the other as rows decrease.
         m_flags = 0;
         if(x2 > x1) { m_xMin = (short)x1; m_xMax = (short)x2; }
         else { m_xMin = (short)x2; m_xMax = (short)x1; }

      //-------------------------------------------------------------------------
      //-- Ensure m_yMax >= m_yMin (set x-values)
      //-------------------------------------------------------------------------
         if(y1 > y2)
         {
            // dx is the x at the lower y minus the x at the higher y, so its sign gives the step
            // direction as the scan moves down the rows.
            dy = (y1 - y2);   dx = (x2 - x1);
            m_yMax = (short)y1; m_yMin = (short)y2;
            m_x = (short)x1;
         }
         else
         {
            dy = (y2 - y1);   dx = (x1 - x2);
            m_yMax = (short)y2; m_yMin = (short)y1;
            m_x = (short)x2;
         }

         // Vertical edges are treated as steep with no x step; horizontal edges get xyEdge 0 and
         // are not stepped.
         if((dx == 0) || (dy == 0))
         {
            m_incSame = m_incDiff = m_decision = 0;
            if(dx == 0) { m_coTan = 0; m_xInc = 0; m_xyEdge = 2; }
            else { m_xInc = 1; m_xyEdge = 0; }   //-- dy == 0

            m_alphaShift = 0;
         }
         else
         {
            // For (0,0) to (2,6), dx is -2 and dy is 6, so coTan is -4096 / 6 = -682, truncated
            // toward zero, and xInc is -1.
            m_coTan = ((dx << 11) / dy);
            if(dx < 0) { dx = -dx; m_xInc = -1; }
            else m_xInc = 1;

            // Steep edges use incSame 2dx, incDiff 2(dx - dy) and decision 2dx - dy: for dx 2 and
            // dy 6 these are 4, -8 and -2; shallow edges swap the roles of dx and dy.
            if(dy >= dx)
            {
               m_incSame = (short)(dx << 1);
               m_incDiff = (short)((dx - dy) << 1);
               m_decision = (short)((dx << 1) - dy);
               m_xyEdge = 2;
               m_alphaShift = 3;
            }
            else
            {
               m_incSame = (short)(dy << 1);
               m_incDiff = (short)((dy - dx) << 1);
               m_decision = (short)((dy << 1) - dx);
               m_xyEdge = 1;
               m_alphaShift = 3;
            }
         }

         // The previous x and xRef start at the first x, so the first row's blends and sort use
         // the starting endpoint.
         m_xRef = m__x = m_x;
      }
/*-------------------------------------------------------------------------*/
   }
}
