package com.welrevia.dalranor.fonts;

import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Lines;
import bradavik.common.util.TextUtil;

import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.bidi.BidiAlgorithm;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import java.util.Hashtable;

public class RichFont extends TMFont {

	private boolean m_saveState = false;
	/** flag that signals if we started a rich text (emulate state preservation)*/
	private boolean m_isRich = false;

	/**
	 * regular font
	 */
	private TMFont m_plainFont;
	/**
	 * bold font
	 */
	private TMFont m_boldFont;
	private TMFont m_currentFont;
	/**
	 * saves the color before the color of an element has been changed, -1 if none was saved
	 */
	private int m_origColor = -1;

	/**
	 * saves the current color
	 */
	private int m_color;
	/**
	 * cache for images
	 */
	private Hashtable m_imgCache;
	/**
	 * Shared by every parseText call, which clears them first, so parses must not overlap.
	 */
	StringBuffer m_val, m_tag, m_text;

	private char prevChar;

	public RichFont(TMFont plain, TMFont bold) {
		m_plainFont = plain;
		m_boldFont = bold;
		m_currentFont = m_plainFont;
		m_eStyle = 10;

		m_val = new StringBuffer();
		m_tag = new StringBuffer();
		m_text = new StringBuffer();
	}

	public static String getRichString(String string) {
		return "\ue000" + string;
	}

	public void reload() {
	}

	public int stringWidth(String text) {
		int width = 0;
		if (m_saveState) {
			width = richStringWidth(text);
		} else if (text != null && text.length() != 0) {
			char ch[] = text.toCharArray();
			width = charsWidth(ch, 0, ch.length);
		}
		return width;
	}

	public int charWidth(char ch) {
		int width = 0;

		if (ch == '\ue003') {
			m_currentFont = m_boldFont;
		} else if (ch == '\ue004') {
			m_currentFont = m_plainFont;
		} else {
			width = m_currentFont.charWidth(ch);
		}

		return width;
	}

	public int getHeight() {
		return m_plainFont.getHeight();
	}

	public void drawChar(Graphics g, char character, int x, int y) {
		m_plainFont.drawChar(g, character, x, y);
	}

	public void setDrawState(boolean save) {
		m_saveState = save;
		// Turning state off starts the next piece plain and non-rich.
		if (!save) {
			m_currentFont = m_plainFont;
			m_isRich = false;
		}
	}

	/**
	 * get an image by name, using the image cache
	 * @return the image, or null if it could not be loaded
	 */
	protected Image getImage(String source) {
		Object obj = null;
		// The cache is created on the first successful load; failed loads are not cached, so they
		// are retried on every call.
		if (m_imgCache != null)
			obj = m_imgCache.get(source);
		Image img;
		if (obj != null) {
			img = (Image)obj;
		} else {
			img = Images.getImage(source, false);
			if (img != null) {
				if (m_imgCache == null) {
					m_imgCache = new Hashtable();
				}
				m_imgCache.put(source, img);
			}
		}
		return img;
	}

	/**
	 * handle an xml-like tag that has just been closed.
	 * @param m_tag the tag name
	 * @param m_val the tag value
	 * @param g Graphics object to draw on, or null if only to calculate
	 * @return the width taken by the tag (image width), 0 otherwise
	 */
	private int onTag(String m_tag, String m_val, Graphics g, int x, int y, boolean RTL) {
		int imgWidth = 0;
		if (m_tag.equals("b")) {
			m_currentFont = m_boldFont;
		} else if (m_tag.equals("/b")) {
			m_currentFont = m_plainFont;
		} else if (m_tag.equals("ul")) {
			//Start underline
			m_currentFont.addEffect(1);
		} else if (m_tag.equals("/ul")) {
			//stop underline
			m_currentFont.removeEffect(1);
		} else if (m_tag.equals("color")) {
			//changing color
			if (g != null) {//not used for calculations only
				// Only one previous color is kept, so nested color tags restore the color before
				// the innermost one. The value is hex, e.g. "ff0000" gives 0xFF0000.
				m_origColor = g.getColor();
				try {
					m_color = Integer.parseInt(m_val, 16);
					g.setColor(m_color);
				} catch (Exception e) {}//value not parsable, don't change color
			}
		} else if (m_tag.equals("/color")) {
			//restore color
			if (g != null) {
				m_color = m_origColor;
				g.setColor(m_color);
			}
		} else if (m_tag.equals("img")) {
			Image img = getImage(m_val);
			if (img != null) {
				imgWidth = img.getWidth();
				if (g != null) {
					// With RTL, x is the right edge, so the image ends at x.
					drawImage(g, img, RTL ? (x - imgWidth) : x, y);
				}
			}
		}
		return imgWidth;
	}

