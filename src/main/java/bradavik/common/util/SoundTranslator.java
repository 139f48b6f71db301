package bradavik.common.util;

import java.util.Random;

/**
 * Looks up sound indices and sound file names from a loaded sound table.
 */
public class SoundTranslator {

	private static byte[] m_soundBin;
	private static int m_binIx;
	private static short[] m_freeSoundTable;
	private static short[] m_freeSoundCollectionsTable;
	private static short[] m_freeSoundTokensTable;
	private static int[] m_instructionsIndexTabel;
	private static short[] m_instructionsTabel;
	private static short[] m_instructionsCollectionTable;
	private static short[] m_instructionsTokensTable;
    private static final short[] NULL_SHORT = new short[0];
    private static final char[] NULL_CHAR = new char[0];
    private static short[] m_rnTabel  = NULL_SHORT;
    private static short[] m_srnValuesTable = NULL_SHORT;
    private static short[] m_srnIndicesTable = NULL_SHORT;

	private static short[] m_nameStart  = NULL_SHORT;
	private static short[] m_nameLen = NULL_SHORT;
	private static char[] m_soundNames  = NULL_CHAR;
	private static char[] m_workBuf = new char[128];
    private static char[] m_prefix = NULL_CHAR;
    private static char[] m_suffix = NULL_CHAR;
	private static int m_version;
    private static int m_silenceSoundIndex;
    private static int m_longSilenceSoundIndex;    
    public static String m_language = "";

   public static boolean m_useFullNumbersForRoadNames = true;
	
	private static Random random = new Random();
	
