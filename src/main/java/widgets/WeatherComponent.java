/*
 * A vertical container that shows a weather icon and a separator, followed by either a waiting
 * animation or temperature labels. resetComponents rebuilds the children from m_weather and
 * m_showDay. No weather gives the wait sprite; weather with m_showDay gives day, high and low
 * labels; weather without it gives one current-temperature label. setWeather stores the data,
 * rebuilds, and then fills the labels through the private overload, which rounds raw values into
 * Celsius or Fahrenheit text according to AppSettings. setWeatherNA shows a translated
 * not-available text. Each change invalidates and repaints the parent so that layout follows the
 * new children.
 */
package widgets;

import bradavik.common.util.Images;
import bradavik.common.util.Translator;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Border;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;

import inca.app.storage.AppSettings;
import inca.engines.weather.Weather;

public class WeatherComponent extends Container
{
    public WeatherComponent(boolean showDay) 
    {
        super();
        setUIID("WeatherComponent");
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        
        m_showDay = showDay;
        
        m_labelIcon = new TMLabel();
        m_labelIcon.setIcon(Images.getImage("/i/widgets/weather/weather_0.png", true));
        
        // The width comes from the border's preferred size when the style has a border;
        // calcPreferredSize forces it later, and zero means no override.
        Border b = getStyle().getBorder();
        if(b != null)
        	m_width = b.getPrefferedSize().getWidth();
        
        m_labelSeperator = new TMLabel();
        m_labelSeperator.setIcon(Images.getImage("/i/widgets/weather/weather_separator.png", false));
        m_labelSeperator.setUIID("WeatherComponentLabelSeparator");
        m_labelSeperator.setAlignment(Component.CENTER);
        m_labelSeperator.setGap(0);
        
        m_waitSprite = new TMSprite(null, "/i/widgets/weather/anim_sprite_<frame>.png", 100);
        m_waitSprite.setUIID("WeatherComponentSprite");
        
        // m_weather is still null here, so the component starts in the waiting state with the
        // sprite added.
        resetComponents();
    }


    protected void initComponent() 
    {
        super.initComponent();
        // The animation starts when the component joins a form only while no weather has been set.
        if (m_weather == null)
            m_waitSprite.startAnimation(true);
    }

    
    private void resetComponents()
    {
        removeAll();
        addComponent(m_labelIcon);
        addComponent(m_labelSeperator);
        
        if(m_weather == null)
        {
            // The icon goes back to the default weather_0 image while waiting, replacing any
            // earlier forecast icon.
            m_labelIcon.setIcon(Images.getImage("/i/widgets/weather/weather_0.png", true));

            addComponent(m_waitSprite);
        }
        else
        {
            if(m_showDay)
            {
                // Labels are created anew on each rebuild with weather, so texts from an earlier
                // forecast do not carry over.
                m_labelDay = new TMLabel();
                m_labelDay.setAlignment(Component.CENTER);
                m_labelDay.setUIID("WeatherComponentLabelPlain");
                addComponent(m_labelDay);            
                
                m_labelHighTemp = new TMLabel();
                m_labelHighTemp.setAlignment(Component.CENTER);
                m_labelHighTemp.setUIID("WeatherComponentLabelBold");
                addComponent(m_labelHighTemp);                
    
                m_labelLowTemp = new TMLabel();
                m_labelLowTemp.setAlignment(Component.CENTER);
                m_labelLowTemp.setUIID("WeatherComponentLabelPlain");
                addComponent(m_labelLowTemp);
            }
            else
            {
                m_labelCurrTemp = new TMLabel();
                m_labelCurrTemp.setAlignment(Component.CENTER);
                m_labelCurrTemp.setUIID("WeatherComponentLabelBold");
                addComponent(m_labelCurrTemp);                
            }
        }

        // The parent is invalidated because the set of children changed; before the component is
        // added to a container the parent is null and this is skipped.
        Container c = getParent();
        if(c != null)
        {
            c.invalidate();
            c.repaint();
        }
    }
    
    public void setWeather(Weather weather, boolean highlight)
    {
        // The order matters: resetComponents chooses labels from the stored weather, and the
        // overload can only write text into labels that rebuild created.
        m_weather = weather;
        
        resetComponents();

        if(m_weather != null)
            setWeather(m_weather.lowTemp, m_weather.highTemp, m_weather.currTemp, m_weather.day, m_weather.iconName, highlight);
        else
            m_waitSprite.startAnimation(true);
        
        setVisible(true);
    }

