/*
 * Reusable record of one guidance action, holding its sound, icon, text, on-screen box, trigger
 * distances and map data. The constructor allocates the sound-file buffer and map data once.
 * reset() puts the fields back to unset markers, usually -1, so the object can be refilled.
 */
package bradavik.common.instruction;

public class Action
{
	public short			m_actionType;
	public int				m_priority;
	public boolean			m_shouldPlay;
	public boolean			m_shouldSkip;
	public byte				m_soundType;
	public int[]			m_soundFiles;
	public int				m_numSoundFiles;
	public int				m_distToDest;
	public int				m_soundPlayTime;
	public int				m_iconCode;
	public int				m_raExitNumber;
	public int				m_shieldSegID;
	public int				m_shieldNameType;
	public MapActionData	m_maData;
	public int				m_left;
	public int				m_bottom;
	public int				m_width;
	public int				m_height;
	public String			m_textMsg;

	public int				m_startAllowedRange;	// Per-action allowed range [meters]
	public int				m_endAllowedRange;		// Per-action allowed range [meters]
	public int				m_juncDistToDest;
	public int				m_confusingTurnDist;

	public int				m_timeToPoint;
	public int				m_refPointDist;			// The distance between the action and the reference point on which the action triggering
													// depends

	public Action()
	{
		// Fixed room for 20 sound file IDs; m_numSoundFiles tells how many leading slots hold real
		// entries.
		m_soundFiles = new int[20];
		m_maData = new MapActionData();

		// Starting from reset() means a new Action and a recycled one begin in the same state.
		this.reset();
	}

	public void reset()
	{
		m_juncDistToDest = -1;
		// Opposite extremes, start at MAX_VALUE and end at MIN_VALUE, mark the allowed range as
		// not yet set.
		m_startAllowedRange = Integer.MAX_VALUE;
		m_endAllowedRange = Integer.MIN_VALUE;
		m_confusingTurnDist = Integer.MAX_VALUE;
		m_distToDest = -1;
		m_timeToPoint = -1;
		m_actionType = 0;
		m_soundType = 0;
		m_textMsg = null;
		m_numSoundFiles = 0;
		m_soundPlayTime = -1;
		m_iconCode = -1;
		m_raExitNumber = -1;
		m_shieldSegID = -1;
		m_shieldNameType = -1;
		m_left = -1;
		m_bottom = -1;
		m_width = -1;
		m_height = -1;
		// By default an action is played and not skipped.
		m_shouldPlay = true;
		m_shouldSkip = false;

		// The nested map data is cleared too, so links from an earlier use do not carry over.
		m_maData.reset();
	}

}
