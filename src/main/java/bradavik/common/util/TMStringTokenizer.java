/*
 * Splits a string into tokens separated by any character of a delimiter set, optionally returning
 * each delimiter as a one-character token. hasMoreTokens saves the position after skipped
 * delimiters in m_newPos, and the next nextToken call starts from there and resets it to -1, so
 * the skip is not done twice. countTokens scans a local copy of the position and changes no state.
 */
package bradavik.common.util;

/**
 * Simple string tokenizer.
 */
public class TMStringTokenizer 
{
    private String  m_str;
    private String  m_delims;
    private boolean m_retDelims;
    private int     m_curPos    = 0;
    private int     m_maxPos;
    /**
     * -1 means no position is cached from hasMoreTokens.
     */
    private int     m_newPos    = -1;
    /**
     * Largest delimiter char; any char above it cannot be a delimiter, so the indexOf search is
     * skipped.
     */
    private int     m_maxDelimValue;


    public TMStringTokenizer(String str, String delim, boolean returnDelims)
    {
        m_str = str;
        m_maxPos = str.length();
        m_delims = delim;
        m_retDelims = returnDelims;
        setMaxDelimValue();
    }

    public TMStringTokenizer(String str, String delim)
    {
        this (str, delim, false);
    }

    public TMStringTokenizer(String str)
    {
        // Splits on space, tab, newline, carriage return and form feed.
        this (str, " \t\n\r\f", false);
    }

    private void setMaxDelimValue()
    {
        int max = 0;
        int i = 0;

        m_maxDelimValue = 0;
        if ( m_delims != null ){
            for (i = 0; i < m_delims.length(); i++ ){
                char c = m_delims.charAt(i);
                if ( max < c ){
                    max = c;
                }
            }
        }
        m_maxDelimValue = max;
    }

    /**
     * Returns the first non-delimiter index at or after startPos, or m_maxPos if only delimiters
     * remain; in delimiter-returning mode nothing is skipped.
     */
    private int skipDelims(int startPos)
    {
        int position = startPos;
        boolean notDone = true;
        char c;
        
        if ( m_delims == null )
            throw new NullPointerException();
        while ( notDone && !m_retDelims && position < m_maxPos ){
            c = m_str.charAt(position);
            if ( c <= m_maxDelimValue && m_delims.indexOf(c) >= 0 ){
                position++;
            } else {
                notDone = false;
            }
        }
        return position;    
    } 

    /**
     * Returns the index just past the token that starts at startPos.
     */
    private int scanToken(int startPos)
    {
        int position = startPos;
        boolean notDone = true;
            
        char c;
        while ( notDone && position < m_maxPos ){
            c = m_str.charAt(position);
            if ( (c <= m_maxDelimValue && m_delims.indexOf(c) >= 0) ){
                notDone = false;
            }
            else {
                position++;
            }
        }
        // The loop stopped at once on a delimiter, so in delimiter-returning mode that delimiter
        // becomes a one-char token: "a,b" with "," gives "a", ",", "b".
        if (m_retDelims && startPos == position) {
            c = m_str.charAt(position);
            if (c <= m_maxDelimValue && m_delims.indexOf(c) >= 0)
                position++;
        }
        return position;
    }

    public boolean hasMoreTokens ( )
    {
        m_newPos = skipDelims (m_curPos);
        return (m_newPos < m_maxPos);
    }

    /**
     * Returns null instead of throwing when no token is left.
     */
    public String nextToken ( )
    {
        m_curPos = (m_newPos >= 0) ? m_newPos : skipDelims (m_curPos);
        m_newPos = -1;

        String s;
        if ( m_curPos >= m_maxPos ){
            s = null;
        }
        else {
            int start = m_curPos;
            m_curPos = scanToken (m_curPos);
            s = m_str.substring (start, m_curPos);
        }
        return s;
    }

    public boolean hasMoreElements ( ) {
        return hasMoreTokens();
    }

    /**
     * In delimiter-returning mode each delimiter is counted as a token.
     */
    public int countTokens ( ) {
        int count = 0;
        int currpos = m_curPos;
        boolean notDone = true;
        
        while ( notDone && currpos < m_maxPos ) {
            currpos = skipDelims (currpos);
            if ( currpos >= m_maxPos ){
                notDone = false;
            }
            else {
                currpos = scanToken (currpos);
                count++;
            }
        }
        return count;
    }    

}
