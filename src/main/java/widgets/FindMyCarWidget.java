/*
 * A carousel widget that runs the parent init but reports success whatever that init returns.
 */
package widgets;

import java.util.Hashtable;

public class FindMyCarWidget extends CarouselWidget
{
	@Override
	public boolean init(Object app, Hashtable properties)
	{
		super.init(app, properties);
		return true;
	}
	
}