	/**
	 * Parses the whole sound table and replaces every lookup table. The header is a 4-byte
	 * big-endian version followed by ten 2-byte unsigned counts, and the sections must follow in
	 * exactly the order read below. Each section starts where the previous one ended, so a wrong
	 * count shifts every later section.
	 */
	public static final void initSound(byte[] soundBin) {

		int b1, b2, b3, b4;
		int i = 0;
		b1 = soundBin[i++] & 0xff;
		b2 = soundBin[i++] & 0xff;
		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		m_version = b1 << 24 | b2 << 16 | b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int freeSoundCount = b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int freeSoundTotalVariantsCount = b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int freeSoundTokensCount = b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int rnCount = b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int srnCount = b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int instructionsCount = b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int instructionsTotalVariantsCount = b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int instructionsTokensCount = b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int nameCount = b3 << 8 | b4;

		b3 = soundBin[i++] & 0xff;
		b4 = soundBin[i++] & 0xff;
		int nameDataSize = b3 << 8 | b4;

		// m_freeSoundTable holds pairs of (first entry in m_freeSoundCollectionsTable, variant
		// count) per key. Each collection entry is a pair of (first token in
		// m_freeSoundTokensTable, token count). Variants and tokens are packed back to back, so a
		// key's variants are consecutive collection entries.
		m_freeSoundTable = new short[freeSoundCount * 2];
		m_freeSoundCollectionsTable = new short[freeSoundTotalVariantsCount * 2];
		m_freeSoundTokensTable = new short[freeSoundTokensCount];
		short currentFreeSoundCollectionTableIndex = 0;
		short currentFreeSoundTokensTableIndex = 0;
		for (int i1 = 0; i1 < freeSoundCount; i1++) {
			m_freeSoundTable[i1 * 2] = currentFreeSoundCollectionTableIndex;
			byte variants = (byte) (soundBin[i++] & 0xff);
			m_freeSoundTable[i1 * 2 + 1] = variants;
			for (int i2 = 0; i2 < variants; i2++) {
				short tokens = (short)(soundBin[i++] & 0xff);
				m_freeSoundCollectionsTable[currentFreeSoundCollectionTableIndex * 2] = currentFreeSoundTokensTableIndex;
				m_freeSoundCollectionsTable[currentFreeSoundCollectionTableIndex * 2 + 1] = tokens;
				for (int i3 = 0; i3 < tokens; i3++) {
					b1 = soundBin[i++] & 0xff;
					b2 = soundBin[i++] & 0xff;
					m_freeSoundTokensTable[currentFreeSoundTokensTableIndex++] = (short)(b1 << 8 | b2);
				}
				currentFreeSoundCollectionTableIndex++;
			}
		}

		// Road number table: non-final number sounds, then the same sounds in their final-position
		// form, then 26 letter sounds A to Z. getSoundIndexForNumber and getSoundIndexForLetter
		// rely on this layout.
		m_rnTabel = new short[rnCount];
		for (int i1 = 0; i1 < rnCount; i1++) {
			b3 = soundBin[i++] & 0xff;
			b4 = soundBin[i++] & 0xff;
			m_rnTabel[i1] = (short) (b3 << 8 | b4);
		}

        // All SRN values come first, then all SRN sound indices. The two arrays are parallel, so
        // entry i of one belongs to entry i of the other.
        m_srnValuesTable = new short[srnCount];
		m_srnIndicesTable = new short[srnCount];
        for (int i1 = 0; i1 < srnCount; i1++) 
        {
            b3 = soundBin[i++] & 0xff;
            b4 = soundBin[i++] & 0xff;
            m_srnValuesTable[i1] = (short) (b3 << 8 | b4);
        }
		for (int i1 = 0; i1 < srnCount; i1++) 
        {
			b3 = soundBin[i++] & 0xff;
			b4 = soundBin[i++] & 0xff;
			m_srnIndicesTable[i1] = (short) (b3 << 8 | b4);
		}

		// Each instruction starts with a 4-byte key. findInstructionKey uses binary search, so the
		// keys must appear in ascending order.
		m_instructionsIndexTabel = new int[instructionsCount];
		m_instructionsTabel = new short[instructionsCount * 2];
		m_instructionsCollectionTable = new short[instructionsTotalVariantsCount * 2];
		m_instructionsTokensTable = new short[instructionsTokensCount];
		short currentInstructionsCollectionTableIndex = 0;
		short currentInstructionsTokensTableIndex = 0;
		for (int i1 = 0; i1 < instructionsCount; i1++) {			
            b1 = soundBin[i++] & 0xff;
            b2 = soundBin[i++] & 0xff;
            b3 = soundBin[i++] & 0xff;
            b4 = soundBin[i++] & 0xff;
            int instructionName = (b1 << 24 | b2 << 16 | b3 << 8 | b4);
			m_instructionsIndexTabel[i1] = instructionName;
			
			m_instructionsTabel[i1 * 2] = currentInstructionsCollectionTableIndex;
			byte variants = (byte) (soundBin[i++] & 0xff);
			m_instructionsTabel[i1 * 2 + 1] = variants;
			
			for (int i2 = 0; i2 < variants; i2++) {
				short tokens = (short)(soundBin[i++] & 0xff);
				m_instructionsCollectionTable[currentInstructionsCollectionTableIndex * 2] = currentInstructionsTokensTableIndex;
				m_instructionsCollectionTable[currentInstructionsCollectionTableIndex * 2 + 1] = tokens;
				for (int i3 = 0; i3 < tokens; i3++) {
					b1 = soundBin[i++] & 0xff;
					b2 = soundBin[i++] & 0xff;
					m_instructionsTokensTable[currentInstructionsTokensTableIndex++] = (short)(b1 << 8 | b2);
				}
				currentInstructionsCollectionTableIndex++;
			}
		}
        
		// Read names
		m_nameStart = new short[nameCount];
		m_nameLen   = new short[nameCount];
		m_soundNames  = new char[nameDataSize];

		// loadUtf reads through m_soundBin and m_binIx, so both must be set before the name loop.
		// They are cleared afterwards so the byte array is not kept.
		m_soundBin = soundBin;
		m_binIx = i;
		int chStart = 0;
		for (int nNum=0; nNum < nameCount; nNum++)
		{
  			// Names sit end to end in m_soundNames. A name's start is the sum of the decoded
  			// lengths of all earlier names.
  			m_nameStart[nNum] = (short) chStart;
			m_nameLen[nNum]   = (short) loadUtf(m_soundNames, chStart);
  			chStart += m_nameLen[nNum];
		}
        
        m_soundBin = null;
        m_binIx = -1;
        // This lookup reads the free sound table, so it must come after that table is filled. It
        // gives -1 when the table has fewer than 13 keys.
        m_silenceSoundIndex = getSound(12);
        if (m_silenceSoundIndex == -1) {
        }
        m_longSilenceSoundIndex = getSound(34);
        if (m_longSilenceSoundIndex == -1) {
        }
	}

    
    /**
     * Set a prefix for all sounds
     * @param prefix
     */
    public static void setPrefix(String prefix)
    {
        if (prefix != null) m_prefix = prefix.toCharArray();
    }

