/*
 * Navigation info bar: the left side shows the current speed or the remaining distance, and the
 * right side cycles through arrival time, time to destination and, when speed is shown, distance.
 * onNavigationData formats incoming NavigationData into cached string fields, and setCurrentInfo
 * copies those strings into the labels. Timer alarm 1 advances the right-hand display; alarms 2 to
 * 4 clear alert flags and then refresh. When speed limits are enabled, a sign label reached
 * through getSpeedLimitIcon is restyled each update, and it switches to an exceeded style when the
 * speed passes the limit plus tolerance. orientationChanged rebuilds the child components for the
 * new layout.
 */
package inca.app.gui.shared.navigation;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.controls.TMLabel;

import inca.app.Polaris;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;
import inca.engines.navigation.NavigationData;

public class NavInfoBar2 extends Container implements IAlarmWaiter
{
    /**
     * Static, so the value read from customization in init is shared by every instance and
     * overwritten each time one is built.
     */
    private static int TOGGLE_INFO_TIMEOUT = 0;
    private static int TORVODOR_ALERT_TIMEOUT = 3000;
    
    private boolean m_showSpeed;
    private boolean m_landscape;
    private boolean m_speedLimitEnabled;
    
    private AScreen m_screen;
    
    private TMLabel m_leftTitleLabel;
    private TMLabel m_leftInfoLabel;
    private TMLabel m_rightTitleLabel;
    private TMLabel m_rightInfoLabel;
    
    /**
     * Length of the right-hand cycle: 3 when the left side shows speed, so distance joins the
     * cycle; 2 otherwise.
     */
    private int m_toggledInfoCount;
    /**
     * Right-hand value shown: 0 arrival time, 1 time to destination, 2 distance.
     */
    private int m_displayType;
    /**
     * Formatted strings cached by setTime and setDistance and only copied into labels by
     * setCurrentInfo; they stay unset until the first onNavigationData call.
     */
    private String m_ETAStr;
    private String m_TTDStr;
    private String m_distanceStr;
    
    /**
     * Speed text with its unit, or "---" plus the unit when the speed is unknown.
     */
    private String m_crtSpeed;
    
    /**
     * Handle from IncaTimer.setAlarm, kept so cancelToggleEtaAlarm can stop the toggling.
     */
    private IncaAlarm m_toggleEtaAlarm;
    private boolean m_useMetricUnits;
    
    private boolean m_useSpeedLimitEuropeanSign;
    private TMLabel m_speedLimitIcon;
    private boolean m_timeFormatAMPM;
    
    private boolean m_distanceAlert;
    private int m_collisionAlertRed;
    private int m_laneDepartureAlert;
    private boolean m_ionrActive;
    private TMLabel m_torvoDorInfom;
    private float m_carDistance;
    private int m_laneLeftX;
    private int m_laneRightX;
    private Image m_iorImgDistance;
    private Image m_iorImgLaneLeft;
    private Image m_iorImgLaneRight;
    private Image m_iorImgRed;
    private Image m_iorImgYellow;
    /**
     * Sign background saved while an alert icon replaces it; null when no alert icon is in place.
     */
    private Image m_savedSpeedLimitImage;
    private Polaris m_app;
    
    /**
     * The flags must be stored before init, because init builds the components from them.
     */
    public NavInfoBar2(Polaris app, boolean showSpeed, boolean speedLimitEnabled, boolean landscape)
    {
        m_landscape = landscape;
        m_showSpeed = showSpeed;
        m_speedLimitEnabled = speedLimitEnabled;
        
        init(app);
    }

