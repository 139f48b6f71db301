package com.welrevia.dalranor.fonts;

import com.sun.lwuit.Graphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One character range of a bitmap font. Metrics and kerning come from the .dat stream, while the
 * alpha strip is loaded from "<m_rangeName>.alpha" on first draw and may be dropped later. All
 * ranges share one memory budget and are linked from m_sHeadRanges through m_nextRange.
 */
public class FontRange {
	
	//////////////////////////////////////////////////
	/////////// S T A T I C  Zone
	//////////////////////////////////////////////////
	public static FontRange m_sHeadRanges;
	public static TMBitmapFont3 m_sLastUsedFont; 
	
	/**
	 * Budget in bytes for all loaded alpha strips together: 100 * 1000 = 100000.
	 */
	public static int MAX_SIZE_OF_MEMORY_ALPHA = 100 * 1000;
	/**
	 * Sum of the lengths of all currently loaded strips. It is raised in readAlphaData and lowered
	 * by every drop, so each place that nulls m_fFontStripAlpha must subtract its length first.
	 */
	public static long m_sCurrentUsingMemory = 0; 
	/**
	 * Highest value m_sCurrentUsingMemory has reached.
	 */
	public static long m_sPickUsingMemory = 0; 
	public static int m_sAlphaLoads = 0;
	
	//////////////////////////////////////////////////
	/////////// E N D    S T A T I C  Zone
	//////////////////////////////////////////////////
	
	// .dat fileds
	
	
	public String m_rangeName;	// this is name;
	
	private int m_nVersion;		// version of the range data
	private int m_alphaFileSize;
	
	//// Page 1
	private int	m_fNumChars; 			// number of chars in the range
	public int m_kerningStatic;     	// static kerning value
	public int m_fSpaceWidth; 			// # of pixels in space between words
	public int m_fTabWidth;  			// # of pixels in one tabulation 
	private int m_fLineSpace; 			// # of pixels for line Height (from baseLine to baseline)
	public int m_fCharMaxWidth; 		// # of pixels of max  char width
	public int m_fCharMaxHeight;	    // # of pixels of max char height     
	public int m_baseline;				//-- # of pixels where string start to ride
	public int m_height; 				//-- ascent + descent
	public int m_ascent;				//-- the distance from the top of the alignment rectangle to the baseline.
	public int m_descent;				//-- the distance from the baseline to the bottom of the alignment rectangle.
	public int m_midline; 				//-- middle of body zone parralel to baseline

	//// Page 2
	public byte m_kerningOnResourceType; //0x02-dynamic kerning as number of couples
										//0x03 -dynamic kerning as every each other one after another char
										//0x04 -kerning on device
	public boolean	m_kerningOnDevice;
	public boolean	m_kerningOnResource;
	public byte 	m_kerning[][];		//main kerning table [m_fNumChars*m_fNumChars]
	
	//// Page 3
	
	// pos where char starts in alpha strip
	public int m_fFontStripOffset[]; 
	// # of pixels char sticks up above base line
	private byte m_fCharAscent[]; 
	// # of pixels width of char
	private byte m_fCharWidth[];  
	// # of pixels height of char
	private byte m_fCharHeight[]; 
	// index in strip arrays for every char of the range, -1 if the char is missing
	public short []m_fCharStripIndex;
	
	//// Page 4 - Alpha
	// temporal to be readed from alpha file
	public byte m_fFontStripAlpha[]; // Alpha 1B per unit
	
	
	
	//////////////////////////////////////////////////
	/////////// U S A G E:  Zone 
	//////////////////////////////////////////////////
	public char m_startRange;
	public char m_endRange;
	
	public FontRange m_nextRange;
	
	//////////////////////////////////////////////////
	/////////// Default Zone 
	//////////////////////////////////////////////////
	private TMBitmapFont3 m_font;
	public boolean m_datIsValid;
	public boolean m_alphaIsValid;
	
	private long m_msLastUsedTime;
	