    /**
     * Set a suffix for all sounds
     * @param suffix
     */
    public static void setSuffix(String suffix)
    {
        if (suffix != null) m_suffix = suffix.toCharArray();
    }
    
    
    /**
     * Reads the next name
     * @return number of characters in the name
     */
    private static int loadUtf(char[] chars, int chStart) {
		// The stored length counts bytes, not characters, so the decoded name can be shorter than
		// strLen.
		int b1 = m_soundBin[m_binIx++] & 0xff;
		int b2 = m_soundBin[m_binIx++] & 0xff;
		int strLen = (b1 << 8) + b2;
		
		// Names are stored as UTF-8 with 1, 2 or 3 byte characters.
		// Decoding stops at the first malformed character.
		
		int chIx = chStart;
		// cNr counts bytes consumed and chIx counts characters written.
		int cNr = 0;
		// Add the chars to the output char array
    	int uix = m_binIx;
		readLoop:
		while (cNr < strLen) {
			int c = m_soundBin[uix+cNr] & 0xff;
			switch (c >> 4) {
				case 0 :
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
					// 0xxxxxxx 1 byte character
					cNr++;
				    chars[chIx++] = (char) c;
					break;
				
				case 12 :
				case 13 :
					// 110x xxxx   10xx xxxx 2 byte character	
 					cNr+=2;
					// cNr is advanced first, so this check keeps the continuation byte inside the
					// current name.
					if (cNr <= strLen) 
					{
						 int cont1 = m_soundBin[uix+cNr-1];
						 if ((cont1 & 0xC0) == 0x80) 
						 {
							 // For example, bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
							 chars[chIx++] = (char) (((c & 0x1F)<<6) | (cont1 & 0x3F));
							 break;
						 }
					} 
                    break readLoop;
	
				case 14 :
					// 1110 xxxx  10xx xxxx  10xx xxxx       3 byte character
					cNr+=3;
					if (cNr <= strLen) 
					{
 						 int cont1 = m_soundBin[uix+cNr-2];
						 int cont2 = m_soundBin[uix+cNr-1];
						 if (((cont1 & 0xC0) == 0x80) && ((cont2 & 0xC0) == 0x80)) 
						 {
							 chars[chIx++] = (char) (((c & 0x0F)<<12) |
								 ((cont1 & 0x3F) << 6) |
								 ((cont2 & 0x3F) << 0));
							 break;
						 }
					}
                    break readLoop;

				default :
					// Stray continuation byte or 4 byte character is malformed here
					break readLoop;
			}
		}
		// The index always moves by the full byte length, so the next name starts at the right
		// place even when decoding stopped early.
		m_binIx +=strLen;
		return chIx - chStart;
	}

	/**
	 * Returns only the first token of a randomly chosen variant. Returns -1 for a key outside the
	 * table.
	 */
	public static final int getSound(int simpleKey) {
		int soundKey = -1;
		if ((simpleKey >= 0) && (simpleKey < m_freeSoundTable.length / 2)) {
			int currentSoundTableIndex = m_freeSoundTable[simpleKey * 2];
			short variants = m_freeSoundTable[simpleKey * 2 + 1];
            
			int randomSoundVariant = 0;
			// The variant count must be positive, because Random.nextInt needs a positive bound.
			if (variants != 1) randomSoundVariant = random.nextInt(variants);

			int sKey = m_freeSoundCollectionsTable[(currentSoundTableIndex + randomSoundVariant) * 2];
			soundKey = m_freeSoundTokensTable[sKey];
		}
		return soundKey;
	}

	public static final int getSoundsVariantsCount(int simpleKey) {
		if ((simpleKey < 0) || (simpleKey >= m_freeSoundTable.length/2)) {
			return -1;
		} else {
			return m_freeSoundTable[simpleKey * 2 + 1];
		} 
	}
	
	/**
	 * Returns null for an unknown key; otherwise returns every token of one random variant.
	 */
	public static final int[] getSounds(int simpleKey) {
		int[] soundKeys = null;
		int variants = getSoundsVariantsCount(simpleKey);
		if (variants == -1) {
			soundKeys = null;
		} else {
			int randomSoundVariant = 0;
			if (variants != 1) {
				randomSoundVariant = random.nextInt(variants);
			}
			soundKeys = getSounds(simpleKey, randomSoundVariant);
		}
		return soundKeys;
	}

