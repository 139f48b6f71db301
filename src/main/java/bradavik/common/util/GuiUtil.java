package bradavik.common.util;

import com.sun.lwuit.Component;
import com.sun.lwuit.Font;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;

/**
 * GUI Utility methods
 */
public class GuiUtil
{

    /**
     * 100 Miles Imperial Distance Threshold Value
     */
    private static int HUNDRED_MILE;

    /**
     * Length of one imperial unit (yard or foot) in tenths of a millimetre
     */
    private static int METERS_TO_IMPERIAL;

    /**
     * One Mile Imperial Distance Threshold Value
     */
    private static int ONE_MILE;

    /**
     * One Tenth of One Mile Imperial Distance Threshold Value
     */
    private static int TENTH_OF_MILE;

    /**
     * Imperial Distance Threshold Value, from which distance is shown in tenths of a mile
     */
    private static int UNITS_THRESHOLD_VALUE;

    /**
     * Imperial units: 3 for feet, otherwise yards
     */
    private static byte m_imperialUnits;

    public static final char[] WORD_DELIM =
    {
        ',', ':', ';', '/', '\\'
    };
    public static final char[] LINE_DELIM = {'\n', '\r'};
    private static StringBuffer s_workStr = new StringBuffer();

    /**
     * Set imperial units.
     *
     * @param imperialUnits - feet/yards flag
     */
    public static final void switchImperial(byte imperialUnits)
    {
        // Zero leaves the previous settings unchanged. Until a nonzero value is set,
        // METERS_TO_IMPERIAL is 0 and every imperial conversion divides by it.
        if(imperialUnits != 0)
        {
            m_imperialUnits = imperialUnits;
            if(m_imperialUnits == 3)
            {
                // values in feet
                TENTH_OF_MILE = 528;
                UNITS_THRESHOLD_VALUE = 528;
                ONE_MILE = 5280;
                HUNDRED_MILE = 528000;
                METERS_TO_IMPERIAL = 3048;
            }
            else
            {
                // values in yards
                TENTH_OF_MILE = 176;
                // In yards the tenth-of-mile display starts at half a mile, while in feet it
                // starts at one tenth of a mile.
                UNITS_THRESHOLD_VALUE = 880;
                ONE_MILE = 1760;
                HUNDRED_MILE = 176000;
                METERS_TO_IMPERIAL = 9144;
            }
        }
    }

    public static final int splitText(Lines lines, Font font,
        int maxLines, int maxWidth)
    {
        // At least one line is always requested.
        if(maxLines <= 0)
        {
            maxLines = 1;
        }
        // This overload always adds an ellipsis.
        TextUtil.doSplitText(lines, font, WORD_DELIM, LINE_DELIM,
            maxLines, maxWidth, true);
        return lines.m_lnCount;
    }

    public static final int splitText(Lines lines, Font font,
        int maxLines, int maxWidth, boolean addElipsis)
    {
        if(maxLines <= 0)
        {
            maxLines = 1;
        }
        TextUtil.doSplitText(lines, font, WORD_DELIM, LINE_DELIM,
            maxLines, maxWidth, addElipsis);
        return lines.m_lnCount;
    }

    /**
     * Convert distance.
     * 
     * @param metric - units metric/imperial flag
     * @param meters - distance in meters
     * @param units - units flag
     * @param seperator - seperator char
     * @param allowNegative - allow negative distannce
     * @return converted distance. Unit string will be added if units parameter
     *         is not 0
     */
    public static String convertDistance(boolean metric, int meters, byte units, char seperator, boolean allowNegative)
    {
        return metric
            ? convertDistanceMetric(meters, units, seperator, allowNegative)
            : convertDistanceImperial(meters, units, seperator, allowNegative);
    }

