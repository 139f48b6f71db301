/*
 * Plays a sequence of sounds, looked up by number through an ISoundDataProvider, as one
 * concatenated stream on a background thread. play() records the request under the object monitor
 * and wakes the worker through m_threadNotifyLock. The worker builds the streams, creates and
 * prefetches a Player, and starts it with a 25-second alarm. The end-of-media event, that alarm,
 * setActive(false) and terminate() each run close(), which releases the player and streams and
 * clears m_isPlaying so canPlay() is true again. terminate() also ends the worker for good.
 */
package drivers;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.SoundTranslator;

import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dev.infra.sound.ISoundPlayer;
import com.welrevia.midp2.util.ConcatenatedInputStream;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;


public class AndroidSoundPlayer implements IAlarmWaiter, ISoundPlayer, Runnable, PlayerListener {

	private boolean m_isPlaying = false;

	/**
	 * Applied only when the next player is built, so a change does not affect a sound already
	 * playing.
	 */
	private int m_volumeLevel = 100; // Default volume level

	private long m_timeStart;

	private ConcatenatedInputStream m_concatenated;
	private InputStream[] m_originalStreams;
	private Player m_player;

	/**
	 * When false, play() queues nothing and a player already prepared is not started.
	 */
	private boolean m_active = true;

	private Object m_threadNotifyLock = new Object();

	private boolean m_terminated = false;

	/**
	 * Set by play() and cleared by the worker, both under m_threadNotifyLock, so each request is
	 * taken once.
	 */
	private boolean m_hasPendingSounds = false;

	private ISoundDataProvider m_dataProvider;

	private Thread m_playingThread;
	private String m_contentType;

	/**
	 * Instantiated by reflection for each playback, so it needs an accessible no-argument
	 * constructor and must be a ConcatenatedInputStream.
	 */
	private Class<?> m_concatenatedInputStreamImplClass;

	private int[] m_soundNames;
	private int m_numSounds;

	private IncaAlarm m_alarm;
	private boolean m_isVolumeSetable;
	private boolean m_addSilenceToEnd;

	public AndroidSoundPlayer(ISoundDataProvider dataProvider, String contentType, Class<?> concatenatedInputStreamImplClass,
			boolean addSilenceToEnd, boolean isVolumeSetable) {
		m_dataProvider = dataProvider;
		// The worker waits until play() or terminate() sets its flag before reading any field, and
		// they only run after construction.
		m_playingThread = new Thread(this);
		m_playingThread.start();
		m_contentType = contentType;
		m_concatenatedInputStreamImplClass = concatenatedInputStreamImplClass;
		m_isVolumeSetable = isVolumeSetable;
		m_addSilenceToEnd = addSilenceToEnd;
	}

	public AndroidSoundPlayer(ISoundDataProvider dataProvider, String contentType, Class<?> concatenatedInputStreamImplClass,
			boolean addSilenceToEnd) {
		this(dataProvider, contentType, concatenatedInputStreamImplClass, addSilenceToEnd, true);

	}

	public synchronized boolean canPlay() {
		return m_isPlaying == false && m_active;
	}

	public synchronized boolean play(int[] soundDataNames, int numSounds, int aeUnderrunCorrectionTime) {
		// TODO: Provide aeUnderrunCorrectionTime to player.
		boolean result = true;

		// Returns false only while a sound is playing; when inactive it returns true without
		// queuing anything.
		if (m_isPlaying == false) {
			if (m_active) {
				m_isPlaying = true;
				// Taken while holding this object's monitor. The worker never holds the two locks
				// in the opposite order, because it releases m_threadNotifyLock before entering
				// synchronized(this).
				synchronized (m_threadNotifyLock) {
					m_soundNames = new int[soundDataNames.length];
					System.arraycopy(soundDataNames, 0, m_soundNames, 0, soundDataNames.length);
					m_soundNames = soundDataNames;
					m_numSounds = numSounds;
					m_hasPendingSounds = true;
					m_threadNotifyLock.notify();
				}
			}
		} 
		else 
		{
			result = false;
		}
		return result;
	}

	public void setActive(boolean active) 
	{
		m_active = active;
		if (m_active == false) 
		{
			cancelAlarm();
			// close() is synchronized, so it waits for a worker that is still setting up a player.
			close();
		}
	}

	public void setVolumeLevel(int volumeLevel) 
	{
		m_volumeLevel = volumeLevel;
	}

