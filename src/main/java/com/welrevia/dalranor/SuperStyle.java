/*
 * Reads a binary style description for one UIID and either applies its properties to an LWUIT
 * Style or returns single values from it. readStyleId parses a header from the stream. The header
 * holds an offset and a property bitmask for each of up to four states, then typed key/value
 * extensions. initValuesFromBlob and getStyleValueFromStream later reset the same stream, skip to
 * a state's offset and walk its properties in fixed bit order, 0 through 11. Both rely on the
 * stream being marked at the position the stored offsets count from, so that reset() lands there.
 */
package com.welrevia.dalranor;

import bradavik.common.util.Images;

import com.sun.lwuit.Component;
import com.sun.lwuit.Font;
import com.sun.lwuit.Image;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.painters.ImageBorder;

import java.io.DataInputStream;
import java.io.IOException;

public class SuperStyle {
	
	/**
	 * Extension type names indexed by their bit in m_bmExistExtensions; the same index selects the
	 * value format in readExtensionType, so the two must stay in step.
	 */
	public static final String[] ExtensionList = new String[]{
		"txt",
		"bool",
		"int",
		"intArr",
		"color", 
		"xFont",
		"extends"
	};

	/**
	 * Per-state offset of that state's property block, counted from the stream's mark; only states
	 * whose bit is set in m_bmExistStyles get an entry, the rest stay 0.
	 */
	public int[] m_stylesOffset;
	/**
	 * Per-state bitmask of stored properties; bit n set means property n is in the block, and
	 * properties appear in ascending bit order.
	 */
	public int[] m_bmStylesTypes;
	public String m_uiid;

    /**
     * Parallel key and value arrays filled in read order; they stay null when no extension map has
     * been read.
     */
    public String[] m_extensionKey;
    public Object[] m_extensionVal;
    
    /**
     * Bit i set means the stream holds a group of entries of type ExtensionList[i].
     */
    protected byte m_bmExistExtensions;    
    /**
     * Bit i set means state i has an offset and type mask in the header.
     */
    protected byte m_bmExistStyles;
    
	public SuperStyle(String uiid) {
		m_uiid = uiid;		
		m_stylesOffset = new int[4];
		m_bmStylesTypes = new int[4];
	}
    
    public void readStyleId(DataInputStream dataInput) throws IOException {
        m_bmExistStyles = dataInput.readByte();
        // Running write index into the extension arrays, carried across all type groups so each
        // group's entries follow the previous group's.
        int iExtentions = 0;
        //read styles
        for (int iStyle=0; iStyle<4; iStyle++) {
            // Absent states take no bytes, so only set bits are read; e.g. mask 0b0101 reads
            // offset and type pairs for states 0 and 2 only.
            if ((m_bmExistStyles & (1<<iStyle)) != 0) {
                m_stylesOffset[iStyle] = dataInput.readInt();
                m_bmStylesTypes[iStyle] = dataInput.readInt();
            }
        }
        //read extentions map size
        int mapSize = dataInput.readInt();
        // A size of 0 means neither the extension bitmask nor any entries follow.
        if (mapSize > 0) {
            //create map container
            if (m_extensionKey == null) {                
                m_extensionKey = new String[mapSize];
                m_extensionVal = new Object[mapSize];
            }
            m_bmExistExtensions = dataInput.readByte();
            // Groups are read in ascending bit order, matching their order in the stream, and the
            // loop is skipped entirely when no bit is set.
            for (int i=0; m_bmExistExtensions != 0 && i < ExtensionList.length; ++i) {
                if ((m_bmExistExtensions & (1<<i)) != 0) {
                    iExtentions = readExtensionType(dataInput, i, iExtentions);
                }
            }
        }
    }
    
