package javax.microedition.media;

/**
 * Players report the end of playing, and their errors, as the event "end of media".
 */
public interface PlayerListener {

	void playerUpdate(Player player, String event, Object eventData);
}