	/**
	 * variant must lie in 0 to the key's variant count minus one. Only simpleKey is range checked.
	 */
	public static final int[] getSounds(int simpleKey, int variant) {
		int[] soundKeys = null;
		if ((simpleKey < 0) || (simpleKey >= m_freeSoundTable.length/2)) {
			soundKeys = null;
		} else {
			int currentSoundTableIndex = m_freeSoundTable[simpleKey * 2];
			int sKey = m_freeSoundCollectionsTable[(currentSoundTableIndex + variant) * 2];
			int numberOfTokens = m_freeSoundCollectionsTable[(currentSoundTableIndex + variant) * 2 + 1];
			soundKeys = new int[numberOfTokens];
			for (int i = 0; i < numberOfTokens; i++) {
				soundKeys[i] = m_freeSoundTokensTable[sKey + i];
			}
		}
		return soundKeys;
	}
	
	// Binary search in the sorted instruction key table
	private static final int findInstructionKey(int instructionKey){
		int returnValue = -1;
		boolean found = false;
		int low = 0;
		int high = m_instructionsIndexTabel.length - 1;
		if (high < 0) {
			returnValue = -1;
		} else {
			while (!found && high>=low) {
				int j = (low + high)/2;
				int val = m_instructionsIndexTabel[j];
				if (instructionKey == val){
					found = true;
					returnValue = j;
				} else if (instructionKey < val){
					high = j-1;
					returnValue = -1;
				} else if (instructionKey > val){
					j++;
					low =  j ;
					returnValue = -1;
				} 
			}
		}
		if (found) {
			return returnValue;
		} else {
			return -1;
		}
	}
	
	public static final int getInstructionsVariantsCount(int instructionKey) {
		int instrKey = findInstructionKey(instructionKey);
		if (instrKey > -1){
			return m_instructionsTabel[instrKey * 2 + 1];
		} else {
			return -1;
		}
	}
	
	public static final int[] getInstructions(int instructionKey) {
		int[] soundKeys = null;
		int instrKey = findInstructionKey(instructionKey);
		if (instrKey > -1){
			short variants = m_instructionsTabel[instrKey * 2 + 1];
			int randomSoundVariant = 0;
			if (variants != 1) {
				randomSoundVariant = random.nextInt(variants);
			}
			soundKeys = getInstructionsFromIndex(instrKey, randomSoundVariant);
		}
		return soundKeys;
	}

	public static final int[] getInstructions(int instructionKey, int variant) {
		int[] soundKeys = null;
    	int instrKey = findInstructionKey(instructionKey);
		if (instrKey > -1){
    		soundKeys = getInstructionsFromIndex(instrKey, variant);
		}
		return soundKeys;
	}

	/**
	 * instrKey is a position from findInstructionKey, not an instruction key. An out-of-range
	 * position or variant gives null through the catch.
	 */
	public static final int[] getInstructionsFromIndex(int instrKey, int variant) {
		int[] soundKeys = null;
		try {
			int currentInstructionsTableIndex = m_instructionsTabel[instrKey * 2];
			int sKey = m_instructionsCollectionTable[(currentInstructionsTableIndex + variant) * 2];
			int numberOfTokens = m_instructionsCollectionTable[(currentInstructionsTableIndex + variant) * 2 + 1];
			soundKeys = new int[numberOfTokens];
			for (int i = 0; i < numberOfTokens; i++) {
				soundKeys[i] = m_instructionsTokensTable[sKey + i];
			}
		} catch (Exception e) {
			soundKeys = null;
		}
		return soundKeys;
	}
	
	

	public static final int getFileCount() {
		return m_nameStart.length;		
	}
    
	public static final String getFileName(int soundIndex)
	{
        String sName = null;
        int workIndex = 0;
        // m_workBuf is one static buffer shared by getFileName and getFileIndex, so every use of
        // it holds this lock.
        synchronized (m_workBuf) 
        {
    		// Returns null for an index outside the name table.
    		if ((soundIndex >= 0) && (soundIndex < m_nameStart.length))
    		{	  
                // Fill in the prefix
                int size = m_prefix.length;

    			// Prefix, name and suffix together must fit in the 128-char work buffer.
    			for (int i = 0; i < size; i++)
                {
    				m_workBuf[workIndex++] = m_prefix[i];
                }
                
                // Fill in the name
    			int nameStart = m_nameStart[soundIndex];
    			int nameEnd = nameStart + m_nameLen[soundIndex];
    			for (int i = nameStart; i < nameEnd; i++)
                {
    				m_workBuf[workIndex++] = m_soundNames[i];
                }

                // Fill in the suffix
                size = m_suffix.length;
                for (int i = 0; i < size; i++)
                {
                    m_workBuf[workIndex++] = m_suffix[i];
                }
                
    			sName = new String(m_workBuf, 0, workIndex);
    		}
        }
		return sName;
	}

