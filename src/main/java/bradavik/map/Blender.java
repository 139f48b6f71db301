/*
 * Software rasteriser for map drawing that paints polygon fills, anti-aliased edges, short lines
 * and bitmap icons into one packed int raster. Each pixel keeps RGB in its low 24 bits and may
 * carry flag bits 0x1000000, 0x2000000 and 0x4000000, which later blends test through m_fillCheck,
 * m_borderCheck and m_hideCheck. resetRaster must run first to allocate the raster and set the
 * clip bounds, and a clearRaster call then paints the background and chooses the gamma direction.
 * setPolyColors or setStrokeColors then loads the colours and check masks that doFill, doBlendX,
 * doBlendY and doHzLine read, and the gamma table built in the constructor shapes every edge
 * weight.
 */
package bradavik.map;

final class Blender {

	/**
	 * Holds 64 copies of the fill colour so doFill can block-copy long runs; the dithered
	 * clearRaster reuses entries 0 to 3 as its palette, so a colour setter must run after that
	 * clear and before doFill.
	 */
	private final int[] m_filler = new int[64];

	private int[] m_pRaster;
	private int m_fillColor;
	private int m_fillAlpha;
	private int m_patternColor;
	private boolean m_haveBorder;
	private boolean m_withBackground;

	private int m_borderColor;
	private int m_borderCheck;
	private int m_fillCheck;
	private int m_hideCheck;

	int m_rasBgColor;

	int m_lClip;
	int m_rClip;
	int m_tClip;
	int m_bClip;
	int m_width;
	int m_height;
	
	private final short[] m_gamma = new short[256+1];
	private boolean m_gammaCorrectBright = true;

	/**
	 * Builds a two-segment linear curve: inputs 0..131 rise steeply to 0..192 and inputs 132..255
	 * rise slowly to 192..253, for example v=131 gives 25217/131 = 192 and v=255 gives 7376/120 +
	 * 192 = 253.
	 */
	Blender() {
		int V;
		for(int v = 0; v < 256; v++) {
			if(v <= 131) {
				V = (v*192+65)/131;
			} else {
				V = (v-131)*59+60;
				V /= 120;
				V += 192;
			}
			m_gamma[v] = (short)V;
		}
	}
	
	/**
	 * Clip bounds are exclusive here, so only columns lClip+1..rClip-1 of rows strictly between
	 * tClip and bClip are written.
	 */
	final void doFill(int yy, int x1, int x2) {
		if(x1 <= m_lClip)
			x1 = m_lClip + 1;
		if(x2 >= m_rClip)
			x2 = m_rClip - 1;

		if(x2 < x1)
			return;

		if(yy <= m_tClip || yy >= m_bClip)
			return;

		int ri = m_width*yy + x1;
		int count = x2 - x1 + 1;

		// Blends the fill over the existing pixel at m_fillAlpha/256 and tags it with 0x4000000;
		// with alpha 128, a red channel of 200 under a black fill becomes (200*127)>>8 = 99.
		if(m_fillAlpha > 0) {
			int al255 = 255 - m_fillAlpha;
			int R = (m_fillColor >> 16) & 0xFF;
			int G = (m_fillColor >> 8) & 0xFF;
			int B = (m_fillColor) & 0xFF;
			int mask = 0x4000000;
			while (count-- > 0) {
				int rasPix = m_pRaster[ri];
				int r = ( ((rasPix >> 16) & 0xFF) * al255 + m_fillAlpha * R ) >> 8;
				int g = ( ((rasPix >> 8) & 0xFF) * al255 + m_fillAlpha * G ) >> 8;
				int b = ( ((rasPix) & 0xFF) * al255 + m_fillAlpha * B ) >> 8;
				m_pRaster[ri++] = r << 16 | mask | g << 8 | b;
			}
		} else {
			// Runs under four pixels are written directly; longer ones are copied from m_filler in
			// chunks of at most 64.
			if (count < 4) {
				while(count-- > 0)
					m_pRaster[ri++] = m_fillColor;
			} else {
				while (count > 0) {
					int l;
					if(count > m_filler.length)
						l = m_filler.length;
					else
						l = count;
					System.arraycopy(m_filler, 0, m_pRaster,ri, l);
					ri+=l;
					count -= l;
				}
			}
		}

		// 0xFF00FF means "no pattern"
		if(x2 - x1 + 1 > 2 && m_patternColor != 0xFF00FF) {
			// Stipples every fourth pixel from x1+2, shifted by yy%3 per row, up to x2; for yy=4,
			// x1=10 and x2=20 that is columns 13 and 17.
			int ri1 = m_width*yy + x1 + 2;
			int limit = ri1 + (x2 - x1 + 1) - 2;
			int pp = yy % 3;
			for(ri1 += pp; ri1 < limit; ri1 += 4)
				m_pRaster[ri1] = m_patternColor;
		}
	}

