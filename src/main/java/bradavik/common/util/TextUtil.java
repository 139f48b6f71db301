package bradavik.common.util;

import com.sun.lwuit.Font;
import com.sun.lwuit.bidi.BidiAlgorithm;

/**
* TextUtil
*
* <p>Transformations for strings</p>
*/
public class TextUtil {

	/**
	* Ellipsis
	*/
	public final static char[] ELLIPSIS = {'.', '.', '.'};

	private static boolean m_doBidi = false;

	/**
	* Split text into lines of defined width.
	* 
	* When we visit a char we need to calculate the collective width of the
	* text up to that char of the current line and see if this fits the
	* width. If not, then the last full word has to be placed in a new line
	* until the last line is encountered. In that case, the current char is
	* placed on the line and the decision of where to break this line now has
	* to be made by analyzing the width of sub-peels of the last word, until
	* a peel of the word fits on the last line.
	*
	* @param lines
	*            - the object which will hold the split text
	* @param font
	*            - the font of the text; if this is null, this will return
	*            immediately and no splitting will take place
	* @param delimiters
	*            - the default delimiters to use for splitting
	* @param lineDelims
	*            - additional delimiters to use for splitting, if found the
	*            current line is closed
	* @param maxLines
	*            - the maximum number of allowed lines; if exceeded truncation
	*            may be in effect
	* @param maxWidth
	*            - the maximum allowed text width
	* @param addEllipsis
	*            - whether to add ellipsis on truncation or not
	*/
	public final static void doSplitText(Lines lines, Font font,
			char[] delimiters, char[] lineDelims, int maxLines, int maxWidth,
			boolean addEllipsis) {

		int j = 0, pos = 0, lineIdx = 0, ellipsisWidth = 0, wid = 0;
		int lineWidth = 0, lineToMrkr = -1, startOfLineIndex = 0, endOfLineIndex = 0,
				kernAdd,	charCnt;
		boolean doRichText = false, inRichTag = false, isBold = false;

		// Reset first, so an early return leaves a result with no lines.
		lines.m_lnCount = 0;
		lines.m_maxWidth = 0;
		lines.m_wasTruncated = false;

		if (!lines.haveContent() || font == null ||
			maxLines <= 0 || maxWidth <= 0) {

			return;
		}

		// rich text starts with a marker char
		doRichText = lines.m_buff[0] == '\ue000';
		if (doRichText) {
			font.charWidth('\ue001');
		}

		StringBuffer richValTag = new StringBuffer();
		int boldLn = -1, boldEndLn = -1;

		ellipsisWidth = font.charsWidth(ELLIPSIS, 0, ELLIPSIS.length);
		int hyphenWidth = font.charWidth('-');


		boolean hasFullWord = false;
		boolean forceNewLine = false;
		boolean includeDelimiter = false;

		final char[] textToSplit = lines.m_buff;

		// loop over all the characters to split
		for (; pos < textToSplit.length && lineIdx < maxLines; pos++) {

			if (lineIdx >= lines.m_len.length) {
				lines.ensureCapacity(maxLines);
			}

			// textToSplit is lines.m_buff itself, so tabs and the substitute char are rewritten in
			// the caller's buffer.
			if (textToSplit[pos] == '\t') {
				textToSplit[pos] = ' ';
			}

			if (doRichText) {
				if (inRichTag && textToSplit[pos] != '<' && textToSplit[pos] != '>') {
					richValTag.append(textToSplit[pos]);
				}
				else if (textToSplit[pos] == '<') {
					inRichTag = true;
					richValTag.delete(0, richValTag.length());
				}
				else if (textToSplit[pos] == '>') {
					inRichTag = false;
					String val = richValTag.toString();
					if (val.equals("b")) {
						boldLn = lineIdx;
						boldEndLn = -1;
					} else {
						if (val.equals("/b")) {
							boldEndLn = lineIdx;
						}
					}
				}

				// mark lines following the one where bold started, up to the line where it ended
				if (boldLn > -1 && boldLn < lineIdx && (boldEndLn == -1 || boldEndLn == lineIdx)) {
					if (lineToMrkr != lineIdx) {
						lineToMrkr = lineIdx;
					}
				}
			}

			// find space delimiters
			if (textToSplit[pos] == ' ' && !inRichTag) {
				// The space itself belongs to neither line, because the next line starts at
				// endOfLineIndex + 2.
				endOfLineIndex = pos-1;
				hasFullWord = true;
				includeDelimiter = false;
			}


			int i = 0;
			// find line delimiters
			while (i < lineDelims.length && !inRichTag) {

				// a delimiter has been found
				if (textToSplit[pos] == lineDelims[i]) {

					endOfLineIndex = pos - 1;
					hasFullWord = true;
					forceNewLine = true;

					includeDelimiter = false;

					break; // while
				// no delimiter was found yet, so check other candidates
				} else {
					i++;
				}

			} // while (i < lineDelims.length)


			// replace the substitute control char with a space
			if (textToSplit[pos] == '\u001a') {
				// Done after the delimiter checks, so this char never marks a break but is
				// measured as a space.
				textToSplit[pos] = ' ';
			}

			// if we're not on a newline now, let's check if the current position
			// will make the current line exceed the maximum width
			if (!forceNewLine) {
				if (doRichText) {
					if (lineToMrkr == lineIdx) {
						font.charWidth('\ue003');
						isBold = true;
					} else if (isBold) {
						font.charWidth('\ue004');
						isBold = false;
					}

					// Rich text measures the whole line again for each char; plain text adds one
					// char and its kerning to the running width.
					lineWidth = font.charsWidth(textToSplit, startOfLineIndex, pos - startOfLineIndex + 1);
				} else {
					kernAdd = 0;
					// compare character pairs within a line to apply the proper kerning
					if (pos + 1 < textToSplit.length) {
						// the pair order is reversed for this char class
						if (BidiAlgorithm.getCharAline(textToSplit[pos]) == 3) {
							kernAdd = font.getKerning(textToSplit[pos + 1], textToSplit[pos]);
						} else {
							kernAdd = font.getKerning(textToSplit[pos], textToSplit[pos + 1]);
						}
					}
					lineWidth += font.charsWidth(textToSplit, pos, 1) + kernAdd;
				}
			}

			// we have a linesplit to handle
			if (lineWidth > maxWidth || forceNewLine) {

				// we are on the last line and need to handle truncation
				if (lineIdx == maxLines - 1) {

					// Truncation is reported only when chars remain after pos.
					if (pos < textToSplit.length - 1) {
						lines.m_wasTruncated = true;
					}

					// truncate using ellipsis
					if (addEllipsis) {
						boolean truncate = false;
						// step back until the line and the ellipsis fit
						do {
							// Backs pos off until the line up to pos plus the ellipsis fits; once
							// pos drops below startOfLineIndex - 1 the loop stops.
							int intDiff = pos - startOfLineIndex;
							if (intDiff < -1 || font.charsWidth(textToSplit, startOfLineIndex,
									intDiff + 1) <= maxWidth - ellipsisWidth) {
								truncate = true;
								break;
							}
						} while (--pos >= 0);
						if (truncate == false) {
							Logger.error("TextUtil: splitText failed for " + new String(lines.m_buff) + " with width of " + maxWidth);
							return;
						}
						charCnt = pos - startOfLineIndex + 1;

						// if finalized too early, add ellipsis
						if (lineWidth > maxWidth || lines.m_wasTruncated) {
							// Keeps the three dots inside the buffer. Example: length 10, pos 8:
							// 11 is clamped to 10, then 7, so dots go at 7, 8 and 9 and charCnt
							// runs to the buffer end.
							pos += ELLIPSIS.length; //skip over end chars
							while (pos > textToSplit.length) {
								pos--;
							}
							pos -= ELLIPSIS.length; //reset back so can delete/overwrite if necessary
							if (pos < 0) {
								Logger.error("TextUtil: splitText failed for " + new String(lines.m_buff) + " with width of " + maxWidth);
								return;
							}

							// overwrite the last characters with ellipsis
							for (j = 0; j < ELLIPSIS.length && pos < textToSplit.length; j++, pos++) {
								if (pos >= 0) {
									textToSplit[pos] = ELLIPSIS[j];
								}
							}
							charCnt = pos - startOfLineIndex;
						}

						lines.m_maxWidth = (short) maxWidth;
					} else {
						// ellipsis is not an option
						charCnt = textToSplit.length - startOfLineIndex;
					}

					if(!doRichText){
						BidiAlgorithm.swapBidiChars(textToSplit, startOfLineIndex, charCnt, -1);
					}
					wid = font.charsWidth(textToSplit,	startOfLineIndex, charCnt);
					lines.m_len[lineIdx] = (short) charCnt;
					lines.m_subLinesWidths[lineIdx] = (short) wid;

					lines.m_lnCount++;
					lineIdx++;

					// Leaves the char loop; lineIdx now equals maxLines, so the block after the
					// loop is skipped too.
					break;
				} //if (lineIdx == maxLines - 1)


				int charsFitOnWidth = 0;
				if (!hasFullWord) {

					// didn't find a word to wrap on and didn't find a line delimiter
					// so we must split the current word on line end
					boolean fits = false;
					do {
						// Steps back until the part before pos fits with room for a hyphen; the
						// char at pos opens the next line.
						charsFitOnWidth = pos - startOfLineIndex;
						if (charsFitOnWidth < 0 || font.charsWidth(textToSplit, startOfLineIndex,
								charsFitOnWidth) <= maxWidth - hyphenWidth) {
							fits = true;
							break;
						}
					} while (--pos >= 0);
					if (!fits) {
						Logger.error("TextUtil: splitText failed for " + new String(lines.m_buff) + " with width of " + maxWidth);
						return;
					}

					lines.m_maxWidth = (short) maxWidth;
					charsFitOnWidth = pos - startOfLineIndex;

					if (!doRichText){
						BidiAlgorithm.swapBidiChars(textToSplit, startOfLineIndex, charsFitOnWidth, -1);
					}
					
					// Line lengths share the short with flag bits 0x1000 (split inside a word) and
					// 0x2000 (delimiter left out), so a line must stay under 4096 chars to read
					// back cleanly.
					lines.m_len[lineIdx] = (short) charsFitOnWidth;
					lines.m_len[lineIdx] |= 0x1000;   // flag the length as ended by char limit
					lines.m_subLinesWidths[lineIdx] = (short) maxWidth;

					lines.m_lnCount++;

					// The new line starts at pos, so its width starts as that char plus its
					// kerning.
					lineWidth = font.charsWidth(textToSplit, pos, 1) +
									(pos + 1 < textToSplit.length ?
									font.getKerning(textToSplit[pos], textToSplit[pos + 1]) : 0);

					// start to iterate from current position
					startOfLineIndex = pos;
				}

				// found a word to wrap on
				else {
					// length of the current word
					int wordLength = endOfLineIndex - startOfLineIndex + 1;
					if (includeDelimiter) {
						lines.m_len[lineIdx] = (short) wordLength; // assume last word is whole
					} else {
						// flag the length as not including the delimiter
						lines.m_len[lineIdx] = (short) (wordLength|0x2000);
					}

					charsFitOnWidth = wordLength;
					
					if (!doRichText) {
						BidiAlgorithm.swapBidiChars(textToSplit, startOfLineIndex, charsFitOnWidth, -1);
					}
					lineWidth = font.charsWidth(textToSplit, startOfLineIndex, charsFitOnWidth);
					lines.m_subLinesWidths[lineIdx] = (short) lineWidth;

					lines.m_lnCount++;

					if (lineWidth > lines.m_maxWidth) {
						lines.m_maxWidth = (short) lineWidth;
					}

					// current position is after the end of a word
					if(includeDelimiter){
						// if the word delimiter is to be included in the current line
						// then  the new count is after a full word which is the same as the first 
						// index of the new line
						startOfLineIndex = endOfLineIndex + 1;
					} else {
						// otherwise we skip the delimiter when counting the first char
						// of the new line
						startOfLineIndex = endOfLineIndex + 2;
					}

					lineWidth = font.charsWidth(textToSplit, startOfLineIndex, pos - startOfLineIndex + 1) +
									((pos + 1 < textToSplit.length) ?
									font.getKerning(textToSplit[pos], textToSplit[pos + 1]) : 0);
				}

				lineIdx++;
				// On reaching the last allowed line, the ellipsis width is reserved in m_maxWidth
				// when the rest of the text would not fit.
				if (lineIdx == maxLines - 1) {

					int remaining = 0;

					remaining = font.charsWidth(textToSplit, startOfLineIndex, textToSplit.length - startOfLineIndex);
					// add ellipsis if we cannot fit the last part of the text on the screen
					if (remaining > maxWidth) {
						lineWidth += ellipsisWidth;
					}

					if (lineWidth > lines.m_maxWidth) {
						lines.m_maxWidth = (short) lineWidth;
					}

				} // if (lineIdx == maxLines - 1)
				hasFullWord = false;
				forceNewLine = false;
				includeDelimiter = false;
			} // if (lineWidth > maxWidth || forceNewLine)

			// Checked after the split logic, so a delimiter from this list only marks a break for
			// later chars, and unlike a space it stays at the end of the line it closes.
			for (int k = 0; k < delimiters.length && !inRichTag; k++) {

				if (textToSplit[pos] == delimiters[k]) {
					endOfLineIndex = pos;
					hasFullWord = true;
					includeDelimiter = true;
					break;
				}

			} // for (k < delimiters.length)
		}

		// Runs only when the text ran out before all lines were used; the rest of the buffer
		// becomes the last line.
		if (lineIdx < maxLines)
		{
			lines.ensureCapacity(lineIdx + 1);
			charCnt = lines.m_buff.length - startOfLineIndex;
			if (lineWidth > lines.m_maxWidth) {
				lines.m_maxWidth = (short) lineWidth;
			}
			if (!doRichText) {
				BidiAlgorithm.swapBidiChars(textToSplit, startOfLineIndex, charCnt, -1);
			}
			lineWidth = font.charsWidth(textToSplit, startOfLineIndex, charCnt);
			lines.m_len[lineIdx] = (short) charCnt;
			lines.m_subLinesWidths[lineIdx] = (short) lineWidth;
			lines.m_lnCount++;
		}

		if (doRichText) {
			font.charWidth('\ue002');
			if (isBold) {
				font.charWidth('\ue004');
				isBold = false;
			}
		}



	} // doSplitText


