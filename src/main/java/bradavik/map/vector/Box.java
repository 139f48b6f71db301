/*
 * Axis-aligned rectangle from (m_x1, m_y1) to (m_x2, m_y2) that can grow to cover points or other
 * boxes.
 */
package bradavik.map.vector;

public class Box
{
    public int                  m_x1,
                                m_x2,
                                m_y1,
                                m_y2;

    public Box()
    {   reset();
    }

    public Box( Box other )
    {   copyFrom( other );
    }

    /**
     * Inverted extremes make the box empty, so the first expandBy with a point or box sets it to
     * exactly that point or box.
     */
    public final void   reset()
    {   m_x1 = Integer.MAX_VALUE;
        m_y1 = Integer.MAX_VALUE;
        m_x2 = Integer.MIN_VALUE;
        m_y2 = Integer.MIN_VALUE;
    }

    /**
     * Moves every side outward by delta; a negative delta shrinks the box.
     */
    public void expandBy( int delta )
    {   m_x1 -= delta;
        m_y1 -= delta;
        m_x2 += delta;
        m_y2 += delta;
    }

    public void expandBy( int x, int y )
    {   m_x1 = Math.min(m_x1, x);
        m_y1 = Math.min(m_y1, y);
        m_x2 = Math.max(m_x2, x);
        m_y2 = Math.max(m_y2, y);
    }

    public void expandBy( Box other )
    {   m_x1 = Math.min(m_x1, other.m_x1);
        m_y1 = Math.min(m_y1, other.m_y1);
        m_x2 = Math.max(m_x2, other.m_x2);
        m_y2 = Math.max(m_y2, other.m_y2);
    }

    public void copyFrom( Box other )
    {   m_x1 = other.m_x1;
        m_y1 = other.m_y1;
        m_x2 = other.m_x2;
        m_y2 = other.m_y2;
    }
}
