/*
 * Animates an integer in two spline phases: from the source to the destination scaled by the
 * wiggle percent, then from there to the destination. Reading the value or asking whether it has
 * finished switches to the second phase once the first ends; start must be called before either.
 */
package com.welrevia.dalranor.carousel;

import com.sun.lwuit.animations.Motion;

public class CarouselMotion
{
	private int m_phase = 0;
	private int m_source;
	private int m_destination;
	private int m_duration;
	private int m_wiggle; // percent of the destination reached in the first phase, at least 100
	private Motion m_motion;

	public CarouselMotion(int source, int destination, int duration, int wiggle)
	{
		m_source = source;
		m_destination = destination;
		m_duration = duration;
		m_wiggle = wiggle;
		if (m_wiggle < 100)
		{
			m_wiggle = 100;
		}

		// With destination 100 and wiggle 115 the first phase ends at 115.
		m_motion = Motion.createSplineMotion(source, destination * m_wiggle / 100, duration); // first phase, may overshoot
	}

	public void start()
	{
		m_phase = 0;
		m_motion.start();
	}

	private void nextPhase()
	{
		m_phase = 1;
		m_motion = Motion.createSplineMotion(m_destination * m_wiggle / 100, m_destination, m_duration);
		m_motion.start();
	}

	public int getValue()
	{
		if (m_phase == 0 && m_motion.isFinished())
		{
			nextPhase();
		}
		return m_motion.getValue();
	}

	public boolean isFinished()
	{
		// When the first phase ends this starts the second and still reports false.
		boolean res = false;
		if (m_motion.isFinished())
		{
			if (m_phase == 0)
			{
				nextPhase();
			}
			else
			{
				res = true;
			}
		}
		return res;
	}

	public int getDestValue()
	{
		return m_destination;
	}
}