	final int leftClip() {
		return m_lClip;
	}

	final int rightClip() {
		return m_rClip;
	}

	final int topClip() {
		return m_tClip;
	}

	final int bottomClip() {
		return m_bClip;
	}

	/**
	 * Anti-aliases a run of edge pixels from x1 toward x2, excluding x2, blending each pixel of
	 * row yy toward the fill colour and its neighbour in the adjacent row toward color0 with the
	 * opposite weight. No clipping is done here, so both rows and the whole run must lie inside
	 * the raster.
	 */
	final void doBlendX(int yy, int x1, int x2, int alpha, int alphaStep, int blendCode) {
		int blend = m_fillColor;
		int color0 = m_haveBorder ? m_borderColor : m_fillColor;
		int fillCheck, borderCheck, fillMask, borderMask;
		if((blendCode & 0x100) == 0) {
			fillCheck = m_fillCheck;
			borderCheck = m_borderCheck;
			fillMask = 0x6000000;
			borderMask = 0x1000000;
		} else {
			borderCheck = m_hideCheck;
			fillCheck = borderCheck;
			fillMask = 0x2000000;
			borderMask = 0;
		}

		int count, inc, ri0;

		if (x2 > x1) {
			count = x2 - x1;
			inc = 1;
			// The start sits one step before x1 because the loop advances the index before using
			// it.
			ri0 = m_width * yy + x1 - inc;
		} else {
			count = x1 - x2;
			inc = -1;
			ri0 = m_width * yy + x1 - inc;
		}

		int ri1;
		// Blend class 16 puts the neighbour in the row above; any other class uses the row below.
		if ((blendCode & 0xF0) == 16)
			ri1 = ri0 - m_width;
		else
			ri1 = ri0 + m_width;

		boolean gammaCorrect = m_gammaCorrectBright;
		// Pre-subtracting the step makes the first pixel use alpha itself.
		alpha -= alphaStep;
		while(count-- > 0) {
			alpha += alphaStep;
			ri0 += inc;
			ri1 += inc;
			int rasPix = m_pRaster[ri0];
			int color;
			// In poly mode every check mask is zero, so color0 is always chosen; in stroke mode a
			// pixel already flagged keeps its own colour, and with hide bit 0x100 set it is
			// skipped along with its neighbour.
			if((rasPix & fillCheck) == 0) {
				color = color0;
			} else {
				if((blendCode & 0x100) != 0)
					continue;
				color = rasPix;
			}
			
			// The clamped value stays in alpha, so the next step starts from 8 or 247.
			if(alpha > 247)
				alpha  = 247;
			else if(alpha < 8)
				alpha = 8;
			
			int al255, R, G, B, i;
			// With alpha 128 and bright correction, the pixel weight is 255 - m_gamma[127] = 69
			// and the neighbour weight is m_gamma[128] = 188.
			if(gammaCorrect) {
				i = 255 - m_gamma[255-alpha];
			} else {
				i = m_gamma[alpha];
			}
			al255 = 255 - i;
			R = ( ((color >> 16)&0xFF) * i + ((blend >> 16)&0xFF) * al255 ) >> 8;
			G = ( ((color >> 8)&0xFF) * i + ((blend >> 8)&0xFF) * al255 ) >> 8;
			B = ( ((color)&0xFF) * i + ((blend)&0xFF) * al255 ) >> 8;
			m_pRaster[ri0] = R<<16 | fillMask | G<<8 | B;

			rasPix = m_pRaster[ri1];
			if((rasPix & borderCheck) == 0) {
				if(gammaCorrect) {
					i = m_gamma[alpha];
				} else {
					i = 255 - m_gamma[255-alpha];
				}
				al255 = 255 - i;
				R = ( ((rasPix >> 16)&0xFF) * i + ((color0 >> 16)&0xFF) * al255 ) >> 8;
				G = ( ((rasPix >> 8)&0xFF) * i + ((color0 >> 8)&0xFF) * al255 ) >> 8;
				B = ( ((rasPix)&0xFF) * i + ((color0)&0xFF) * al255 ) >> 8;
				m_pRaster[ri1] = R<<16 | borderMask | G<<8 | B;
			}
		}
	}

