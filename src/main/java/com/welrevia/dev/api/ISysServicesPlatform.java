package com.welrevia.dev.api;

import com.welrevia.dev.infra.app.CallListener;
import com.welrevia.dev.infra.app.IContactPickerCallback;
import com.welrevia.dev.infra.app.IHttpConnection;
import com.welrevia.dev.infra.app.IMessageConnection;
import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.welrevia.dev.infra.app.ISensor;
import com.welrevia.dev.infra.app.ISoundDataProvider;
import com.welrevia.dev.infra.app.IWebControl;
import com.welrevia.dev.infra.bbm.IBBMCallback;
import com.welrevia.dev.infra.bbm.IBBMProvider;
import com.welrevia.dev.infra.gps.IGPSReader;
import com.welrevia.dev.infra.sound.ISoundPlayer;

/**
 * This interface represents all platform specific calls needed, from a developer
 * perspective.
 *
 */
public interface ISysServicesPlatform {

	/**
	 * CallListener declares no methods, so this only registers the object and reports whether that
	 * succeeded.
	 */
	public abstract boolean setCallListener(CallListener listener);

	/**
	 * IRemoteAPIListener.onAPICommand runs on the external caller's GUI thread and blocks that
	 * caller, so the registered listener must answer promptly.
	 */
	public abstract boolean setContentListener(final IRemoteAPIListener listener);

	/**
	 * @return true if succeeded, false otherwise.
	 */
	public abstract boolean createApplicationShortcut(String name, String text, String iconPath);

	/**
	 * @return true if succeeded, false otherwise.
	 */
	public abstract boolean removeApplicationShortcut(String name, String text);

	/**
	 * This is declared to throw Exception, so callers must handle any failure type while the
	 * connection is being created, not only IOException.
	 */
	public abstract IHttpConnection createHttpConnection(String url, int baseService,
			boolean secured) throws Exception;

	/**
	 * The returned connection takes an address in open and in each sendTextMessage. Call close()
	 * to release it.
	 */
	public abstract IMessageConnection createMessageConnection();

	/**
	 * @return the phone time in milliseconds
	 */
	public abstract long currentTimeMillis();

	/**
	 * @return if the application was able to grab the pictures from the demanded source.
	 *         This method shouldn't block; the result is delivered to the listener later.
	 */
	public abstract boolean pickPicture(int sourceType, final IPicturePickerListener listener);

	/**
	 * This method will return the devices current time (in UTC).
	 * @return the UTC time on the devices.
	 */
	public abstract int getDeviceTime();

	public abstract boolean doMenuAction(int type);

	public abstract String getBBInstallationType();

	/**
	 * IBBMCallback declares no methods. The provider returned here exposes invite, connection and
	 * init calls.
	 */
	public abstract IBBMProvider getBBMProvider(IBBMCallback callback);

	/**
	 * ISoundDataProvider.getSoundAsStream returns null on error, so the player must cope with a
	 * null stream for any index.
	 */
	public abstract ISoundPlayer getSoundPlayer(final ISoundDataProvider sndProvider);

	public abstract boolean vibrate(int milli);

	/**
	 * This function allows picking a contact for use.
	 * @param callBack to be called back with the result.
	 * @return true if an event for the action of picking is about to be called
	 */
	public abstract boolean pickContact(IContactPickerCallback callBack);

	/**
	 * This method returns the application property value, corresponding to the
	 * given key.
	 * @param key the property key
	 * @return the property value or null if not found
	 */
	public abstract String getTNAppProperty(String key);

	/**
	 * This method restarts the application (if required).
	 * @return true if succeeded
	 */
	public abstract boolean restartApplication();

	/**
	 * The method will return the available text in the devices clipboard.
	 * @return the content in the clipboard (null if clipboard isn't supported)..
	 */
	public abstract String getDeviceClipboardText();

	/**
	 * This method will return the stack trace of the given exception.
	 * @param e the exception to extract a stack trace from.
	 * @return the stack trace as a string representation.
	 */
	public abstract String getStackTrace(Throwable e);

	/**
	 * The returned control is placed with setPosition and reports events through an
	 * IWebControlListener set on it.
	 */
	public abstract IWebControl getWebControl();

	public abstract void updateWidget();

	public abstract IGPSReader createGpsReader();

	/**
	 * ISensor events flow to the listener only between start and stop. The listener may be dropped
	 * only after stop.
	 */
	public abstract ISensor createSensor(int sensorType);

	/**
	 * Verify if voice recognize is supported on current system.
	 * 
	 * @return true if voice recognize is supported natively, otherwise return false
	 */
	public boolean isVoiceRecognizeSupported();

	/**
	 * Initialize the voice recognize service.
	 * This method activates the platform's native voice recognize tool
	 * and notifies the given listener once the data is available
	 * or no data was given.
	 * 
	 * @param language voice recognize activation language
	 * @param listener callback object to get the result in (may be null)
	 * @return true if succeeded
	 */
	public boolean startVoiceRecognize(String language, IVoiceRecognizeListener listener);
	
	/**
	 * return the certificate associated with this package. This method may return null, in which case,
	 * it clearly means that the running platform does not support such functionality. In other words, a
	 * return value of null does NOT disregard the fact that an application is digitally signed.
	 * @return the package signatures, or null if not supported
	 */
	public String [] getPackageSignatures();
}
