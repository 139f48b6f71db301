/*
 * Reports login success, or failure with the request, login ID and message.
 */
package bradavik.common.app;

public interface ILoginListener
{
	public void loginOK();
	public void loginFaild(Request a_sResponse, byte a_bLoginID, String a_sLoginMessage);
}