    private void init(Object app)
    {
        // Labels are created by setupComponents before setupSpeedLimitControl, setCurrentSpeed and
        // setCurrentInfo, all of which write to them, so this order must be kept.
        m_app = (Polaris) app;
        
        // The European sign is used only when customization enables it and the setting to force
        // the US sign is off.
        m_useSpeedLimitEuropeanSign = 
            IncaResourceManager.getInstance().getCustomization().isTrue("USE_SPEED_LIMIT_EUROPEAN_SIGN") &&
            ! AppSettings.V_forceUSSpeedLimitSign;
        
        TOGGLE_INFO_TIMEOUT = IncaResourceManager.getInstance().getCustomization().
                                    getInt("C_ETA_TTD_INTERVAL_TIME");
                    
        setLayout(new BorderLayout());
             
        if(m_landscape)
        {
            setUIID("NavInfoBar2Landscape");
        }
        else
        {
            setUIID("NavInfoBar2");
        }
             
        // Preferred height comes from the chosen style's background image, so that style must have
        // one.
        setPreferredH(getStyle().getBgImage().getHeight());
        m_useMetricUnits = AppSettings.isMetricUnits(); 
        
        m_displayType = 0;
        m_timeFormatAMPM = IncaResourceManager.getInstance().getCustomization().isTrue("TIME_FORMAT_AM_PM");
        
        setupComponents();
        
        setupSpeedLimitControl();
        
        // A speed of -1 means unknown, so the speed text starts as "---" before any data arrives.
        setCurrentSpeed(-1, 0, 0, false);
        
        setCurrentInfo(true);
        
        if(m_showSpeed)
        {
            // With speed shown on the left, distance is added as a third right-hand value;
            // otherwise the left already shows distance.
            m_toggledInfoCount = 3;
        }
        else
        {
            m_toggledInfoCount = 2;
        }

        // alarm 1 toggles the displayed info
        m_toggleEtaAlarm = IncaTimer.setAlarm(1, this, TOGGLE_INFO_TIMEOUT);
    }

    private void setupComponents()
    {
        // Clears the old children so orientationChanged can rebuild; the left and right labels are
        // replaced by new instances.
        removeAll();
        
        // The separator at WEST is added only when speed limits are enabled.
        if(m_speedLimitEnabled)
        {
            TMLabel separator = new TMLabel();
            if(m_landscape)
            {
                separator.setUIID("NavInfoBar2SeparatorLandscape");
            }
            else
            {
                separator.setUIID("NavInfoBar2Separator");
            }
            
            addComponent(BorderLayout.WEST, separator);
        }
        
        setupLeftContainer();
        setupRightContainer();
    }
    
    private void setupSpeedLimitControl()
    {
        //m_speedLimitIcon is the label returned by getSpeedLimitIcon()
        if(m_speedLimitIcon == null)
        {
            m_speedLimitIcon = new TMLabel();
        }
        m_speedLimitIcon.setAlignment(Component.CENTER);
        m_speedLimitIcon.setUIID(m_useSpeedLimitEuropeanSign ? "SpeedLimitSign1Label": "SpeedLimitSign2Label");
        m_speedLimitIcon.getStyle().setBgImage(Images.getImage(m_useSpeedLimitEuropeanSign ?
                "/i/speedlimitbar/speedlimitbar_sign1.png":
                "/i/speedlimitbar/speedlimitbar_sign2.png"));

    }
    
    /**
     * Entry point for each navigation update: it refreshes the distance, time and speed strings,
     * then pushes them to the labels without touching alert icons.
     */
    public void onNavigationData(Object data)
    {
        NavigationData navData = (NavigationData)data;
        
        // Both setters treat -1 as unavailable; setDistance shows dashes, and setTime skips adding
        // the device clock.
        if(navData.m_locationUnavailable)
        {
            setDistance(-1);
            setTime(-1);
        }
        else
        {
            setDistance(navData.getDistanceToDestination());
            boolean isInCar = false;
            // Navigation types 10 and 16 count as in-car, and only these get a traffic delay added
            // to the remaining time.
            if((m_app.m_navType == 10) 
                || (m_app.m_navType == 16))
            {
                isInCar = true;
            }

            if(isInCar)
            {
                // The delay is looked up from the remaining distance on the current route.
                int trafficDelay = m_app.m_navEngine.m_navRoute.getTrafficDelay(navData.getDistanceToDestination());
                setTime(navData.getTimeToDestination() + trafficDelay);
            }
            else
            {
                setTime(navData.getTimeToDestination());
            }
        }
        
        // Speed calculation type 0 selects the GPS speed; any other value selects getCurrentSpeed.
        setCurrentSpeed(
            (AppSettings.V_currentSpeedCalculationType == 0) ?
            navData.getCurrentGPSSpeed() : navData.getCurrentSpeed(), 
            navData.getSpeedLimitValue(),
            navData.getSpeedLimitUnits(),
            navData.isSpeedLimitVariable());
        // Passing false skips the alert icon block, so only the texts are refreshed.
        setCurrentInfo(false);
    }
    