    /**
     * Reads one group: a count, then per entry a UTF key and a value whose format depends on
     * iType, stored from slot iValue onward; returns the next free slot. Example: iValue 2 with a
     * count of 3 fills slots 2 to 4 and returns 5.
     */
    protected int readExtensionType(DataInputStream dataInput, int iType, int iValue) throws IOException {
        int sizeValueArray = dataInput.readInt();
        for (int j=0; j<sizeValueArray; ++j) {
            String key = dataInput.readUTF();
            Object value;
            switch (iType)
            {
                case 0:
                    value = dataInput.readUTF();
                    break;
                case 1:
                    value = new Boolean(dataInput.readBoolean());
                    break;
                case 2:
                // int and color share one 4-byte format and both become Integer.
                case 4:
                    value = new Integer(dataInput.readInt());
                    break;
                case 5:
                    // Font extensions are created right away rather than just consumed.
                    value = readFont(dataInput, true);
                    break;
                case 6:
                    value = dataInput.readUTF();
                    break;
                // intArr is a length-prefixed run of 4-byte ints.
                case 3: { //intArr
                    int ArrLen = dataInput.readInt();
                    int[] arrayVal = new int[ArrLen];
                    for (int k = 0; k < ArrLen; k++) {
                        arrayVal[k] = dataInput.readInt();
                    }
                    value = arrayVal;
                    break;
                }
                // Any type without a case aborts the whole read with IOException.
                default: {
                    throw new IOException("Not supported type. Look at StyleProperty.java for supported extension!");
                }
            }
            m_extensionKey[iValue] = key;
            m_extensionVal[iValue] = value;
            iValue++;
        }
        return iValue;
    }
    
	/**
	 * Linear search returning the value of the first equal key, or null when no extensions were
	 * read or none matches.
	 */
	public Object getExtensionValue (String extensionKey) {
        int mapSize = m_extensionKey != null ? m_extensionKey.length : 0;
        for (int i=0; i<mapSize; ++i) {
            if (m_extensionKey[i].equals(extensionKey))
                return m_extensionVal[i];
        }
        return null;
	}
	