	//////////////////////////////////////////////////////////////////////////////////
	// For Improve perf
	//////////////////////////////////////////////////////////////////////////////////
	private Object m_objectForSynch  = new Object();
	public   long m_TimeReading;
	
	//==================================  C O N S T R U C T O R    zone  ============================================================
	public FontRange(DataInputStream disDatFile, TMBitmapFont3 font) throws IOException {
		
		m_nextRange = null;
		m_datIsValid = false;
		// Stays true until a load attempt fails, so drawChars tries to read the alpha at least
		// once.
		m_alphaIsValid = true; // need to read after if it will be needed
		
		m_font = font;
		
		// Without a resource the range stays invalid: charsWidth returns 0 and drawChars draws
		// nothing.
		if( TMFont.m_resource == null){
			m_datIsValid = false;
			return;
		}
		
		readData(disDatFile);
		TMFont.LOG(false,"Range " +m_rangeName +  " loaded  \\u" + Integer.toHexString(m_startRange) +"-\\u" + Integer.toHexString(m_endRange));
		m_datIsValid = true;
	}
	
	//=================================  I N T I A L I S A T I O N    zone  ===========================================================
	void readData(DataInputStream disDatFile) throws IOException {
		//// Page 1
		m_nVersion = disDatFile.readInt();
		m_alphaFileSize = disDatFile.readInt();
		//# of Glyphs in range
		m_fNumChars = disDatFile.readInt();
		
		//# kerningStatic = kerning for all chars or other kerning methods
		m_kerningStatic = disDatFile.readInt();
		
		//# of pixels in standard space character
		m_fSpaceWidth = disDatFile.readInt();
		//# of pixels in one tab
		m_fTabWidth = disDatFile.readInt();
		//# of pixels from Base Line to Base Line
		m_fLineSpace = disDatFile.readInt();
		//max char width []
		m_fCharMaxWidth = disDatFile.readInt();
		//max char height []
		m_fCharMaxHeight = disDatFile.readInt();
		//# of pixels where string start to ride
		m_baseline= disDatFile.readInt();
		//- the distance from the top of the alignment rectangle to the baseline.
		m_ascent = disDatFile.readInt();
		//the distance from the baseline to the bottom of the alignment rectangle.
		m_descent = disDatFile.readInt();
		//midline of body rectangle parralel to baseline
		m_midline = disDatFile.readInt();
		
		m_height = m_ascent + m_descent;
		//// Page 2
		// string name
		m_rangeName ="/fonts/" + m_font.m_bitmapFontName + "_" + disDatFile.readUTF();
		m_startRange = disDatFile.readChar();
		m_endRange = disDatFile.readChar();
		// unused fields
		disDatFile.readBoolean();
		disDatFile.readByte();
		
		m_kerningOnDevice = disDatFile.readBoolean();
		m_kerningOnResource =  disDatFile.readBoolean();
		m_kerningOnResourceType = disDatFile.readByte();	
		// Always read, even with kerning off, so the following fields stay aligned.
		int nCouples = disDatFile.readInt();
		if(m_kerningOnResource){
			// Any other type leaves m_kerning null, so only static kerning applies.
			if(m_kerningOnResourceType == 2){
				//main kerning table, filled by couples
				m_kerning = new byte[m_fNumChars][m_fNumChars];
				if(nCouples > 0){
					for(int i=0;i<nCouples;i++){
						// Indices are read as unsigned bytes (0..255). An index not below
						// m_fNumChars throws ArrayIndexOutOfBoundsException.
						int indexLeft = disDatFile.readByte();
						indexLeft = indexLeft & 0xFF;
						int indexRight = disDatFile.readByte();
						indexRight = indexRight & 0xFF;
						byte kerningValue = disDatFile.readByte();
						m_kerning[indexLeft][indexRight] = kerningValue;
					}
				}
			} else if(m_kerningOnResourceType == 3){
				//main kerning table, read row by row
				m_kerning = new byte[m_fNumChars][m_fNumChars];
				for(int i=0;i<m_fNumChars;i++){
					disDatFile.readFully(m_kerning[i]);
				}
			} else if(m_kerningOnResourceType == 4){
				//kerning on device, no table
				m_kerning = null;
			}
		}
		
		//// Page 3
		m_fFontStripOffset = new int[m_fNumChars];
	
		m_fCharAscent = new byte[m_fNumChars];
		m_fCharWidth = new byte[m_fNumChars];
		m_fCharHeight = new byte[m_fNumChars];
		// one entry for every char of the range
		m_fCharStripIndex = new short[m_endRange-m_startRange+1];
		// mark all of them as -1
		for (int i = 0; i < m_fCharStripIndex.length; i++) {
			m_fCharStripIndex[i] = -1;
		}
		
		
		String chars = disDatFile.readUTF();

		// The i-th char of the string gets strip index i. The string must hold at least
		// m_fNumChars chars, all inside the range.
		for(short i=0;i<m_fNumChars;i++){
			m_fCharStripIndex[chars.charAt(i) - m_startRange] = i; 
			m_fFontStripOffset[i] = disDatFile.readInt();
		}
		
		// File order is width, ascent, height. The bytes are signed, so values above 127 read as
		// negative.
		disDatFile.readFully(m_fCharWidth);
		disDatFile.readFully(m_fCharAscent);
		disDatFile.readFully(m_fCharHeight);
	}
	