	/**
	 * Blends the left end x1 (code1) and then the right end x2 (code2) of a span, each at the
	 * single alpha held in bits 16 to 23 of its code, with a class of 128 putting the neighbour on
	 * the right and any other nonzero class on the left.
	 */
	final void doBlendY(int yy, int x1, int code1, int x2, int code2) {
		int rClip = m_rClip - 1;
		int lClip = m_lClip + 1;
		int blend = m_fillColor;
		int color0 = m_haveBorder ? m_borderColor : m_fillColor;

		for(int i1 = 1; i1 >= 0; i1--) {
			boolean skipSecond = false;
			int code, xx;

			if (i1 == 0) {
				code = code2;
				if ((xx = x2) >= rClip)
					skipSecond = true;
			} else {
				code = code1;
				if ((xx = x1) <= lClip)
					skipSecond = true;
			}
			
			int blendCode = code & 0xF0;
			// A zero blend class means this end has no edge to smooth.
			if(blendCode == 0)
				continue;
			
			int rasCheck, rasMask;
			if((code & 0x100) == 0) {
				rasCheck = m_fillCheck;
				rasMask = 0x6000000;
			} else {
				rasCheck = m_hideCheck;
				rasMask = 0x2000000;
			}

			int ri0 = m_width * yy + xx;
			int rasPix0 = m_pRaster[ri0];
			int color;
			if((rasPix0 & rasCheck) == 0) {
				color = color0;
			} else {
				if((code & 0x100) != 0)
					continue;
				color = rasPix0;
			}

			int A0 = (code>>16) & 0xFF;
			int ri1 = ri0 + (blendCode == 128 ? 1 : -1);

			int alpha;
			// For A0=155 bright correction gives 255 - m_gamma[100] = 108; otherwise m_gamma[155]
			// = 204 is averaged with A0 to give 179.
			if(m_gammaCorrectBright)
				alpha = 255 - m_gamma[255-A0];
			else {
				alpha = m_gamma[A0];
				alpha = (alpha + A0)>>1;
			}

			int al255, R, G, B;
			al255 = 255 - alpha;
			R = ( ((color >> 16)&0xFF) * alpha + ((blend >> 16)&0xFF) * al255 ) >> 8;
			G = ( ((color >> 8)&0xFF) * alpha + ((blend >> 8)&0xFF) * al255 ) >> 8;
			B = ( ((color)&0xFF) * alpha + ((blend)&0xFF) * al255 ) >> 8;
			rasPix0 = R<<16 | G<<8 | B;
			m_pRaster[ri0] = rasMask | rasPix0;

			// An end within one column of its clip edge gets no neighbour blend, keeping the write
			// off the clip column.
			if(skipSecond)
				continue;

			if((code & 0x100) == 0) {
				rasCheck = m_borderCheck;
				rasMask = 0x1000000;
			} else {
				rasCheck = m_hideCheck;
				rasMask = 0;
			}

			int rasPix1 = m_pRaster[ri1];
			int al, R1, G1, B1;
			if((rasPix1 & rasCheck) == 0) {
				int color1 = rasPix1;
				if(m_gammaCorrectBright)
					al = (m_gamma[A0] + A0) >> 1;
				else
					al = 255- m_gamma[255-A0];
				al255 = 255 - al;
				R1 = ( ((color1 >> 16)&0xFF) * al + ((color0 >> 16)&0xFF) * al255 ) >> 8;
				G1 = ( ((color1 >> 8)&0xFF) * al + ((color0 >> 8)&0xFF) * al255 ) >> 8;
				B1 = ( ((color1)&0xFF) * al + ((color0)&0xFF) * al255 ) >> 8;

				rasPix1 = R1<<16 | G1<<8 | B1;
				m_pRaster[ri1] = rasMask | rasPix1;
			}
		}
	}

