/*
 * Holds one snapshot of route guidance and GPS status values, and records in an int bitmask which
 * of them changed since the mask was last cleared. Most setters compare the new value with the
 * stored one and, only on a real change, store it and OR in that field's bit. A reader can then
 * call getDataChanges, redraw just the flagged parts, and call resetDataChanges. copyDataTo
 * duplicates the whole state, mask included, into another instance, and reset puts fields back to
 * their empty markers (-1, null, 0, false) and clears the mask.
 */
package inca.engines.navigation;

import com.sun.lwuit.Image;

public class NavigationData
{
	/**
	 * Bits of changed fields: 0x2 instruction text, 0x4 street name, 0x8 heading, 0x10 distance to
	 * destination, 0x20 distance to maneuver, 0x40 time to destination, 0x80 satellites, 0x100
	 * route heading, 0x200 velocity, 0x800 icon data, 0x1000 shield, 0x2000 next icon, 0x4000
	 * sound instruction, 0x8000 maneuver center, 0x10000 speed limit. Mode, current speeds and
	 * time to first sound instruction have no bit.
	 */
	private int m_dataChanges = 0;
    
    private byte m_mode;
    private Image m_instructionShield;
    private String m_instructionText;
    private String m_streetName;
    private int m_distanceToManeuver;
    private int m_distanceToDestination;
    /**
     * Survives a soft reset, so it keeps the last distance set after m_distanceToDestination
     * returns to -1; only reset(true) clears it.
     */
    private int m_lastValidDistanceToDestination;
    private int m_timeToDestination;
    private int m_heading;
    private int m_numberOfSatellites;
    private int m_velocity;
    private int m_routeHeading;
    private int m_instIconCode;
    private int m_instRaExitNumber;
    private int m_instIconCodeNext;
    private long m_maneuverCenter;
    
    private boolean m_speedLimitVariable;
    private byte m_speedLimitUnits;
    private int m_speedLimitValue;
    
    private int m_currentSpeed;
    private int m_currentGPSSpeed;
    
    private int m_timeToFirstInstruction;

    /**
     * Public flags set directly by callers; reset leaves them untouched, while copyDataTo copies
     * them.
     */
    public boolean m_locationUnavailable;
    public boolean m_dataUnavailable;

    /**
     * Both kinds of reset clear the change mask, so a reader sees no pending changes right after.
     * Because setters flag only real changes, a later setter call passing -1 for a field reset
     * here raises no bit.
     */
    public void reset(boolean hardReset)
    {
        if (hardReset)
        {
            m_lastValidDistanceToDestination = -1;
        }
        m_mode = 0;
        m_instructionShield = null;
        m_instructionText = null;
        m_streetName = null;
        m_distanceToManeuver = -1;
        m_distanceToDestination = -1;
        m_timeToDestination = -1;
        m_heading = -1;
        m_numberOfSatellites = -1;
        m_velocity = -1;
        m_routeHeading = -1;
        m_instIconCode = -1;
        m_instRaExitNumber = -1;
        m_instIconCodeNext = -1;
        m_maneuverCenter = 0;
        m_speedLimitVariable = false;
        m_speedLimitUnits = 0;
        m_speedLimitValue = 0;
        m_currentSpeed = -1;
        m_currentGPSSpeed = -1;
        m_timeToFirstInstruction = -1;

        resetDataChanges(false);
    }
    
    public void resetDataChanges(boolean setAll)
    {
        if (setAll)
        {
            // 0xFFFFF covers bits 0 to 19, which includes every bit the setters use (the highest
            // is 0x10000), so a reader treats every field as changed.
            m_dataChanges = 0xFFFFF;
        }
        else
        {
            m_dataChanges = 0;
        }
    }
    
    /**
     * Stores without raising a bit, so mode changes are seen only by reading getMode.
     */
    public void setMode(byte mode)
    {
        m_mode = mode;
    }