    /**
     * Convert distance to the metric system.
     * 
     *
     * @param meters distance in meters
     * @param units units flag
     * @return converted distance. Unit string will be added if units parameter
     * is not 0
     */
    private static String convertDistanceMetric(int meters, byte units, char seperator, boolean allowNegative)
    {
        s_workStr = new StringBuffer(100);

        // Without allowNegative, a negative distance gives "--" with no unit.
        if(meters<0)
        {
            if(allowNegative)
            {
                s_workStr.append('-');
                meters *=-1;
            }
            else
            {
                return "--";
            }
        }

        if (meters >= 100000) // 100 km and more
        {
            // From 100 km up, whole kilometres are shown truncated, not rounded.
            int Km = meters / 1000;
            s_workStr.append(Km);
        }
        else if (meters >= 990) // 990 - 99999 meters
        {
            // Adds half of 100 m so the integer division rounds to the nearest tenth of a
            // kilometre: 1249 m becomes 1299, giving 12 hundreds and "1.2".
            meters += 50;
            int hundredOfMeters = meters / 100;
            int Km = hundredOfMeters / 10;
            s_workStr.append(Km).append('.').append(hundredOfMeters - Km * 10);
        }
        else if (meters >= 0)
        {
            // Rounds to the nearest ten metres. 984 m becomes 989, which is shown as "980".
            meters += 5;
            int tensOfMeters = (meters / 10) * 10;
            s_workStr.append(tensOfMeters);
        }
        else
        {
            s_workStr.append('0');
        }

        if (units != 0)
        {
            if (seperator != 0)
            {
                s_workStr.append(seperator);
            }
            // The unit is chosen from the rounded value, so 990 to 999 m, which print as "1.0",
            // get the kilometre unit and not the metre one.
            s_workStr.append(getDistanceUnitsMetric(meters, units));
        }

        return s_workStr.toString();
    }

    /**
     * Get distance unit.
     * 
     * @param metric - units metric/imperial flag
     * @param meters - distance in meters
     * @param units - units flag
     * @return Distance unit string.
     */
    public static String getDistanceUnits(boolean metric, int meters, byte units)
    {
        return metric
            ? getDistanceUnitsMetric(meters, units)
            : getDistanceUnitsImperial(meters, units);
    }


    /**
     * Get distance unit.
     * 
     * @param meters - distance in meters
     * @param units - units flag
     * @return Distance unit string.
     */
    private static String getDistanceUnitsMetric(int meters, byte units)
    {
        String ret;
        if (units == 1) // short units
        {
            if(meters < 1000)
            {
                ret = Translator.getText(1709);
            }
            else
            {
                ret = Translator.getText(1751);
            }
        }
        else // long units
        {
            if(meters < 1000)
            {
                ret = Translator.getText(1717);
            }
            else
            {
                ret = Translator.getText(1736);
            }
        }
        return ret;
    }

    /**
     * Return distance in Feet or Yards
     *
     * @param meters - distance in meters
     * @return Number of Feet or Yards
     */
    public static int getDistanceUnitsImperial(int meters)
    {
        return m_imperialUnits == 3
            ? (int) (meters * 10000L / METERS_TO_IMPERIAL)
            : (int) (meters * 10000L / METERS_TO_IMPERIAL);
    }

    /**
     * Get distance unit.
     *
     * @param meters - distance in meters
     * @param units - units flag
     * @return Distance unit string.
     */
    private static String getDistanceUnitsImperial(int meters, byte units)
    {
        String ret;
        if(m_imperialUnits == 3)
        {
            int feets = (int) (meters * 10000L / METERS_TO_IMPERIAL);

            if (units == 1) // short units
            {
                if(feets < UNITS_THRESHOLD_VALUE)
                {
                    ret = Translator.getText(1008);
                }
                else
                {
                    ret = Translator.getText(1451);
                }
            }
            else // long units
            {
                if(feets < UNITS_THRESHOLD_VALUE)
                {
                    ret = Translator.getText(999);
                }
                else
                {
                    ret = Translator.getText(1441);
                }
            }
        }
        else
        {
            int yards = (int) (meters * 10000L / METERS_TO_IMPERIAL);
            if (units == 1) // short units
            {
                if(yards < UNITS_THRESHOLD_VALUE)
                {
                    ret = Translator.getText(1314);
                }
                else
                {
                    ret = Translator.getText(1451);
                }
            }
            else // long units
            {
                if(yards < UNITS_THRESHOLD_VALUE)
                {
                    ret = Translator.getText(1310);
                }
                else
                {
                    ret = Translator.getText(1441);
                }
            }
        }
        return ret;
    }

