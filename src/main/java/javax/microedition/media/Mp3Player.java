/*
 * Presents an Android MediaPlayer as a MIDP Player that is also its own VolumeControl. Callers
 * prepare it with prefetch and play it with start. Close releases the MediaPlayer and calls
 * Manager.cleanup, and after that the wrapped player is gone. Playback errors and normal
 * completion both reach the registered listener as an "end of media" event.
 */
package javax.microedition.media;

import android.media.MediaPlayer;

import java.io.IOException;

import javax.microedition.media.control.VolumeControl;

public class Mp3Player implements Controllable, Player, VolumeControl {

	private MediaPlayer m_mediaPlayer = null;
	private PlayerListener m_playerListener = null;
	/**
	 * Volume is a fraction from 0 to 1, applied equally to the left and right channels. It starts
	 * at full volume.
	 */
	private float m_volumeLevel = 1.0f;
	
	public Mp3Player(MediaPlayer mp) {
		m_mediaPlayer = mp;
		m_mediaPlayer.setVolume(m_volumeLevel, m_volumeLevel);
	}

	@Override
	public Control getControl(String controlType) {
		// Matches the short or the fully qualified interface name, ignoring case.
		if (controlType.equalsIgnoreCase("VolumeControl")
				|| controlType.equalsIgnoreCase("javax.microedition.media.control.VolumeControl")) {
			return this;
		}
		return null;
	}

	@Override
	public void addPlayerListener(PlayerListener playerListener) {
		m_playerListener = playerListener;
		// Both callbacks read m_playerListener when they fire, so replacing or removing the
		// listener takes effect without re-registering them.
		m_mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (m_playerListener != null) {
					m_playerListener.playerUpdate(null, "end of media", "");
				}
				// Returning true marks the error handled, so MediaPlayer does not also call the
				// completion listener and the event fires once.
				return true;
			}
		});
		m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (m_playerListener != null) {
					m_playerListener.playerUpdate(null, "end of media", "");
				}
			}
		});
	}

	@Override
	public void close() {
		m_mediaPlayer.stop();
		m_mediaPlayer.release();
		m_mediaPlayer = null;
		Manager.cleanup();
	}

	@Override
	public void prefetch() {
		try {
			// Prepare blocks until the media is ready. Failures are only printed, leaving the
			// player unprepared.
			m_mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void removePlayerListener(PlayerListener playerListener) {
		m_playerListener = null;
	}

	@Override
	public void start() {
		m_mediaPlayer.start();
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void setLevel(int level) {
		// 0 ~ 100
		m_volumeLevel = level;
		// Scales the 0 to 100 level to MediaPlayer's 0.0 to 1.0 range, so 40 becomes 0.4.
		m_volumeLevel /= 100.0f;
		m_mediaPlayer.setVolume(m_volumeLevel, m_volumeLevel);
	}
}
