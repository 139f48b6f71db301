/*
 * Shows the details of one voucher. A top row holds an animated sprite, a banner and a logo, and
 * below it right-aligned labels show the venue name, the validity dates and a serial, with help
 * and terms links that open a template screen. Data comes either directly through the
 * five-argument show or from a Location whose parameters are looked up through keys held in the
 * Properties given to setProperties. getMoreInfoAndShow fetches that Location asynchronously, and
 * onMoreInfo completes the display. Orientation styles are applied on each show and on each size
 * change, and an audit report carrying the last shown name is queued every time the screen is
 * pushed.
 */
package inca.app.gui.touch.screens.vouchers;

import bradavik.common.location.Location;
import bradavik.common.util.Properties;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.misc.SimpleDynamicTemplateScreen;
import inca.app.interfaces.ILocationMoreInfoListener;
import inca.engines.reporting.DynamicReport;
import inca.engines.reporting.ReportingEngine;

public class VoucherDetailsScreen extends BaseScreen implements ILocationMoreInfoListener
{
    /**
     * Name from the most recent show call, with null already turned into an empty string; it feeds
     * the serial fallback and the audit report.
     */
    private String m_name;
    /**
     * Stays null until the first show builds it, which is why onShowScreen checks it before
     * restarting the animation.
     */
    private TMSprite m_sprite;
    private TMLabel m_banner;
    private TMLabel m_logo;
    private Container m_voucherContentCont;
    /**
     * Maps placeholder names to Location parameter keys; it must be set before onMoreInfo fires,
     * because show(Location, Properties) dereferences it.
     */
    private Properties m_properties;
    
    public VoucherDetailsScreen()
    {
        super(Polaris.m_app, 597);
        
        setTitle(Translator.getText(1180), true);
        setContentPane(new Container(new BoxLayout(BoxLayout.Y_AXIS)));
    }
    
    /**
     * Does nothing when the Location has no MINF parameter; otherwise the screen appears only
     * later, through onMoreInfo, or a dialog is dismissed through onMoreInfoError.
     */
    public void getMoreInfoAndShow(Location loc)
    {
        if (loc.m_locationParamsHash.containsKey("MINF"))
        {
            m_app.setLocationMoreInfoListener(this);
            m_app.getLocationMoreInfo(loc);
        }
    }
    
    public void show(String name, String packageId, String validFrom, String validUntil, boolean voucherValid)
    {
        // Missing fields are shown as empty strings
        name = name == null ? "" : name;
        packageId = packageId == null ? "" : packageId;
        validFrom = validFrom == null ? "" : validFrom;
        validUntil = validUntil == null ? "" : validUntil;
        
        m_name = name;

        // Clears the previous content so that a repeated show rebuilds the screen instead of
        // appending a second copy.
        removeAll();

        int w;
        int h;
                
        {
            Container cont = new Container(new BoxLayout(BoxLayout.X_AXIS));
            cont.setUIID("VoucherDetailsScreenTopArea");

            m_sprite = new TMSprite(null, "/ctemplate/voucher_portrait/homescreen_voucher_animation_sprite_<frame>_portrait.png", 
                                    UIManager.getInstance().getExtensionInt("VoucherDetailsScreenSprite", "spriteFrameRate"));
            m_sprite.setUIID("VoucherDetailsScreenSprite");
            m_sprite.startAnimation(true, true);
            cont.addComponent(m_sprite);
            
            m_banner = new TMLabel(" ");
            cont.addComponent(m_banner);
            m_logo = new TMLabel(" ");
            m_logo.setAlignment(Component.RIGHT);

            w = Display.getInstance().getFullScreenWidth();
            h = Display.getInstance().getFullScreenHeight();
            // The preferred width is the longer screen side, e.g. 800 on a 480x800 display in
            // either orientation.
            m_logo.setPreferredW(w > h ? w : h);
            cont.addComponent(m_logo);
            
            addComponent(cont);
        }
        
        {
            Container cont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
            m_voucherContentCont = cont;
            
            TMLabel l = new TMLabel(name);
            l.setUIID("VoucherDetailsScreenVenueName");
            l.setAlignment(Component.RIGHT);
            cont.addComponent(l);
            
            l = new TMLabel(Translator.getText(1540, "<date>", validUntil));
            l.setUIID("VoucherDetailsScreenValidUntil");
            l.setAlignment(Component.RIGHT);
            cont.addComponent(l);
            
            // Without a package id, derive a 10-digit serial from the name
            if (packageId.length() == 0)
            {
                String ref = m_name;
                int len = ref.length();
                // An empty name falls back to a fixed string so that the modulo by len below never
                // divides by zero.
                if (len == 0)
                {
                    ref = "midaberkopol";
                    len = ref.length();
                }

                StringBuffer buf = new StringBuffer();
                for (int i = 0 ; i < 10 ; i++)
                {
                    // Each digit is a character code mod 10, cycling through the name: "Cafe"
                    // gives 67, 97, 102, 101, so 7, 7, 2, 1, repeated to "7721772177".
                    buf.append((char)((ref.charAt(i % len) % 10) + '0'));
                }
                packageId = buf.toString();
            }

            l = new TMLabel(Translator.getText(414, "<serial>", packageId));
            l.setUIID("VoucherDetailsScreenText");
            l.setAlignment(Component.RIGHT);
            cont.addComponent(l);
            
            l = new TMLabel(Translator.getText(304, "<date>", validFrom));
            l.setUIID("VoucherDetailsScreenText");
            l.setAlignment(Component.RIGHT);
            cont.addComponent(l); 
            
            // The button sends its command to this screen, where actionPerformed maps 1007 to the
            // help page; the next button's 1008 maps to the terms page.
            ExTouchButton button = new ExTouchButton(new Command(null, 1007), this, "VoucherDetailsScreenLinks");
            l = new TMLabel(Translator.getText(528));
            l.setUIID("VoucherDetailsScreenLinks");
            l.setAlignment(Component.RIGHT);
            button.addComponent(2, l);
            cont.addComponent(button);
            
            button = new ExTouchButton(new Command(null, 1008), this, "VoucherDetailsScreenLinks");
            l = new TMLabel(Translator.getText(124));
            l.setUIID("VoucherDetailsScreenLinks");
            l.setAlignment(Component.RIGHT);
            button.addComponent(2, l);
            cont.addComponent(button);

            addComponent(cont);
            
        }      

        invalidate();
        // Uses the display size captured while building the top row, so the first layout already
        // has the orientation-specific styles.
        modifyStyles(w, h);
        
        super.show();
    }
    
