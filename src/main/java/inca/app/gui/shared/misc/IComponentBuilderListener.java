/*
 * Callbacks a component builder uses to reach its host. It pulls a location, a map painter and an
 * action listener, and pushes back built components, images, key bindings, menu commands, a phone
 * number and a header with its browser URL.
 */
package inca.app.gui.shared.misc;

import bradavik.common.location.Location;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Label;
import com.sun.lwuit.Painter;
import com.sun.lwuit.events.ActionListener;

/** Functions that ComponentBuilder uses to get out of the specific object to the main data core.
 */
public interface IComponentBuilderListener
{
	public Location getLocationForComponentBuilder();
	public Painter getMapPainterForComponentBuilder();
	public ActionListener getActionListenerForComponentBuilder();
	public Component addWeatherComponentForComponentBuilder(Component OrangeWeather);
	public void addUrlBasedImageComponentForComponentBuilder(Label imgLabel, String value);
	public void addAdvertiseImageForComponentBuilder(Label advertiseLabel);
	public void addKeyBindComponent(Component component_in, String keyBind);
	public void addMenuItemToScreenForComponentBuilder(Command command, boolean middleSoftKey);
	public void setPhoneNumber(String phoneNumber);
	public void setHeaderForComponentBuilder(Component component,String browserURL);
}