	/**
	 * Binary search, so the names must be stored in ascending char order. soundName is assumed to
	 * start with the current prefix and end with the current suffix; only their lengths are used
	 * to strip them. Returns the name index or -1.
	 */
	public static final int getFileIndex(String soundName)
	{
		int ix = -1;
		int start = 0;
		int end = m_nameStart.length - 1;
		boolean found = false;
        int compFirst = m_prefix.length;
        int compLast = soundName.length() - m_suffix.length;
		int soundLength = compLast - compFirst;
		
		while (!found && end >= start) 
		{
			ix = (start + end)/2;
			// Compare soundName with name start at ix
			short nameIx = m_nameStart[ix];
			int compRes = 0;
            synchronized (m_workBuf) 
            {
            	// Only the stripped middle part is copied, so it must fit in the 128-char buffer.
            	soundName.getChars(compFirst, compLast, m_workBuf, 0);
            	int compIx = 0;
            	int compLen;
            	short nameLen = m_nameLen[ix];
    			if (nameLen < soundLength) 
    				compLen = nameLen;
    			else 
    				compLen = soundLength;
    			while ((compIx < compLen) && (compRes == 0)) 
    			{
    				compRes = m_workBuf[compIx++] - m_soundNames[nameIx++];
    			}
            }
			if(compRes == 0)
			{
				// When the common part is equal, the shorter name sorts first. For example, "ab"
				// against a stored "abc" gives 2 - 3 = -1, so the search moves down.
				compRes += soundLength - m_nameLen[ix];
			}
			
			if (compRes == 0) 
			{
				found = true;
			} 
			else if (compRes < 0) 
			{
				end = ix - 1;
			}
			else 
			{
				ix++;
				start = ix;
			}
		}
		if (!found) 
		{
			ix = -1;
		}
		return ix;
	}

