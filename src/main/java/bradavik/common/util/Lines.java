package bradavik.common.util;

import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;

//--------------------------------------------------------------------------
public class Lines {
    public boolean m_wasTruncated = false;
    
    char [] m_buff; // actual buffer
    
    short m_lnNext; // next line to process
    public short m_lnCount; // number of lines table
    
    public short m_chStart;     // start char index
    /**
     * A length of up to 4095 chars fits in the low 12 bits. Bit 0x1000 means a dash is drawn after
     * the line, and 0x2000 means one space after it is skipped.
     */
    public short [] m_len; // line length in low 12 bits + 0x1000 if dash + 0x2000 if trailing space
    
    public short m_maxWidth = 0;
    public short[] m_subLinesWidths;
    
    private static final short[] ZERO_ARRAY = new short[0];
    
    public Lines() {
        m_len = ZERO_ARRAY;
        m_subLinesWidths = ZERO_ARRAY;
    }

    //--------------------------------------------------------------------------
    public Lines(char c[], int maxLines) {
        m_buff = c;
        // Values outside 1..8 fall back to 8 lines.
        m_len = new short[maxLines = (maxLines>0 && maxLines<=8 ? maxLines : 8)];
        m_subLinesWidths = new short[maxLines];
    }

    //--------------------------------------------------------------------------
    public void setBuff(String s) {
        m_lnCount = m_chStart = m_lnNext = 0;
        m_wasTruncated = false;
        if (s != null) 
            m_buff = s.toCharArray();
        else m_buff = null;
    }
    
    //--------------------------------------------------------------------------
    public char[] getBuff(boolean cloneit) {
        char[] charbuff = null;
        if (m_lnCount > 0) {
            charbuff = m_buff;
            // The copy holds the first m_len[0] chars from the start of the buffer.
            if (cloneit && (m_len[0] & 0xFFF) > 0) {
                charbuff = new char[m_len[0] & 0xFFF]; 
                System.arraycopy(m_buff, 0, charbuff, 0, charbuff.length);
            }
        }
        return charbuff; 
    }

    //--------------------------------------------------------------------------
    /** Rewind to the first line.
     * 
     * @return true if there are lines
     */
    public boolean reset() {
        m_chStart = m_lnNext = 0;
        m_needRichMarking = false;
        return m_lnCount > 0;
    }
    //--------------------------------------------------------------------------
    public boolean haveContent() {
        return (m_buff != null && m_buff.length > 0);
    }

    //--------------------------------------------------------------------------
    public boolean haveMoreLines() {
        return m_lnNext < m_lnCount;
    }

    //--------------------------------------------------------------------------
    private boolean m_needRichMarking = false;
        
    /**
     * retrieve next segment and draw it
     * @param gr
     * @param y
     * @return length drawn or -1 if no more line to draw
     */
    public int drawNext(Graphics gr, Font f, int x, int y, int alignment) {
        int voff = 0; // end-char value
        int len = (haveMoreLines() ? m_len[m_lnNext] & 0xFFF : -1);

        if (len < 0) { // no more lines
            return len;
        }

        if (len > 0) { // if contains at least 1 char
            gr.setFont(f);
            // The char just after the line is overwritten with '-' so the dash is drawn with no
            // copy. It is restored right after drawing, so the buffer must hold a char at that
            // index.
            if ((m_len[m_lnNext] & 0x1000) != 0) {
                voff = m_buff[m_chStart+len];
                m_buff[m_chStart + len] = '-'; // 0x2D;
                len++;
            }

            // Alignment bit 2 treats x as the right edge and bit 1 as the center; otherwise x is
            // the left edge.
            if ((alignment & 2) != 0) {
                x = x - m_subLinesWidths[m_lnNext];
            } else 
            if (( alignment & 1) != 0 ) {
                // center the line around x
                x = x - m_subLinesWidths[m_lnNext] / 2;
            }
            
            // '\ue000' is the rich text underline mark
            if (m_needRichMarking && 
                m_buff[m_chStart] != '\ue000') {
                char[] tmpbuff = new char[len+1];
                System.arraycopy(m_buff, m_chStart, tmpbuff, 1, len);
                tmpbuff[0] = '\ue000';
                gr.drawChars(tmpbuff, 0, len+1, x, y);
                m_needRichMarking = false;
            } else {
                gr.drawChars(m_buff, m_chStart, len, x, y);
            }
            
            if (voff != 0) {
                len--;
                m_buff[m_chStart + len] = (char) voff;
            }

            // Advances by the line's own chars; the dash added above is not counted.
            m_chStart += len;
        } 
        // check if need to skip trailing space
        if ((m_len[m_lnNext] & 0x2000) != 0)
            m_chStart++; 
        m_lnNext++;
        return len;
    }

