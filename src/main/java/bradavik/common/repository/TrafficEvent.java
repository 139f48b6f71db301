/*
 * Describes one traffic event along a route, spanning a first to a last link with start and end
 * distances to the destination, plus type, description, flags and delay values. The static helpers
 * map the numeric type code to a translated label and to an icon resource path without needing an
 * instance, so map objects that carry only the type code can use them.
 */
package bradavik.common.repository;

import bradavik.common.util.Translator;

public class TrafficEvent {

    public int m_firstLinkID;
    public int m_lastLinkID;
    public int m_startDistToDest;
    public int m_endDistToDest;

    public int m_eventID;
    public int m_type;
    public String m_description;
    public short m_flags;
    public int m_severity;
    public int m_delay;
    public int m_totalDelay;


    public TrafficEvent() {
        reset();
    }

    /**
     * Distances, event ID and type go to -1, link IDs, flags and delays to 0, and the description
     * to null.
     */
    public void reset()
    {
        m_firstLinkID = 0;
        m_lastLinkID = 0;
        m_startDistToDest = -1;
        m_endDistToDest = -1;

        m_eventID = -1;
        m_type = -1;
        m_description = null;
        m_flags = 0;
        m_delay = 0;
        m_totalDelay = 0;
    }

    // Returns the translated name of the given traffic event type
    public static String getTrafficTypeName(int aTrafficType)
    {
        String msg;
        // Codes 5 and 6 share one text, so heavy and light traffic read the same; any code outside
        // 1 to 6, such as the -1 left by reset, gets the general-event text.
        switch (aTrafficType)
        {
            case 1: // accident
                msg = Translator.getText(1467);
                break;
            case 2: // road block
                msg = Translator.getText(1744);
                break;
            case 3: // general event
                msg = Translator.getText(744);
                break;
            case 4: // construction
                msg = Translator.getText(1651);
                break;
            case 5: // heavy traffic
                msg = Translator.getText(51);
                break;
            case 6: // light traffic
                msg = Translator.getText(51);
                break;
            default:
                msg = Translator.getText(744);
                break;
        }
        return msg;
    }

    public static String getIconName(int aTrafficType)
    {
        String iconName;
        // Unlike the label, heavy and light traffic get separate icons; unknown codes fall back to
        // the general icon.
        switch (aTrafficType)
        {
            case 1:
                iconName = "/i/traffic/accident.png";
                break;
            case 2:
                iconName = "/i/traffic/road_block.png";
                break;
            case 3:
                iconName = "/i/traffic/general.png";
                break;
            case 4:
                iconName = "/i/traffic/construction.png";
                break;
            case 5:
                iconName = "/i/traffic/traffic_high.png";
                break;
            case 6:
                iconName = "/i/traffic/traffic_low.png";
                break;
            default:
                iconName = "/i/traffic/general.png";
                break;
        }
        return iconName;
    }

}