    /**
     * Applies the properties of state iState to style and returns that state's full property mask,
     * or 0 if reading fails. A property whose bit is set in bmPriority is consumed but not
     * applied, so style keeps its current value. Fields must be read or skipped in ascending bit
     * order, since each one's position depends on all earlier ones.
     */
    public int initValuesFromBlob(Style style, DataInputStream dataInput, int iState, int bmPriority) {
        int bmTypeFull = 0;
        int bmType;
    	
        try {
            dataInput.reset();
            dataInput.skipBytes(m_stylesOffset[iState]);
            bmTypeFull = bmType = m_bmStylesTypes[iState]; 
            // If every stored property is also a priority bit, nothing would be applied, so the
            // block is not read; e.g. bmType 0b0011 and bmPriority 0b0111 give ~0b0111 & 0b0011 =
            // 0.
            if ((~bmPriority & bmType) == 0) {//we don't have priority
                return bmTypeFull;
            }
            
            // Bit 0 is the foreground color and bit 1 the background color, 4 bytes each.
            if ((bmType & (1<<0)) != 0) {
            	if ((bmPriority & 1) != 0) {
            		dataInput.skipBytes(4);
            	} else {
            		int color = dataInput.readInt();
            		style.setFgColor(color, true);            		
            	}
            }
            
            if ((bmType & (1<<1)) != 0) {
            	if ((bmPriority & (1 << 1)) != 0) {
            		dataInput.skipBytes(4);
            	} else {
            		int color = dataInput.readInt();
            		style.setBgColor(color, true);            		
            	}                
            }

            // Bit 2 is transparency in one byte; masking with 0xFF turns a signed byte such as -1
            // into 255.
            if ((bmType & (1<<2)) != 0) {
            	if ((bmPriority & (1<<2)) != 0) {
            		dataInput.skipBytes(1);            		
            	} else {
            		byte alpha = dataInput.readByte();
            		style.setBgTransparency(alpha & 0xFF, true);
            	}
            }

            // Bit 3 is padding as four ints in top, bottom, left, right order, 16 bytes in all;
            // bit 4 below is margin in the same layout.
            if ((bmType & (1<<3)) != 0) {
            	if ((bmPriority & (1<<3)) == 0) {
            		int top = dataInput.readInt();
            		int bottom = dataInput.readInt();
            		int left = dataInput.readInt();
            		int right = dataInput.readInt();
            		style.setPadding(Component.TOP, top, true);
            		style.setPadding(Component.BOTTOM, bottom, true);
            		style.setPadding(Component.LEFT, left, true);
            		style.setPadding(Component.RIGHT, right, true);            		
            	} else {
                    dataInput.skipBytes(16);
            	}
            }

            if ((bmType & (1<<4)) != 0) {
            	if ((bmPriority & (1<<4)) == 0) {
            		int top = dataInput.readInt();
            		int bottom = dataInput.readInt();
            		int left = dataInput.readInt();
            		int right = dataInput.readInt();
            		style.setMargin(Component.TOP, top, true);
            		style.setMargin(Component.BOTTOM, bottom, true);
            		style.setMargin(Component.LEFT, left, true);
            		style.setMargin(Component.RIGHT, right, true);            		
            	} else {
                    dataInput.skipBytes(16);
            	}
            }

            if ((bmType & (1<<5)) != 0) {
                // Fonts vary in length and so are always parsed; passing false only skips creating
                // the font.
                Font font = readFont(dataInput, (bmPriority & (1<<5)) == 0);
                 if ((bmPriority & (1<<5)) == 0) {
                    style.setFont(font, true);
                }
            }
                        
            if ((bmType & (1<<6)) != 0) {
                // Borders vary in length and are always built to move past them, even when not
                // applied.
                Border border = readBorder(dataInput);
                if ((bmPriority & (1<<6)) == 0) {
                    style.setBorder(border, true);
                }                
            }
            
            // Bits 7 and 8 are UTF image paths, always read; the image is loaded only when
            // applied.
            if ((bmType & (1 << 7)) != 0) {
            	String imagePath = dataInput.readUTF();
            	if ((bmPriority & (1 << 7)) == 0) {
            		//create image
            		Image img = Images.getImage(imagePath, true);
            		style.setFgImage(img, true);
            	}
            }

            if ((bmType & (1 << 8)) != 0) {
            	String imagePath = dataInput.readUTF();
            	if ((bmPriority & (1 << 8)) == 0) {
            		//create image
            		Image img = Images.getImage(imagePath, true);
            		style.setBgImage(img, true);
            	}
            }
            
            if ((bmType&(1<<9)) != 0) {
            	//BACKGROUND_TYPE
            	if ((bmPriority&(1<<9)) != 0 ) {
                	dataInput.skipBytes(1);
            	} else {
                	byte val = dataInput.readByte();
            		style.setBackgroundType(val, true);
            	}
            }

            if ((bmType&(1<<10)) != 0) {
            	//BACKGROUND_ALIGNMENT
            	if ((bmPriority&(1<<10)) != 0 ) {
                	dataInput.skipBytes(1);
            	} else {
                	byte align = dataInput.readByte();
            		style.setBackgroundAlignment(align, true);
            		
            	}
            }

            // Bit 11 is the gradient as end color, start color, relative X and relative Y ints.
            if ((bmType&(1<<11)) != 0) {
            	if ((bmPriority&(1<<11)) == 0 ) {
            		int gEndCol = dataInput.readInt();
            		int gStartCol = dataInput.readInt();
            		int gRelX = dataInput.readInt();
            		int gRelY = dataInput.readInt();
            		
            		style.setBackgroundGradientEndColor(gEndCol, true);
            		style.setBackgroundGradientStartColor(gStartCol, true);
            		style.setBackgroundGradientRelativeX(gRelX, true);
            		style.setBackgroundGradientRelativeY(gRelY, true);
            		
            	} else {
            		dataInput.skipBytes(16);
            	}

            }

            
        } catch (IOException ioExc) {
            // Any read error, including an unsupported border type, discards the mask so the
            // caller gets 0.
            bmTypeFull = 0;
        }
        
        return bmTypeFull;
    }
    
    
    /**
     * Reads a font record: a flag, then either a UTF font id or three bytes for a system font.
     * With doCreate false the record is consumed and null is returned; the id is read in both
     * cases so the stream stays aligned.
     */
    protected Font readFont (DataInputStream dataInput, boolean doCreate) throws IOException {
    	Font font = null;
    	boolean TTF = dataInput.readBoolean();
        if(TTF) {
        	String id = dataInput.readUTF();
            if (doCreate)
            	font = TMFont.getFont(id);
        } else if (doCreate) {
        	// Arguments are evaluated left to right, so the three bytes map to face, style and
        	// size in stream order.
        	font = Font.createSystemFont(dataInput.readByte(), dataInput.readByte(), dataInput.readByte());
        } else {
        	dataInput.skipBytes(3);
        }
        return font;
    }
    