    /**
     * Translates a road number to the sound indices of its letters and numbers.
     * @param roadNumber
     * @return Array of sound keys
	 */
	public static int[] getRoadNumber(String roadNumber) 
	{
        int[] finalIndices = null;

        // If the road name is null or an empty string or the table of sound indices is empty return null
        if (roadNumber == null || roadNumber.length() == 0 || m_rnTabel.length <= 0)
            return finalIndices;
        
        // Convert the road name to an array of chars and create the array of sound indices with the same
        // number of elements.
        char[] chars = roadNumber.toCharArray();
        int[] soundIndices = new int[chars.length];
        int charsIndex = 0;
        int soundIndicesIndex = 0;
         
        while(charsIndex < chars.length)
        {
            // If the current character is a letter (upper or small case) or a number do the following.
            if((chars[charsIndex] >= 'A' && chars[charsIndex] <= 'Z') || (chars[charsIndex] >= 'a' && chars[charsIndex] <= 'z'))
            {
                soundIndices[soundIndicesIndex] = getSoundIndexForLetter(chars[charsIndex]);
                charsIndex++;
                soundIndicesIndex++;
            }
            else if(chars[charsIndex] >= '0' && chars[charsIndex] <= '9')
            {
                // When disabled, every digit gets its own sound and only the last character of the
                // string counts as final.
                if (m_useFullNumbersForRoadNames)
                {
                    // Get the full number. This is done to get the number of digits which are part of the number.
                    int startIdx = charsIndex;
                    while (charsIndex < chars.length && chars[charsIndex] >= '0' && chars[charsIndex] <= '9')
                    {
                        charsIndex++;                        
                    }
                    
                    // Depending on the language and the number of digits the number is spoken
                    // as a whole number or digit by digit.
                    int endIdx = charsIndex;
                    int numDigits = endIdx - startIdx;
                    int number = Integer.parseInt(new String(chars, startIdx, numDigits));
                    // If the number has full SRN or there are certain languages 
                    // which have specific rules for the road nubers then do the following.
                    if (m_language != null &&
                        (    (m_language.equals("fr") && numDigits < 4)
                          || (m_language.equals("he") && numDigits < 3) 
                          || (m_language.equals("ar") && numDigits < 4) 
                          || (m_language.equals("de") && numDigits < 4) 
                          || (m_language.equals("pl") && numDigits < 4) 
                          || (m_language.equals("tr") && numDigits < 4) 
                          || (m_language.equals("it") && numDigits < 4) 
                          || (m_language.equals("es") && numDigits < 4) 
                          || (m_language.equals("nl") && numDigits < 4) 
                          || ((m_language.equals("enuk") || m_language.equals("enus")) 
                              && (numDigits < 3 || (numDigits < 4 && (number % 100 >= 10 || number % 100 == 0))))
                         )
                       )
                    {
                        // Find the indices for the number
                        int[] numbersIndices = getSoundIndicesForNumber(number);

                        // Get the length of the array with numbers indices
                        int length = numbersIndices != null ? numbersIndices.length : 0;

                        // Check if the array with road number indices is long enough. If not make a new 
                        // bigger array and transfer the elements of the old one to it.
                        if(soundIndices.length - soundIndicesIndex < length)
                        {
                            int[] temp = soundIndices;
                            soundIndices = new int[length + soundIndicesIndex];
                            System.arraycopy(temp, 0, soundIndices, 0, temp.length);
                        }
                        
                        // Put the sound numbers in the array of sound indices.
                        if(numbersIndices != null)
                        {
                            System.arraycopy(numbersIndices, 0, soundIndices, soundIndicesIndex, length);
                            soundIndicesIndex += length;
                        }
                    }
                    else
                    {
                        for(int j = startIdx; j < chars.length && j < endIdx; j++)
                        {
                            // chars[j] - 48 is the digit value. A digit counts as final only as
                            // the last character of the whole string, or always for Arabic.
                            soundIndices[soundIndicesIndex] = getSoundIndexForNumber(chars[j] - 48, j == chars.length - 1 || m_language.equals("ar"));
                            soundIndicesIndex++;
                        }
                    }
                }
                else
                {
                    // Get the index of the translation for the current road number digit.
                    soundIndices[soundIndicesIndex] = getSoundIndexForNumber(chars[charsIndex] - 48, charsIndex == chars.length - 1);
                    // increment the current index of the road number array and the current index of the road number indices array. 
                    charsIndex++;
                    soundIndicesIndex++;
                }
            }
            else
            {
                // Symbols which are not handled like for example "-". They could be "/" or other signs.
                // They are mostly used to translate the sign by a different sound. This is not supported at the moment
                // so simply go to the next character in the road name ignoring that sign.
                charsIndex++;
            }
        }

        // If the size of the array with road names indices does not match the current number of road names indices 
        // then resize it to the correct number (currentIndicesIndex).
        if(soundIndicesIndex != soundIndices.length)
        {
            // Resize the array
            finalIndices = new int[soundIndicesIndex];
            System.arraycopy(soundIndices, 0, finalIndices, 0, soundIndicesIndex);
        }else
        {
            finalIndices = soundIndices;
        }
        
        return finalIndices;
	}

