package inca.app.interfaces;

/**
 * 
 * <p>Description: Interface used to let interested object about animation on the map ended</p>
 * 
 */
public  interface IAnimOnMapListener{
		/**
		 * Called once the animation on the map has ended.
		 */
		public void animationFinished();
}