    protected Border readBorder (DataInputStream dataInput) throws IOException {
        return (Border)createBorder(dataInput);
    }

    /**
     * Reads a border record: a type byte, then for types 1 to 6 a flag where true picks the
     * variant without explicit colors and false adds color ints. Type 7 and any value outside 0 to
     * 8 throw IOException.
     */
    public Object createBorder(DataInputStream dataInput) throws IOException {
        int borderType = dataInput.readByte();
        Border border;
        switch (borderType) {
	        case 0:
	            border = Border.createEmpty();
	            break;
	        case 1: //line
            	if (dataInput.readBoolean()) {
                    border = Border.createLineBorder(dataInput.readByte());                
            	} else {
	                byte thick = dataInput.readByte();
	                int color = dataInput.readInt();
	                border = Border.createLineBorder(thick, color);
            	}
	            break;
	        case 2: //round
            	if (dataInput.readBoolean()) {
	                byte thick = dataInput.readByte();
	                byte arc = dataInput.readByte();
	                border = Border.createRoundBorder(thick, arc);
            	} else {
	                byte thick = dataInput.readByte();
	                byte arc = dataInput.readByte();
	                int color = dataInput.readInt();
	                border = Border.createRoundBorder(thick, arc, color);
            	}
	            break;
	        case 3: //etched lowered
            	if (dataInput.readBoolean()) {
	                border = Border.createEtchedLowered();
            	} else {
	                int shadowCol = dataInput.readInt();
	                int hightlightColor = dataInput.readInt();
	                border = Border.createEtchedLowered(shadowCol, hightlightColor);
            	}
	            break;
	        case 4: //etched raised
            	if (dataInput.readBoolean()) {
	                border = Border.createEtchedRaised();
            	} else {
	                int shadowCol = dataInput.readInt();
	                int hightlightColor = dataInput.readInt();
	                border = Border.createEtchedRaised(shadowCol, hightlightColor);
            	}
	            break;
	        case 5: //bevel raised
            	if (dataInput.readBoolean()) {
	                border = Border.createBevelRaised();
            	} else {
            		int topColor = dataInput.readInt();
            		int bottomColor = dataInput.readInt();
            		int outerTopColor = dataInput.readInt();
            		int outerBottomColor = dataInput.readInt();
	                border = Border.createBevelRaised(topColor, bottomColor, outerTopColor, outerBottomColor);
            	}
	            break;
	        case 6: //bevel lowered
            	if (dataInput.readBoolean()) {
	                border = Border.createBevelLowered();
            	} else {
	                int topColor = dataInput.readInt();
	                int bottomColor = dataInput.readInt();
	                int outerTopColor = dataInput.readInt();
	                int outerBottomColor = dataInput.readInt();
	                border = Border.createBevelLowered(topColor, bottomColor, outerTopColor, outerBottomColor);
            	}
	            break;
	        // Image border: a params byte, then a count-prefixed list of image names.
	        case 8: { //image
            	byte params = dataInput.readByte();
            	String[] imageBorder = readImageBorder(dataInput);
            	border = createImageBorder(imageBorder, params);
	            break;
	        }
	        default:
	            throw new IOException("Cannot create border type: " + borderType+ ". ");
        }
        return border;
    }

    
    /**
     * Reads a one-byte count followed by that many UTF names.
     */
    private String[] readImageBorder (DataInputStream dataInput) throws IOException {
    	int size = dataInput.readByte();
    	String[] result = new String[size];
    	for (int iter = 0; iter < size; iter++)
    		result[iter] = dataInput.readUTF();
    	return result;
	}

