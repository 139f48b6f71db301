/*
 * Builds a clickable advertising banner from one AdvertiseData item and opens the advertiser's
 * content when it is activated. The intro type picks the look: type 1 shows an icon beside a
 * scrolling ticker of rich text with an instruction line, and any other type shows a single banner
 * image inside a touch button. Activation comes either from that button's command through
 * actionPerformed, or from releasing the advertise shortcut key. Both paths end in handleAdvShow,
 * which sends an advertising report and then shows a web page or the front-store screen.
 */
package inca.app.gui.shared.locations;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.fonts.FontId;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.misc.AdvertiseFrontStoreScreen;
import inca.app.gui.touch.screens.misc.WebControlScreen;
import inca.app.handlers.AdvertisingReportsHandler;
import inca.engines.advertise.AdvertiseData;

public class AdvertiseBanner extends Container implements ActionListener
{
  /**
   * Set only by the icon-and-text layout; stays null for the image-only banner, which is why
   * startTickering checks it.
   */
  private TMLabel m_tickerLbl;
  private AdvertiseData m_adData;
  private Polaris m_app;


  public AdvertiseBanner(AdvertiseData adData, Polaris app)
  {
    m_adData = adData;
    m_app = app;
    // Starts out taking key input so the first key event reaches the key handlers below.
    setHandlesInput(true);

    switch(adData.m_introType)
    {
      case 1:
        createIconAndTextAdvertise();
        break;

      default:
        createBannerImgOnlyAdvertise();
        break;
    }
  }


  private void createBannerImgOnlyAdvertise()
  {
    setLayout(new BorderLayout());
    setUIID("AdvertiseBannerImageOnly");

    // The banner image is decoded from the bytes held in the ad data, from offset 0 for
    // m_introBannerImageSize bytes.
    Image iconImg = Image.createImage(m_adData.m_introBannerImage, 0, m_adData.m_introBannerImageSize);
    TMLabel iconLbl = new TMLabel(iconImg);
    iconLbl.setAlignment(Label.CENTER);

    // The button reports its command to this banner as listener, so a tap ends in actionPerformed.
    ExTouchButton adv = new ExTouchButton(new Command("Acommand"), this, "");

    adv.addComponent(2, iconLbl);

    addComponent(BorderLayout.CENTER, adv);
  }


  private void createIconAndTextAdvertise()
  {
    setLayout(new BorderLayout());
    setUIID("AdvertiseBannerIconAndText");

    Image iconImg = Image.createImage(m_adData.m_introIcon, 0, m_adData.m_introIconSize);
    TMLabel iconLbl = new TMLabel(iconImg);
    iconLbl.getStyle().setBgTransparency(0);
    addComponent(BorderLayout.WEST, iconLbl);

    // Container that holds all text-related data and ticker.
    Container tickerContainer = new Container();
    tickerContainer.setLayout(new BoxLayout(BoxLayout.Y_AXIS));

    m_tickerLbl = new TMLabel(TMFont.getRichString(m_adData.m_introText));
    m_tickerLbl.getStyle().setFont(TMFont.getFont(FontId.RF_MEDIUM));
    m_tickerLbl.setTickerEnabled(true);
    m_tickerLbl.getStyle().setBgTransparency(0);
    tickerContainer.addComponent(m_tickerLbl);


    Label pressZeroLabel = new TMLabel();
    pressZeroLabel.setText(TMFont.getRichString(m_adData.m_introInstructionText));

    pressZeroLabel.setAlignment(Label.CENTER);
    Style pressZeroLabelStyle = pressZeroLabel.getStyle();
    TMFont tmpFont = TMFont.getFont(FontId.RF_SMALL);
    pressZeroLabelStyle.setFont(tmpFont);

    pressZeroLabelStyle.setBgTransparency(0);
    tickerContainer.addComponent(pressZeroLabel);

    addComponent(BorderLayout.CENTER, tickerContainer);
  }


  public void startTickering()
  {
    if (m_tickerLbl != null)
    {
      m_tickerLbl.startTicker(30L, true);
    }
  }


  protected void initComponent()
  {
      super.initComponent();
      // The ticker starts when the framework initialises the component rather than in the
      // constructor.
      startTickering();
  }


  public void keyReleased(int keyCode)
  {
    // A key counts as the shortcut if it equals ADVERTISE_SHORT_KEY_OPEN or isOnSameButton puts it
    // on the same button; any other key makes the banner stop handling input.
    if(keyCode != Polaris.ADVERTISE_SHORT_KEY_OPEN && (!m_app.isOnSameButton((char)keyCode, Polaris.ADVERTISE_SHORT_KEY_OPEN)))
    {
      setHandlesInput(false);
    }
    else
    {
      // The ad opens on release only; keyPressed just decides whether the banner keeps input.
      handleAdvShow();
      setHandlesInput(true);
    }
  }


  public void keyPressed(int keyCode)
  {
    super.keyPressed(keyCode);
    if(keyCode != Polaris.ADVERTISE_SHORT_KEY_OPEN && (!m_app.isOnSameButton((char)keyCode, Polaris.ADVERTISE_SHORT_KEY_OPEN)))
    {
      setHandlesInput(false);
    }
    else
    {
      setHandlesInput(true);
    }
  }


  public void actionPerformed(ActionEvent evt)
  {
    handleAdvShow();
  }

  
  private void handleAdvShow()
  {
    // Only the first relevant location is read, so the list must hold at least one entry; its
    // IBB_UP parameter chooses between the web page and the front-store screen.
    String url = (String)(m_adData.m_relevantLocationsList[0].m_locationParamsHash.get("IBB_UP"));
    if(url != null)
    {
      // The report is sent before the screen is shown, with the action type matching the branch
      // taken.
      AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_adData.m_relevantLocationsList, AdvertisingReportsHandler.AD_ACTION_WEBURL);
      WebControlScreen screen = (WebControlScreen) m_app.getScreen(599);
      // The page title comes from the same location's IBB_T parameter.
      String title = (String)(m_adData.m_relevantLocationsList[0].m_locationParamsHash.get("IBB_T"));
      screen.show(title, url);
    }
    else
    {
      // Report reach to business advertising.
      AdvertisingReportsHandler.getInstance().sendAdvertiseReportIfRequired(m_adData.m_relevantLocationsList, AdvertisingReportsHandler.AD_ACTION_LANDINGPAGE);
      ((AdvertiseFrontStoreScreen)(m_app.getScreen(535))).show(m_adData);
    }
  }
}