	//=================================  C H A R S    W I D T H S    zone  ===========================================================
	
	// s[0] is advanced past the measured chars and stops at the first one not measured
	public int charsWidth(char []str,int []s, int e, boolean byPixels, int pixel) {
		if (m_datIsValid){
			int tWidth = 0;
			int pWidth = 0;
			for (; s[0] < e; s[0]++) {
				int cctr = s[0];
				switch (str[cctr]) {
				case '\n':
				case '\r':
					break;
				case ' ':
					// pWidth keeps the width before the current char so an overflowing char can be
					// backed out.
					pWidth = tWidth;
					tWidth += m_fSpaceWidth;
					break;
				case '\t':
					pWidth = tWidth;
					tWidth += m_fTabWidth;
					break;
				default:
					if ((str[cctr] < m_startRange) || (m_endRange < str[cctr])||(m_fCharStripIndex[str[cctr] - m_startRange] == -1)) 
						return tWidth;
					else{
						pWidth = tWidth;
						tWidth += m_fCharWidth[m_fCharStripIndex[str[cctr]-m_startRange]];
						// Kerning (table or static) is added only when another char follows inside
						// the span.
						if (cctr+1 < e){
							tWidth += getKerningValue(str, cctr, m_fCharStripIndex[str[cctr] - m_startRange], e);			
						}
					}
					break;
				}
				// Returns before s[0] advances, so the overflowing char stays unmeasured.
				if(byPixels && tWidth > pixel){
					tWidth = pWidth;
					return tWidth;
				}
			}
			if(byPixels && tWidth > pixel){
				s[0]--;
				tWidth = pWidth;
			}
			
			return tWidth;
		}
		return 0;
	}
	