	public void terminate() 
	{
		// Cleanup the player
		close();
		
		// Set after close(). The worker checks this flag before any pending sound, so a request
		// queued just before terminate() is dropped.
		m_terminated = true;
		synchronized (m_threadNotifyLock) 
		{
			m_threadNotifyLock.notify();
		}
	}

	private synchronized void close() 
	{
		try 
		{
			if (m_player != null) 
			{
				try 
				{
					// Each release step has its own catch, so a failure in one does not skip the
					// rest.
					m_player.removePlayerListener(this);
				} 
				catch (Throwable th) 
				{
				}
				try 
				{
					m_player.stop();
				} 
				catch (Throwable th) 
				{
				}
				try 
				{
					m_player.close();
				} 
				catch (Throwable th) 
				{
				}
			}
			if (m_originalStreams != null) 
			{
				for (int i = 0; i < m_originalStreams.length; i++) 
				{
					try 
					{
						if (m_originalStreams[i] != null) 
						{
							m_originalStreams[i].close();
							m_originalStreams[i] = null;
						}
					} 
					catch (Throwable th) 
					{
						// Do nothing
					}
				}
			}
		} 
		finally 
		{
			// Runs even if closing the streams throws, so canPlay() becomes true again after any
			// close.
			m_originalStreams = null;
			m_isPlaying = false;
			m_player = null;
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) 
	{
		// Only end of media closes here; other player events are ignored.
		if (event != null && event.equals("end of media")) 
		{	
			cancelAlarm();
			close();
		}
	}

	private synchronized void cancelAlarm() {
		if (m_alarm != null) {
			IncaTimer.cancelAlarm(m_alarm);
			m_alarm = null;
		}
	}

	public boolean doAlarm(int aParam) {
		// Must close just in case
		cancelAlarm();
		close();
		// Do not recreate the alarm
		return false;
	}

	public void run() 
	{	
		while (true) 
		{	
			synchronized (m_threadNotifyLock) 
			{
				try 
				{
					while (!m_hasPendingSounds && !m_terminated) 
					{
						// The loop rechecks both flags, so a spurious wakeup just waits again; an
						// interrupt restarts the outer loop and waits the same way.
						m_threadNotifyLock.wait();
					}
				} 
				catch (InterruptedException ex) 
				{
					continue;
				}
				if (m_terminated) 
				{
					break;
				}
				m_hasPendingSounds = false;
			}
			synchronized (this) 
			{
				try 
				{
					m_timeStart = System.currentTimeMillis();
					
					int silenceSoundIndex = -1;

					if (m_addSilenceToEnd) 
					{
						silenceSoundIndex = SoundTranslator.getSilenceSoundIndex();
					}
					// Three sounds plus a silence index give four streams, with the silence at
					// index 3. A silence index of -1 adds none.
					int numFinalSounds = m_numSounds + ((silenceSoundIndex != -1) ? 1 : 0);
					m_originalStreams = new InputStream[numFinalSounds];
					for (int i = 0; i < m_numSounds; i++) 

					{
						m_originalStreams[i] = m_dataProvider.getSoundAsStream(m_soundNames[i]);
					}
					if (silenceSoundIndex != -1) 
					{
						m_originalStreams[m_numSounds] = m_dataProvider.getSoundAsStream(silenceSoundIndex);
					}

					// A fresh instance for each playback, initialised with this run's streams.
					m_concatenated = (ConcatenatedInputStream) m_concatenatedInputStreamImplClass.newInstance();
					m_concatenated.init(m_originalStreams);

					m_player = Manager.createPlayer(m_concatenated, m_contentType);

					m_player.addPlayerListener(this);
					m_player.prefetch();

					if (m_isVolumeSetable) 
					{
						VolumeControl vc = (VolumeControl) m_player.getControl("VolumeControl");
						if (vc != null) 
						{
							vc.setLevel(m_volumeLevel);
						}
					}
					// Create an alarm to close the player after x seconds
					m_alarm = IncaTimer.setAlarm(null, this, 25000);
					// If the player was deactivated meanwhile, it is prepared but not started, and
					// is released by the close that setActive() runs.
					if (m_active) 
					{
						m_player.start();
					}
				} 
				catch (Exception ex) 
				{
					// Oooops. Close the player
					try 
					{
						// A failure at any setup step releases whatever was already created,
						// leaving the player free for the next play().
						close();
					} 
					catch (Exception innerException) 
					{
						// Oooops again. Badluck.
					}
				}
			}
		}
	}

	public void useExternalSpeakers(boolean aIsUsed) {
	}

	public int getVolumeLevel() {
		// Returns the stored level even when volume is not settable on the player.
		return m_volumeLevel;
	}

}
