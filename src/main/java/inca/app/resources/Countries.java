/*
 * Loads the country list from /countries.bin, grouped by region, keeping flag images as raw bytes
 * until needed, and tracks a default and a current country. readResource reads the flag blobs
 * first, then each region's countries, picking as default the one whose code matches
 * getDefaultCountryCode(). setCurrCountry resolves a code through getCountryByCode, which loads
 * the resource on first use, and falls back to the default for null or unknown codes.
 * getCountryImage decodes and scales a flag once and caches it by flag index.
 */
package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.util.Images;
import bradavik.common.util.Params;

import com.sun.lwuit.Image;
import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Countries extends AResource {
    public Country[][] m_countries;
    /**
     * Decoded flags, parallel to m_flagsData by flag index; a slot stays null until first
     * requested.
     */
    Image[] m_flagsCache;
    byte[][] m_flagsData;
    public Country m_defaultCountry;
    public Country m_currCountry = null;
    /**
     * Running total of countries over all regions read.
     */
    public int m_countryCount = 0;

    private boolean m_isinitialized;

    public Countries(IStoreManager pStoreManager) {
        super(pStoreManager);

        m_resName = "countries";
        m_fileName = "/countries.bin";
        m_isinitialized = false;
    }

    private boolean reInit(){
        if (!m_isinitialized){
            // Retries load() on each call until it succeeds.
            m_isinitialized = load();
        }
        return m_isinitialized;
    }

    private Country getCountryByCode(String code) {
        Country retCountry = null;

        if (reInit()){
            // The code "----" maps directly to the default country.
            if (code.equals("----")) {
                retCountry = m_defaultCountry;
            } else {
                // Scans every region; the outer condition stops once a match is found, the break
                // leaves the inner loop.
                for (int i=0; i<m_countries.length && retCountry == null; i++) {
                    for (int j=0; j<m_countries[i].length; j++) {
                        if (m_countries[i][j].m_code.equals(code)) {
                            retCountry = m_countries[i][j];
                            break;
                        }
                    }
                }
            }
        }
        return retCountry;
    }

    public void setCurrCountry(String code) {
        if (code == null) {
            m_currCountry = m_defaultCountry;
        } else {
            // The lookup is skipped when the current country already has this code.
            if (m_currCountry == null || !m_currCountry.m_code.equals(code)) {
                m_currCountry = getCountryByCode(code);
            }
            // An unknown code, or a load failure, falls back to the default country.
            if(m_currCountry==null){
            	m_currCountry = m_defaultCountry;
            }
         }
    }

    public static String getDefaultCountryCode(){
    
    	// Precedence: ISRA_MODE forces "IL--"; otherwise server parameter 15 if present; otherwise
    	// the customization field DEFAULT_COUNTRY_CODE.
    	return Params.ISRA_MODE ? "IL--" : 
    		( Params.isServerParamExist( (short) 15 ) ?
    				Params.getServerParam( (short) 15 ) :
    					IncaResourceManager.getInstance().getCustomization().getCustomizationField( "DEFAULT_COUNTRY_CODE" ) );
                    
    }

    protected void readResource(DataInputStream in) throws IOException {
        // Layout: flag count, then each flag as a short length and its bytes, then a region count
        // and each region's countries.
        short flagsCount = in.readShort();
        m_flagsCache = new Image[flagsCount];
        m_flagsData = new byte[flagsCount][];

        int i;
        for(i=0; i<flagsCount; i++) {
            short l = in.readShort();
            byte data[] = new byte[l];
            m_flagsData[i] = data;
            in.readFully(data);
        }

        byte numRegions = in.readByte();
        m_countries = new Country[numRegions][];

        String defaultCountryCode = getDefaultCountryCode();

        for(i=0; i<numRegions; i++) {
            in.readUTF(); // region name, not used
            short numCountries = in.readShort();
            m_countries[i] = new Country[numCountries];
            m_countryCount += numCountries;

            for(int j=0; j<numCountries; j++) {
                String code = in.readUTF();
                String name = in.readUTF();
                int zipCodeFormat = in.readShort();
                int houseNumberSide = in.readShort();
                int latitude = in.readInt();
                int longitude = in.readInt();
                // The stored radius is multiplied by 1000; for example 250 in the file becomes
                // 250000.
                int radius = in.readInt()*1000;
                short flagIndex = in.readShort();
                m_countries[i][j] = new Country(code, name, zipCodeFormat, houseNumberSide, latitude, longitude, radius, flagIndex);
                // If several countries match, the last one wins; if none does, m_defaultCountry
                // keeps its previous value.
                if (code.equals(defaultCountryCode)){
                    m_defaultCountry = m_countries[i][j];
                }
            }
        }
        m_isinitialized = true;
    }

    public InputStream getFile(String fileName) {
        return IncaResourceManager.getInstance().getFileAsInputStream(m_resName, fileName);
    }

    public Image getCountryImage(Country c) {
        int index = c.m_flagIndex;
        Image ret = m_flagsCache[index];
        if (ret == null) {
            // Decoded only on the first request for this index; later calls return the cached
            // image.
            Image img = Image.createImage(m_flagsData[index], 0, m_flagsData[index].length);
            Images.scale(img);
            m_flagsCache[index] = img;
            ret = img;
        }
        return ret;
    }
}
