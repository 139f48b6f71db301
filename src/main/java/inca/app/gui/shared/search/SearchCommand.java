/*
 * A LWUIT Command that carries an optional SearchMenuAction in a public field; both constructors
 * only pass their arguments on to Command.
 */
package inca.app.gui.shared.search;

import com.sun.lwuit.Command;

import inca.app.protocol.search.SearchMenuAction;

public class SearchCommand extends Command 
{
	public SearchMenuAction m_searchMenuAction = null;
	
	public SearchCommand(String id) 
	{
		super(id);
	}
	
	public SearchCommand(String id, int commandType) 
	{
		super(id, commandType);
	}
}