    //--------------------------------------------------------------------------
    /**
     * skip next segment
     * @return length skipped or -1 if no more line to draw
     */
    public int skipNext() {
        int len = (m_lnNext < m_lnCount ? m_len[m_lnNext] & 0xFFF : -1);

        if (len < 0) { // no more lines
            return len;
        }

        if (len > 0) { // if contains at least 1 char
            m_chStart += len;
        } 
        // check if need to skip trailing space
        if ((m_len[m_lnNext] & 0x2000) != 0) m_chStart++; 
        // '\ue000' is the rich text underline mark
        if (m_buff[0] == '\ue000' && m_lnNext == 0) 
            m_needRichMarking = true;
        m_lnNext++;
        return len;
    }

    //--------------------------------------------------------------------------
    public int ensureCapacity(int newLines) {
        int count = m_len.length;
        if (newLines > count) {
            // Capacity grows by at most 8 per call and never shrinks. For example, at 8 lines a
            // request for 20 gives 16, and the caller must check the returned size.
            if (newLines - count > 8) { // difference is high 
                newLines = count + 8;   // avoid taking all memory
            } 
            count = newLines;
            short[] tempLen = new short[count];
            short[] tmpSubLinesWidths = new short[count];
            // copy lines
  
            for (int i = 0; i < m_len.length; i++) {
                tempLen[i] = m_len[i];
                tmpSubLinesWidths[i] = m_subLinesWidths[i];
            }

            m_len = tempLen;
            m_subLinesWidths = tmpSubLinesWidths;
        }
        return m_len.length;
    }
    
    //----------------------------------------------------------------------------
    public String toString() {
        String ret = "";
        for (int i=0; i<m_buff.length; ++i) ret += m_buff[i];
        return ret;
    }
    
    /**
     * Get the width in pixels of the text from the start of the given line
     * to the end of the buffer.
     * @return the width or -1 if there is no such line
     */
    public int getLineWidth(int lineNo, Font font)
    {
        int lineWidth = -1;
        
        reset();
        if(lineNo < m_lnCount)
        {
            lineWidth = 0;
            int chStart = 0;
            for(int i = 0; i<lineNo; i++)
            {
                int len = skipNext();
                chStart += len;
            }
            chStart = m_chStart;
            if (chStart < m_buff.length && m_buff[chStart] == '\ue000')
                chStart++; //skip the rich text mark , if any
            // The width covers everything from that line to the end of the buffer, not just the
            // line.
            lineWidth = font.charsWidth(m_buff, chStart, m_buff.length - chStart);
        }
                
        return lineWidth;
    }

    public String getTextAt(int lineNo)
    {
        String s = "";
        
        if(lineNo >= m_lnCount || lineNo < 0)
            return s;
        
        reset();
        int i = 0;
        while(i < lineNo) // skip to the requested line
        {
            skipNext();
            i++;
        }
        
        int lim = m_len[i] & 0xFFF;
        if(lim < 0)
            lim = 0;
        
        // The returned text includes the skipped trailing space.
        if ((m_len[i] & 0x2000) != 0) // include the trailing space
            lim += 1;
  
        s = new String(m_buff, m_chStart, lim);
        
        return s;
    }
    //--------------------------------
    /**
     * Calculate the index of the first char of line, where resides relevant char
     * 
     * @param chInd
     * @return
     */
    public int getFirstCharIndexInLineByCursorPos(int chInd)
    {
        // Returns the start index of the line holding chInd. For lines "abcd ", "efg ", "hi",
        // index 6 gives 5 and index 9 gives 9.
        int result = 0;
        
        if(chInd <= 0)
            return result;
        int i = 0;
        result = 0;
        reset();
        skipNext(); //skip the first line
        while(m_chStart <= chInd && i < m_lnCount - 1) // no need for last one
        {
            result = m_chStart;
            skipNext();  
            i++; //counts the lines that we already skipped
        }
        
        return result;
    }
    
    public int getFirstCharIndexInLineByRow(int row)
    {
        int result = 0;
        
        if(row < 0)
            return result;
        int i = 0;
        result = 0;
        reset();
        
        // A row past the last line gives the start of the last line.
        while(i < row && i < m_lnCount - 1) // no need for last one
        {
            skipNext();  
            result = m_chStart;
            i++; //counts the lines that we already skipped
        }
        
        return result;
    }
}