	/**
	 * Returns one property of state iState, falling back to state 0 when iState lacks it, and null
	 * when neither has it. Example: iValue 1 for state 2, with bit 1 clear there but set in state
	 * 0, returns state 0's background color.
	 */
	public Object getStyleValueFromStream(DataInputStream dataInput, int iState, int iValue) {
    	Object value = null;
        if ((m_bmStylesTypes[iState] & (1 << iValue)) != 0) {
        	value = getStyleValueForState(dataInput, iState, iValue);
        } else if (iState != 0 && (m_bmStylesTypes[0] & (1 << iValue)) != 0) {
        	// fall back to the default state
        	value = getStyleValueForState(dataInput, 0, iValue);
        }
        return value;
    }


    /**
     * Walks the state's block in bit order, skipping each present property until it reaches
     * iValue, and returns that property boxed: Integer for bits 0, 1 and 9, Byte for 2 and 10,
     * int[4] for 3, 4 and 11, Font for 5, Border for 6, Image for 7 and 8. Returns null if the bit
     * is absent or a read fails.
     */
    private Object getStyleValueForState(DataInputStream dataInput, int iState, int iValue) {
        Object result = null;
    	try {
            dataInput.reset();
            dataInput.skipBytes(m_stylesOffset[iState]);
            int arrayLength = 0;
            int[] arrayValue = null;
            int bmType = m_bmStylesTypes[iState]; 

            if ((bmType & (1<<0)) != 0) {
            	if (iValue == 0) {
            		return new Integer(dataInput.readInt());
            	} else {
            		dataInput.skipBytes(4);
            	}
            }
            
            if ((bmType & (1<<1)) != 0) {
            	if (iValue == 1) {
            		return new Integer(dataInput.readInt());
            	} else {
            		dataInput.skipBytes(4);
            	}
            }

            if ((bmType & (1<<2)) != 0) {
            	if (iValue == 2) {
            		return new Byte(dataInput.readByte());
            	} else {
            		dataInput.skipBytes(1);
            	}
            }

            if ((bmType & (1<<3)) != 0) {
            	if (iValue == 3) {
            		if (arrayLength == 0) {
            			arrayLength = 4;
            			arrayValue = new int[arrayLength];
            			result = arrayValue;
            		}
            		arrayValue[0] = dataInput.readInt();
            		arrayValue[1] = dataInput.readInt();
            		arrayValue[2] = dataInput.readInt();
            		arrayValue[3] = dataInput.readInt();
            		return result;
            	} else {
                    dataInput.skipBytes(16);
            	}
            }

            if ((bmType & (1<<4)) != 0) {
            	if (iValue == 4) {
            		if (arrayLength == 0) {
            			arrayLength = 4;
            			arrayValue = new int[arrayLength];
            			result = arrayValue;
            		}
            		arrayValue[0] = dataInput.readInt();
            		arrayValue[1] = dataInput.readInt();
            		arrayValue[2] = dataInput.readInt();
            		arrayValue[3] = dataInput.readInt();
            		return result;
            	} else {
                    dataInput.skipBytes(16);
            	}
            }

            if ((bmType & (1<<5)) != 0) {
            	// The font is created only when it is the requested value; otherwise it is just
            	// consumed.
            	Font font = readFont(dataInput, (iValue == 5));
                 if (iValue == 5) {
                    return font;
                }
            }
                        
            if ((bmType & (1<<6)) != 0) {
            	// The border is always built, because that is the only way to move past it.
            	Border border = readBorder(dataInput);
                 if (iValue == 6) {
                	return border;
                }                
            }
            
            if ((bmType & (1 << 7)) != 0) {
            	String imagePath = dataInput.readUTF();
            	if (iValue == 7 && imagePath != null) {
            		return Images.getImage(imagePath);
            	}
            }

            if ((bmType & (1 << 8)) != 0) {
            	String imagePath = dataInput.readUTF();
            	if (iValue == 8 && imagePath != null) {
            		return Images.getImage(imagePath);
            	}
            }
            
            if ((bmType&(1<<9)) != 0) {
            	//BACKGROUND_TYPE
            	if (iValue == 9) {
                	byte val = dataInput.readByte();
                	return new Integer(val);
            	} else {
                	dataInput.skipBytes(1);
            	} 
            }

            if ((bmType&(1<<10)) != 0) {
            	//BACKGROUND_ALIGNMENT
            	if (iValue == 10) {
                	byte align = dataInput.readByte();
                	return new Byte(align);
            		
            	} else {
                	dataInput.skipBytes(1);
            	}
            }

            if ((bmType&(1<<11)) != 0) {
            	if ((iValue == 11) != false) {

            		if (arrayLength == 0)
            		{
            			arrayLength = 4;
            			arrayValue = new int[arrayLength];
            			result = arrayValue;
            		}
            		// Order is end color, start color, relative X, relative Y, as stored.
            		arrayValue[0] = dataInput.readInt();
            		arrayValue[1] = dataInput.readInt();
            		arrayValue[2] = dataInput.readInt();
            		arrayValue[3] = dataInput.readInt();
            		return result;
            		
            	} else {
            		dataInput.skipBytes(16);
            	}

            }
    	} catch (IOException ex) {
    		ex.printStackTrace ();
    	}
		return null;
	}