    /**
     * A report is queued on every push, using the name from the latest show call.
     */
    public void onPush()
    {
        super.onPush();
        sendAuditRequest();
    }
    
    public void actionPerformed(ActionEvent evt)
    {
        // The base class gets the event first, and only events it leaves unconsumed reach the
        // switch below.
        super.actionPerformed(evt);
        
        if (!evt.isConsumed())
        {
            Command  cmd = evt.getCommand();
            switch (cmd.getId())
            {
                case 1007:
                {            
                    // Both links reuse the same template screen from the app, loading a different
                    // file into it before showing it.
                    SimpleDynamicTemplateScreen simpleDynamicTemplateScreen = (SimpleDynamicTemplateScreen)m_app.getScreen(598);
                    simpleDynamicTemplateScreen.initialize("voucherHelp.bin", "voucherHelp.bin", null);
                    simpleDynamicTemplateScreen.show();
                    break;
                }
                case 1008:
                {            
                    SimpleDynamicTemplateScreen simpleDynamicTemplateScreen = (SimpleDynamicTemplateScreen)m_app.getScreen(598);
                    simpleDynamicTemplateScreen.initialize("voucherTerms.bin", "voucherTerms.bin", null);
                    simpleDynamicTemplateScreen.show();
                    break;
                }
                default: 
                    // Unknown commands return without consuming the event.
                    return;
            }
       
            evt.consume();            
        }
    }
       
    private void modifyStyles(int width, int height)
    {
        // Landscape only when width strictly exceeds height, so a square display gets the portrait
        // styles.
        if (width > height)
        {
            m_voucherContentCont.setUIID("VoucherDetailsScreenContentLandscape");
            getContentPane().setUIID("VoucherDetailsScreenLandscape");
            m_banner.setUIID("VoucherDetailsScreenBannerLandscape");
            m_logo.setUIID("VoucherDetailsScreenLogoLandscape");
        }
        else
        {
            m_voucherContentCont.setUIID("VoucherDetailsScreenContentPortrait");
            getContentPane().setUIID("VoucherDetailsScreenPortrait");
            m_banner.setUIID("VoucherDetailsScreenBannerPortrait");
            m_logo.setUIID("VoucherDetailsScreenLogoPortrait");
        }
    }
    
    public void sizeChanged(int w, int h)
    {
        super.sizeChanged(w, h);
        modifyStyles(w, h);
    }

    private void sendAuditRequest()
    {
        // The report carries the venue name as parameter 1 and is handed to the reporting engine
        // singleton for sending.
        DynamicReport report = new DynamicReport(12, 0, true, 10000, 0L);
        report.addReportParam(1, m_name);
        ReportingEngine.getInstance().addReport(report);
    }
    
    public void onMoreInfo(Location loc)
    {
        // Rebuilds the screen from the fetched Location using the properties stored earlier by
        // setProperties.
        show(loc, m_properties);
    }
    
    public void setProperties(Properties prop)
    {
        m_properties = prop;
    }

    public void onMoreInfoError(Location loc, byte errorCode, String errorMessage)
    {
        // On failure the screen is not shown; only the current dialog is dismissed.
        ScreenManager.disposeDialog();        
    }
    
    public void show(Location loc, Properties prop)
    {
        // Each property value has its first character dropped to form the parameter key, e.g. a
        // value "#vname" looks up "vname"; a missing parameter yields null, which the
        // five-argument show turns into an empty string.
        String name = (String)loc.m_locationParamsHash.get(prop.getProperty("$name$").substring(1));
        String packageid = (String)loc.m_locationParamsHash.get(prop.getProperty("$packageid$").substring(1));
        String validFrom = (String)loc.m_locationParamsHash.get(prop.getProperty("$validfrom$").substring(1));
        String validUntil = (String)loc.m_locationParamsHash.get(prop.getProperty("$validuntil$").substring(1));
        String voucherValid = (String)loc.m_locationParamsHash.get(prop.getProperty("$vouchervalid$").substring(1));

        // The voucher counts as valid only when the parameter equals "true", ignoring case.
        show(name, packageid, validFrom, validUntil, voucherValid != null && voucherValid.equalsIgnoreCase("true"));
    }
    public void onShowScreen()
    {
        super.onShowScreen();
        // Restarts the sprite animation each time the screen returns to view.
        if (m_sprite != null)
            m_sprite.startAnimation(true, true);
    
    }
}