	private void drawImage(Graphics g, Image img, int x, int y) {
		if (img != null) {
			//make sure we don't draw the image outside the current clipRect
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// Images taller than the line are clipped to the line height. They are centered, e.g.
			// height 20 on a 16 line is drawn 2 pixels above y.
			if (img.getHeight() > getHeight()) {
				g.clipRect(x, y, img.getWidth(), getHeight());
			}

			g.drawImage(img, x, (getHeight() - img.getHeight()) / 2 + y);

			//restore original clipRect
			if (img.getHeight() > getHeight()) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	/**
	 * draw or calculate the size of the current text (chars) that is between the current tags
	 * @param chars
	 * @param g
	 * @param x
	 * @param y
	 */
	private int onText(char[] chars, Graphics g, int x, int y, boolean RTL) {
		//since the font's charsWidth() method does not treat bidi characters, we need to do
		//the conversion with BidiAlgorithm
		BidiAlgorithm.convertChars(chars);
		int ret = m_currentFont.charsWidth(chars, 0, chars.length);
		if(prevChar != 0) {
			ret += m_currentFont.getKerning(prevChar, chars[chars.length - 1]);
		}
		if (g != null && ret > 0) {
			//draw text
			m_currentFont.drawChars(g, chars, 0, chars.length, RTL ? (x - ret) : x, y);
		}
		return ret;
	}

	/**
	 * parse string and calculate its size, if g is not null than draw the string as well
	 * @param g Graphics obj to draw on or null in order to calculate only
	 * @param chars the string as char array
	 * @param x the x coordinated to start drawing rom
	 * @param y the y coordinated to start drawing rom
	 * @return the width of the string
	 */
	private int parseText(Graphics g, char[] chars, int off, int len, int x, int y) {
		TMFont origFont = m_currentFont;//save original in order to revert at the end
		//is this string Right To Left?
		boolean RTL = TMLookAndFeel.getInstance().isRTL();
		// Only RTL drawing moves leftwards; measuring always adds positive widths.
		int dir = (g != null && RTL) ? -1 : 1;
		if (dir < 0 && g != null) {
			//if we're drawing and with RTL - we need to advance the drawing point
			x += charsWidth(chars, off, len);
		}
		int w = 0;
		int subStringW;//width of substrings
		m_val.delete(0, m_val.length());
		m_tag.delete(0, m_tag.length());
		m_text.delete(0, m_text.length());
		// '>' ends a tag and ';' ends an insertion.
		char ch, endChar = '>';// endChar is used for both whan we look for end of tag >
		//and when looking for end of insertion (like &amp;) (;)
		boolean inVal = false;
		boolean inTag = false;
		prevChar = 0;
		for (int i = 0; i < len ; i++) {//loop through all chars
			ch = chars[off + i];//next char
			if (inTag) {
				if (ch == endChar) {
					// Tag names are compared in lower case, so <B> acts like <b>.
					String tagName = m_tag.toString().toLowerCase();
					if (endChar == '>') {
						//the end of tag
						int retVal = onTag(tagName, m_val.toString(), g, x, y, RTL);
						w += retVal;
						x += retVal * dir;
						inVal = false;
						m_val.delete(0, m_val.length());
					} else {
						//the end of insertion
						char ch2 = '?'; //ignore unknown chars
						if (tagName.equals("gt")) {
							ch2 = '>';
						} else if (tagName.equals("lt")) {
							ch2 = '<';
						} else if (tagName.equals("amp")) {
							ch2 = '&';
						}
						if (ch2 != '?') {
							m_text.append(ch2);
						}
					}
					inTag = false;
					m_tag.delete(0, m_tag.length());
				} else if (ch == '=' && endChar == '>') {
					inVal = true;
				} else if (inVal) {
					if (ch != '\"' && ch != '\'') {
						m_val.append(ch);
					}
				} else {
					m_tag.append(ch);
				}
			} else {
				if (ch == '\ue000') {
					//just ignore
				} else if (ch == '<') {
					subStringW = onText(m_text.toString().toCharArray(), g, x, y, RTL);
					w += subStringW;
					m_text.delete(0, m_text.length());
					if (g != null && !m_text.equals("")) {
						x += subStringW * dir;
					}
					endChar = '>';
					inTag = true;
				} else if (ch == '&') {
					endChar = ';';
					inTag = true;
				} else {
					m_text.append(ch);
				}
			}
		}
		if (!m_text.equals("")) {//last piece of text
			w += onText(m_text.toString().toCharArray(), g, x, y, RTL);
		}

		// Without kept state, font and color are reset after every call. With kept state they
		// carry over, so a tag can span several pieces.
		if (!m_saveState) {
			//reset settings
			m_currentFont = m_plainFont;
			if (m_origColor != -1) {
				if (g != null) {
					g.setColor(m_origColor);
				}
				m_origColor = -1;
			}
		}
		// Measuring must not change the font that the next draw starts with.
		if (g == null) {//only calculating: restore the original font
			m_currentFont = origFont;
		}
		return w;
	}

	public int charsWidth(char[] ch, int offset, int length) {
		int width = 0;
		if (ch != null && length != 0) {
			//look for rich text indication
			if (ch[0] == '\ue001') {
				setDrawState(true);
			} else if (ch[0] == '\ue002') {
				setDrawState(false);
			} else if (ch[0] == '\ue000' || m_isRich) {
				TMFont originalFont = m_currentFont;

				width = parseText(null, ch, offset, length, 0, 0);

				//restore original font used within the Rich Font instance
				//cause it may be changed if parseText method is being used
				m_currentFont = originalFont;
			} else {//this is a regular font
				width = m_plainFont.charsWidth(ch, offset, length);
			}
		}
		return width;
	}

    public int richStringWidth(String str)
    {
    	return (str != null && str.length() != 0) ? parseText(null, str.toCharArray(), 0, str.length(), 0, 0) : 0;
    }

	public void drawChars(Graphics g, char[] ch, int offset, int length, int x, int y) {
		boolean isRich = false;
		if (ch != null && length != 0) {
			//look for rich text indication
			if (ch[0] == '\ue000') {
				isRich = true;
			}
			// With kept state, once a piece is rich the later pieces stay rich until
			// setDrawState(false).
			if (m_saveState) {
				if (m_isRich) {
					isRich = true;
				}
				m_isRich = isRich;
			}

			//this is a regular font --> let m_plainFont draw the string
			if (!isRich) {
				m_plainFont.drawChars(g, ch, offset, length, x, y);
			} else {
				parseText(g, ch, offset, length, x, y);
			}
		}
	}

	public TMFont getFontForCalculations() {
		return m_plainFont;
	}

	public int getKerning(char prevChar, char nextChar) {
		return m_currentFont.getKerning(prevChar, nextChar);
	}

	public String getId() {
		return getDefaultId(m_eSize, m_eStyle);
	}

	public int getType() {
		return 3;
	}

	public int getBaseline() {
		return m_currentFont.getBaseline();
	}
	
	public void setStrokeValues(int color, int strokePower) {
		// Settings go to both fonts, so switching between bold and plain keeps them.
		m_boldFont.setStrokeValues(color, strokePower);
		
		m_plainFont.setStrokeValues(color, strokePower);
	}
	
	public void setGradientValues(int gradientRGB, int gradientAngle) {
		m_boldFont.setGradientValues(gradientRGB, gradientAngle);
		
		m_plainFont.setGradientValues(gradientRGB, gradientAngle);
	}
	
	public void setOpacityDegree(int degree) {
		m_boldFont.setOpacityDegree(degree);
		
		m_plainFont.setOpacityDegree(degree);
	}
	
	public void setHightLightColor(int highlightColor) {		
		m_boldFont.setHightLightColor(highlightColor);		
		
		m_plainFont.setHightLightColor(highlightColor);		
	}
	
	void setEffect(int effect) {		
		m_boldFont.setEffect(effect);
		
		m_plainFont.setEffect(effect);
	}
	
	void addEffect(int effect) {		
		m_boldFont.addEffect(effect);
		
		m_plainFont.addEffect(effect);
	}
	
	void removeEffect(int effect) {		
		m_boldFont.removeEffect(effect);
		
		m_plainFont.removeEffect(effect);
	}

	public int charsWidthByPixels(char[] ch, int offset, int length, int pixels) {
		int ret;
		// Rich text is split by this font into lines no wider than pixels, and the result is taken
		// from the first line.
		if (ch[offset] == '\ue000') {
			char[] subCh = new char[length];
			System.arraycopy(ch, offset, subCh, 0, length);
			Lines l = new Lines(subCh, 2);
			TextUtil.doSplitText(l, this, GuiUtil.LINE_DELIM, GuiUtil.LINE_DELIM, 1, pixels, true);
			l.reset();
			ret = l.skipNext();
		} else if (m_saveState){
			ret = m_currentFont.charsWidthByPixels(ch, offset, length, pixels);
		} else {
			ret = m_plainFont.charsWidthByPixels(ch, offset, length, pixels);
		}
		return ret;
	}
}