	/**
	* Parses an int from a plain number string; the whole part ends at '.' or ','
	* @param string char[] chunk of text
	* @param len short end offset of the number within the chunk of text
	* @param index int start offset within the chunk of text
	* @param decPlace int decimal point precision
	* @return int parsed number multiplied by 10 to the power of decPlace
	*/
	public static int parseValueAsInt(char[] string, short len, int index, int decPlace) {
		boolean neg = false;
		// len is an end offset, not a count. Example: "-12.5", index 0, len 5, decPlace 2: 12
		// becomes 1200, the fraction 5 is padded to 50, giving -1250.
		int i = index;
		int v = 0;


		//Look for negative character
		neg = (string[i] == '-');
		if (neg) {
			i++;
		}

		//Process the whole number part of the value
		//Convert the digit characters to an int value
		for (; (i < len) && string[i] != '.' && string[i] != ','; i++) {
			// Assumes digit chars; '0' is 48.
			v = (v * 10) + ((int)string[i] - 48);
		}

		//shift precision for fraction
		if ((v > 0) && (decPlace > 0)) {
			v = v * MathUtil.pow(10, decPlace);
		}

		//Process the fraction, padded to decPlace digits
		if (i < len) {
			int f = 0;
			int p = 0;
			i++;
			// Fraction digits past decPlace are dropped, not rounded; after a ',' the fraction is
			// ignored, so "12,5" with decPlace 2 gives 1200.
			if (string[i - 1] == '.') {
				while ((p < decPlace) && ((i < len) && (string[i] != ','))) {
					f = (f * 10) + ((int)string[i] - 48);
					i++;
					p++;
				}
				while ( p < decPlace ) {
					f *= 10;
					p++;
				}
				v += f;
			} //if(string[i-1] == '.')
		} //if (i < len)

		if (neg) {
			v = -v;
		}

		return v;
	}


