/*
 * Adapts an LWUIT system font to the TMFont interface. The constructor maps numeric size and style
 * codes to a proportional SystemFont, and each measuring or drawing call delegates to it. Drawing
 * sets the font on the Graphics first, because Graphics draws with its current font. Baseline and
 * ascent are both estimated as four fifths of the height.
 */
package com.welrevia.dalranor.fonts;

import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.SystemFont;

public class JFont extends TMFont {
    Font m_font;

    /**
     * Size codes 0 and 1 both map to small, 3 and 4 both map to large, and style codes 1 and 10
     * both map to bold.
     */
    public JFont(int eSize, int eStyle){
        m_eSize = eSize;
        m_eStyle = eStyle;
        // unknown values are passed to the system font unchanged
        int lwuitSize = eSize;
        switch (eSize) {
        	case 0:lwuitSize = Font.SIZE_SMALL;break;
        	case 1:lwuitSize = Font.SIZE_SMALL;break;
        	case 2:lwuitSize = Font.SIZE_MEDIUM;break;
        	case 3:lwuitSize = Font.SIZE_LARGE;break;
        	case 4:lwuitSize = Font.SIZE_LARGE;break;
        }
        int lwuitStyle = eStyle;
        switch (eStyle) {
            case 0:lwuitStyle = Font.STYLE_PLAIN;break;
            case 1:lwuitStyle = Font.STYLE_BOLD;break;
            case 10:lwuitStyle = Font.STYLE_BOLD;break;
        }
        m_font = new SystemFont(Font.FACE_PROPORTIONAL, lwuitStyle, lwuitSize);
    }
    
    
    @Override
    public int charWidth(char ch){
        return m_font.charWidth(ch);
    }

    @Override
    public int charsWidth(char []str, int start, int len){
        return m_font.charsWidth(str, start, len);
    }

    @Override
    public void drawChar(Graphics g, char str, int x, int y){
        g.setFont(m_font);
        g.drawChar(str, x, y);
    }

    @Override
    public void drawChars(Graphics g,char []str, int start, int len,int x, int y){
        g.setFont(m_font);
        g.drawChars(str, start, len, x, y);
    }

    @Override
    public int getBaseline(){
        // A height of 15 gives a baseline of 12, because the integer division rounds down.
        return (getHeight()*4)/5;
    }

    @Override
    public int getAscent(){
        return getBaseline();
    }

    @Override
    public int getHeight(){
        return m_font.getHeight();
    }

    @Override
    public String getId(){
        return getDefaultId(m_eSize, m_eStyle);
    }

    @Override
    public int getType(){
        return 1;
    }

	@Override
	public int charsWidthByPixels(char[] ch, int start, int length, int pixels) {
		for (int i=start;i<start+length;i++) {
			int bafWidth = m_font.charsWidth(ch, start, i-start+1);
			if (bafWidth > pixels) {
				return i-1;
			}
		}
		return start+length-1;
	}

	@Override
	public int getKerning(char first, char second) {
		// Returns a fixed 2 for any pair of chars.
		return 2;
	}
}
