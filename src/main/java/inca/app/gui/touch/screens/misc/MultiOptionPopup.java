/*
 * Shows a full-screen chooser over a ScreenTouch, listing the entries of a Vector as one
 * selectable button each, with an optional header back button. showPopup builds the layout and
 * registers the popup with the parent; each button's command id is its index, so actionPerformed
 * turns a tap into the new selected index. The first handled tap, or deinitialization without one,
 * reports to the IPopupListener exactly once per show via the shared m_consumed flag. setParams or
 * the constructor must supply the data before showPopup builds the buttons.
 */
package inca.app.gui.touch.screens.misc;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.ScreenTouch;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import java.util.Vector;

public class MultiOptionPopup extends Container implements ActionListener
{
  /**
   * Entries may only be String or Image; createButtons rejects anything else with
   * IllegalArgumentException.
   */
  private Vector m_vec;
  private int m_selectedIndex;  
  private int m_preferredW;
  private IPopupListener m_listener;
  /**
   * Command id of the header back button; a tap whose id matches it counts as "back" instead of a
   * selection, and -1 never collides with an option index.
   */
  private int m_backBtnInd;
  private ExTouchButton m_btnBelongToPopup = null;
  public String m_backBtnStyle = "TopBarBackBtn";

  /**
   * Set once a tap has been reported, so later taps and deinitialize stay silent until the next
   * initComponent.
   */
  private boolean m_consumed = false;

  public MultiOptionPopup(Vector vec,int selectedInd,IPopupListener popupListener)
  {
    setParams(vec,selectedInd,popupListener);
  }

  public void setParams(Vector vec, int selectedInd, IPopupListener popupListener) {
      m_vec = vec;
      m_selectedIndex = selectedInd;
      m_listener = popupListener;

  }

  public void initComponent() {
      super.initComponent();
      m_consumed = false;
  }

  public void deinitialize() {
      super.deinitialize();

      // Leaving the screen without any tap is reported to the listener as a back action.
      if (!m_consumed && m_listener != null) {
          m_listener.popupConsumed(this, true);
      }
  }

  /**
   * Rebuilds the whole popup on every call, so changes made through setParams or setSelectedIndex
   * show up on the next call.
   */
  public void showPopup(ScreenTouch parent, int backBtnInd)
  {
    m_backBtnInd = backBtnInd;
    setLayout(new BorderLayout());    
    removeAll();
    setUIID("MultiOption");
    Command backCmd = new Command(null, backBtnInd);
    // The header may be null, in which case the header height stays 0 and the list is centred on
    // the full display height.
    Container title = parent.getHeader(null, backCmd, true, false, this, false, m_backBtnStyle);
    int  headerHeight = 0;
    if (title != null) {
        addComponent(BorderLayout.NORTH, title);
        headerHeight = title.getPreferredH();
    }
    Container center = createCenterContainer(headerHeight);
    addComponent(BorderLayout.CENTER, center);
    // Registers with the parent before sizing, so getComponentForm used by calcPreferredSize can
    // resolve.
    parent.setPopup(this);
    setSize(parent.getPreferredSize());
    setX(0);
    setY(0);
  }

  public void showPopup(ScreenTouch parent) {
      showPopup(parent, -1);
  }

  public void setSelectedIndex(int selected) {

        // Only the upper bound is checked; an index equal to or beyond the size throws.
        if (m_vec.size() <= selected) {
            throw new IndexOutOfBoundsException("Selected index ( "+selected+" ) is bigger then size of the vector elements ( "+m_vec.size()+" )");
        }

        m_selectedIndex =selected;
    }


  /**
   * Copies the Vector itself but shares its elements; selection, listener, linked button and back
   * id carry over.
   */
  public MultiOptionPopup clonePopup() {
      Vector cloneVec = null;
      if (m_vec != null)
      {
          cloneVec = new Vector();
          for (int i=0; i<m_vec.size(); i++) {
              cloneVec.addElement(m_vec.elementAt(i));
          }
      }

      MultiOptionPopup popup = new MultiOptionPopup(cloneVec, m_selectedIndex, m_listener);
      popup.setBtnBelongToThisPopup(m_btnBelongToPopup);
      popup.m_backBtnInd = m_backBtnInd;

      return popup;
  }

  public void setBtnBelongToThisPopup(ExTouchButton btn) {
    m_btnBelongToPopup = btn;
  }

  public ExTouchButton getBtnBelongToThisPopup() {
    return m_btnBelongToPopup;
  }

  private Container createCenterContainer(int headerHeight) 
  {
    ScrollableContainer listCont = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS),true);

    createButtons(listCont,m_preferredW);

    Container  popContainer =  TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(listCont, "ButtonGroupBox");

    int centerPh = popContainer.getPreferredH();
    int screenHight = Display.getInstance().getDisplayHeight(getComponentForm());
  
    // Vertical centring: with display height 800, header 100 and list 300, y = (800-100-300)/2 =
    // 200 and the bottom margin is 800-200-300-100 = 200. When the list is too tall, y is not
    // positive and no margins are set.
    int y = (screenHight-headerHeight - centerPh)/2;
    
    if (y > 0) {
        popContainer.getStyle().setMargin(Component.TOP, y);
        popContainer.getStyle().setMargin(Component.BOTTOM, screenHight - y - centerPh - headerHeight);
    }

    return popContainer;
  }

  private void createButtons(Container center, int preferredW) {

      if (m_vec != null)
      {
          int size = m_vec.size();
          for (int i=0; i<size; i++) 
          {
              // The command id equals the element index, which actionPerformed stores directly as
              // the selection.
              MultiOptionButton btn = new MultiOptionButton(null, null, new Command(null, i), this, "ButtonGroupButton");

              btn.setRTL(isRTL());
              if (m_vec.elementAt(i) instanceof String) {
                  btn.setText(2, (String)m_vec.elementAt(i), 1);
              }
              else if (m_vec.elementAt(i) instanceof Image) {
                  btn.setImage(2, (Image)m_vec.elementAt(i));
              }
              else {
                  throw new IllegalArgumentException("Not supported element : "+ m_vec.elementAt(i).toString());
              }

              // Only the button at m_selectedIndex is marked; an out-of-range index leaves all
              // unmarked.
              btn.selected(i == m_selectedIndex);
              center.addComponent(btn);
          } 
      }
    }

  public void actionPerformed(ActionEvent evt) {

      if (m_consumed || evt.isConsumed()) {
          return;
      }

      m_consumed =  true;
      boolean isBack = false;

      // With the default back id of -1, option ids (0 and up) never match, so only the header
      // command sets isBack.
      if (evt.getCommand().getId() != m_backBtnInd) {
          m_selectedIndex = evt.getCommand().getId();
      } else {
          isBack = true;
      }
      if (m_listener != null) {
          m_listener.popupConsumed(this, isBack);
      }

      // Consuming the event stops other listeners from handling the same tap.
      evt.consume();
  }

  public int getSelectedIndex() {
    return m_selectedIndex;
  }

  public String getSelectedString() {
    // Throws ClassCastException when the selected entry is an Image.
    return (String)m_vec.elementAt(m_selectedIndex);
  }

	  public void setEnabled( boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the linked button's enabled state matching the popup's.
        if (m_btnBelongToPopup != null) {
          m_btnBelongToPopup.setEnabled(enabled);
        }
	  }

	  protected Dimension calcPreferredSize() {
      //Define preferred size that will fit on screen according to layout
      //for the popup which is the only  component on the page
      Component c = getComponentForm();
      return new Dimension(c.getWidth(), c.getHeight());
	  }

}