	/**
	 * Blends one row of pixels from x1 to x2 toward color0 at strength A0; a single-pixel span and
	 * rows touching the clip band are skipped.
	 */
	final void doHzLine(int yy, int x1, int x2, int A0, int blendCode) {
		if(yy - 1 <= m_tClip || yy + 1 >= m_bClip)
			return;

		if(x1 <= m_lClip)
			x1 = m_lClip + 1;
		if(x2 >= m_rClip)
			x2 = m_rClip - 1;
		if(x2 <= x1)
			return;

		int color0 = m_haveBorder ? m_borderColor : m_fillColor;
		int ri = m_width * yy + x1;
		int rasCheck, rasMask;
		if((blendCode & 0x100) == 0) {
			rasCheck = m_fillCheck | m_borderCheck;
			rasMask = 0x1000000;
		} else {
			rasCheck = m_hideCheck;
			rasMask = 0;
		}

		// Class 0 moves up a row only when the pixel at x1+1 carries 0x2000000, class 16 always
		// moves up, and other classes stay on row yy.
		switch (blendCode & 0x00F0) {
		case 0:
			if((m_pRaster[ri+1] & 0x2000000) != 0)
				ri -= m_width;
			break;
		case 16:
			ri -= m_width;
			break;
		}

		for(int xx = x1; xx <= x2; xx++) {
			int rasPix = m_pRaster[ri];
			if((rasPix & rasCheck) == 0) {
				int color1 = color0;
				int color2 = rasPix;
				int alpha;
				if(m_gammaCorrectBright) 
					alpha = 255 - m_gamma[255-A0];
				else
					alpha = m_gamma[A0];
				int al255 = 255 - alpha;
				int R = ( ((color1 >> 16)&0xFF) * alpha + ((color2 >> 16)&0xFF) * al255 ) >> 8;
				int G = ( ((color1 >> 8)&0xFF) * alpha + ((color2 >> 8)&0xFF) * al255 ) >> 8;
				int B = ( ((color1)&0xFF) * alpha + ((color2)&0xFF) * al255 ) >> 8;
				m_pRaster[ri] = R<<16 | rasMask | G<<8 | B;
			}
			ri++;
		}
	}

	/**
	 * Centres the icon on its pixel position: width 9 at x=100 gives columns 97 to 105. Left and
	 * top bounds are inclusive here, unlike doFill.
	 */
	final void drawPoi(MapPoi poi) {
		int x1 = poi.m_xPix - (poi.m_wPix>>1) + 1;
		int x2 = x1 + poi.m_wPix;
		int y1 = poi.m_yPix - (poi.m_hPix>>1) + 1;
		int y2 = y1 + poi.m_hPix;
		int width, height, xx, yy;
		xx = yy = 0;

		if(x1 < m_lClip) {
			xx += m_lClip - x1;
			x1 = m_lClip;
		}
		if(x2 > m_rClip)
			x2 = m_rClip;
		if(y1 < m_tClip) {
			yy += m_tClip - y1;
			y1 = m_tClip;
		}
		if(y2 > m_bClip)
			y2 = m_bClip;

		width = x2 - x1;
		height = y2 - y1;
		if(width <= 0 || height <= 0)
			return;

		// Clipping on the left or top advances the source start by the clipped rows and columns.
		int iSrc = poi.m_wPix*yy + xx;
		int iDst =  m_width*y1 + x1;
		for(; 0 < height--; iSrc += poi.m_wPix, iDst += m_width) {
			xx = iSrc;
			yy = iDst;
			for(int ww = width; ww > 0; ww--, xx++, yy++) {
				int spx = poi.m_bitmap[xx];
				int sa = (spx >> 24) & 0xFF;
				// The top byte is the icon alpha: 0 leaves the pixel, 255 overwrites it with the
				// flags cleared, and other values blend with no flag.
				if(sa <= 0)
					continue;
				if(sa >= 255)
					m_pRaster[yy] = spx & 0xFFFFFF;
				else {
					rgbBlend(yy, sa, spx, 0);
				}
			}
		}
	}