    /**
     * Gives the indices of the sounds for the current number
     * 
     * @param number
     * 
     * @return The sound indices, or null if the number gives no sounds
     */
    private static int[] getSoundIndicesForNumber(int number)
    {
    	int hundredsIdx = -1; 
        int tensIdx = -1;
        int unitsIdx = -1;
        int specialNumberIdx = -1;
        int specialNumber = -1;
        int idxCount = 0;
        
        // If the current number is with 3 digits.
        if (number >= 100)
        {
            // If the current number has SRN (special road number) then get the index for it.
            // If it does not have such then get the index of its first digit and remove it from
            // the current number.
            specialNumberIdx = getSoundIndexForSpecialNumber(number);
            if(specialNumberIdx >= 0)
            {
                // Number has SRN. Remember the index of this number,
                // increase the number of indices and set the current number to -1 
                hundredsIdx = specialNumberIdx;
                idxCount++;
                number = -1;
            }else
            {
                // Number with hundreds. Remove the hundreds from the number and remember index for this hundred.
                int hundreds = number / 100 * 100;
                number -= hundreds;
                // For example, enuk 300 gives three, zero, zero (final). Three sounds are counted:
                // two here and one below.
                if(m_language.equals("enuk") && number == 0) // round hundreds
                {
                	hundredsIdx = getSoundIndexForNumber(hundreds / 100, false);
                	tensIdx = getSoundIndexForNumber(0, false);
                	unitsIdx = getSoundIndexForNumber(0, true);
                	idxCount++;
                	idxCount++;
                }
                else if((m_language.equals("enus") || m_language.equals("enuk")) && number > 0)
                {
                	// The hundreds digit is spoken as a plain digit, for example 345 gives three
                	// then 45. The remainder is above zero here, so the sound is always the
                	// non-final form.
                	hundredsIdx = getSoundIndexForNumber(hundreds / 100, number > 0 ? false : true);
                }
                else if(m_language.equals("ar"))
                {
                	// For example, Arabic 300 gives the digit 3 (final) followed by the sound for
                	// 100. 100 and 200 use their own hundreds entries.
                	if(hundreds > 200) {
                		idxCount++;
                		hundredsIdx = getSoundIndexForNumber(hundreds / 100, true);
                		specialNumber = getSoundIndexForNumber(100, number > 0 ? false : true);
                	}
                	else
                		hundredsIdx = getSoundIndexForNumber(hundreds, number > 0 ? false : true);
                }
                else
                {
                	hundredsIdx = getSoundIndexForNumber(hundreds, number > 0 ? false : true);
                }
                idxCount++;
                if(number == 0)
                {
                    // Round hundreds need no tens or units.
                    number = -1;
                }
            }
        }

        // If the current number is with 2 digits.
        if (number >= 10)
        {
            // If the current number has SRN then get the index for it.
            // If it does not have such then get the index of its first digit and remove it from
            // the current number.
        	if (!m_language.equals("enuk") || hundredsIdx == -1) // for enuk we don't use special 2-digit values when there is more
          		specialNumberIdx = getSoundIndexForSpecialNumber(number);
            if(specialNumberIdx >= 0)
            {
                // Number has SRN. Remember the index of this number,
                // increase the number of indices and set the current number to -1 
                tensIdx = specialNumberIdx;
                idxCount++;
                number = -1;
            }else
            {
                // Number with tens. Remove the tens from the number and remember index for this tens.
                int tens = number / 10 * 10; 
                
                // French 70 to 79 and 90 to 99 are built from 60 or 80 plus 10 to 19. For example,
                // 75 is 60 and 15, and 15 is then looked up as a special number below.
                if (m_language.equals("fr"))
                {
                    if (number >= 70 && number < 80)
                    {
                        tens = 60;
                    }
                    else if (number >= 90 && number < 100)
                    {
                        tens = 80;
                    }
                }
                
                number -= tens;
                
                // enuk after hundreds reads the tens as a digit. For example, 340 gives three,
                // four, zero (final).
                if (m_language.equals("enuk") && hundredsIdx != -1 && number >= 0)  // hundred and ten       
                {
                   	tensIdx = getSoundIndexForNumber(tens / 10, number > 0 ? false : true);
                   	if(number == 0) {
                   		unitsIdx = getSoundIndexForNumber(0, true);
                   		idxCount++;
                   	}
                }
                else if(m_language.equals("ar"))
                {
                    // Arabic speaks units before tens, so the tens sound is always the final one.
                    tensIdx = getSoundIndexForNumber(tens, true);
                }
                else
                {
                    tensIdx = getSoundIndexForNumber(tens, number > 0 ? false : true);
                }
                idxCount++;
                if(number == 0)
                {
                    // Round tens need no units.
                    number = -1;
                }
            }
        }
        
        if (number >= 0)
        {
            // Outside French, specialNumberIdx is -1 here, because a successful earlier lookup set
            // number to -1.
            if (m_language.equals("fr") && number >= 10)
            {
                specialNumberIdx = getSoundIndexForSpecialNumber(number);
            }

            if(specialNumberIdx >= 0)
            {
                unitsIdx = specialNumberIdx; 
                idxCount++;
            }else
            {
            	// Arabic and Dutch speak units first, so units are not final when tens follow.
            	if((m_language.equals("ar") || m_language.equals("nl")) && tensIdx != -1) {
            		unitsIdx = getSoundIndexForNumber(number, false);
            	}
            	else {
                    unitsIdx = getSoundIndexForNumber(number, true);
            	}
                idxCount++;
            }
        }
        
        int[] soundIndices = null;
        if(idxCount > 0)
        {
            // Dutch puts an extra "and" sound between units and tens
            if(m_language.equals("nl") && unitsIdx >= 1 && tensIdx >= 1) {
                soundIndices = new int[idxCount + 1];
            }
            else {
            	soundIndices = new int[idxCount];
            }            
            int ii = 0;
            if(hundredsIdx >= 0)
            {
                soundIndices[ii++] = hundredsIdx;
                if(specialNumber != -1) {
                	soundIndices[ii++] = specialNumber;
                }
            }
            // Order is hundreds, then units and tens for Arabic, German and Dutch, otherwise tens
            // and units.
            if((m_language.equals("ar") || m_language.equals("de") || m_language.equals("nl"))) {                
            	// Units are spoken before tens
            	if(unitsIdx >= 0) {
            		soundIndices[ii++] = unitsIdx;
            	}
            	if(m_language.equals("nl") && unitsIdx != -1 && tensIdx != -1) {
            		int andIndex = getSound(4);
            		soundIndices[ii++] = andIndex;
            	}
            	if(tensIdx >= 0) {
            		soundIndices[ii++] = tensIdx;
            	}
            }
            else {
	            if(tensIdx >= 0)
	            {
	                soundIndices[ii++] = tensIdx;
	            }
	            if(unitsIdx >= 0)
	            {
	                soundIndices[ii++] = unitsIdx;
	            }
            }
        }
        return soundIndices;
    }
    
    
    /**
     * Gets the index of the sound for the current number. The function also informs does it handles the last sound
     * of the current number or not.
     * 
     * @param number The value of the sound for which is searched the index in the sound file
     * @param lastElement Is this last sound of the current number or not
     * 
     * @return The index for the sound in the sound file
     */
    private static int getSoundIndexForNumber(int number, boolean lastElement)
    {
        int soundIdx = -1;
        int idxInTable = -1;
        
        // Table positions: 0-9 at 0-9, 10-90 at 10-18, 100-900 at 19-27. For example, 40 maps to
        // 13 and 300 maps to 21. Callers pass round tens and hundreds, because other values are
        // truncated.
        if(number >= 0 && number <= 9)
        {
            idxInTable = number;
        }else if(number >= 10 && number <= 90)
        {
            idxInTable = number / 10 + 9;
        }else if(number >= 100 && number <= 900)
        {
            idxInTable = number / 100 + 18;
        }
        if(idxInTable >= 0)
        {
            // There may be two variants (value for last element and value for other) for each road name.
            if(lastElement)
            {
                // The final forms follow the non-final half. With 82 entries, each half has (82 -
                // 26) / 2 = 28 entries, so final 300 maps to 21 + 28 = 49.
                idxInTable += (m_rnTabel.length - 26) / 2;
            }
            soundIdx = m_rnTabel[idxInTable];
        }
        return soundIdx;
    }
    
