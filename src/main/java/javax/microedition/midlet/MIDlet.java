package javax.microedition.midlet;

import android.app.Activity;
import android.content.Context;

/**
 * The MIDlet bridge on Android. An AbstractMIDLetActivity creates the MIDlet by name and drives
 * it from its lifecycle: onResume calls doStartApp, onPause doPauseApp and onDestroy
 * doDestroyApp.
 */
public abstract class MIDlet {

	/**
	 * The Context every J2ME bridge class works with. The activity sets itself here, and so do
	 * the service and the content provider when they run without it.
	 */
	public static Context DEFAULT_ACTIVITY = null;

	protected MIDlet() {
	}

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public void doStartApp() throws MIDletStateChangeException {
		startApp();
	}

	public void doPauseApp() throws MIDletStateChangeException {
		pauseApp();
	}

	public void doDestroyApp(boolean unconditional) throws MIDletStateChangeException {
		destroyApp(unconditional);
	}

	/**
	 * The app properties are System properties here; RealMidlet loads them at start.
	 */
	public String getAppProperty(String key) {
		return System.getProperty(key);
	}

	/**
	 * Finishes the activity, whose onDestroy destroys the MIDlet and ends the process. Without
	 * an activity the process is ended at once.
	 */
	public final void notifyDestroyed() {
		if (DEFAULT_ACTIVITY instanceof Activity) {
			((Activity) DEFAULT_ACTIVITY).finish();
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