	/**
	 * Reads an optional 2-byte big-endian extra length (only when is_complex), a 2-byte byte
	 * length, then that many bytes of 1- to 3-byte UTF-8 sequences. Returns null on a malformed or
	 * 4-byte sequence. The result is always chcount + extra chars long, with the trailing extra
	 * chars set to spaces; bytes 00 03 'a' 'b' 'c' with extra 2 give "abc  ".
	 */
	public static char[] getComplexUtf(byte[] utf, int uix, int extra, boolean is_complex) {

		int utflen, extra_len = 0;
		char[] temp;
		int c, char2, char3;
		int chcount = 0;
		int utfcount;
		int i1, i2;


		if (is_complex){
			extra_len = ((utf[uix++] & 0xff) << 8) + (utf[uix++] & 0xff);
		}

		utflen = ((utf[uix++] & 0xff) << 8) + (utf[uix++] & 0xff);

		// if there is an extra len specified than it is safe to make the return char array that size because it's going to be set by length

		if(extra_len < utflen) {
			extra_len = utflen;
		}


		chcount = 0;
		utfcount = 0;
		// Each char takes at least one byte, so utflen slots always hold the decoded text.
		temp = new char[extra_len + extra];

		while (utfcount < utflen) {
			c = utf[uix+utfcount] & 0xff;
			switch (c >> 4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
						 /* 0xxxxxxx*/
							utfcount++;
							temp[chcount++] = (char) c;
							break;
				case 12: case 13:
							 /* 110x xxxx   10xx xxxx*/
							utfcount += 2;
							// Equal is fine: the sequence then ends on the last byte.
							if (utfcount > utflen) return null;   // the '>' is correct

							char2 = ((int) utf[uix + utfcount - 1] & 0xff);
							if ((char2 & 0xC0) != 0x80) return null;
							temp[chcount++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
							break;
				case 14:
							/* 1110 xxxx  10xx xxxx  10xx xxxx*/
							utfcount += 3;
							if (utfcount > utflen) return null;   // the '>' is correct

							char2 = ((int) utf[uix + utfcount - 2] & 0xff);
							char3 = ((int) utf[uix + utfcount - 1] & 0xff);

							if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) return null;

							temp[chcount++] = (char)(((c & 0x0F) << 12) |
									 ((char2 & 0x3F) << 6) |
									 ((char3 & 0x3F) << 0));
							break;
				default:
							/* 10xx xxxx,  1111 xxxx  */
							return null;
			}
		}

		// The number of chars produced may be less than the allocated length,
		// so shrink the array if there is room
		if ((chcount + extra) < temp.length) {
			char[] ret = new char[chcount + extra];
			System.arraycopy(temp, 0, ret, 0, chcount);
			temp = ret;
		}

		i1 = chcount;
		i2 = temp.length;

		// pad the remaining chars with spaces
		while(i1<i2){
			temp[i1++] = ' ';
		}

		return temp;
	}


