/*
 * Shows a full-screen touch pop-up over the current form: a shaded layer holds a back button and a
 * centered panel that either collects text and check-box filter values (type 1) or offers a list
 * of selection items as buttons or check boxes (type 3). Construction picks the style names,
 * builds the center panel for the type, wraps it in the shade and lays it out. User commands
 * arrive in actionPerformed: id 1033 dismisses, the submit id validates and then hands the
 * listener the input before dismissing, and single-selection buttons (ids from 1040) submit at
 * once. Entered values are read back by position from m_objects, or by item name from
 * m_multiselectionMap. Touches outside the panel reach this component because contains claims
 * every point.
 */
package inca.app.gui.touch.screens.search;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.shared.search.SearchCommand;
import inca.app.interfaces.IUserInputPopUpListener;
import inca.app.protocol.search.SearchEvent;
import inca.app.protocol.search.SearchItem;
import inca.app.protocol.search.SearchItemTypeMultiSelection;
import inca.app.protocol.search.SearchItemTypeMultiSelection.SelectionItem;
import inca.app.protocol.search.SearchItemTypeTextEditFilter;
import inca.app.protocol.search.TextEditFilterOption;
import inca.app.resources.CTemplateResource;
import inca.app.resources.IncaResourceManager;

import java.util.Hashtable;
import java.util.Vector;

