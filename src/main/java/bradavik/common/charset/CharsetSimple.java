/*
 * Parses one charset definition from a stream, filling the range, direction and case fields, and
 * registers each input mode the stream enables with TextField's key tables. The stream's field
 * order is fixed, so read must consume it exactly; mode names and icon paths are stored in
 * parallel arrays in the order upper-first, lower, upper, numbers.
 */
package bradavik.common.charset;

import bradavik.common.util.Logger;

import com.sun.lwuit.TextField;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads a charset definition and registers its input modes with TextField.
 */
public class CharsetSimple {

	public char m_rangeBegin;
	public char m_rangeEnd;
	public boolean m_LTR_CSET;
	public boolean m_isCapital;
	public char m_csetUpRange;
	public char m_csetUpRangeEnd;
	
	public char m_changeModeKey;

	public String m_inputMode;
	public byte m_type;
	public String m_langCode;
	public String m_menuName;
    public String[] m_inputModeOrder;
    
    /**
     * Stays -1 unless the lower mode bit is set in the stream.
     */
    public int m_inputModeLowerCaseIndex = -1;  // This is the index of the low case mode
    
	public static String NUMBERS_INPUT_MODE = "123";
    
    public String[] m_inputModeImageFileNames;
    

	

	public void read(DataInputStream dis) {
		try {
			m_type = dis.readByte();
			m_inputMode = dis.readUTF();
			m_rangeBegin = dis.readChar();
			m_rangeEnd = dis.readChar();
			m_LTR_CSET = dis.readBoolean();
			m_isCapital = dis.readBoolean();
			// Non-capital charsets reuse the same range as their upper range.
			if (m_isCapital) {
				m_csetUpRange = Character.toUpperCase(m_rangeBegin);
				m_csetUpRangeEnd = Character.toUpperCase(m_rangeEnd);
			} else {
				m_csetUpRange = m_rangeBegin;
				m_csetUpRangeEnd = m_rangeEnd;
			}
			m_changeModeKey = dis.readChar();

			// This is a static TextField setting, so each read replaces it.
			TextField.setDefaultChangeInputModeKey(m_changeModeKey);

			// Bits of the mode mask; for example a mask of 0x0B sets upFirst, lower and numbers,
			// giving the order Abc, abc, 123 for mode abc and a lower case index of 1.
			final byte lower = 1<<1;
			final byte upFirst = 1<<0;
			final byte upper = 1<<2;
			final byte numbers = 1<<3;

			byte modeMask = dis.readByte();

            final int amountOfChars = dis.readInt();
            final Hashtable lower_ht = new Hashtable();

            Hashtable upper_ht = null;

            // The upper table exists only when the upper bit is set; it maps each key to its
            // characters upper-cased.
            if((modeMask&upper) == upper)
                upper_ht = new Hashtable();

            for(int i = 0; i < amountOfChars; i++){
                int keypad = dis.readInt();
                String chars = dis.readUTF();

                lower_ht.put(new Integer(keypad), chars);
                if(upper_ht != null){
                    upper_ht.put(new Integer(keypad), chars.toUpperCase());
                }
            }

            final int amountOfNumbers = dis.readInt();
            final Hashtable numbers_ht = new Hashtable();

            for(int i = 0; i < amountOfNumbers; i++){
                int keypad = dis.readInt();
                String chars = dis.readUTF();

                numbers_ht.put(new Integer(keypad), chars);
            }

            byte modesAmount = dis.readByte();
			
			m_inputModeOrder = new String[modesAmount];
			
			m_inputModeImageFileNames = new String[modesAmount];
			int j=0;

			// Each enabled mode consumes one more UTF string from the stream, its icon file name,
			// so these bit checks must keep this order.
			if((modeMask & upFirst) == upFirst) {
                Hashtable upFirst_ht = new Hashtable();
                // Only the first character of the mode name is upper-cased, so abc becomes Abc.
                String inputModeUpFirst = Character.toUpperCase(m_inputMode.charAt(0)) + m_inputMode.substring(1);

                TextField.addInputMode(inputModeUpFirst, upFirst_ht, true);
				m_inputModeOrder[j]= inputModeUpFirst; 
				m_inputModeImageFileNames[j] = "/i/gui/txt_area_im/" + dis.readUTF();
				j++;

			}
			
			if((modeMask&lower) == lower){
				TextField.addInputMode(m_inputMode, lower_ht, false);
				m_inputModeOrder[j]= m_inputMode; 
				m_inputModeImageFileNames[j] = "/i/gui/txt_area_im/" + dis.readUTF();
				m_inputModeLowerCaseIndex = j;
				j++;				
			}

            if((modeMask&upper) == upper){
                String upperInputMode = m_inputMode.toUpperCase();
                TextField.addInputMode(upperInputMode, upper_ht, false);
                m_inputModeOrder[j]= upperInputMode; 
                m_inputModeImageFileNames[j] = "/i/gui/txt_area_im/" + dis.readUTF();
                j++;
            }

            if((modeMask&numbers) == numbers){
                TextField.addInputMode(NUMBERS_INPUT_MODE, numbers_ht, false);
                m_inputModeOrder[j]= NUMBERS_INPUT_MODE;
                m_inputModeImageFileNames[j] = "/i/gui/txt_area_im/" + dis.readUTF();
            }
            
		} catch (IOException e) {
			// An IOException stops parsing where it happened, leaving later fields at their
			// earlier values and later modes unregistered.
			Logger.error("Failed to read charset in CharsetSimple.java!");
		}
	}

	/**
	 * Type 1 marks a qwerty layout; any other type byte returns false.
	 */
	public boolean isQwerty() {
		if(m_type == 0x01) {
			return true;
		}
		else {
			return false;
		}
	}

	

}