	//=================================  D R A W    zone  ===========================================================
	public void drawChars(char []str,Graphics g, int []a, int argbData[], int argbScanLength) {
		if (m_datIsValid == false || m_alphaIsValid == false )
			return;
		// The whole line is outside the vertical clip, so all chars are consumed without moving
		// pen x.
		if((a[4]+m_font.getHeight()< g.getClipY()) || (a[4]>g.getClipHeight()+g.getClipY())){
			a[1] = a[2];
			return;
		}
		// Glyphs are tinted with the current graphics color.
		int savedColor = g.getColor();
		
		// Room is made in the budget before this range's strip may be loaded.
		dropUnnessecaryAlphaByRequest();
		
		// The field is read into a local, since a drop can null it at any time. The load is
		// double-checked under the lock so only one thread reads the file.
		byte[] localFontStripAlpha = m_fFontStripAlpha;
		if (localFontStripAlpha == null) { 
			synchronized (m_objectForSynch) { 
				localFontStripAlpha = m_fFontStripAlpha;
				if (localFontStripAlpha == null) { 
					localFontStripAlpha = readAlphaData();
				}
				m_fFontStripAlpha = localFontStripAlpha;
			}
		}
		
		// readAlphaData clears m_alphaIsValid when the resource is missing or unreadable. Nothing
		// is drawn then and a[1] is left unchanged.
		if(m_alphaIsValid == false){
			return;
		}
		
		// This timestamp is what the least-recently-used drops compare.
		m_msLastUsedTime = System.currentTimeMillis();
		
		int cctr = a[1];
		int eraTextStart = a[3];
		int xClip = g.getClipX();
		int xClipW = g.getClipWidth();
		
		charLoop:
		for (; cctr < a[2]; cctr++) {
			char ch = str[cctr]; 
			
			switch (ch) {
			case '\n':
			case '\r':
				break;
			case ' ':
				// Effect bit 0x1 is underline.
				if ((m_font.m_effects & 0x1) == 0x1){
					g.drawLine(a[3],  a[4]+m_font.getBaseline()+m_font.m_underlinePos, a[3]+m_fSpaceWidth,  a[4]+m_font.getBaseline()+m_font.m_underlinePos);
				}
				a[3] += m_fSpaceWidth;
				break;
			case '\t':
				a[3] += m_fTabWidth;
				break;
			default:
				// An out-of-range char ends this range's run, and a[1] is left pointing at it.
				if (ch < m_startRange || m_endRange < ch){
					break charLoop;
				}
				
				int ichar = str[cctr] - m_startRange;
				if(m_fCharStripIndex[ichar] == -1){
					break charLoop;
				}
				
				int cw = m_fCharWidth[m_fCharStripIndex[ichar]];
				int dy1 = m_font.m_baseline-m_fCharAscent[m_fCharStripIndex[ichar]];
				int ew = a[3];
				boolean isInClipRegion = true;
				// Glyphs outside the horizontal clip are not painted but still advance pen x.
				if(ew + cw < xClip || ew > xClip + xClipW){
					isInClipRegion = false;
				}
				
				// Effect bit 0x2 is stroke. It is painted into a buffer one pixel wider on each
				// side, so it is drawn at x-1, y-1.
				if( isInClipRegion && (m_font.m_effects & 0x2) == 0x2){
					int deltaX = paintAlphaOnArgbBuffer(argbData,cw+2,m_fCharStripIndex[ichar],m_font.m_strokeColor,true,localFontStripAlpha); 
					g.drawRGB(argbData, 0, ew-1-deltaX, a[4]-1+dy1, cw+2 ,m_fCharMaxHeight+2,true);
					// Painting writes only inked pixels, so the buffer must be zeroed after every
					// draw. m_argbDataZero must be at least this long.
					System.arraycopy(TMBitmapFont3.m_argbDataZero,0,argbData,0,(cw+2)*(m_fCharHeight[m_fCharStripIndex[ichar]]+2));	
				}
				
				if(isInClipRegion){
					int deltaX = paintAlphaOnArgbBuffer(argbData,cw,m_fCharStripIndex[ichar],savedColor, false, localFontStripAlpha );
					// deltaX from device kerning moves the pen left before the glyph is drawn.
					a[3] -= deltaX;
					ew = a[3];
					
					g.drawRGB(argbData, 0, ew, a[4]+dy1, cw ,m_fCharHeight[m_fCharStripIndex[ichar]],true);
					System.arraycopy(TMBitmapFont3.m_argbDataZero,0,argbData,0,(cw)*(m_fCharHeight[m_fCharStripIndex[ichar]]));
				}
				
				//kerning (table or static)
				if (cctr + 1 < a[2] ){
					cw += getKerningValue(str, cctr, m_fCharStripIndex[ichar], a[2]);
				}
				a[3] = a[3] + cw;
				break;
			}
		}
		
		
		if ((m_font.m_effects & 0x1) == 0x1){
			int yLine = m_font.getBaseline()+m_font.m_underlinePos;
			g.drawLine(eraTextStart,  a[4]+yLine, a[3]-m_kerningStatic,  a[4]+yLine);
		}
		a[1] = cctr;
	}
	