    /**
     * Gets the index of the sound for the current letter.
     * 
     * @param letter 
     * 
     * @return The index for the letter in the sound file.
     */
    private static int getSoundIndexForLetter(char letter)
    {
        int soundIdx = -1;
        // The sounds for the letters A-Z are the last 26 entries of the road number table.
        
        // If the current letter is lower convert it to upper case
    	int capLetter = letter;
    	
    	if (capLetter >= 'a' && capLetter <= 'z')       
    	{
    	    // 'a' - 'A' is 32.
    	    capLetter -= 'a' - 'A';         
    	}

        if(capLetter >= 'A' && capLetter <= 'Z')
        {
            // For example, 'c' becomes 'C', offset 2 into the last 26 entries.
            soundIdx = m_rnTabel[capLetter - 65 + (m_rnTabel.length - 26)];
        }
        return soundIdx;
    }
    
    /**
     * Returns the index in the sound file for the given number.
     * @param number
     * @return The sound index, or -1 if the number has no special sound
     */
    private static int getSoundIndexForSpecialNumber(int number)
    {
    	int soundIdx = -1;
        // Linear scan; the first matching value wins.
        for(int i = 0; i < m_srnValuesTable.length; i++ )
        {
            int srnValue = m_srnValuesTable[i];
            if(srnValue == number)
            {
                soundIdx = m_srnIndicesTable[i];
                break;
            }
        }

        return soundIdx;
    }
    
    
    public static int getSilenceSoundIndex()
    {
    	return m_silenceSoundIndex;
    }
 }