    /**
     * Convert distance to the imperial system.
     *
     * @param meters distance in meters
     * @param units units flag
     * @return converted distance. Unit string will be added if units parameter
     * is not 0
     */
    private static String convertDistanceImperial(int meters, byte units, char seperator, boolean allowNegative)
    {
        s_workStr = new StringBuffer(100);

        if(meters<0)
        {
            if(allowNegative)
            {
                s_workStr.append('-');
                meters *=-1;
            }
            else
            {
                return "--";
            }
        }
        // METERS_TO_IMPERIAL is in tenths of a millimetre, so the factor 10000 gives whole feet or
        // yards. 1000 m gives 3280 feet or 1093 yards. The long multiplication keeps large
        // distances from overflowing int.
        int imperialDistance = (int) (meters * 10000L / METERS_TO_IMPERIAL);

        if (imperialDistance >= HUNDRED_MILE) //100 mile and more
        {
            // From 100 miles up, whole miles are shown truncated.
            int miles = imperialDistance / ONE_MILE;
            s_workStr.append(miles);
        }
        else if (imperialDistance >= UNITS_THRESHOLD_VALUE) // shown in tenths of a mile
        {
            // Adds half a tenth of a mile before dividing, to round. 1093 yards gives (1093 + 88)
            // / 176 = 6, shown as "0.6".
            int tenthsOfMile =
                (imperialDistance + (TENTH_OF_MILE >> 1)) / TENTH_OF_MILE;
            int miles = tenthsOfMile / 10;
            s_workStr.append(miles).append('.').append(tenthsOfMile -
                miles * 10);
        }
        else if (imperialDistance>=0)
        {
            // Rounds to the nearest ten units. 123 feet is shown as "120".
            int tensOfImperialDistance = ((imperialDistance + 5) / 10) * 10;
            s_workStr.append(tensOfImperialDistance);
        }
        else
        {
            s_workStr.append('0');
        }

        if (units != 0)
        {
            if (seperator != 0)
            {
                s_workStr.append(seperator);
            }

            s_workStr.append(getDistanceUnitsImperial(meters, units));
        }

        return s_workStr.toString();
    }

    /**
     * Convert speed from decimetre per second.
     *
     * @param metric - units metric/imperial flag
     * @return converted speed
     */
    public static int convertSpeedFromDecimetrePerSecond(boolean metric, int decimetrePerSecond)
    {
        return metric
            ? convertSpeedMetricFromDecimetrePerSecond(decimetrePerSecond)
            : convertSpeedImperialFromDecimetrePerSecond(decimetrePerSecond);
    }

    private static int convertSpeedMetricFromDecimetrePerSecond(int decimetrePerSecond)
    {
        // 1 dm/s is 0.36 km/h, and adding 50 rounds the division by 100. 278 dm/s gives (10008 +
        // 50) / 100 = 100 km/h.
        int kph = ((decimetrePerSecond * 36) + 50) / 100;
        return kph;
    }

    private static int convertSpeedImperialFromDecimetrePerSecond(int decimetrePerSecond)
    {
        // 1 dm/s is about 0.223 mph. 447 dm/s gives (9968 + 50) / 100 = 100 mph.
        int mph = ((int) ((decimetrePerSecond * 22.3) ) + 50) / 100;
        return mph;
    }


    /**
     *  Return GPS date/time in "time ago" format.
     *
     * @param milisec time in miliseconds
     * @param deviceTimeSec current time in seconds, according to device
     * @return GPS date/time in "time ago" format
     */
    public static String formatTimeAgo(String milisec, int deviceTimeSec)
    {
        // Surrounding whitespace is allowed, but any other non-numeric text makes Long.parseLong
        // throw NumberFormatException.
        return formatTimeAgo(Long.parseLong(milisec.trim()),deviceTimeSec);
    }

