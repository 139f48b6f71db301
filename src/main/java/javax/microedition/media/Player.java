package javax.microedition.media;

public interface Player extends Controllable {

	void addPlayerListener(PlayerListener playerListener);

	void removePlayerListener(PlayerListener playerListener);

	void prefetch();

	void start();

	void stop();

	void close();
}
