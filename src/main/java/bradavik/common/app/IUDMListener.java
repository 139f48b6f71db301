/*
 * Receives either an error detail or the response for a request.
 */
package bradavik.common.app;

public interface IUDMListener
{
	public void errorOnUDM(Request a_source, String a_detail);
	
	public void responseReceivedOnUDM(Request a_sResponse);

}