    /**
     *  Return GPS date/time in "time ago" format.
     *
     * @param milisec time in miliseconds
     * @param deviceTimeSec current time in seconds, according to device
     * @return GPS date/time in "time ago" format
     */
    public static String formatTimeAgo(long milisec, int deviceTimeSec)
    {
        String returnString = null;
        // Zero or negative timestamps return null.
        if (milisec > 0)
        {
            long minAgo =
                (System.currentTimeMillis() - milisec) / (60 * 1000);
                // deviceTimeMin serves as the minutes already elapsed today. An event further back
                // than that, but less than a day before it, falls on the previous day.
                int  deviceTimeMin = deviceTimeSec /60;

            // A timestamp later than the current time gives a negative minute count and lands
            // here.
            if (minAgo <= 60)
            {
                returnString = Translator.getText(328, "<time>", "" + minAgo);
            }
            else if (minAgo < 120)
            {
                returnString =
                    Translator.getText(807, "<time>", "" + (minAgo - 60));
            }
            else if (  (minAgo < (deviceTimeMin + 1440)) && ((minAgo > deviceTimeMin))  )
            {
               // This is checked before the hours branch, so an event 3 hours ago is shown as
               // yesterday when the device clock is only 2 hours into the day.
               returnString = Translator.getText(1799); //Yesterday
            }
            else if (minAgo < 1440)
            {
                returnString = Translator.getText(1398, "<time>",
                    "" + (minAgo / 60));
            }
            else if (minAgo < 1440 * 30)
            {
                // Counts calendar days rather than whole 24-hour spans. With deviceTimeMin 600 and
                // minAgo 3000 this is (1440 - 600 + 3000) / 1440 = 2.
                returnString = Translator.getText(1329, "<time>",
                    "" + ((1440-deviceTimeMin+minAgo) / 1440));
            }
            else if (minAgo < 1440 * 60)
            {
                returnString = Translator.getText(177); //A month ago
            }
            else if (minAgo < 1440 * 365)
            {
                // Months are counted as 30 days, which is 43200 minutes.
                returnString = Translator.getText(1000, "<time>",
                    "" + ((minAgo / 43200)));
            }
            else if (minAgo < (1440 * 365 * 2))
            {
                returnString = Translator.getText(413); //A year ago
            }
            else
            {
                // Years are counted as 365 days, which is 525600 minutes.
                returnString = Translator.getText(1591, "<time>",
                    "" + ((minAgo / 525600)));
            }
        }
        return returnString;
    }

    /**
     * Returns time in text format
     *
     * @param seconds time in seconds
     * @param is24Hours if true then hours are taken modulo 24
     * @param format time format: 0 - hh:mm; 1 - hh:mm:ss; 2 - hh:mm with a suffix text,
     *                            3 is for 12 hr hh:mm with AM/PM suffix
     * @return time in text format
     */
    public static String formatTime(long seconds, boolean is24Hours, byte format)
    {
        String result;
        if (seconds < 0)
        {
          result = "--:--";
        }
        else
        {
            // Convert to hours
            StringBuffer workStr = new StringBuffer();
            int hours = (int) (seconds / (60 * 60));
            int dailyHours;
            if (is24Hours)
            {
                dailyHours = hours % 24; // get only daily hours
            }
            else
            {
                dailyHours = hours;
            }

            boolean isTimePM = false; // default is "AM", false is AM, true is PM
            if (format == 3) // if 12hr format (3)
            {
                // Converts to 12-hour form. 13 becomes 1 PM and 12 becomes 12 PM. Hours below 12
                // stay AM.
                int formattedDailyHours = dailyHours % 12 ; // valid hours between 0-11
                if (formattedDailyHours < dailyHours) // hour is 12 or more therefore it is PM
                {
                    isTimePM = true;
                    if (formattedDailyHours == 0) // 12 PM
                    {
                        dailyHours = 12;
                    }
                    else
                    {
                        dailyHours = formattedDailyHours;
                    }
                }
                else if (dailyHours == 0) // 12 AM
                {
                    dailyHours = 12;
                }
            }

            // The 12-hour format shows the hour without a leading zero.
            if (dailyHours < 10 && format != 3)
            {
                workStr.append('0');
            }

            workStr.append(dailyHours);

            workStr.append(':');

            // Convert to min
            int min = (int) ((seconds - hours * (60 * 60)) / 60);

            if (min < 10)
            {
                workStr.append('0');
            }
            workStr.append(min);

            if (format == 1)
            {
                workStr.append(':');

                // Convert to sec
                int sec = (int) (seconds - hours * (60 * 60) - min * 60);

                if (sec < 10)
                {
                    workStr.append('0');
                }
                workStr.append(sec);
                result = workStr.toString();
            }
            else if (format == 2)
            {
                result = workStr.toString() + " " + Translator.getText(1428);
            }
            else if (format == 3)
            {
                if (isTimePM)
                {
                    result = workStr.toString() + " " + Translator.getText(475);
                }
                else
                {
                    result = workStr.toString() + " " + Translator.getText(303);
                }
            }
            else
            {
                result = workStr.toString();
            }
        }
        return result;
    }

