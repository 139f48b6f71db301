package com.welrevia.dalranor.events;

/**
 * Carousel events on top of the widget lifecycle inherited from WidgetListener.
 */
public interface ICarouselListener extends WidgetListener {

	/**
	 * fired when selected cell in carousel changed
	 * 
	 * @param carouselCounter
	 */
	public void carouselMoved(int carouselCounter);

	public void carouselOpened();

	public void carouselClosed();

}
