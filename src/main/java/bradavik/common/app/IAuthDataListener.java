/*
 * Receives either the entered username and password or a cancellation.
 */
package bradavik.common.app;

public interface IAuthDataListener
{
	public void onAuthData(String username, String password);
	public void onCancel();
}
