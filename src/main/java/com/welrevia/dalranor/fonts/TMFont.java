/*
 * Turns font id strings such as "size=large,style=bold,underline=true" into font objects and
 * caches them. readParams, usually reached through initFontParams after m_resource is set, fills
 * the static font settings from a binary parameter file. getFont parses an id into size, style and
 * effect options. It takes a plain or bold base font from the inherited bitmapCache, creating it
 * on a miss, builds rich fonts from a plain and a bold font of the same size, and wraps the result
 * in an EffectFont when any effect key appears. The effect setters here do nothing, because
 * throwEx is empty.
 */
package com.welrevia.dalranor.fonts;

import bradavik.common.app.AResource;
import bradavik.common.util.TMStringTokenizer;

import com.sun.lwuit.Graphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public abstract class TMFont extends com.sun.lwuit.Font {
	public static boolean USE_SYSTEM_FONT = false;

	/**
	 * Must be assigned before initFontParams is called; while it is null, initFontParams returns
	 * false without reading anything.
	 */
	public static AResource m_resource;

	public static String m_sFontName;
	public static String m_sFontSizes;

	public static String m_sRangeNames;

	public String m_unsupportedChars;
	int m_eSize;
	int m_eStyle;

	public TMFont() {
	}

	public void reload()
	{
		throwEx();
	}

	public abstract int getType();

	public abstract String getId();

	public abstract int getBaseline();

	void setEffect(int effect)
	{
		throwEx();
	}
	void addEffect(int effect)
	{
		throwEx();
	}
	void removeEffect(int effect)
	{
		throwEx();
	}
	public void setDrawState(boolean state)
	{
	}

	/**
	 * The effect setters below have no effect in this class. getFont calls them only on the
	 * EffectFont it has just created.
	 */
	public void useGradient(boolean use)
	{
		throwEx();
	}
	public void useStroke(boolean use)
	{
		throwEx();
	}
	public void useUnderLine(boolean use)
	{
		throwEx();
	}
	public void useHightLight(boolean use)
	{
		throwEx();
	}

	public void setGradientValues(int from, int to)
	{
		throwEx();
	}
	public void setOpacityDegree(int degree)
	{
		throwEx();
	}

	public void setStrokeValues(int strokeColor, int strokePower)
	{
		throwEx();
	}
	public void setHightLightColor(int color)
	{
		throwEx();
	}

	// Placeholder for unsupported operations; intentionally does nothing.
	private void throwEx()
	{
	}

	// Builds the canonical cache id: 0..4 = exsmall..exlarge, style 0 = plain, 1 = bold, 10 = rich.
	public static String getDefaultId(int eSize, int eStyle) {
		StringBuffer fontId = new StringBuffer();
		fontId.append("size"); fontId.append('=');
		switch (eSize)
		{
		case 0:		fontId.append("exsmall"); break;
		case 1:		fontId.append("small"); break;
		case 2:		fontId.append("medium"); break;
		case 3:		fontId.append("large"); break;
		case 4:		fontId.append("exlarge"); break;
		default:	fontId.append("medium"); break;
		}
		fontId.append(',');

		fontId.append("style"); fontId.append('=');
		switch (eStyle)
		{
		case 0:		fontId.append("plain"); break;
		case 1:		fontId.append("bold"); break;
		case 10:	fontId.append("rich"); break;
		default:	fontId.append("plain"); break;
		}
		return fontId.toString();
	}

	abstract public int charsWidth(char[] ch, int offset, int length);
	abstract public int charsWidthByPixels(char[] ch, int offset, int length, int widthToFit);
	abstract public int getKerning(char prevChar, char curChar);
    abstract public void drawChars(Graphics g, char[] ch, int offset, int len, int x, int y);

	public static boolean initFontParams()
	{
		// Starts as true so that a successful readParams result replaces it. The null-resource
		// branch is the only other way to end with false.
		boolean bOk = true;
		if(m_resource == null)
		{
			bOk = false;
		}
		else
		{
			InputStream fontParams = m_resource.getFile("/fonts/font_params.bin");
			DataInputStream dis = new DataInputStream(fontParams);
			try
			{
				bOk = readParams(dis);
			}
			finally
			{
				// The finally block closes the stream whether readParams returns or throws, for
				// example on a NumberFormatException from the memory value. Any IOException from
				// close is dropped.
				try { dis.close(); } catch (IOException e) { }
			}
		}
		return bOk;
	}

	public static boolean readParams(DataInputStream dis)
	{
		boolean bOk = false;
		try
		{
			// The values must be read in this fixed order: an int that is discarded, then the
			// system-font flag, font name, range names, font sizes and maximum memory, all as UTF
			// strings.
			dis.readInt();
			// Any string other than "true" sets USE_SYSTEM_FONT. getFont later checks this flag to
			// choose between JFont and TMBitmapFont3.
			USE_SYSTEM_FONT	= !dis.readUTF().equals("true");
			m_sFontName		= dis.readUTF();
			m_sRangeNames	= dis.readUTF();
			m_sFontSizes	= dis.readUTF();

			String maxMem = dis.readUTF();
			// A non-numeric value throws NumberFormatException. That exception is not caught here,
			// so it propagates to the caller.
			FontRange.MAX_SIZE_OF_MEMORY_ALPHA = Integer.parseInt(maxMem);
		}
		catch (IOException e)
		{
			// An IOException only prints a stack trace. The checks below then decide the result
			// from whatever the static fields hold at that point.
			e.printStackTrace();
		}

		if(m_sFontName == null)
		{
			LOG(false, "'Font-Name' param is missing!");
		}
		else if(m_sRangeNames == null)
		{
			LOG(false, "'Font-Ranges' param is missing!");
		}
		else if(m_sFontSizes == null)
		{
			LOG(false, "'Font-Size' param is missing!");
		}
		else if(FontRange.MAX_SIZE_OF_MEMORY_ALPHA <= 0)
		{
			LOG(false, "'Font-MaxMemory' param is missing!");
		}
		else
			bOk = true;

		return bOk;
	}


	/**
	 * Returns the text between the end of prefix and the next comma, or the end of the buffer. For
	 * example, buffer "size=small,style=bold" with prefix "style=" returns "bold". A null buffer
	 * gives null.
	 */
	protected static String getItemFromCsvBuffer(String buffer, String prefix)
	{
		String item = null;
		if(buffer != null)
    	{
    		int offsetIndex = buffer.indexOf(prefix);
    		offsetIndex += prefix.length();
    		int endValueOffset = buffer.indexOf(',', offsetIndex);
    		if(endValueOffset == -1)
    			endValueOffset = buffer.length();
    		item = buffer.substring(offsetIndex, endValueOffset);
    	}
		return item;
	}

	public static TMFont getFont(String id)
    {
		// The lookup uses the full id string. Effect fonts are never stored under their own id, so
		// an id with effect keys builds a new EffectFont wrapper on each call.
		TMFont font = (TMFont)bitmapCache.get(id);
		if(font == null)
		{
        byte style = 0;
        // With no size or style token, the defaults are medium (2) and plain (0). Unknown size or
        // style values also leave these defaults in place.
        byte size = 2;

        boolean isEffectFont = false;
        boolean isUL = false;
        boolean isGradient = false;
        boolean isStroke = false;
        boolean isHightLight = false;

        int highColor = 0xFF0000;
        int degree = 60;
        int color = 0xFFFFFF;

        int startColor = 0;
        int endColor = 255;

        int opacity = -1;

        String sizeBuffer = null;
        TMStringTokenizer tokenizer = new TMStringTokenizer(id, ",");
        while (tokenizer.hasMoreElements())
        {
        	String buffer = tokenizer.nextToken();
        	// Splits each comma-separated token at its first '='. For example, "stroke_color=FF00"
        	// gives name "stroke_color" and value "FF00".
        	int separ = buffer.indexOf("=") + 1;
        	String name = buffer.substring(0, separ-1);
        	String value = buffer.substring(separ);

        	if(name.equals("size"))
        	{
        		sizeBuffer = buffer;
        		if(value.equals("exsmall"))
	        		size = 0;
        		else if(value.equals("small"))
	        		size = 1;
        		else if(value.equals("medium"))
	        		size = 2;
        		else if(value.equals("large"))
	        		size = 3;
        		else if(value.equals("exlarge"))
	        		size = 4;
        	}
        	else if(name.equals("style"))
        	{
	        	if(value.equals("plain"))
	        		style = 0;
	        	else if(value.equals("bold"))
	        		style = 1;
	        	else if(value.equals("rich"))
	        		style = 10;
        	}
        	else if(name.equals("stroke"))
        	{
        		// Any stroke value other than "false" enables the stroke. The same holds for
        		// highlight below.
        		isEffectFont = true;
        		isStroke = true;
	        	if(value.equals("true"))
	        	{
	        		isStroke = true;
	        	}
	        	else if(value.equals("false"))
	        	{
	        		isStroke = false;
	        	}
        	}
        	else if(name.equals("highlight"))
        	{
        		isEffectFont = true;
        		isHightLight = true;
	        	if(value.equals("true"))
	        	{
	        		isHightLight = true;
	        	}
	        	else if(value.equals("false"))
	        	{
	        		isHightLight = false;
	        	}
	        	else
	        	{
	        		// any other value is the highlight color in hex
	        		highColor = Integer.parseInt(value, 16);
	        	}
        	}
        	else if(name.equals("opacity"))
        	{
        		// Opacity is parsed as decimal. Stroke colour, highlight colour and gradient_to
        		// are parsed as hex, while gradient_from is parsed as decimal.
        		opacity = Integer.parseInt(value);
        		isEffectFont = true;
        	}
        	else if(name.equals("underline"))
        	{
        		if(value.equals("true"))
        		{
        			isUL = true;
        		}
        		else
        		{
        			isUL = false;
        		}
        		isEffectFont = true;
        	}
        	else if(name.equals("gradient"))
        	{
	        	if(value.equals("true"))
	        	{
	        		isGradient = true;
	        	}
	        	else
	        	{
	        		isGradient = false;
	        	}
        		isEffectFont = true;
        	}
        	else if(name.equals("effects"))
        	{
	        	if(value.equals("true"))
	        	{
	        	}
        		isEffectFont = true;
        	}
        	else if(name.equals("stroke_power"))
        	{
        		degree = Integer.parseInt(value);
        		isEffectFont = true;
        	}
        	else if(name.equals("stroke_color"))
        	{
        		color = Integer.parseInt(value, 16);
        		isEffectFont = true;
        	}
        	else if(name.equals("gradient_from"))
        	{
        		startColor = Integer.parseInt(value);
        		isEffectFont = true;
        	}
        	else if(name.equals("gradient_to"))
        	{
        		endColor = Integer.parseInt(value, 16);
        		isEffectFont = true;
        	}
        }

        if(style == 10)
        {
        	// A rich font is cached under its size token plus ",style=rich". On a miss, the two
        	// recursive getFont calls create or reuse the plain and bold fonts of that size first.
        	font = (TMFont)bitmapCache.get(sizeBuffer + ",style=" + "rich");
        	// Real font.
    		if(font == null)
    		{
    			TMFont fontPlain = getFont(sizeBuffer + ",style=" + "plain");
    			TMFont fontBold = getFont(sizeBuffer + ",style=" + "bold");
    			font = new RichFont(fontPlain, fontBold);
        		bitmapCache.put(sizeBuffer + ",style=" + "rich", font);
    			LOG(false, "Create Rich: style=Rich," + sizeBuffer);
	    	}
	    }		// Create Bitmap Font.
    	else
    	{
    		// Non-rich fonts are keyed by the canonical id. For example, "style=bold,size=large"
    		// and "size=large,style=bold" both map to "size=large,style=bold" and share one
    		// instance.
    		String fontId = getDefaultId(size, style);
        	font = (TMFont)bitmapCache.get(fontId);
        	// Real font.
    		if(font == null)
    		{
    			if(USE_SYSTEM_FONT)
    				font = new JFont(size, style);
    			else
    				font = new TMBitmapFont3(size, style);
        		bitmapCache.put(fontId, font);
    			LOG(false, "Create TMBitmapFont3: " + fontId);
	    	}
    	}

        // Create Effects Font.
        if(isEffectFont)
        {
    		// The wrapper replaces the cached base font only in the returned value. The base font
    		// stays in the cache unwrapped.
    		font = new EffectFont(font);
    		font.useUnderLine(isUL);
    		font.useGradient(isGradient);
    		font.useStroke(isStroke);
    		font.useHightLight(isHightLight);

    		// Values are pushed only when they differ from the defaults. For example,
    		// "stroke_power=60" alone leaves the stroke values untouched, while "stroke_power=80"
    		// calls setStrokeValues(0xFFFFFF, 80).
    		if(color != 0xFFFFFF || degree != 60)
    		{
    			font.setStrokeValues(color, degree);
    		}
    		if(startColor != 0 || endColor != 255)
    		{
    			font.setGradientValues(startColor, endColor);
    		}
    		if(opacity > -1)
    		{
    			font.setOpacityDegree(opacity);
    		}
    		// highColor keeps its default 0xFF0000 unless the highlight value was a hex colour
    		// instead of "true" or "false".
    		if(isHightLight)
    			font.setHightLightColor(highColor);
        }
		}
		return font;
    }


	public static String getRichString(String str)
    {
    	return RichFont.getRichString(str);
    }

    public static void reloadAllResource()
    {
       // Calls reload on every cached font, including rich fonts, and casts each entry to TMFont.
       Enumeration e = bitmapCache.elements();
		while (e.hasMoreElements())
		{
			((TMFont)e.nextElement()).reload();
		}
    }

	/**
	 * Prints only when level is true. Every call in this class passes false, so its messages are
	 * not printed.
	 */
	static void LOG(boolean level, String msg)
	{
		if(level)
			System.out.println("[TMFont]" + msg);
	}

	public String toString() {
		return getId();
	}

	public int getAscent() {
		throwEx(); return 0;
	}

	public TMFont getFontForCalculations() {
		return this;
	}
}
