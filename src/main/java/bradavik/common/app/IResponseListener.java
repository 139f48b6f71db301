/*
 * Receives a request's events: typed data, end of response, an error code with detail, or a
 * cancellation that is flagged as user-initiated or not.
 */
package bradavik.common.app;

public interface IResponseListener {
	
	public void	endOfResponse(Request a_source);
	
	public void errorReceived(Request a_source,byte a_errCode, String a_detail);
	
	public void requestCancelled(Request a_source,boolean a_isUserCancelled);

	public boolean responseReceived(Request a_pReq,byte a_dataType,byte[] a_data);
}
