package inca.app.gui.touch.screens.locations;

import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.location.Location;

import com.sun.lwuit.Container;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.LayersContainer;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.Tooltip;

import inca.app.Polaris;
import inca.app.gui.shared.map.MapParams;
import inca.app.gui.touch.screens.AMapScreen;

public class LocationProcessedActionScreen extends AMapScreen
{
    private Location m_loc;
    private LocProcessedActionBubble m_locActionBubble;
    private IncaAlarm m_toolTipAlarm;
    private boolean m_isBubbleAdded = false;
    private boolean m_showAdvertise = true;
    public boolean m_dismissScreenWhenDialogRemoved = true;
    private int m_pinHeight;
    
    public LocationProcessedActionScreen()
    {
        super(Polaris.m_app, 515, false);

        m_bubbleState = 5;

        // Don't allow Picking
        m_mapComp.setInterActiveMode((byte) 1, true);
        
        m_mapComp.setMapType((byte) 0);
        m_mapComp.setFocusable(false);
        
        // Pin height is used in initUI() to leave room between the bubble and the screen center.
        m_pinHeight = UIManager.getInstance().getExtensionInt("ShareSavebubblePinH", null);
    }
    
    protected void addZoomButtons()
    {
        // No need to do anything here since we don't want the zoom buttons
    }
    
    public boolean onMapTap(Location loc, boolean selectedPickedLocation)
    {
        // Don't report location info
        return false;
    }

    public int doLayoutLayers(Container bubbleView, int bmShouldLayoutLayers, int bmGenericLayers)
    {
        super.doLayoutLayers(bubbleView, bmShouldLayoutLayers, bmGenericLayers);
        
        LayersContainer layers = getContentPaneLayers();
        // The bubble is laid out only when the bit for the "Bubble" layer number is set in the
        // mask.
        boolean shouldLayoutBubble = (m_locActionBubble != null) && ((bmShouldLayoutLayers & (1 << layers.getLayerNum("Bubble"))) != 0);

        if (shouldLayoutBubble)
        {
            m_locActionBubble.setSize(m_locActionBubble.getPreferredSize());
            m_locActionBubble.setX(m_locActionBubble.m_x);
            m_locActionBubble.setY(m_locActionBubble.m_y);
        }

        return 0;
    }
    
    public void onShowScreen() 
        {
            super.onShowScreen();            

            m_app.setMepAttNewPinchedLocToAnimate(m_loc);
            
            m_loc.setBubbleLoc(true);
            
            // Trigger layout of layers managed by this layers container
            sizeChanged(getWidth(), getHeight());
            
            // Add the bubble only once
            if (!m_isBubbleAdded)
            {
                // Set the date of last use
                m_loc.setUsedDateNow();
                
                // Add the bubble to the layer
                setLayer("Bubble", m_locActionBubble);

                m_isBubbleAdded = true;
            }

            // This requires show(loc, bubble) to have set m_locActionBubble and m_loc.
            m_locActionBubble.screenShown();

            // Hide error circle
            m_app.setMapAccuracy(false);
        }

        public void onHideScreen()
        {
            super.onHideScreen();
            m_loc.setBubbleLoc(false);
        }
        
        public void show(Location loc, LocProcessedActionBubble bubble)
        {
            m_loc = loc;            
            m_locActionBubble = bubble;
            // The bubble is initialised before super.show(), so onShowScreen() finds it and m_loc
            // already set.
            m_locActionBubble.initBubble(m_app, this);
            m_locActionBubble.show();
            
            super.show();
            
            // Move the map so that the selected pin appears above the center of the screen 
            initUI(getWidth(), getHeight());
    }

    public void sizeChanged(int displayWidth, int displayHeight)
    {
        super.sizeChanged(displayWidth, displayHeight);
        initUI(displayWidth,displayHeight);
    }
    
