/*
 * Receives the reply outcome, an error resource id, and which reply kind it wants.
 */
package inca.engines.widgets.ynet;

public interface IYnetListener {

	public void handleYnetResponse(boolean success);
	
	public void handleYnetError(int messageResourceId);
	
	public int getYNetType();
}
