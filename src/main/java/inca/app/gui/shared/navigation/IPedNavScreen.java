/*
 * Callbacks a pedestrian navigation screen implements to switch between navigation and pan modes,
 * react to GPS loss or recovery, and refresh its data and instruction text.
 */
package inca.app.gui.shared.navigation;

public interface IPedNavScreen
{   
    public void onSetNavMode();
    
    public void onMoveToMyLocation();

    public void onSetPanMode(boolean animate);
    
    public void onGpsLostWhileNavigating();
    
    public void onGpsGainedWhileNavigating();
    
    public void setBackToMyLocation(boolean enabled);

    public void onUpdateScreenData();
    
    public void setInstructionText(String txt, boolean doLayout);
    
}