public class UserInputPopUpComponent extends Container implements
	IAlarmWaiter, Animation, ActionListener, DataChangedListener {

    /**
     * Command id of the submit button; it is static and the second constructor assigns it, so the
     * value from the most recently built instance is the one every instance compares against in
     * actionPerformed.
     */
    private static int SUBBMIT_ACTION = 2345;

    public static final int SEARCH_FILTERS_COMPONENT_WIDTH;
    public static final int SEARCH_FILTERS_TOP_MARGIN_PORTRAIT;
    public static final int SEARCH_FILTERS_TOP_MARGIN_LANDSCAPE;
    public static final int SEARCH_FILTERS_BOTTUN_TOP_MARGIN_PORTRAIT;
    public static final int SEARCH_FILTERS_BOTTUN_MARGIN_LANDSCAPE;
    public static final int SEARCH_FILTERS_MAX_SIZE_PORTRAIT;
    public static final int SEARCH_FILTERS_MAX_SIZE_LANDSCAPE;


    static {
	// Layout metrics are read once, at class load, from the "SearchFiltersComponent" theme
	// extension; positionCenterContainer uses them for the panel width, its minimum top offset and
	// its maximum height in each orientation.
	final UIManager ui = UIManager.getInstance();
	SEARCH_FILTERS_COMPONENT_WIDTH = ui.getExtensionInt("SearchFiltersComponent", "SEARCH_FILTERS_COMPONENT_WIDTH");
	SEARCH_FILTERS_TOP_MARGIN_PORTRAIT = ui.getExtensionInt("SearchFiltersComponent", "SEARCH_FILTERS_TOP_MARGIN_PORTRAIT");
	SEARCH_FILTERS_TOP_MARGIN_LANDSCAPE = ui.getExtensionInt("SearchFiltersComponent", "SEARCH_FILTERS_TOP_MARGIN_LANDSCAPE");
	SEARCH_FILTERS_BOTTUN_TOP_MARGIN_PORTRAIT = ui.getExtensionInt("SearchFiltersComponent", "SEARCH_FILTERS_BOTTUN_TOP_MARGIN_PORTRAIT");
	SEARCH_FILTERS_BOTTUN_MARGIN_LANDSCAPE = ui.getExtensionInt("SearchFiltersComponent", "SEARCH_FILTERS_BOTTUN_MARGIN_LANDSCAPE");
	SEARCH_FILTERS_MAX_SIZE_PORTRAIT = ui.getExtensionInt("SearchFiltersComponent", "SEARCH_FILTERS_MAX_SIZE_PORTRAIT");
	SEARCH_FILTERS_MAX_SIZE_LANDSCAPE = ui.getExtensionInt("SearchFiltersComponent", "SEARCH_FILTERS_MAX_SIZE_LANDSCAPE");
    }


    /**
     * Holds one input component per text filter option, in option order; updateTextFiler and
     * isMandatoryFieldsFilled index this vector and the option vector by the same position, so the
     * two must stay aligned.
     */
    Vector m_objects;
    /**
     * Screen kind: 1 builds filter inputs and 3 builds a selection list; any other value builds no
     * panel, and createSearchEvent then returns null.
     */
    int m_type;
    SearchItem m_searchitem;
    IUserInputPopUpListener m_listenerScreen;

    private String m_multiOptionContStyle;
    private String m_buttonFilerSelectionStyle;
    private String m_selectionButtonStyle;
    private String m_buttonBoxStyle;
    private String m_ceneterContStyle;
    private String m_shadeStyle;
    private String m_tipStyle;
    private String m_TFStle;
    private String m_checkBoxStyle;
    private String m_searchButtonStyle;
    private String m_backBtnStle;

    private ExTouchButton m_searchButton;
    private ExTouchButton m_backButton;

    /**
     * Zero-based index of the tapped single-selection button, taken as its command id minus 1040;
     * checkCurrentlySelectedItem reads it.
     */
    private int m_selectedItem;

    /**
     * m_searchStr must be set before createScreenOfType, because creatSearchButton reads it when
     * it makes the submit button.
     */
    public UserInputPopUpComponent(int type, final SearchItem searchItem, final IUserInputPopUpListener previous)	{
	super();

	m_objects = new Vector();

	m_type = type;
	m_searchitem = searchItem;
	m_listenerScreen = previous;
	m_searchStr = Translator.getText(792);

	initStyles();
	setLayout(new BorderLayout());
	createScreenOfType();
    }

	/**
	 * Builds a type 1 pop-up from a bare option vector by wrapping it in a fresh
	 * SearchItemTypeTextEditFilter; a null oKCommandStr falls back to translated text 792 for the
	 * submit label.
	 */
	public UserInputPopUpComponent(final IUserInputPopUpListener previous, final Vector options, final String oKCommandStr, final int submitActionID,
								   final String searchButtonStyle, final String shadeStyle, final String tipStyle, final String TFStle,
								   final String ceneterContStyle, final String multiOptionContStyle, final String selectionButtonStyle,
			                       final String buttonBoxStyle, final String buttonFilerSelectionStyle, final String checkBoxStyle,
			                       final String backBtnStle) {
		super();

		m_objects = new Vector();
		m_type = 1;
		m_listenerScreen = previous;

		// The shared static id is overwritten before the submit button is created with it.
		SUBBMIT_ACTION = submitActionID;

		m_searchStr = (oKCommandStr == null) ? Translator.getText(792) : oKCommandStr;

		m_searchitem = new SearchItemTypeTextEditFilter();
		((SearchItemTypeTextEditFilter)m_searchitem).m_Options = options;

		initStyles(searchButtonStyle, shadeStyle, tipStyle, TFStle,
				   ceneterContStyle, multiOptionContStyle, selectionButtonStyle,
                   buttonBoxStyle, buttonFilerSelectionStyle, checkBoxStyle, backBtnStle);

		setLayout(new BorderLayout());
		createScreenOfType();
	}

    private void initStyles(final String searchButtonStyle, final String shadeStyle, final String tipStyle, final String TFStle,
		    final String ceneterContStyle, final String multiOptionContStyle, final String selectionButtonStyle,
                    final String buttonBoxStyle, final String buttonFilerSelectionStyle, final String checkBoxStyle,
                    final String backBtnStle) {
		m_searchButtonStyle = searchButtonStyle;
		m_shadeStyle = shadeStyle;
		m_tipStyle = tipStyle;
		m_TFStle = TFStle;
		m_ceneterContStyle = ceneterContStyle;
		m_multiOptionContStyle = multiOptionContStyle;
		m_selectionButtonStyle = selectionButtonStyle;
		m_buttonBoxStyle = buttonBoxStyle;
		m_buttonFilerSelectionStyle = buttonFilerSelectionStyle;
		m_checkBoxStyle = checkBoxStyle;
		m_backBtnStle = backBtnStle;
    }

    private void initStyles() {
		m_searchButtonStyle = "MultiSelectionButton";
		m_shadeStyle = "SearchPopUpScreen";
		m_tipStyle = "SearchPopUpScreenTextInputTip";
		m_TFStle = "SearchPopUpScreenTextInput";
		m_ceneterContStyle = "SearchPopUpScreenTextInputCont";
		m_multiOptionContStyle = "SearchPopUpScreenMultiOptionCont";
		m_selectionButtonStyle = "MultiSelectionButton";
		m_buttonBoxStyle = "ButtonGroupBox";
		m_buttonFilerSelectionStyle = "MultiOptionBtnFilterSelection";
		m_checkBoxStyle = "SearchPopUpScreenCheckBox";
		// With a null back-button style, createPopUpScreen asks the look and feel for its default
		// back button.
		m_backBtnStle = null;
    }

    /**
     * The preferred size is the whole host form, or the whole display while not yet attached to a
     * form; this full-screen size lets the shade cover the screen.
     */
    public Dimension calcPreferredSize() {
	final Form f = this.getComponentForm();
	final Dimension d;
	if (f != null) {
	    d = new Dimension(f.getWidth(), f.getHeight());
	} else {
	    final Display display = Display.getInstance();
	    d = new Dimension(display.getDisplayWidth(null), display.getDisplayHeight(null));
	}
	return d;
    }

    /**
     * Type 1 returns an event for a new filter item carrying the current input values. Type 3
     * first writes the on-screen selection into m_searchitem and then wraps that same item, so its
     * state is changed in place.
     */
    public SearchEvent createSearchEvent(final Command cmd) {
	final SearchEvent event;

	switch (m_type) {
	case 1:
	    event = createTextFieldsSearchEvent();
	    break;
	case 3:
	    event = createSelectionSearchEvent(cmd);
	    break;
	default:
	    event = null;
	}

	return event;
    }

    private SearchEvent createTextFieldsSearchEvent() {
	final SearchItemTypeTextEditFilter searchItemTypeTextEditFilter = updateTextFiler();
	final SearchEvent event = new SearchEvent(searchItemTypeTextEditFilter);

	return event;
    }
    /**
     * Builds a new filter item from the held one, then writes each input's value into the option
     * at the same index: a text field gives its text, a check box gives "true" or "false". It
     * returns null for any type other than 1.
     */
    private SearchItemTypeTextEditFilter updateTextFiler() {
		SearchItemTypeTextEditFilter searchItemTypeTextEditFilter = null;

		if (m_type == 1) {
		    searchItemTypeTextEditFilter = new SearchItemTypeTextEditFilter((SearchItemTypeTextEditFilter)m_searchitem);
	
		    for (int i=0; i<m_objects.size(); i++) {
				Component tmpCom = (Component) m_objects.elementAt(i);
				TextEditFilterOption textEditFilterOption = (TextEditFilterOption) searchItemTypeTextEditFilter.m_Options.elementAt(i);
	
				if (tmpCom instanceof TMTextField) {
				    TMTextField textField = (TMTextField)m_objects.elementAt(i);
				    textEditFilterOption.m_Value = textField.getText();
				} else if (tmpCom instanceof CheckBoxTouch) {
				    CheckBoxTouch cb = (CheckBoxTouch)m_objects.elementAt(i);
				    textEditFilterOption.m_Value = cb.isChecked() ? "true" : "false";
				}
		    }
		}
	
		return searchItemTypeTextEditFilter;
    }

    /**
     * Returns the updated option vector for type 1 and null otherwise; this is the input the
     * listener receives in submitUserInput and validatedUserInput.
     */
    private Vector getUserInputForTextFiletr() {
		Vector ret = null;
	
		final SearchItemTypeTextEditFilter searchItemTypeTextEditFilter = updateTextFiler();
		if (searchItemTypeTextEditFilter != null) {
		    ret = searchItemTypeTextEditFilter.m_Options;
		}
	
		return ret;
    }

    /**
     * Single selection keeps only the tapped item selected, while multi selection copies each
     * check-box state into its item.
     */
    private SearchEvent createSelectionSearchEvent(final Command cmd)  {
	final SearchItemTypeMultiSelection searchItemMultiselection = (SearchItemTypeMultiSelection)m_searchitem;
	if (!searchItemMultiselection.m_IsMultiSelection) {
	    checkCurrentlySelectedItem();
	} else {
	    updateItemsSelection();
	}

	final SearchEvent event = new SearchEvent(m_searchitem);
	return event;
    }

    /**
     * Finds each item's check box by item name; an item with no entry in the map keeps its current
     * m_IsChecked. Items that share a name all read the check box stored last for that name.
     */
    public void updateItemsSelection() {
	final int size = ((SearchItemTypeMultiSelection)m_searchitem).m_SelectionItems.size();
	for (int i = 0; i < size; i++) {
	    final SelectionItem item = (SelectionItem)((SearchItemTypeMultiSelection)m_searchitem).m_SelectionItems.elementAt(i);
	    final CheckBoxTouch checkBox = (CheckBoxTouch)m_multiselectionMap.get(item.m_Name);
	    if (checkBox != null) {
		item.m_IsChecked = checkBox.isChecked();
	    }
	}
    }

    /**
     * Case 3 falls through into default, which only breaks, so the missing break has no effect.
     */
    private void createScreenOfType() {
	switch (m_type)
	    {
	    case 1:
		createTextFieldsScreen();
		break;
	    case 3:
		createSelectionScreen();
	    default: break;
	    }
    }

    /**
     * The shade uses absolute positioning: the back button is pinned at its top-left and the
     * center panel is added after it. m_centerContainer must already be built, and its coordinates
     * are set by positionCenterContainer during layoutContainer.
     */
    private void createPopUpScreen()
    {
		m_shade = new Container(new XYLayout());
		m_shade.setUIID(m_shadeStyle);
	
		if (m_backBtnStle != null) {
		    this.m_backButton = TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(
			    1033, this, true, m_backBtnStle);
		} else {
		    this.m_backButton = TouchLookAndFeel.getInstanceTouch().createTopBarBackButton(
			    1033, this, true);
		}
	
		if (m_backButton != null) {
		    m_backButton.setX(0);
		    m_backButton.setY(0);
		    m_shade.addComponent(m_backButton);
		}
	
		m_shade.addComponent(m_centerContainer);
		this.addComponent(BorderLayout.CENTER, m_shade);
	
		layoutContainer();
    }

    /**
     * Runs on each layout pass. It sizes the component to full screen, places the center panel,
     * pins this component at the origin and only then runs the superclass layout. Orientation is
     * read again on each pass, so after a rotation the panel is centered again.
     */
    public void layoutContainer() {
	    setSize(getPreferredSize());
	
		positionCenterContainer();
	
		setX(0);
		setY(0);
	
		super.layoutContainer();
    }

    /**
     * Portrait means the full-screen width is less than its height, so a square screen counts as
     * landscape. The panel height is the orientation maximum capped by the panel's natural height.
     * Horizontally the panel is centered; vertically it is centered but never above the top
     * margin.
     */
    public Container positionCenterContainer() {
		boolean isPortrait;
		if (Display.getInstance().getFullScreenWidth() < Display.getInstance().getFullScreenHeight()) {
		    isPortrait = true;
		} else {
		    isPortrait = false;
		}
	
		final Dimension d = getPreferredSize();
		final int w = d.getWidth();
		final int h = d.getHeight();
	
		// Only screens with a submit button get the orientation-specific bottom margin; a
		// single-selection list has none.
		if (m_searchButton != null) {
		    final int i = isPortrait ? SEARCH_FILTERS_BOTTUN_TOP_MARGIN_PORTRAIT : SEARCH_FILTERS_BOTTUN_MARGIN_LANDSCAPE;
		    m_searchButton.getStyle().setMargin(Component.BOTTOM, i);
		}
	
		// layout the inner container
		if (m_centerContainer != null) {
		    int CenterCompMaxH;
		    if (isPortrait) {
		    	CenterCompMaxH = SEARCH_FILTERS_MAX_SIZE_PORTRAIT;
		    } else {
		    	CenterCompMaxH = SEARCH_FILTERS_MAX_SIZE_LANDSCAPE;
		    }
	
		    // Clears the size forced on the previous pass, so getPreferredH reports the natural
		    // content height instead of last pass's value.
		    m_centerContainer.resetPreferredSize();
		    CenterCompMaxH = Math.min(CenterCompMaxH, m_centerContainer.getPreferredH());
		    m_centerContainer.setHeight(CenterCompMaxH);
		    m_centerContainer.setWidth(SEARCH_FILTERS_COMPONENT_WIDTH);
		    m_centerContainer.setPreferredSize(new Dimension(SEARCH_FILTERS_COMPONENT_WIDTH, CenterCompMaxH));
	
		    int i = isPortrait ? SEARCH_FILTERS_TOP_MARGIN_PORTRAIT : SEARCH_FILTERS_TOP_MARGIN_LANDSCAPE;
		    // Example: a 480x800 portrait form, a portrait maximum of 500, a natural height of
		    // 300, a top margin of 100 and a width of 400 give height min(500,300)=300,
		    // y=max(250,100)=250 and x=(480-400)/2=40. If the natural height were 700, height
		    // would be 500 and y=max(150,100)=150.
		    final int yPos = Math.max((h - CenterCompMaxH) / 2, i);
		    final int xPos = (w - SEARCH_FILTERS_COMPONENT_WIDTH) / 2;
	
		    m_centerContainer.setX(xPos);
		    m_centerContainer.setY(yPos);
		    m_centerContainer.layoutContainer();
		}
		return m_centerContainer;
    }

    private void createTextFieldsScreen()	{
		if (m_searchitem != null) {
		    final SearchItemTypeTextEditFilter searchItemTypeEditFilter = (SearchItemTypeTextEditFilter)m_searchitem;
	
		    m_centerContainer = createTextFieldsCenterContainer(searchItemTypeEditFilter);
	
		    createPopUpScreen();
		}
    }

    /**
     * Checks only type 1. For each mandatory option that is not a check box (type 2), blank or
     * whitespace-only text shows alert text 1217 with the option's title, mapped through the
     * template's filter name when a template exists, and returns false at the first failure. The
     * cast to TMTextField holds because every non-type-2 option gets a text field at its own
     * index.
     */
    public boolean isMandatoryFieldsFilled() {
		if (1 == m_type) {
		    final SearchItemTypeTextEditFilter searchItem = (SearchItemTypeTextEditFilter)m_searchitem;
		    
		    CTemplateResource CTemplate = IncaResourceManager.getInstance().getCTemplates();
	
		    for (int i=0; i<searchItem.m_Options.size(); i++) {
				final TextEditFilterOption searchTextEditOption = (TextEditFilterOption)searchItem.m_Options.elementAt(i);
	
				if (searchTextEditOption.m_Mandatory && (searchTextEditOption.m_Type != 2)) {
				    final TMTextField textField = (TMTextField)m_objects.elementAt(i);
				    final String text = textField.getText();
	
				    if (text == null || text.trim().length() <= 0) {
						String TipStr = searchTextEditOption.m_Title;
						
						if (CTemplate != null) {
						    TipStr = CTemplate.getFilterName(TipStr);
						}
		
						String message = Translator.getText(1217, "<searchTextEditOption>", TipStr);
					    Polaris.getInstance().showAlertScreen(message, 4, -1);
					    return false;
				    }
				}
		    }
		}
	
		return true;
    }

    private void createSelectionScreen() {
		if (m_searchitem != null) {
		    final SearchItemTypeMultiSelection searchItemMultiSelection = (SearchItemTypeMultiSelection)m_searchitem;
	
		    m_centerContainer = createSelectionListCenterContainer(searchItemMultiSelection);
	
		    createPopUpScreen();
		}
    }

    protected void initComponent()
    {
	super.initComponent();
	final Dimension d = getPreferredSize();
	// Width is set from the full-screen preferred size when the component initialises.
	setWidth(d.getWidth());
    }

    /**
     * For type 3, a tapped list button stores its index, submits and dismisses immediately;
     * getUserInputForTextFiletr returns null for this type, so the listener receives null input.
     * Every handled event is consumed.
     */
    public void actionPerformed(final ActionEvent evt) {
	if (evt != null) {
	    final Command cmd = evt.getCommand();
	    int commandId = cmd.getId();

	    if (m_type == 3) {
		final int size = ((SearchItemTypeMultiSelection)m_searchitem).m_SelectionItems.size();
		// selection buttons carry command ids starting at 1040
		if (commandId >= 1040 && commandId <= size+1040) {
		    m_selectedItem = (cmd.getId() - 1040);
		    m_listenerScreen.submitUserInput(cmd, getUserInputForTextFiletr());
		    m_listenerScreen.dismissPopUpScreen();
		    evt.consume();
		    return;
		}
	    }

	    if (commandId == 1033) {
		m_listenerScreen.dismissPopUpScreen();
	    } else if (commandId == SUBBMIT_ACTION) {
		// Submit reaches the listener only when validation passes; otherwise the pop-up stays
		// open.
		if (userInputIsValid(cmd)) {
		    m_listenerScreen.submitUserInput(cmd, getUserInputForTextFiletr());
		    m_listenerScreen.dismissPopUpScreen();
		}
	    }
	
	    evt.consume();
	}
    }

	/**
	 * The listener's own validation runs only after every mandatory field is filled, so it never
	 * sees an input set with empty mandatory text.
	 */
	private boolean userInputIsValid(final Command cmd) {

		boolean ret = isMandatoryFieldsFilled();
	
		if (ret) {
			ret = m_listenerScreen.validatedUserInput(cmd, getUserInputForTextFiletr());
		}
	
		return ret;
	}

    /**
     * Alarms are ignored and never reported as handled.
     */
    public boolean doAlarm(final int alarmID){
    	return false;
    }

    /**
     * Because contains always answers true, releases anywhere reach this method. super.contains
     * tests the real bounds, so a release outside them dismisses the pop-up, and the event is
     * still passed to the superclass afterwards.
     */
    public void pointerReleased(final int x, final int y) {
	if (!super.contains(x, y)) {
	    // if touching outside the shade area then dismiss the pop up screen and return to the main form
	    m_listenerScreen.dismissPopUpScreen();
	}
	super.pointerReleased(x, y);
    }

    // claims every point so that touches outside the pop up still reach pointerReleased
    public boolean contains(final int x, final int y) {
    return true;
    }

    /**
     * Inside the real bounds the child under the point is returned; outside them the pop-up itself
     * is the target.
     */
    public Component getComponentAt(final int x, final int y) {
	return super.contains(x, y)? super.getComponentAt(x, y): this;
    }

    public boolean isFocusable() {
	return true;
    }

    /**
     * Each option gets its own vertical box. A non-check-box option gets a non-focusable two-row
     * tip showing its title and a text field whose hint is the option's current value, mapped
     * through the template when present. A type 2 option gets a check box that is checked when the
     * value equals "true", ignoring case. Inputs are appended to m_objects in option order, and
     * the submit button sits at the bottom.
     */
    private Container createTextFieldsCenterContainer(final SearchItemTypeTextEditFilter searchItemTypeEditFilter) {
	    m_searchButton = (ExTouchButton) creatSearchButton();

		Container multiOptionInerCont = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true); 
	
		multiOptionInerCont.setWidth(SEARCH_FILTERS_COMPONENT_WIDTH);
	
		Container optionCont = new Container();
	
		optionCont.setLayout(new BorderLayout());
		optionCont.setWidth(SEARCH_FILTERS_COMPONENT_WIDTH);
	
		String TipStr, TFHint;
		Container centerCont;
		int i, count;
		
		CTemplateResource CTemplate = IncaResourceManager.getInstance().getCTemplates();
	
		count = searchItemTypeEditFilter.m_Options.size();
		for (i=0; i<count; i++) {
		    centerCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		    centerCont.setWidth(SEARCH_FILTERS_COMPONENT_WIDTH);
		
		    TipStr = ((TextEditFilterOption)searchItemTypeEditFilter.m_Options.elementAt(i)).m_Title;
		    
		    if (CTemplate != null) {
		    	TipStr = CTemplate.getFilterName(TipStr);
		    }
		    
		    if (((TextEditFilterOption)searchItemTypeEditFilter.m_Options.elementAt(i)).m_Type != 2) {
				TMTextArea tip = new TMTextArea();
				tip.setUIID(m_tipStyle);	
				tip.setWidth(SEARCH_FILTERS_COMPONENT_WIDTH);
				tip.setRows(2);
				tip.setGrowByContent(true);
				tip.setText(TipStr);
				tip.setFocusable(false);
		
				centerCont.addComponent(tip);
		
				TFHint = ((TextEditFilterOption)searchItemTypeEditFilter.m_Options.elementAt(i)).m_Value;
		
				if (CTemplate != null && TFHint != null) {
					TFHint = CTemplate.getFilterName(TFHint);
				}
				
				TMTextField searchInput = new TMTextField();
				searchInput.setUseEllipsisAttEndOfText(false);
				searchInput.setDisplayInputMode(false);
				searchInput.setUIID(m_TFStle);
		
				searchInput.setEditable(true);
		
				if (TFHint != null && TFHint.length() > 0) {
				    searchInput.setHint(TFHint);
				}
				
				Style s = searchInput.getStyle();
				// The field's preferred width is the panel width minus its left and right margins,
				// so field plus margins fits the panel; for example a width of 400 with margins of
				// 8 and 8 gives 384.
				int FTmargin = s.getMargin(Component.LEFT) + s.getMargin(Component.RIGHT);
		
				Dimension d = searchInput.getPreferredSize();
				d.setWidth(SEARCH_FILTERS_COMPONENT_WIDTH - FTmargin);
				searchInput.setPreferredSize(d);
		
				// The first and last options' text fields become focus targets; if either of those
				// options is a check box, that target stays null.
				if (i == 0) {
				    m_focusComponent = searchInput;
				}
				if (i == (count-1)) {
					m_focusComponentLast = searchInput;
				}
		
				m_objects.addElement(searchInput);
				centerCont.addComponent(searchInput);
		    } else {
				String value = ((TextEditFilterOption)searchItemTypeEditFilter.m_Options.elementAt(i)).m_Value;
				CheckBoxTouch ChBox = createChkBox(TipStr, ("true".equalsIgnoreCase(value)));
		
				centerCont.addComponent(ChBox);
				m_objects.addElement(ChBox);
		    }
		
		    centerCont.setUIID(m_ceneterContStyle);
		    multiOptionInerCont.addComponent(centerCont);
		}
	
		optionCont.addComponent(BorderLayout.CENTER, TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(multiOptionInerCont, m_multiOptionContStyle));
	
		Container mainCont = new Container();
		mainCont.setLayout(new BorderLayout());
	
		mainCont.addComponent(BorderLayout.CENTER, optionCont);
	    mainCont.addComponent(BorderLayout.SOUTH, m_searchButton);
	
		return mainCont;
    }

    public Component getFocusComonentForPopUpScreen_search() {
    	return m_searchButton;
    }

    public Component getFocusComonentForPopUpScreen_Last() {
		return m_focusComponentLast;
    }    

    public Component getFocusComonentForPopUpScreen() {
    	return m_focusComponent;
    }

    /**
     * Only multi selection gets a submit button, because single selection submits on tap; without
     * one, m_searchButton stays null and no bottom component is added.
     */
    private Container createSelectionListCenterContainer(final SearchItemTypeMultiSelection searchItemMultiSelection) {
    
    	if (searchItemMultiSelection.m_IsMultiSelection ) {
    	m_searchButton = new ExTouchButton(new Command(Translator.getText(792), SUBBMIT_ACTION), this, m_selectionButtonStyle);
		m_searchButton.setText(2, Translator.getText(792), 1);
    	}
	
		ScrollableContainer container = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
	
		container.setFixPosOnRotate(true);
		container.setWidth(SEARCH_FILTERS_COMPONENT_WIDTH);
		container.setWidth(SEARCH_FILTERS_COMPONENT_WIDTH);
		if (searchItemMultiSelection.m_IsMultiSelection) {
		    creatCenterListAsCheckBox(container, searchItemMultiSelection);
		} else {
		    creatCenterListAsCommands(container, searchItemMultiSelection);
		}
	
		Container mainCont = new Container();
		mainCont.setLayout(new BorderLayout());
	
		mainCont.addComponent(BorderLayout.CENTER, TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(container, m_buttonBoxStyle));
		if (m_searchButton != null) {
		    mainCont.addComponent(BorderLayout.SOUTH, m_searchButton);
		}
	
		return mainCont;
    }

    /**
     * Each item becomes a button with command id 1040 plus its index; actionPerformed uses that id
     * to recover the index.
     */
    private void creatCenterListAsCommands(final Container multiOptionInerCont, final SearchItemTypeMultiSelection searchItemMultiSelection) {
	ExTouchButton btn;
		CTemplateResource CTemplate = IncaResourceManager.getInstance().getCTemplates();
	
		SearchCommand cmd;
		int i, size;
	
		String name;
		size = searchItemMultiSelection.m_SelectionItems.size();
		for (i=0; i<size; i++) {
		    SelectionItem item = (SelectionItem)searchItemMultiSelection.m_SelectionItems.elementAt(i);
	
		    name = item.m_DisplayName;
	
		    if (CTemplate != null) {
			    name = CTemplate.getFilterName(name);
		    }
	
		    cmd = new SearchCommand(name, (1040+i));
	
		    btn = new ExTouchButton(cmd, this, m_buttonFilerSelectionStyle);
		    btn.setText(2, name, 1, 1);
		    btn.setPreferredW(SEARCH_FILTERS_COMPONENT_WIDTH);
	
		    multiOptionInerCont.addComponent(btn);
		}
    }

    /**
     * Maps each item's m_Name to its check box; it is built only for multi selection and read by
     * updateItemsSelection.
     */
    private Hashtable m_multiselectionMap;

    /**
     * The check box shows the display name, mapped through the template when present, but the map
     * is keyed by m_Name, so the lookup does not depend on the displayed text.
     */
    private void creatCenterListAsCheckBox(final Container multiOptionInerCont, final SearchItemTypeMultiSelection searchItemMultiSelection) {
	final int size = searchItemMultiSelection.m_SelectionItems.size();

	final CTemplateResource CTemplate = IncaResourceManager.getInstance().getCTemplates();
	m_multiselectionMap = new Hashtable(size);

	for (int i = 0; i < size; i++) {
	    final SelectionItem item = (SelectionItem)searchItemMultiSelection.m_SelectionItems.elementAt(i);

	    String name = item.m_DisplayName;

	    if (CTemplate != null) {
		name = CTemplate.getFilterName(name);
	    }

	    final CheckBoxTouch checkBox = createChkBox(name, item.m_IsChecked);
	    checkBox.setPreferredW(SEARCH_FILTERS_COMPONENT_WIDTH);

	    m_multiselectionMap.put(item.m_Name, checkBox);
	    multiOptionInerCont.addComponent(checkBox);
	}
    }

    private CheckBoxTouch createChkBox(final String text, final boolean selectBit)
    {
	final CheckBoxTouch checkBox = new CheckBoxTouch(m_checkBoxStyle);

	checkBox.setText(text, 1);
	checkBox.setChecked(selectBit);

	return checkBox;
    }

    private String m_searchStr;

    /**
     * Creates the button on first use and returns the existing one after that, so repeated calls
     * share one button bound to the SUBBMIT_ACTION value current at creation.
     */
    TouchButton creatSearchButton() {
    	if (m_searchButton == null) {
    		m_searchButton = new ExTouchButton(new Command(m_searchStr, SUBBMIT_ACTION), this, m_searchButtonStyle);
    		m_searchButton.setText(2, m_searchStr, 1);
    		m_searchButton.setEnabled(true);
    	}
	
	return m_searchButton;
    }

    /** 
     * No-op, required by DataChangedListener.
     */
    public void dataChanged(final int type, final int index) {
    }

    /**
     * Clears every item and then selects only m_selectedItem; for types other than 3 it does
     * nothing.
     */
    public void checkCurrentlySelectedItem() {
    	if(m_type == 3) {
    		((SearchItemTypeMultiSelection)m_searchitem).setSelectionForAllItems(false);
        	((SearchItemTypeMultiSelection)m_searchitem).setItemSelection(m_selectedItem, true);
        }
    }

	/**
	 * Focus targets returned to the pop-up host; both stay null until a text-field screen is
	 * built.
	 */
	private Component m_focusComponent = null;
	private Component m_focusComponentLast = null;

    Container m_centerContainer;

    private Container m_shade;

}