	/**
	 * Loads an image for each non-empty name, leaving null slots for the rest, and picks the
	 * border form by count. 9 or 13 names give an ImageBorder that keeps the names and params, and
	 * 8 gives the eight-image form with no center. 3 and 2 use the three-image form, and other
	 * counts pass the first nine images.
	 */
	public static Border createImageBorder(String[] value, byte params) {

		Image[] images = new Image[value.length];
		
		for (int iter = 0; iter < value.length; iter++) {
			String imageName = value[iter];
			if (imageName != null && imageName.length() > 0) {
				images[iter] = Images.getImage(imageName, true);
			}
		}
		
		Border b;
		switch(images.length) {
			case 9:
			case 13: {
				ImageBorder iBorder = new ImageBorder(value);
				// Sets a center color from the ninth name when its image slot is empty.
				setCenterBgColor(iBorder, value, images);
				iBorder.m_params = params;
				iBorder.setImages(images);
				b = iBorder;
				break;
				}
			case 8:
				b = Border.createImageBorder(images[0], images[1], images[2], images[3], images[4], images[5], images[6], images[7], null);
				break;
	        case 3:
				b = Border.createImageBorder(images[0], images[1], images[2]);
				break;
			case 2:
				b = Border.createImageBorder(images[0], images[1], null);
				break;
			default:
				b = Border.createImageBorder(images[0], images[1], images[2], images[3], images[4], images[5], images[6], images[7], images[8]);
				break;		
		}
		return b;
	}
	
	/**
	 * Leaves an m_bgColor other than -1 alone. Otherwise, when slot 8 is null although its name is
	 * non-empty, it takes the hex text after "color=" in that name; e.g. "color=336699" gives
	 * 0x336699. Non-hex text, or a value above 7FFFFFFF, throws NumberFormatException, which is
	 * ignored and leaves the color unset.
	 */
	private static void setCenterBgColor(ImageBorder imageBorder, String[] imageNames, Image[] images){
		if (imageBorder.m_bgColor != -1) {
			//color set
		} else {
			if (images[8] == null && imageNames.length >= 9 && imageNames[8] != null) {
				if (imageNames[8].length() > 0) {
					try{
						String s = imageNames[8];
						String colorText = "color="; 
						int index = s.indexOf (colorText);
						if (index >= 0) {
							int col = Integer.parseInt(s.substring(index + colorText.length()), 16);
							imageBorder.m_bgColor = col;
						}
					}
					catch(NumberFormatException nfe){
					}
				}
			}
		}
		// The images are stored whether or not a color was found.
		imageBorder.images = images;
	}
    
}