	private int getKerningValue(char []str,int currentCharPos,int currentCharStrip, int lastCharPos ){
		char currentChar = str[currentCharPos];
		char nextChar = 0;
		// nextChar stays 0 at the end of the span, which yields static kerning only.
		if(currentCharPos + 1 < lastCharPos && currentCharPos + 1 < str.length){
			nextChar = str[currentCharPos + 1];
		}
		return getKerningValue(currentChar, nextChar);
	}
	
	public int getKerningValue(char currChar, char nextChar) {
		boolean rtl = false;
		// Whitespace on either side means no kerning.
		if (currChar == ' ' || nextChar == ' ' || 
				currChar == '\n' || nextChar == '\n' ||
				currChar == '\t' || nextChar == '\t' ||
				currChar == '\r' || nextChar == '\r'){
			return 0;
		}
		
		// Hebrew letters U+05D0..U+05EA are right-to-left, so the table is read with the pair
		// reversed.
		if ('\u05d0' <= currChar && currChar <= '\u05ea'){
			rtl = true;
		}
		
		int kerningValue = 0;
		// currChar must be in range and have a glyph, or indexing fails.
		int currentIndexInStrip = m_fCharStripIndex[currChar - m_startRange];
		
		if (m_kerning != null && nextChar != (char) 0 &&  
				m_startRange <= nextChar && nextChar <= m_endRange) {
			int nextIndexInStrip = m_fCharStripIndex[nextChar - m_startRange];
			// a table value replaces the static kerning
			if (-1 != nextIndexInStrip) {
				return kerningValue + (rtl ? m_kerning[nextIndexInStrip][currentIndexInStrip]
						                  : m_kerning[currentIndexInStrip][nextIndexInStrip]);
			}
		} 
		// Used when there is no table, or the next char is outside the range or has no glyph.
		kerningValue += m_kerningStatic;
		
		return kerningValue;
	}
	
