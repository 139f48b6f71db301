package inca.app.interfaces;

import inca.app.gui.shared.search.SearchingModel;
import inca.app.protocol.search.SearchResponsePage;

/**
 * <p>Description: Interface for search used to properly abstract search screen and search widget
 * only methods needed for search widget </p>
 */
public interface ISearchScreen {

	public boolean getDoNotIncreaseResultCounter();

	public SearchResponsePage getSearchReceivedResponsePage() ;

	public int getModelSize();

	public boolean isOpenedFromSearchWidget();

	public void setModelSize(int size);

	public void setActionsAndSeparatorsCount(int count);

	public void setActualResultsCount(int count);

	/**
	 * sections names the groups to check, one for prefetched results, the other for a prefetched
	 * message.
	 */
	public boolean groupHasPrefetchedResults(String sections);
	public boolean groupHasPrefetchedMessage(String sections);

	public SearchingModel getModel();

	/**
	 * The spelling of getScrollingToBeggining is part of the contract; implementers must match it
	 * exactly.
	 */
	public boolean getScrollingToBeggining();

	/**
	 * Returned as Object; callers cast it to the list type they expect.
	 */
	public Object getList();
}
