package inca.engines.navigation;

import bradavik.common.util.GuiUtil;
import bradavik.common.util.Translator;

/**
 * Route alternative record
 */
public class RouteAlternative
{
	/**
	 * Resulting length of the route
	 */
	public int m_length;		
	/**
	 * Resulting time of the route
	 */
	public int m_time;		
	/**
	 * Resulting traffic delay
	 */
	public int m_trafficDelay;
	
	/**
	 * Route id
	 */
	public byte m_id;
	
	public RouteContext m_context;
	
	public Route	m_route;

	
	/**
	 * Get human readable string, containing distance and time, to describe the alternative
	 * @return
	 */
	public String getDescription()
	{
		String distance = GuiUtil.convertDistance(m_context.m_preferences.m_distanceUnits == 0, m_length, (byte) 1, (char)0, false);
		// Displayed time includes the traffic delay, so m_time and m_trafficDelay must use the
		// same unit.
		String time = GuiUtil.formatTime(m_time + m_trafficDelay, false, (byte) 2);
		return Translator.replaceText(Translator.replaceText(Translator.getText(1386), "<dist>", distance), "<time>", time);
	}
	
	public String getTrafficDelayText()
	{
		StringBuffer delayText = new StringBuffer();
		
		// Integer division truncates. Example: 119 gives 1 minute, and anything under 60 falls to
		// the no-delay text.
		int trafficDelayMinutes = m_trafficDelay/60;
       
		if (trafficDelayMinutes > 0)
		{
			delayText.append(Translator.getText(546, "<min>", String.valueOf(trafficDelayMinutes)));
		}
		else
		{
    		delayText.append(Translator.getText(1080));
		}		

		return delayText.toString();
	}
}
