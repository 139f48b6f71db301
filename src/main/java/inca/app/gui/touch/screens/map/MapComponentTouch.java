/*
 * Touch-input layer over the shared map component that forwards pointer, key, zoom and pin calls
 * to m_mainMap. A single byte of pointer state tracks whether a single-finger or a multi-finger
 * sequence is under way. Single-pointer events that arrive during a multi-finger press or drag are
 * dropped, so they are never mixed into that gesture. Both kinds of press register this component
 * as the form's dragged component, and the matching release clears it again.
 */
package inca.app.gui.touch.screens.map;

import bradavik.common.location.Location;

import com.sun.lwuit.animations.Animation;
import com.welrevia.dalranor.AScreen;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapComponent;

public class MapComponentTouch extends MapComponent {
    private byte m_pointerState;

    private final byte POINTER_STATE_NONE = 0;
    private final byte POINTER_STATE_PRESSED = 1;
    private final byte POINTER_STATE_DRAGGED = 2;
    private final byte POINTER_STATE_RELEASED = 3;
    
    private final byte POINTER_STATE_MULTY_PRESSED = 4;
    private final byte POINTER_STATE_MULTY_DRAGGED = 5;
    private final byte POINTER_STATE_MULTY_RELEASED = 6;
    
    private final byte POINTER_STATE_SCALE_GESTURE = 7;
    private final byte POINTER_STATE_SCALE_GESTURE_COMPLETED = 8;
    

    public MapComponentTouch(Polaris app, AScreen scrn) {
        super(app,scrn);
        m_pointerState = POINTER_STATE_NONE;
    }
    
    /**
     * After the map is popped, it is unlinked from this component by setting its component to
     * null.
     */
    public void popMap(){
    	m_mainMap.popMap();
    	m_mainMap.setComponent(null);
    }

    /**
     * A single press is ignored while a multi-finger press or drag is active, or while the state
     * is the scale gesture. Otherwise the component becomes the form's dragged component, so later
     * drag events are routed to it.
     */
    public void pointerPressed(int x, int y) {
        if(m_pointerState!=POINTER_STATE_SCALE_GESTURE && 
                m_pointerState!=POINTER_STATE_MULTY_PRESSED && m_pointerState!=POINTER_STATE_MULTY_DRAGGED){
            getComponentForm().setDraggedComponent(this);
            m_pointerState = POINTER_STATE_PRESSED;
            m_mainMap.pointerPressed(x, y);
        }
    }

    public void pointerDragged(int x, int y) {
        // Drags are forwarded unless a multi-finger gesture is active. A drag that follows
        // POINTER_STATE_RELEASED still goes through and switches the state to dragged.
        if(m_pointerState!=POINTER_STATE_MULTY_PRESSED && m_pointerState!=POINTER_STATE_MULTY_DRAGGED){
            m_pointerState = POINTER_STATE_DRAGGED;
            m_mainMap.pointerDragged(x, y);
        }
    }

    public void pointerReleased(int x, int y) {
        // The release is dropped during a multi-finger gesture, so only the multi-finger release
        // path ends that gesture. The dragged component is cleared before the map sees the
        // release.
        if(m_pointerState!=POINTER_STATE_MULTY_PRESSED && m_pointerState!=POINTER_STATE_MULTY_DRAGGED){
        	getComponentForm().setDraggedComponent(null);
            m_mainMap.pointerReleased(x, y);
            m_pointerState = POINTER_STATE_RELEASED;
        }
    }
    

    /**
     * Starts a multi-finger sequence unconditionally, overriding whatever single-pointer state was
     * set.
     */
    public void pointerPressed(int x[], int y[]) {
    	getComponentForm().setDraggedComponent(this);
        m_mainMap.pointerPressed(x, y);
        m_pointerState = POINTER_STATE_MULTY_PRESSED;
    }


    public void pointerDragged(int[] x, int[] y) {
        // A multi-finger drag with no multi-finger press before it (for example, right after a
        // single press) is turned into a press. That first drag event starts the gesture, and only
        // later ones are forwarded as drags.
        if(m_pointerState!=POINTER_STATE_MULTY_DRAGGED && m_pointerState!=POINTER_STATE_MULTY_PRESSED){
            pointerPressed(x, y);
        }
        else{
            m_mainMap.pointerDragged(x, y);
            m_pointerState = POINTER_STATE_MULTY_DRAGGED;
        }
    }


    public void pointerReleased(int[] x, int[] y)
    {
        // Forwarded only while a multi-finger press or drag is active, so a second release in
        // POINTER_STATE_MULTY_RELEASED is ignored.
        if(m_pointerState==POINTER_STATE_MULTY_DRAGGED || m_pointerState==POINTER_STATE_MULTY_PRESSED){
        	getComponentForm().setDraggedComponent(null);
            m_mainMap.pointerReleased(x, y);
            m_pointerState = POINTER_STATE_MULTY_RELEASED;
        }
    }

    public void doZoom(boolean zoomIn) {
    	m_mainMap.doZoom(zoomIn, false);
	}
    
 
    public void keyReleased(int keyCode) {
        boolean handled = false;
        if (hasFocus()) {
            handled = m_mainMap.keyReleased(keyCode);
        }
        // The component claims input only when it is focused and the map consumed the key. When
        // unfocused, handled stays false and input is released.
        setHandlesInput(handled);
    }

    public void keyPressed(int keyCode) {
        boolean handled = false;
        if (hasFocus()) {
            handled = m_mainMap.keyPressed(keyCode);
        }
        setHandlesInput(handled);
    }


    public void registerZoomAnimation(Animation anim){
        m_container.registerAnimated(anim);
    }
    
    public void deregsterZoomAnimation(Animation anim){
        m_container.deregisterAnimated(anim);
    }
    
    public void startPinAnimation(Location loc){
        m_mainMap.startPinAnimation(loc);
    }
    
    public void setAllowPointerActions(boolean allowPointerActions) {
        m_mainMap.setAllowPointerActions(allowPointerActions);
    }
}