    /**
     * Sets info values at current moment on label.
     * 
     */
    private void setCurrentInfo(boolean ionrIsChanged)
    {
        // A display type outside 0 to 2 leaves the right-hand labels unchanged.
        switch(m_displayType)
        {
            case 0:
                m_rightTitleLabel.setText(Translator.getText(405));
                m_rightInfoLabel.setText(m_ETAStr);
                break;
            case 1:
                m_rightTitleLabel.setText(Translator.getText(615));
                m_rightInfoLabel.setText(m_TTDStr);
                break;
            case 2:
                m_rightTitleLabel.setText(Translator.getText(1809));
                m_rightInfoLabel.setText(m_distanceStr);
                break;
        }
        
        // Alert icons are reconsidered only when alerts are active and the caller reports a
        // change, as the alarm handler and init do.
        if(m_ionrActive && ionrIsChanged)
        {
            Image icon = null;
            String txt = null;
            // First match wins: red collision, then yellow collision, then distance alert, then
            // lane departure 1 and 2.
            if (m_collisionAlertRed == 2)
            {
                icon = m_iorImgRed;
                txt = m_carDistance + " '" + "m";
            }
            else if (m_collisionAlertRed == 1)
            {
                icon = m_iorImgYellow;
                txt = m_carDistance + " '" + "m";
            }
            else if (m_distanceAlert)
            {
                icon = m_iorImgDistance;
                txt = m_carDistance + " '" + "m";
            }
            else if (m_laneDepartureAlert == 1)
            {
                // Lane departure 1 shows the right-lane image with the left X value, and 2 shows
                // the left-lane image with the right X value.
                icon = m_iorImgLaneRight;
                txt = m_laneLeftX + " '" + "m";
            }
            else if (m_laneDepartureAlert == 2)
            {
                icon = m_iorImgLaneLeft;
                txt = m_laneRightX + " '" + "m";
            }
            
            // With no alert matched, txt is still null and the alert text is cleared.
            m_torvoDorInfom.setText(txt);
            // The form is looked up lazily, because the bar may not belong to a form when it is
            // built.
            if (m_screen == null)
                m_screen = (AScreen)getComponentForm();
            if (icon != null)
            {
                // Saves the sign background before the alert icon replaces it and clears the limit
                // text, so it can be restored later.
                m_savedSpeedLimitImage = m_speedLimitIcon.getStyle().getBgImage();
                m_speedLimitIcon.getStyle().setBgImage(icon);
                m_speedLimitIcon.setText(null);
                m_screen.reLayout(getSpeedLimitIcon());
            }
            else if (m_savedSpeedLimitImage != null)
            {
                m_speedLimitIcon.getStyle().setBgImage(m_savedSpeedLimitImage);
                m_savedSpeedLimitImage = null;
                m_screen.reLayout(getSpeedLimitIcon());
            }
        }
        
        // The left label shows distance when speed is hidden, and speed text otherwise.
        if(!m_showSpeed)
        {
            m_leftInfoLabel.setText(m_distanceStr);
        }
        else
        {
            m_leftInfoLabel.setText(m_crtSpeed);
        }
    }
    