    public void setInstructionShield(Image shield)
    {
        // The reference test handles the same object and null-to-null quickly; otherwise equals
        // decides. Clearing a non-null shield to null still counts as a change, since equals(null)
        // is false by the Java contract.
        if (m_instructionShield != shield && 
            (m_instructionShield == null || !m_instructionShield.equals(shield)))
        {
            m_instructionShield = shield;
            m_dataChanges |= 0x1000;
        }
    }

    public void setInstructionText(String text)
    {
        // Same null-aware test as the shield: a distinct but equal string raises no bit, while
        // replacing text with null sets 0x2.
        if (m_instructionText != text && 
            (m_instructionText == null || !m_instructionText.equals(text)))
        {
            m_instructionText = text;
            m_dataChanges |= 0x2;
        }
    }

    public void setRouteHeading(int heading)
    {
        if (m_routeHeading != heading)
        {
            m_routeHeading = heading;
            m_dataChanges |= 0x100;
        }
    }
    
    public void setStreetName(String streetName)
    {
        if (m_streetName != streetName &&
            (m_streetName == null || !m_streetName.equals(streetName)))
        {
            m_streetName = streetName;
            m_dataChanges |= 0x4;
        }
    }
    
    /**
     * Every change also updates the last valid distance, including a change to -1.
     */
    public void setDistanceToDestination(int distance)
    {
        if (m_distanceToDestination != distance)
        {
            m_distanceToDestination = distance;
            m_lastValidDistanceToDestination = distance;
            m_dataChanges |= 0x10;
        }
    }
    
    public void setDistanceToManeuver(int distance)
    {
        if (m_distanceToManeuver != distance)
        {
            m_distanceToManeuver = distance;
            m_dataChanges |= 0x20;
        }
    }
    
    public void setTimeToDestination(int time)
    {
        if (m_timeToDestination != time)
        {
            m_timeToDestination = time;
            m_dataChanges |= 0x40;
        }
    }
    
    public void setHeading(int heading)
    {
        if (m_heading != heading)
        {
            m_heading = heading;
            m_dataChanges |= 0x8;
        }
    }

    public void setVelocity(int velocity)
    {
        if (m_velocity != velocity)
        {
            m_velocity = velocity;
            m_dataChanges |= 0x200;
        }
    }

    public void setNumberOfSatellites(int numOfSatellites)
    {
        if (m_numberOfSatellites != numOfSatellites)
        {
            m_numberOfSatellites = numOfSatellites;
            m_dataChanges |= 0x80;
        }
    }
    
    /**
     * Raises 0x4000 on every call; there is no stored value to compare against.
     */
    public void setSoundInstructionChanged()
    {
        m_dataChanges |= 0x4000;
    }

    /**
     * Assigns every field, so the target's earlier mask is overwritten rather than merged; the
     * shield image and strings are shared by reference.
     */
    public void copyDataTo(NavigationData other)
    {
        other.m_dataChanges = m_dataChanges;
        other.m_mode = m_mode;
        other.m_instructionShield = m_instructionShield;
        other.m_instructionText = m_instructionText;
        other.m_streetName = m_streetName;
        other.m_distanceToManeuver = m_distanceToManeuver;
        other.m_distanceToDestination = m_distanceToDestination;
        other.m_lastValidDistanceToDestination = m_lastValidDistanceToDestination;
        other.m_timeToDestination = m_timeToDestination;
        other.m_heading = m_heading;
        other.m_numberOfSatellites = m_numberOfSatellites;
        other.m_velocity = m_velocity;
        other.m_routeHeading = m_routeHeading;
        other.m_instIconCode = m_instIconCode;
        other.m_instRaExitNumber = m_instRaExitNumber;
        other.m_instIconCodeNext = m_instIconCodeNext;
        other.m_maneuverCenter = m_maneuverCenter;
        other.m_locationUnavailable = m_locationUnavailable;
        other.m_dataUnavailable = m_dataUnavailable;
        other.m_speedLimitVariable = m_speedLimitVariable;
        other.m_speedLimitUnits = m_speedLimitUnits;
        other.m_speedLimitValue = m_speedLimitValue;
        other.m_currentSpeed = m_currentSpeed;
        other.m_currentGPSSpeed = m_currentGPSSpeed; 
        other.m_timeToFirstInstruction = m_timeToFirstInstruction; 
    }