    public static Image drawAvatarPin(int[] fgImageOffset, Image fgImage,
        String styleName, String pinExt)
    {

        Style style = UIManager.getInstance().getComponentStyle(styleName);
        if(style == null)
        {
            // Returns null when no style of that name exists.
            return null;
        }

        Border border = style.getBorder();
        border.drawImageToRGB = true;

        int fgImageW = fgImage.getWidth();
        int fgImageH = fgImage.getHeight();
        // min width, min height, max width, max height of the center image
        int[] sizeArr = UIManager.getInstance().getExtensionIntArr(
            styleName, "size");
        // A foreground image outside the "size" range is not scaled. A blank centre image of the
        // minimum or maximum size takes its place, and fgImage itself is not drawn into the pin.
        if(fgImageW < sizeArr[0] || fgImageH < sizeArr[1])
        {
            // This changes the centre image of the style's shared Border, and it stays set after
            // this method returns.
            border.images[8] = Image.createImage(sizeArr[0], sizeArr[1]);
        }
        else if(fgImageW > sizeArr[2] || fgImageH > sizeArr[3])
        {
            border.images[8] = Image.createImage(sizeArr[2], sizeArr[3]);
        }
        else
        {
            border.images[8] = fgImage;
        }

        // fgImageOffset needs at least 5 entries. It gets the two border image dimensions, the
        // style's "gap" and the centre image size.
        fgImageOffset[0] = border.images[2].getWidth();
        fgImageOffset[1] = border.images[0].getHeight();
        fgImageOffset[2] = UIManager.getInstance().getExtensionInt(
            styleName, "gap");
        fgImageOffset[3] = border.images[8].getWidth();
        fgImageOffset[4] = border.images[8].getHeight();

        Dimension prefSize = border.getPrefferedSize();
        Image imgAvatarPin = Image.createImage(prefSize.getWidth(), prefSize.getHeight());
        Graphics pinGraphics = imgAvatarPin.getGraphics();

        // The label is only a sized target for painting the border background and is never shown.
        Component component = new Label();
        component.setSize(prefSize);

        border.paintBorderBackground(pinGraphics, component);

        // The pin is built from the ARGB pixels left in the border after painting. The array is
        // then cleared so the border does not keep it.
        Image mask = Image.createImage(border.m_argb, prefSize.getWidth(), prefSize.getHeight());
        border.m_argb = null;

        return mask;
    }

    /**
     * Replaces every occurrence of oldToken in text with newToken.
     */
    public static String replace(String text, String oldToken, String newToken)
    {
        StringBuffer sb = new StringBuffer();
        int searchStringPos = text.indexOf(oldToken);
        int startPos = 0;
        int searchStringLength = oldToken.length();
        // Matches are replaced left to right without overlap. Replacing "aa" in "aaa" gives one
        // replacement.
        while (searchStringPos != -1)
        {
            sb.append(text.substring(startPos, searchStringPos)).append(newToken);
            startPos = searchStringPos + searchStringLength;
            searchStringPos = text.indexOf(oldToken, startPos);
        }
        sb.append(text.substring(startPos,text.length()));
        return sb.toString();
    }

}