    /**
     * In landscape the title and value sit side by side in a horizontal row; in portrait they
     * stack vertically.
     */
    private void setupRightContainer()
    {
        Container container;
        String style;
        String infoStyle;
        
        if(m_landscape)
        {
            container = new Container(new BoxLayout(BoxLayout.X_AXIS));
            container.setRTL(false);
            style = "NavInfoBar2TitleLabelLandscape";
            infoStyle = "NavInfoBar2DataLandscape";
        }
        else
        {
            container = new Container(new BoxLayout(BoxLayout.Y_AXIS));
            style = "NavInfoBar2TitleLabel";
            infoStyle = "NavInfoBar2Data";
        }
        
        // Starts with a space rather than empty text, and is filled by setCurrentInfo.
        m_rightTitleLabel = new TMLabel(" ");
        m_rightTitleLabel.setUIID(style);
        m_rightTitleLabel.setAlignment(Component.RIGHT);
        m_rightTitleLabel.setRTL(false);
        container.addComponent(m_rightTitleLabel);
        
        m_rightInfoLabel = new TMLabel(" ");
        m_rightInfoLabel.setUIID(infoStyle);
        container.addComponent(m_rightInfoLabel);

        addComponent(BorderLayout.EAST, container);
    }

    /**
     * Only portrait creates the left title label; in landscape the value label stands alone, and
     * setCurrentSpeed touches the title only when not in landscape.
     */
    private void setupLeftContainer()
    {
        String strTitle;
        
        m_leftInfoLabel = new TMLabel();
        
        if(m_showSpeed)
        {
            if(!m_landscape)
            {
                m_leftInfoLabel.setUIID("NavInfoBar2Speed");  
            }
            else
            {
                m_leftInfoLabel.setUIID("NavInfoBar2SpeedLandscape");
            }
            
            strTitle = Translator.getText(1349);
        }
        else
        {
            if(!m_landscape)
            {
                m_leftInfoLabel.setUIID("NavInfoBar2Data");
            }
            else
            {
                m_leftInfoLabel.setUIID("NavInfoBar2SpeedLandscape");
            }
            
            strTitle = Translator.getText(1809);
        }

        if(!m_landscape)
        {
            Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));
            m_leftTitleLabel = new TMLabel(strTitle);
            m_leftTitleLabel.setUIID("NavInfoBar2TitleLabel");
            m_leftTitleLabel.setRTL(false);
            
            
            container.addComponent(m_leftTitleLabel);        
            container.addComponent(m_leftInfoLabel);
            