	/**
	 * Decodes the run-length alpha of one glyph, from the strip that drawChars holds (a drop may null
	 * the field meanwhile), into argbData, in rows of cw ints. It returns the
	 * left shift from device kerning, and 0 otherwise. Only a non-stroke paint advances the
	 * device kerning state.
	 */
	private int paintAlphaOnArgbBuffer(int  argbData[],int cw,int indexStrip,int rgbColor, boolean isStroke, byte[] localFontStripAlpha ){
		int dy1 = m_font.m_baseline-m_fCharAscent[indexStrip];
		int alphaDataIndex = 0;	//counter to arg array
		int alphaCounter = 0;
		int alphaWidth = m_fCharWidth[indexStrip];
		int alphaRow = 0;
		int alphaDelta = 0;
		int maxColor = m_font.m_gradientTo;
		int gradientStep = 0;
		int oAlpha = 0;
		int transparency = 0;
		int alphaByte = 0;
		int deltaX = 0; 
		int strokeIndex = 0;
		int existingAlpha = 0;
		
		int strokePower = m_font.m_strokePower;
		int strokeColor = m_font.m_strokeColor;
		int opacityDegree = m_font.m_opacityDegree;
		
		boolean haveAlphaData = true;
		boolean useOpacity = (m_font.m_effects & 0x8) == 0x8;
		
		if ((m_font.m_effects & 0x4) == 0x4) {
			// Effect bit 0x4 is gradient. Rows before alphaDelta are skipped, and each later row
			// adds gradientStep, e.g. from 0 to 250 with midline 10 gives 25 per row.
			alphaDelta = m_fCharAscent[indexStrip] - m_font.m_midline;
			if (alphaDelta < 0) {
				alphaDelta = 0;
			}
			gradientStep = (maxColor-m_font.m_gradientFrom) / m_font.m_midline;
		}	
		
		alphaDataIndex += m_fFontStripOffset[indexStrip];
		
		
		
		
		while (haveAlphaData) {
			alphaByte = localFontStripAlpha[alphaDataIndex] & 0xff;
			// a zero byte is followed by a count of pixels to skip, a zero count ends the char
			if (alphaByte == 0) {
				alphaDataIndex++;
				alphaCounter += localFontStripAlpha[alphaDataIndex];
				
				if (localFontStripAlpha[alphaDataIndex] == 0) {
					haveAlphaData = false;
					continue;
				} else {
					alphaDataIndex++;
					alphaByte = localFontStripAlpha[alphaDataIndex] & 0xff;
				}
			}
			
			// прорисуем градиентом
			if ((m_font.m_effects & 0x4) == 0x4) {
				
				alphaRow = (alphaCounter / alphaWidth) - alphaDelta;
				if (alphaCounter >= alphaWidth * alphaDelta) {
					transparency = (alphaRow)*gradientStep;
					if (transparency > maxColor) {
						transparency = maxColor;
					}
					// Scales the alpha by transparency/256, where transparency is capped at
					// m_gradientTo.
					alphaByte = (alphaByte * transparency) >> 8;
				} else {
					//skip alpha
					alphaCounter++;
					alphaDataIndex++;
					continue;
				}
			}  
			
			if (m_kerningOnDevice) { 
				int []m_kerningIndexStart = m_font.m_kerningIndexStart;
				int []m_kerningIndexEnd = m_font.m_kerningIndexEnd;
				// Tracks ink per font row, shifted down by dy1. The start arrays get the leftmost
				// inked column and the end arrays the smallest gap to the right edge.
				int index = (alphaCounter / alphaWidth) + dy1;
				m_kerningIndexStart[index] = Math.min(m_kerningIndexStart[index], alphaCounter%alphaWidth); 
				m_kerningIndexEnd[index] = Math.min(m_kerningIndexEnd[index], alphaWidth - (alphaCounter%alphaWidth) -1); 
			}
			
			if (!isStroke) {
				if (useOpacity) {
					alphaByte = (alphaByte * opacityDegree) / 100;
				}
				argbData[alphaCounter] = (alphaByte<<24)|(rgbColor);
			} else {
				alphaByte = (alphaByte * strokePower) / 100;
				// Maps glyph pixel (r, c) to (r, c) of the buffer that is 2 columns wider.
				// Neighbours are then written around (r+1, c+1), the pixel's place inside the
				// border.
				strokeIndex = alphaCounter + (2 * (alphaCounter / alphaWidth));
				for (int i1=-1;i1<=1;i1++) {
					deltaX = strokeIndex+(i1+1)*cw;
					for (int j1=-1;j1<=1;j1++,deltaX++) {
						if (i1 == 0 && j1 == 0) {
							continue;
						}
						// Neighbours outside the buffer are skipped.
						if (deltaX < 0 || deltaX >= argbData.length) {
							continue;
						}
						existingAlpha = (argbData[deltaX]>>24)&0xff;
						if (alphaByte == 255 || existingAlpha == 0) {
							oAlpha = alphaByte;
						} else {
							// Alpha "over" compositing, e.g. 128 over 128 gives 128+128-64 = 192.
							oAlpha = alphaByte+existingAlpha - (alphaByte*existingAlpha)/255;
						}
						argbData[deltaX] = (oAlpha<<24)|(strokeColor);
					}

				}
			}
			
			alphaCounter++;
			alphaDataIndex++;
		}
		if (m_kerningOnDevice) { 
			int delta = 0;
			{
				int fontHeight = m_font.getHeight();
				// 999 marks a row with no ink.
				int min = 999; 
				int i = fontHeight;
				int []m_kerningIndexStart = m_font.m_kerningIndexStart;
				int []m_kerningIndexEnd = m_font.m_kerningIndexEnd;
				int []m_kerningIndexPrevChar = m_font.m_kerningIndexPrevChar; 
				
				for (int i1=0;i1<fontHeight;i1++) {
					// Gap between this glyph's left ink and the previous glyph's right ink in that
					// row. The smallest gap is how far the glyph can move left.
					int side = (m_kerningIndexStart[i1] + m_kerningIndexPrevChar[i1]);
					if (side < min) {
						min = side; 
						i = i1;
					}
				}
				// All rows empty means no shift.
				if (i >= fontHeight) {
					min = 0; 
				}
				delta = min;
				if (isStroke) {
					return delta;
				}
				// This glyph's right gaps become the previous ones for the next glyph, and the row
				// trackers are reset.
				for (int q1=0;q1<fontHeight;q1++) {
					m_kerningIndexPrevChar[q1] =m_kerningIndexEnd[q1]; 
					m_kerningIndexStart[q1] = 999; 
					m_kerningIndexEnd[q1] = 999; 
				}	
			}	
			return delta;
		} else {
			return 0;
		}
	}
	