	/**
	 * Total bytes of a complex string: a basic length of 10 gives 14, both 2-byte prefixes plus
	 * the data; the complex length value is skipped, not read.
	 */
	public static int calcComplexUtfLen(byte[] utf, int uix) {
			// skip the complex length prefix and read the basic length
			uix = uix + 2;
			int utflen = ((utf[uix++] & 0xff) << 8) + (utf[uix++] & 0xff);
			// add the size of both length prefixes
			return utflen + 4;
	}

	/**
	 * Percent-encodes chars above 128, control chars below 32 and the listed reserved chars as two
	 * uppercase hex digits per byte, chars above 255 as their UTF-8 bytes, so a space (32) becomes
	 * "%20" and a new line (10) "%0A".
	 */
	public static String encodeURL (String url)
	{
		StringBuffer safeURL = new StringBuffer ();
		for (int i = 0; i < url.length (); i++) {
			char ch = url.charAt (i);
			if (ch > 255) {
				if (ch < 0x800) {
					appendEscaped (safeURL, 0xC0 | (ch >> 6));
				} else {
					appendEscaped (safeURL, 0xE0 | (ch >> 12));
					appendEscaped (safeURL, 0x80 | ((ch >> 6) & 0x3F));
				}
				appendEscaped (safeURL, 0x80 | (ch & 0x3F));
			} else if (isUnsafe (ch)) {
				appendEscaped (safeURL, ch);
			} else {
				safeURL.append (ch);
			}
		}

		return safeURL.toString ();
	}


	private static char toHex (int ch)
	{
		// Maps 0..15 to '0'..'9' and 'A'..'F'.
		return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
	}

	private static void appendEscaped (StringBuffer sb, int b)
	{
		sb.append ('%');
		sb.append (toHex (b / 16));
		sb.append (toHex (b % 16));
	}

	private static boolean isUnsafe (char ch)
	{
		if (ch > 128 || ch < 32) {
			return true;
		}
		return (" %$&+,/:;=?@<>#%".indexOf (ch) >= 0);
	}
}
