/*
 * Growable pair of parallel coordinate arrays whose first m_nPoints entries are in use; the
 * capacity can exceed that count.
 */
package bradavik.map.vector;

public class Points
{
    public int      m_nPoints = 0;
    public int[]    m_xPoints;
    public int[]    m_yPoints;

    public Points()
    {   m_xPoints = null;
        m_yPoints = null;
    }

    public Points( int capacity )
    {   m_xPoints = new int [ capacity ];
        m_yPoints = new int [ capacity ];
    }

    /**
     * Grows by half plus one, or straight to minCapacity if that is larger: capacity 10 needing 11
     * grows to 16, and an empty instance needing 3 grows to 3.
     */
    public void     ensureCapacity( int minCapacity )
    {
        int oldCapacity = (m_xPoints == null) ? 0 : m_xPoints.length;
        if( minCapacity > oldCapacity )
        {
            int newCapacity = ((oldCapacity * 3) / 2) + 1;
            if( newCapacity < minCapacity )
            {   newCapacity = minCapacity;
            }
            realloc( newCapacity );
        }
    }

    /**
     * Only ever grows, keeping the first m_nPoints points and leaving m_nPoints unchanged; arrays
     * already large enough are kept.
     */
    protected void  realloc( int newNumPoints )
    {
        if( m_xPoints == null || m_xPoints.length < newNumPoints )
        {
            int[] newXPoints = new int[ newNumPoints ];
            int[] newYPoints = new int[ newNumPoints ];

            if( m_xPoints != null )
            {
                System.arraycopy( m_xPoints, 0, newXPoints, 0, m_nPoints );
                System.arraycopy( m_yPoints, 0, newYPoints, 0, m_nPoints );
            }
            m_xPoints = newXPoints;
            m_yPoints = newYPoints;
        }
    }

    @Override
    public String   toString()
    {
        StringBuffer    sb;

        sb = new StringBuffer();

        sb.append( "Points:\n" );
        sb.append( "m_nPoints=" );
        sb.append( m_nPoints );
        sb.append( '\n' );
        for( int i = 0; i < m_nPoints; i++ )
        {
            sb.append( "x=" );
            sb.append( m_xPoints[ i ] );
            sb.append( " y=" );
            sb.append( m_yPoints[ i ] );
            sb.append( '\n' );
        }

        return sb.toString();
    }
}
