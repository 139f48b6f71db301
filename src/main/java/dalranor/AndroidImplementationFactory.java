/*
 * Supplies LWUIT with its Android back end, creating a new AndroidImplementation on each request.
 */
package dalranor;

import com.sun.lwuit.impl.ImplementationFactory;
import com.sun.lwuit.impl.LWUITImplementation;

import dalranor.impl.AndroidImplementation;

public class AndroidImplementationFactory extends ImplementationFactory{
	
	@Override
	public LWUITImplementation createImplementation() {
		return new AndroidImplementation();
	}
}
