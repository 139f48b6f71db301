/*
 * Keeps simulating taps: in a thread named Hopper it picks a random point inside the display size
 * read at construction, presses and releases the LWUIT Display there, then sleeps 0 to
 * MAX_SLEEP_TIME-1 milliseconds.
 */
package inca.app;

import com.sun.lwuit.Display;

import java.util.Random;

/**
 * Test thread which keeps generating pointer presses and releases at random screen positions.
 */
public class Hopper extends Thread {
	
	public static int MAX_SLEEP_TIME = 50;
	
	private boolean m_stop = false;
	
	/**
	 * One-element arrays, because the Display pointer calls take coordinate arrays.
	 */
	int[] m_x = new int[1];
	int[] m_y = new int[1];
	
	private int m_dispW = Display.getInstance().getDisplayWidth(null);
	private int m_dispH = Display.getInstance().getDisplayHeight(null);
	
	Random m_rnd = new Random((int)System.currentTimeMillis());
	
	
	public Hopper() {
		super("Hopper");
	}


	public void run() {
		while (!m_stop) {
			m_x[0] = m_rnd.nextInt(m_dispW);
			m_y[0] = m_rnd.nextInt(m_dispH);
			Display.getInstance().pointerPressed(m_x, m_y);
			Display.getInstance().pointerReleased(m_x, m_y);
			try {
				Thread.sleep(m_rnd.nextInt(MAX_SLEEP_TIME));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
}