    public void setWeatherNA()
    {
        m_weather = null;
        resetComponents();

        // With m_weather null, resetComponents has just added the wait sprite; removing it leaves
        // only the not-available text under the separator.
        if(m_waitSprite != null)
            removeComponent(m_waitSprite);

        m_labelCurrTemp = new TMLabel();
        m_labelCurrTemp.setAlignment(Component.CENTER);
        // The not-available text uses the plain style, while a real current temperature uses the
        // bold one.
        m_labelCurrTemp.setUIID("WeatherComponentLabelPlain");
        m_labelCurrTemp.setText(Translator.getText(1366));
        addComponent(m_labelCurrTemp);

        Container c = getParent();
        if(c != null)
        {
            c.invalidate();
            c.repaint();
        }
        
        setVisible(true);
    }

    private void setWeather(int lowTemp, int highTemp, int currTemp, String day, String iconName, boolean highlight)
    {
        String lowTempS;
        String highTempS;
        String currTempS;
        
        if (AppSettings.s_temperatureUnitsCelsius)
        {
            lowTempS = (roundTempCelsius(lowTemp) + " \u00b0C");
            highTempS = (roundTempCelsius(highTemp) + " \u00b0C");
            currTempS = (roundTempCelsius(currTemp) + " \u00b0C");
        }
        else
        {
            lowTempS = (roundTempFarenheit(lowTemp) + " \u00b0F");
            highTempS = (roundTempFarenheit(highTemp) + " \u00b0F");
            currTempS = (roundTempFarenheit(currTemp) + " \u00b0F");
        }

        // Labels that the current mode did not create are null and skipped.
        if(m_labelLowTemp != null)
            m_labelLowTemp.setText(lowTempS);
        if(m_labelHighTemp != null)
            m_labelHighTemp.setText(highTempS);
        if(m_labelCurrTemp != null)
            m_labelCurrTemp.setText(currTempS);
        if(m_labelDay != null)
            m_labelDay.setText(day);
        m_labelIcon.setIcon(Images.getImage("/i/widgets/weather/weather_" + iconName + ".png", true));
        
        // Only a true value changes the UIID; a later call with false leaves the highlight style
        // in place.
        if(highlight)
            setUIID("WeatherComponentHighlight");
        
        Container c = getParent();
        if(c != null)
        {
            c.invalidate();
            c.repaint();
        }
    }
    

    /**
     * Input is in tenths of a degree Celsius, converted with half-away-from-zero rounding, for
     * example 215 gives (1935+25)/50 = 39, plus 32 = 71, and -50 gives (-450-25)/50 = -9 by
     * truncation, plus 32 = 23.
     */
    private int roundTempFarenheit(int degree)
    {
        return ((degree * 9 + (degree > 0 ? 25 : -25)) / 50) + 32;
    }

    /**
     * Tenths are rounded half away from zero: 215 gives 220/10 = 22, 214 gives 21, -215 gives -22,
     * and 0 gives -5/10 = 0.
     */
    private int roundTempCelsius(int degree)
    {
        return (degree + (degree > 0 ? 5 : -5)) / 10;
    }
    
    public void setVisible(boolean visible)
    {
        // The sprite is toggled only while it is a child; once weather or not-available is shown,
        // it has no parent and is left alone.
        if(m_waitSprite != null && m_waitSprite.getParent() != null)
            m_waitSprite.setVisible(visible);
        super.setVisible(visible);
    }
    
    protected Dimension calcPreferredSize()
    {
        Dimension d = super.calcPreferredSize();
        if (m_width != 0)
        {
            d.setWidth(m_width);
        }
        return d;
    }

    private TMLabel m_labelIcon = null;
    private TMLabel m_labelSeperator = null;
    private TMLabel m_labelDay = null;
    private TMLabel m_labelHighTemp = null;
    private TMLabel m_labelLowTemp = null;
    private TMLabel m_labelCurrTemp = null;
    private Weather m_weather = null;
    private boolean m_showDay = false;
    private TMSprite m_waitSprite = null;
    private int m_width = 0;
}