	/**
	 * Weights are divided by 256, so alpha 128 of a 255 channel over 0 gives 127.
	 */
	private final void rgbBlend(int ri, int alpha, int color, int rasMask) {
		int dpx = m_pRaster[ri];
		int a1 = 255 - alpha;
		int dr = (dpx>>16) & 0xFF;
		int dg = (dpx>>8) & 0xFF;
		int db = dpx & 0xFF;
		int r = ( ((color >> 16)&0xFF) * alpha + dr * a1 ) >> 8;
		int g = ( ((color >> 8)&0xFF) * alpha + dg * a1 ) >> 8;
		int b = ( ((color)&0xFF) * alpha + db * a1 ) >> 8;
		m_pRaster[ri] = r<<16 | rasMask | g<<8 | b;
	}

	/**
	 * Strips the top byte of each colour, treats border 0xFF00FF as no border, and zeroes every
	 * check so all blends overwrite regardless of flags.
	 */
	final void setPolyColors(int fillColor, int borderColor, int alpha) {
		m_patternColor = 0xFF00FF;

		m_fillColor = fillColor & 0xFFFFFF;

		if(borderColor == 0xFF00FF)
			m_haveBorder = false;
		else {
			m_haveBorder = true;
			m_borderColor = borderColor & 0xFFFFFF;
		}
		m_fillAlpha = alpha;

		for(int i1 = 0; i1 < m_filler.length; i1++)
			m_filler[i1] = m_fillColor;

		checkBorder(false, false);
	}

	final void setStrokeColors(int fillColor, int borderColor) {
		m_patternColor = 0xFF00FF;
		// Tagging the fill with 0x4000000 makes each doFill write mark its pixels for the stroke
		// checks set below.
		m_fillColor = (fillColor & 0xFFFFFF) | 0x4000000;

		if(borderColor == 0xFF00FF)
			m_haveBorder = false;
		else {
			m_haveBorder = true;
			m_borderColor = borderColor & 0xFFFFFF;
		}
		m_fillAlpha = 0;
		for(int i1 = 0; i1 < m_filler.length; i1++)
			m_filler[i1] = m_fillColor;
		checkBorder(true, true);
	}

	/**
	 * Only a stroke with set=true gives nonzero masks: fill and border test 0x4000000 and hide
	 * tests all three flag bits.
	 */
	final void checkBorder(boolean isStroke, boolean set) {
		if(isStroke) {
			if(set) {
				m_fillCheck = 0x4000000;
				m_borderCheck = 0x4000000;
				m_hideCheck = 0x7000000;
			} else {
				m_fillCheck = 0;
				m_borderCheck = 0;
				m_hideCheck = 0;
			}
		} else {
			m_fillCheck = 0;
			m_borderCheck = 0;
			m_hideCheck = 0;
		}
	}

	/**
	 * The clip values are the last row and column indices, which doFill, doBlendY and doHzLine
	 * treat as exclusive.
	 */
	final void resetRaster(int width, int height, boolean withBackground) {
		m_pRaster = null;
		m_pRaster = new int[width * height];
		m_height = height;
		m_width = width;
		m_lClip = 0;
		m_rClip = width - 1;
		m_tClip = 0;
		m_bClip = height - 1;
		m_withBackground = withBackground;
	}

	final void dispose() {
		m_pRaster = null;
		m_rClip = m_width = m_bClip = m_height =  0;
	}

	/**
	 * Returns the live array, so callers see later drawing.
	 */
	final int[] getRaster() {
		return m_pRaster;
	}

