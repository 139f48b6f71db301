package widgets;

import java.util.Hashtable;

public class BBMWidget extends CarouselWidget {
	public boolean init(Object app,Hashtable properties)  {	
		
		// Runs the parent setup, but its result is ignored.
		super.init(app,properties);
		
		// returning false keeps the widget out of the carousel
		
		return false;		
	} 
}