    public int getInstIconCode()
    {
        return m_instIconCode;
    }

    /**
     * Unlike most setters, raises 0x800 even when the code is unchanged, and always clears the
     * next icon code to -1, which raises 0x2000 only if it was not already -1. The exit number has
     * no bit of its own and rides on 0x800.
     */
    public void setInstIconData(int instIconCode, int raExitNumber)
    {
        m_instIconCode = instIconCode;
        m_dataChanges |= 0x800;
        
        m_instRaExitNumber = raExitNumber;
        setInstIconCodeNext(-1);
    }

    public int getInstIconCodeNext()
    {
        return m_instIconCodeNext;
    }

    public long getManeuverCenter()
    {
        return m_maneuverCenter;
    }

    public void setInstIconCodeNext(int instIconCodeNext)
    {
        if (instIconCodeNext != m_instIconCodeNext)
        {
            m_instIconCodeNext = instIconCodeNext;
            m_dataChanges |= 0x2000;
        }
    }

    public void setManeuverCenter(long maneuverCenter)
    {
        if (maneuverCenter != m_maneuverCenter)
        {
            m_maneuverCenter = maneuverCenter;
            m_dataChanges |= 0x8000;
        }
    }

    public int getDataChanges()
    {
        return m_dataChanges;
    }

    public int getDistanceToDestination()
    {
        return m_distanceToDestination;
    }
    
    public int getlastValidDistanceToDestination()
    {
        return m_lastValidDistanceToDestination;
    }

    public int getDistanceToManeuver()
    {
        return m_distanceToManeuver;
    }

    public Image getInstructionShield()
    {
        return m_instructionShield;
    }

    public String getInstructionText()
    {
        return m_instructionText;
    }

    public byte getMode()
    {
        return m_mode;
    }

    public String getStreetName()
    {
        return m_streetName;
    }

    public int getTimeToDestination()
    {
        return m_timeToDestination;
    }

    /**
     * The three values share one bit: changing any of them, for example only the units, stores all
     * three and sets 0x10000.
     */
    public void setSpeedLimitInfo(boolean variable, byte units, int value)
    {
        if (variable != m_speedLimitVariable ||
            m_speedLimitUnits != units ||
            m_speedLimitValue != value)
        {
            m_speedLimitVariable = variable;
            m_speedLimitUnits = units;
            m_speedLimitValue = value;
            m_dataChanges |= 0x10000;
        }
    }

    public boolean isSpeedLimitVariable()
    {
        return m_speedLimitVariable;
    }

    public byte getSpeedLimitUnits()
    {
        return m_speedLimitUnits;
    }

    public int getSpeedLimitValue()
    {
        return m_speedLimitValue;
    }

    /**
     * Plain store with no change bit, as are the GPS speed and time to first sound instruction
     * setters below.
     */
    public void setCurrentSpeed(int speed)
    {
        m_currentSpeed = speed;
    }
    
    public int getCurrentSpeed()
    {
        return m_currentSpeed;
    }

    public void setCurrentGPSSpeed(int speed)
    {
        m_currentGPSSpeed = speed;
    }

    public int getCurrentGPSSpeed()
    {
        return m_currentGPSSpeed;
    }

    public int getTimeToFirstSoundInst()
    {
        return m_timeToFirstInstruction;
    }

    public void setTimeToFirstSoundInst(int time)
    {
        m_timeToFirstInstruction = time;
    }
}