	/**
	 * Fills a quarter of row 0 and doubles it twice, then copies rows and doubles whole blocks;
	 * width 10 gives columns 0 to 1, then 0 to 3, then 0 to 7, with 8 and 9 written directly.
	 */
	public final void clearRaster(int bgColor) {
		m_rasBgColor = bgColor;

		int qtr = m_width >> 2;

		int i1;
		for(i1 = 0; i1 < qtr; i1++)
			m_pRaster[i1] = m_rasBgColor;

		System.arraycopy(m_pRaster,0, m_pRaster,qtr, qtr);

		qtr <<= 1;
		System.arraycopy(m_pRaster,0, m_pRaster,qtr, qtr);

		/* fill the rest of the first row */
		int write = qtr << 1;
		while(write < m_width) {
			m_pRaster[write++] = m_rasBgColor;
		}

		/* copy the first row down to fill a quarter of the rows */
		i1 = m_height >> 2;
		// Afterwards write covers height/4 full rows, which two doublings grow to four times that.
		for( ; i1 > 1; i1--) {
			System.arraycopy(m_pRaster,0, m_pRaster,write, m_width);
			write += m_width;
		}

		/* double the filled block twice */
		System.arraycopy(m_pRaster,0, m_pRaster,write, write);

		qtr = write << 1;
		System.arraycopy(m_pRaster,0, m_pRaster,qtr, qtr);

		qtr <<= 1;

		/* fill whatever remains at the end */
		int lastPix = m_width * m_height;
		// The at most three leftover rows are copied from the already filled start.
		qtr = lastPix - qtr;
		if(qtr > 0)
			System.arraycopy(m_pRaster,0, m_pRaster,lastPix - qtr, qtr);
	}

	/**
	 * Records the gamma direction for later blends, then dithers only when the dither colour is
	 * not 0xFF00FF, differs from the background and the raster was reset with a background.
	 */
	final void clearRaster(int bgColor, int ditherColor, boolean gammaCorrectBright) {
		m_gammaCorrectBright = gammaCorrectBright;

		boolean dither = (ditherColor != 0xFF00FF) && (ditherColor != bgColor);
		if(!dither || !m_withBackground) {
			clearRaster(bgColor);
			return;
		}

		m_rasBgColor = bgColor;
		m_filler[0] = bgColor;

		int RR = (bgColor >> 16)&0xFF;
		int GG = (bgColor >> 8)&0xFF;
		int BB = (bgColor >> 0)&0xFF;

		int rr = (ditherColor >> 16)&0xFF;
		int gg = (ditherColor >> 8)&0xFF;
		int bb = (ditherColor >> 0)&0xFF;

		int a1 = 239;
		int a2 = 16;
		// Each entry mixes in a little dither colour, with weights summing to 255 as in 239 plus
		// 16.
		m_filler[1] = (a1*RR + a2*rr) >> 8 << 16 | (a1*GG + a2*gg) >> 8 << 8 | (a1*BB + a2*bb) >> 8;

		a1 = 247;
		a2 = 8;
		m_filler[2] = (a1*RR + a2*rr) >> 8 << 16 | (a1*GG + a2*gg) >> 8 << 8 | (a1*BB + a2*bb) >> 8;

		a1 = 237;
		a2 = 18;
		m_filler[3] = (a1*RR + a2*rr) >> 8 << 16 | (a1*GG + a2*gg) >> 8 << 8 | (a1*BB + a2*bb) >> 8;

		int start, end, z, j1;
		start = 0;
		end = m_width;
		// Row j, column c gets palette entry (j+c)%4, giving a diagonal pattern over four rows.
		for(j1 = 0; j1 < 4; j1++) {
			z = j1;
			for (int i1 = start; i1 < end; i1++, z++)
				m_pRaster[i1] = m_filler[z % 4];

			start = end;
			end += m_width;
		}

		start = m_width << 2;
		end = m_height >> 2;
		int count = m_width << 2;

		// Copies the four-row tile down height/4 - 1 times.
		while (--end > 0) {
			System.arraycopy(m_pRaster, 0, m_pRaster, start, count);
			start += count;
		}

		// Leftover rows copy rows 0 onward, which keeps the diagonal phase because the tiled rows
		// are a multiple of four.
		end = m_height - ((m_height >> 2) << 2);

		for(j1 = 0; j1 < end; j1++) {
			int from = j1 * m_width;
			System.arraycopy(m_pRaster, from, m_pRaster, start, m_width);
			start += m_width;
		}
	}
}
