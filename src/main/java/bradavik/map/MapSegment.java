/*
 * Holds a polyline in the inherited point arrays, rewrites it in place with transform, then feeds
 * it through a DLine clipper into ScanDraw strokes. A negative m_linkID walks the points last to
 * first. The second draw trims the start and end at SegSlicer positions. Both draws return
 * pLine.didGoOut().
 */
package bradavik.map;

import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;

public final class MapSegment extends Segment
{
  private Link m_pFollowLink = new Link();  
  private int[] m_2Values = new int[2];
  int m_linkID = 0;
  public MapSegment()
  { m_flags = 0;
  }
 
  public void init(int linkID)
  { m_linkID = linkID;
    m_flags = 0;
  }  
 
  // Rotates the points about (XP,YP) by COS/SIN and moves them by (XP-XT,YP-YT), in fixed point
  void transform(int XP, int YP, int COS, int SIN, int XT, int YT)
  { if (m_nPoints>0)
    { long cos = COS;
      long sin = SIN;
      // The offset is shifted 10 bits to share the fixed-point scale of dx*cos, and 512 (half of
      // 1<<10) is added.
      long xp = ((XP-XT)<<10)+(1<<10>>1);
      long yp = ((YP-YT)<<10)+(1<<10>>1);
      int i=0;
      for (; i<m_nPoints; i++)
      { long dx = m_xPoints[i]-XP;
        long dy = m_yPoints[i]-YP;
        m_xPoints[i] = (int)((xp + (dx*cos-dy*sin))>>9);
        m_yPoints[i] = (int)((yp + (dx*sin+dy*cos))>>9);
      }
    }
  }
  
  int draw(DLine pLine, ScanDraw pPoly)
  { int ret = 0;
    if (m_nPoints>1)
    { int count = m_nPoints;
      int inc,ip,limit;
      if (m_linkID<0)
      { inc = -1;
        ip = count-1;
        limit = 0;
      } 
      else
      { inc = 1;
        ip = 0;
        limit = count-1;
      }    
      // Passing false sets the first endpoint without emitting a line.
      pLine.setPoint(m_xPoints[ip],m_yPoints[ip],false);
      while (--count>0)
      { ip+=inc;
        pLine.setPoint(m_xPoints[ip],m_yPoints[ip],true);
        if (!pLine.doClip())
        { if (pPoly.newMove(pLine.d_x1,pLine.d_y1))
          { pPoly.endStroke();
            pPoly.moveStroke(pLine.d_x1,pLine.d_y1,false);
          }
          // The end flag is true only at the final point, index limit.
          pPoly.moveStroke(pLine.d_x2,pLine.d_y2,(ip==limit));
        }
      }
      ret = pLine.didGoOut();
    }  
    return ret;
  }  
  
  int draw(DLine pLine, ScanDraw pPoly, SegSlicer startSlice, SegSlicer endSlice)
  { int ret = 0;
    if (m_nPoints>1)
    { int count = m_nPoints;
      int inc,ip,limit;
      if (m_linkID<0)
      { inc = -1;
        ip = count-1;
        limit = 0;
      } 
      else
      { inc = 1;
        ip = 0;
        limit = count-1;
      }    
      int lnIndex = 0;
      if (startSlice!=null)
      { count-=startSlice.m_lnIndex;
        ip+=startSlice.m_lnIndex*inc;
        lnIndex+=startSlice.m_lnIndex;
      }
      pLine.setPoint(m_xPoints[ip],m_yPoints[ip],false);
      while (--count>0)
      { ip+=inc;
        pLine.setPoint(m_xPoints[ip],m_yPoints[ip],true);
        if (startSlice!=null)
          pLine.doSlice(startSlice.m_wDistance,0,true);
        if (endSlice!=null&&lnIndex==endSlice.m_lnIndex)
        { pLine.doSlice(endSlice.m_wDistance,0,false);
          // Setting count to 0 ends the loop, and limit=ip makes this the stroke's last point.
          count = 0;
          limit = ip;
        }
        startSlice = null;
        lnIndex++;
        if (!pLine.doClip())
        { if (pPoly.newMove(pLine.d_x1,pLine.d_y1))
          { pPoly.endStroke();
            pPoly.moveStroke(pLine.d_x1,pLine.d_y1,false);
          }
          pPoly.moveStroke(pLine.d_x2,pLine.d_y2,(ip==limit));
        }
      }
      ret = pLine.didGoOut();
    }  
    return ret;
  }  

}