    public void onDialogShow()
    {
        super.onDialogShow();       
        removeTooltip();
    }
    public void removeDialog()
        {
            super.removeDialog();
            
            // Removing a dialog pops the whole screen unless the flag was cleared first; a cleared
            // flag only applies once.
            if (m_dismissScreenWhenDialogRemoved)
            {
                IncaTimer.cancelAlarm(m_toolTipAlarm);
    
                // Pop the current screen, not just remove the layer
                ScreenManager.pop(true);
            }
            else
            {
                // Reset screen dismissing
                m_dismissScreenWhenDialogRemoved = true;
            }
        }
    
    public boolean doAlarm(int alarmId)
    {
        boolean alarmHandled = true;
        
        // The tooltip alarm is handled here and reported as false; all other ids go to the
        // superclass.
        if ((m_toolTipAlarm != null) && (alarmId == m_toolTipAlarm.m_ID))
        {
            // Remove the ToolTip
            removeTooltip();

            m_toolTipAlarm = null;
            
            // Remove this screen if no dialog is displayed
            if (!ScreenManager.isDialogDisplayed())
            {
                ScreenManager.pop(true);
            }

            alarmHandled = false;
        }
        else
        {
            alarmHandled = super.doAlarm(alarmId);
        }
        
        return alarmHandled;
    }
    
    public void showToolTip(String text)
    {
        // Remove the bubble if it does exist
        if (m_locActionBubble != null)
        {
            // Once the tooltip replaces the bubble, initUI() and doLayoutLayers() skip it because
            // the field is null.
            removeLayer(m_locActionBubble);
            m_locActionBubble = null;
        }
        
        Tooltip toolTip = new Tooltip(this, text, null, false, 1, 0);
        setTooltip(toolTip);
        // After 2000 ms, doAlarm() removes the tooltip and pops the screen if no dialog is shown.
        m_toolTipAlarm = IncaTimer.setAlarm(m_toolTipAlarm, this, 2000) ;
    }
    
    public void disableAdvertseOnScreen()
    {
        m_showAdvertise = false;
    }
    
    public byte getBannerAdvertiseScreenType()
    {
        byte screenType = 0;
        if (m_showAdvertise)
        {
           screenType = super.getBannerAdvertiseScreenType();
        }
        return screenType;
    }
    public void keyPressed(int keyCode)
    {
        super.superKeyPressed(keyCode);
    }
    
    public void keyReleased(int keyCode)
    {
        // Back cancels the pending tooltip alarm, so doAlarm() will not later pop the screen.
        if (keyCode == backSK)
        {
            IncaTimer.cancelAlarm(m_toolTipAlarm);
            m_toolTipAlarm = null;           
        }
        super.superKeyReleased(keyCode);
    }
    private void initUI(int displayWidth, int displayHeight)
    {
        // Only lay out when a bubble is set
        if(m_locActionBubble!=null)
        {
            m_locActionBubble.sizeChanged(displayWidth, displayHeight);
            
            Location loc = m_locActionBubble.getLocation();
            m_app.setMapParams(new MapParams(loc, loc.getZoomLevel(), (byte) 1), true);
            
            int bubbleHeight = m_locActionBubble.getPreferredH();
            int margin = m_locActionBubble.getYmargin();
            int offset = m_locActionBubble.getXmargin();
    
            // Example: display height 800, pin 40, bubble 200, margin 10 gives 250. That is below
            // 400, so y = 400-200-40 = 160 and the bubble bottom meets the pin above center. With
            // a 380 bubble the total is 430, so y = 10 and the map shifts by -30.
            int needHeight = m_pinHeight + bubbleHeight + margin;
    
            // If there isn't enough room above the middle of the screen to fit
            // the bubble - then move the bubble first and then move the map
            if (needHeight < (displayHeight >> 1))
            {
                m_locActionBubble.setYpos((displayHeight >> 1) - bubbleHeight - m_pinHeight);
            }
            else
            {
                // Place the bubble at the margin from the top so it fits
                m_locActionBubble.setYpos(margin);
                
                // Move the map so the pin is attached to the bubble
                m_mapComp.moveMapToOffset(0, (displayHeight >> 1) - needHeight, true);
            }
    
            // The left offset equals the margin subtracted twice in sizeChanged(), which centres
            // the bubble horizontally.
            m_locActionBubble.setXpos(offset);
           
            revalidate();
        }
    }
}