	/**
	 * Loads the whole strip of m_alphaFileSize bytes and adds it to the memory count. It returns
	 * null and clears m_alphaIsValid when the resource is missing or shorter than expected.
	 */
	private byte[] readAlphaData(){
		byte []strip = null;
		try {
			String resourceName = m_rangeName +".alpha";
			InputStream fileInputStream = (TMFont.m_resource.getFile(resourceName));
			if(fileInputStream == null){
				m_alphaIsValid = false;
				TMFont.LOG(false,"Font range "+resourceName +" not found in " + "/fonts/");
				m_alphaIsValid = false;
				return strip;
			}

			DataInputStream disAlpha = new DataInputStream(fileInputStream);
			// Reading Alpha
			strip = new byte[m_alphaFileSize];		
			m_TimeReading = System.currentTimeMillis();
			try {
				disAlpha.readFully(strip,0,m_alphaFileSize);
			} finally {
				disAlpha.close();
			}
			m_TimeReading = System.currentTimeMillis()-m_TimeReading;
			
			m_sCurrentUsingMemory += strip.length;
			if(m_sPickUsingMemory < m_sCurrentUsingMemory)
				m_sPickUsingMemory = m_sCurrentUsingMemory;
			m_sAlphaLoads++;
			TMFont.LOG(false,"Load "+resourceName +" ms=" + m_TimeReading);
			m_alphaIsValid = true;
		} catch (IOException ex) {
			TMFont.LOG(false,"Font range "+m_rangeName+".alpha not found in " + "/fonts/");
			m_alphaIsValid = false;
			strip = null;
		}
		return strip;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Dropping Policy
	///////////////////////////////////////////////////////////////////////////////////////////////////
	public void dropUnnessecaryAlphaByRequest() {
		if(m_datIsValid){
			// Fixed at 3, so only dropBySizeOfMemory runs.
			int droppingPolicy = 3;
			switch (droppingPolicy) {
			case 0: dropAllRangeseExceptMyFont(this); break;
			case 1: dropExceptLastUsingRanges(this); break;
			case 2: dropBeyondTime(this); break;
			case 3: dropBySizeOfMemory(this); break;
			default: TMFont.LOG(false,"No familiar dropping policy");
			}
		}
	}

	public static void dropBeyondTime(FontRange current){
		// Drops strips unused for more than 100 ms.
		long removeBefore = System.currentTimeMillis()-100;
		FontRange runner = m_sHeadRanges;
		while(runner != null){
			if(runner.m_msLastUsedTime < removeBefore){
				if(runner.m_fFontStripAlpha != null){
					System.out.println("Dropping font range "+runner.m_rangeName+".alpha");
					m_sCurrentUsingMemory -= runner.m_fFontStripAlpha.length;
					runner.m_fFontStripAlpha = null;
				}
			}
			runner = runner.m_nextRange; 
		}
	}

	public static void dropAllRangeseExceptMyFont(FontRange current){
		m_sLastUsedFont = current.m_font;
		FontRange runner = m_sHeadRanges;
		while(runner != null){
			if (runner.m_font != m_sLastUsedFont) {
				if(runner.m_fFontStripAlpha != null){
					m_sCurrentUsingMemory -= runner.m_fFontStripAlpha.length;
					runner.m_fFontStripAlpha = null;
				}
			}
			runner = runner.m_nextRange; 
		}
	}
	
	private static void dropExceptLastUsingRanges(FontRange current){
		if(current.m_fFontStripAlpha == null){
			FontRange runner = m_sHeadRanges;
			FontRange oldestItem  = null;
			long oldestTime = System.currentTimeMillis();
			int nLoaded =0;
			while(true){
				// Search for minimum
				while(runner != null){
					if(runner.m_fFontStripAlpha != null ){
						nLoaded++;	
						if(oldestTime >= runner.m_msLastUsedTime){
							oldestTime = runner.m_msLastUsedTime;
							oldestItem = runner;
						}
					}
					runner = runner.m_nextRange; 
				}
				
				// Drops the oldest strip until fewer than 3 are loaded.
				if(nLoaded >=  3  && oldestItem!=null && oldestItem.m_fFontStripAlpha != null){
					TMFont.LOG(false,"Dropping font range "+oldestItem.m_rangeName+".alpha");
					
					m_sCurrentUsingMemory -=   oldestItem.m_fFontStripAlpha.length;
					oldestItem.m_fFontStripAlpha = null;
					nLoaded--;
				}
				if(nLoaded < 3){
					return;
				}
				
				oldestItem = null;
				nLoaded = 0;
				runner = m_sHeadRanges;
				oldestTime = System.currentTimeMillis();
			}
		}
	}
	
	
	
	private static void dropBySizeOfMemory(FontRange current){
		// Example: 90000 in use plus a 15000-byte file reaches 100000, so least-recently-used
		// strips are dropped. This goes on until the total fits or a pass finds nothing loaded.
		if(m_sCurrentUsingMemory + current.m_alphaFileSize >=  MAX_SIZE_OF_MEMORY_ALPHA){
			// nothing to make room for when the alpha of this range is already loaded
			if(current.m_fFontStripAlpha!=null){
				return;
			}
			
			FontRange runner = m_sHeadRanges;
			// Search for minimum
			FontRange oldestItem  = null;
			long oldestTime = System.currentTimeMillis();
			boolean bHaveSomebodyToDrop  = false;
			do {
				bHaveSomebodyToDrop  = false;
				while(runner != null){
					if(runner.m_fFontStripAlpha != null ){
						// On equal times the later range in the list is picked.
						if(oldestTime >= runner.m_msLastUsedTime){
							oldestTime = runner.m_msLastUsedTime;
							oldestItem = runner;
							bHaveSomebodyToDrop  = true;
						}
					}
					runner = runner.m_nextRange; 
				}
				
				if(oldestItem!=null && oldestItem.m_fFontStripAlpha!=null){
					TMFont.LOG(false,"Dropping font range "+oldestItem.m_rangeName+".alpha");
					
					m_sCurrentUsingMemory -=   oldestItem.m_fFontStripAlpha.length;
					oldestItem.m_fFontStripAlpha = null;
				}
				
				oldestItem = null;
				runner = m_sHeadRanges;
				// Search for minimum
				oldestTime = System.currentTimeMillis();
			} while( bHaveSomebodyToDrop && (m_sCurrentUsingMemory + current.m_alphaFileSize) > MAX_SIZE_OF_MEMORY_ALPHA );
		}
	}
	//========================================  D E B U G    zone  ===========================================
	
	
	@Override
	public String toString() {
		return "rangeName: "+m_rangeName+"\n"+
		"datIsValid: "+m_datIsValid+"\n"+
		"startRange: "+m_startRange+"\n"+
		"endRange: "+m_endRange;
	}
}