            addComponent(BorderLayout.CENTER, container);
        }
        else
        {
            addComponent(BorderLayout.CENTER, m_leftInfoLabel);
        }
        
        m_leftInfoLabel.setRTL(false);
        
    }

    /**
     * Rebuilds the speed text and, when speed limits are enabled, restyles the sign to normal or
     * exceeded and sets its number.
     */
    private void setCurrentSpeed(int currentSpeed, int speedLimitValue, int unitType, boolean variableLimit)
    {
        String strUnit;
        // Units setting 0 is metric, matching the km/h branch below.
        if(AppSettings.s_units == 0)
        {
            strUnit = Translator.getText(1660);
        }
        else
        {
            strUnit = Translator.getText(1095);
        }

        if(currentSpeed == -1)
        {
            m_crtSpeed = "---";
        }
        else
        {
            // currentSpeed is treated as decimetres per second and converted to the display unit.
            m_crtSpeed = String.valueOf(GuiUtil.convertSpeedFromDecimetrePerSecond(
                    (AppSettings.s_units == 0), currentSpeed));
        }
        
        m_crtSpeed = m_crtSpeed + " " + strUnit;
        
        // Each update first resets the sign and the left labels to their normal styles, so an
        // exceeded style clears once the speed drops.
        if(m_speedLimitEnabled)
        {
            m_speedLimitIcon.setUIID(m_useSpeedLimitEuropeanSign ? "SpeedLimitSign1Label": "SpeedLimitSign2Label");
            
            m_speedLimitIcon.getStyle().setBgImage(Images.getImage(m_useSpeedLimitEuropeanSign ?
                    "/i/speedlimitbar/speedlimitbar_sign1.png":
                    "/i/speedlimitbar/speedlimitbar_sign2.png"));
            if(m_showSpeed)
                m_leftInfoLabel.setUIID("NavInfoBar2SpeedLandscape");
            
            if(!m_landscape && m_showSpeed)
            {
                m_leftTitleLabel.setUIID("NavInfoBar2TitleLabel");
                m_leftInfoLabel.setUIID("NavInfoBar2Speed");
            }
                
            // Without speed limit data in the route repository, the sign shows "---".
            if (m_app.m_navEngine.m_navRoute.m_repository.isSpeedLimitInfoAvailable())
            {
                if(variableLimit)
                {
                    m_speedLimitIcon.setText("---");
                }
                else
                {
                    // A limit of 0 means unknown, and 315 means no maximum; both show "---" with
                    // no exceeded check.
                    if(speedLimitValue == 0)
                    {
                        // limit value is unknown
                        m_speedLimitIcon.setText("---");
                    }
                    else if (speedLimitValue == 315)
                    {
                        // no max speed
                        m_speedLimitIcon.setText("---");
                    }
                    else
                    {
                        // speed limit is known
                        
                        int transformedSpeedLimitValue = speedLimitValue - AppSettings.V_speedLimitDecrease;
                        // Converts decimetres per second to km/h with rounding: 139 gives (5004 +
                        // 50) / 100 = 50.
                        int transformedCurrentSpeed = (currentSpeed * 36 + 50)/100;
                        
                        // The tolerance is added to the limit before comparing.
                        int speedLimitTolerance = 
                            AppSettings.getSpeedLimitToleranceValue();
                        
                        // The decrease setting is subtracted before any conversion, so it is in
                        // the limit's own unit.
                        if(AppSettings.s_units == 0)
                        {
                            // we use km/h
                            if(unitType == 1)
                            {
                                // Limit unit 1 is mph, converted to km/h by integer math: 50
                                // becomes 50 * 1609 / 1000 = 80.
                                transformedSpeedLimitValue = transformedSpeedLimitValue * 1609/1000;
                            }
                        }
                        else
                        {
                            // we use mph
                            transformedCurrentSpeed = transformedCurrentSpeed * 1000/1609;
                            
                            // In mph mode the speed is converted too (50 km/h becomes 31), and a
                            // km/h limit (unit 0) is converted the same way, so 50 becomes 31.
                            if(unitType == 0)
                            {
                                transformedSpeedLimitValue = transformedSpeedLimitValue * 1000/1609;
                            }
                        }
                        
                        // The comparison is strict: with a limit of 50 and a tolerance of 5, 55 is
                        // not exceeded but 56 is.
                        if(transformedCurrentSpeed > transformedSpeedLimitValue + speedLimitTolerance)
                        {
                            m_speedLimitIcon.setUIID(m_useSpeedLimitEuropeanSign ? "SpeedLimitExceededSign1Label": "SpeedLimitExceededSign2Label");
                            
                            m_speedLimitIcon.getStyle().setBgImage(Images.getImage(m_useSpeedLimitEuropeanSign ?
                                    "/i/speedlimitbar/speedlimitbar_sign1exceeded.png":
                                    "/i/speedlimitbar/speedlimitbar_sign2exceeded.png"));
            
                            if(m_showSpeed)
                                m_leftInfoLabel.setUIID("NavInfoBar2SpeedExceededLandscape");
                            
                            if(!m_landscape && m_showSpeed)
                            {
                                m_leftInfoLabel.setUIID("NavInfoBar2SpeedExceeded");
                                m_leftTitleLabel.setUIID("NavInfoBar2TitleSpeedExceeded");
                            }
                        }
                        // The sign shows the raw limit value in its own unit, not the decreased or
                        // converted one.
                        String speedLimitText = "" + speedLimitValue;
                        m_speedLimitIcon.setText(speedLimitText);                       
                    }
                }
            }
            else
            {
                    m_speedLimitIcon.setText("---");
            }
        }
    }

    /**
     * Negative distance shows dashes with a unit text; otherwise the distance is formatted with
     * metric or imperial units as set at init.
     */
    private void setDistance(int distance)
    {
        if(distance < 0)
        {
            m_distanceStr = "---.- " + Translator.getText(1751);
        }
        else
        {
            m_distanceStr = GuiUtil.convertDistance(m_useMetricUnits, distance, 
                        (byte)0, '\0', false) + " " + GuiUtil.getDistanceUnits(m_useMetricUnits, 
                        distance, (byte)1);
        }
    }

    /**
     * ETA is the device time plus the remaining seconds; -1 skips the addition.
     */
    private void setTime(int time)
    {
        // time contains seconds until destination
        
        int etaTime = time;
        
        if(time != -1)
        {
            etaTime += m_app.m_sysServices.getDeviceTime();
        }
        
        if (m_timeFormatAMPM)
        {
            m_ETAStr = GuiUtil.formatTime(etaTime, true, (byte)3);
        }
        else
        {
            m_ETAStr = GuiUtil.formatTime(etaTime, true, (byte)0);
        }
        
        // Under one hour, the time shows whole minutes: 1999 s gives 33. Longer or negative times
        // go through formatTime.
        if(time < 3600 && time >= 0)
        {
            m_TTDStr = Integer.toString(time/60) + " " + 
                Translator.getText(1527);
        }
        else
        {
            m_TTDStr = GuiUtil.formatTime(time, false, (byte)0) +
                " " + Translator.getText(849);
        }
    }
    
    private void toggleInfo()
    {
        // Wraps round the cycle: with a count of 3 it goes 0, 1, 2, 0.
        m_displayType = (m_displayType + 1) % m_toggledInfoCount;
    }
    
    public void cancelToggleEtaAlarm()
    {
        IncaTimer.cancelAlarm(m_toggleEtaAlarm);
    }

    @Override
    public boolean doAlarm(int alarmID)
    {
        // Alarm 1 returns true before setCurrentInfo, so the new right-hand value appears on the
        // next onNavigationData call. Alarms 2 to 4 each clear one alert and then refresh the
        // alert icon. Unknown IDs return false with no change.
        switch(alarmID)
        {
            case 1:
                //do info toggle
                toggleInfo();
                return true;
                
            case 2:
                m_collisionAlertRed = 0;
                break;
                
            case 3:
                m_distanceAlert = false;
                break;
                
            case 4:
                m_laneDepartureAlert = 0;
                break;
            
                
            default:
                return false;
        }

        setCurrentInfo(true);
        
        return false;
    }

    /**
     * Returns null when speed limits are disabled, so callers must check for null.
     */
    public Component getSpeedLimitIcon()
    {
        return m_speedLimitEnabled ? m_speedLimitIcon : null;
    }

    @Override
    protected String paramString()
    {
        // Debug dump of the unit setting and the cached strings, appended to the container's own
        // description.
        StringBuffer res = new StringBuffer(super.paramString());
        
        res.append("****");
        res.append("NavInfoBar");
        res.append("********\n");
                
        res.append("m_useMetricUnits: ");
        res.append(m_useMetricUnits);
        res.append("\n");
                
        res.append("m_distanceStr: ");
        res.append(m_distanceStr);
        res.append("\n");
        
        res.append("m_ETAStr: ");
        res.append(m_ETAStr);
        res.append("\n");
        
        res.append("m_TTDStr: ");
        res.append(m_TTDStr);
        res.append("\n");
        
        return res.toString();
    }

    /**
     * Only records the flag; unlike orientationChanged, it does not restyle or rebuild.
     */
    public void setLandscape(boolean landscape)
    {
        m_landscape = landscape;
    }

    /**
     * Restyles the bar, resizes it to the new background, rebuilds the children and refills their
     * texts.
     */
    public void orientationChanged(boolean landscape)
    {
        m_landscape = landscape;
        
        if(m_landscape)
        {
            setUIID("NavInfoBar2Landscape");
        }
        else
        {
            setUIID("NavInfoBar2");
        }

        setPreferredH(getStyle().getBgImage().getHeight());
        
        setupComponents();
  
        // Passes false so the alert icon is left alone; the speed limit sign is not rebuilt here
        // and keeps its current style.
        setCurrentInfo(false);

    }
}
