/*
 * Decodes one forecast record from a binary stream: three ints for current, low and high
 * temperature, a day byte mapped through a table of text ids, then a UTF icon name.
 */
package inca.engines.weather;

import bradavik.common.util.Translator;

import java.io.DataInputStream;
import java.io.IOException;

public class Weather {
    public int currTemp;
    public int lowTemp;
    public int highTemp;
    public String day;
    public String iconName;
    
    // Translator text ids of the day names, indexed by the day byte from the server
    public static final int[] days_s = new int[] { 1188, // 0
            1769, // 1
            1413, // 2
            1035, // 3
            399, // 4
            310, // 5
            1764 // 6
    };
    
    public void read(DataInputStream din) {
    	try {
    	    	this.currTemp = din.readInt();	
    		this.lowTemp = din.readInt();	
    		this.highTemp = din.readInt();	
    		byte day_b = din.readByte();
    		// A day byte outside 0..6, for example 7 or -1, yields an empty day name instead of an
    		// array index error.
    		if (day_b >= 0 && day_b < days_s.length) {
    			this.day = Translator.getText(days_s[day_b]);
    		} else {
    			this.day = "";
    		}
    		this.iconName = din.readUTF();	
		} catch (IOException e) {
			e.printStackTrace();
			// Read errors become unchecked, so they escape callers that catch only IOException.
			throw new RuntimeException("Incomplete weather data: " + e.getMessage());
		}
    	
    }
    

}
