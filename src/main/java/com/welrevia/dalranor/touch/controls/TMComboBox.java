/*
 * A touch combo box whose button shows the current choice, or an instruction text, and opens a
 * full-screen popup with a scrollable list of the model's items when tapped. In single-selection
 * mode items are stored as given, and tapping a row commits it. In multi-selection mode each model
 * item is an Object[2] of value and Boolean checked flag; rows toggle their flag, an OK button
 * commits, and cancel restores the flags saved when the popup opened. The list, its decorated
 * parent and the popup layer are built lazily on first use and then reused, and layoutComboBox
 * places them absolutely for the current screen size and orientation. Selection listeners receive
 * the index held before opening and the index held at commit.
 */
package com.welrevia.dalranor.touch.controls;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.list.ListModel;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.util.EventDispatcher;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMUIManager;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import java.util.Vector;

/** this class implements the TouchComboBox*/


public class TMComboBox extends ExTouchButton implements ActionListener, DataChangedListener
{

	/**
	 * Combo types; the renderer compares against the same literal values 1 and 2, so these must
	 * stay in step with it.
	 */
	private static final byte TMCOMBOOBOX_ONE_SELECTION = 1;
	private static final byte TMCOMBOOBOX_MULTI_SELECTION = 2;

	/** selected item in combo list */
	int m_selectedIndex = -1;
	/**
	 * Created lazily by createComboList and null until the list is first needed.
	 */
	TMList m_comboList;
	/**
	 * Decorated wrapper around the scrollable list; this is what gets positioned inside the popup
	 * layer.
	 */
	private Container m_comboListParent;
	/**
	 * Popup layer put on the form; isOpen treats the popup as showing while this has a parent.
	 */
	private Container m_comboLayer;
	/**
	 * Shared with the renderer's single-selection cells and the multi-selection OK button; its id
	 * 1004 makes actionPerformed commit the selection.
	 */
	Command m_okCommand;
	/**
	 * Carries id 1007, which actionPerformed handles as a toggle of the highlighted row's checked
	 * flag.
	 */
	Command m_multiSelCommand;
	/**
	 * Holds the title in its North slot and the selected-text component in its Center slot, inside
	 * the button.
	 */
	private Container m_centerContainer;
	private Component m_centerComp;
	private String m_instructionText;
	private ExTouchButton m_backBtn;
	private ExTouchButton m_okBtn;
	private EventDispatcher dispatcher;
	private TMComboBoxRenderer m_comboCellRenderer;
	private ListModel m_comboModel;
	/** flag mark if device was in portrait mode at the last state */
	private boolean m_isPortrait;
	/**
	 * Snapshot of each row's checked flag, taken when a multi-selection popup opens; cancel writes
	 * it back.
	 */
	private Boolean[] m_savedData;
	/**
	 * List model index captured when the popup opens, reported as the old index in the selection
	 * event.
	 */
	private int m_prevSelection;
	/** flag mark if container of combo is fixed at its position in fix Pos At Rotation */
	private boolean m_listFixPosOnRotate;
	/** type of combo box */
	private byte m_comboType;

	public TMComboBox()
	{
		// The button's own command uses id 1006, so a tap reaches the open branch of
		// actionPerformed; the model stays null until getModel creates it.
		super(new Command(null, 1006), null, "TMComboBox");
		m_listFixPosOnRotate = true;
		m_prevSelection = 0;
		dispatcher = new EventDispatcher();
		m_comboType = TMCOMBOOBOX_ONE_SELECTION;
		internalInit();
	}

	/**
	 * this constructor initializes the list
	 * @param itemsVec Vector of objects to be added
	 */
	public TMComboBox(Vector itemsVec, byte type)
	{
		// The Vector elements are copied into the model in order; in multi-selection mode each
		// becomes {element, false}, so every row starts unchecked, e.g. [a, b] becomes
		// [{a,false},{b,false}].
		super(new Command(null, 1006), null, "TMComboBox");
		m_listFixPosOnRotate = true;
		m_prevSelection = 0;
		dispatcher = new EventDispatcher();
		m_comboType = type;
		internalInit();
		int size = itemsVec.size();
		ListModel mod = getModel();
		for (int i = 0; i < size; i++)
		{
			Object obj = null;
			if (m_comboType ==  TMCOMBOOBOX_ONE_SELECTION)
			{
				obj = itemsVec.elementAt(i);
			}
			else if(m_comboType == TMCOMBOOBOX_MULTI_SELECTION)
			{
				Object[] item = new Object[2];
				item[0] = itemsVec.elementAt(i);
				item[1] = new Boolean(false);
				obj = item;
			}
			mod.addItem(obj);
		}
	}

	/** sets ui id of Combo & the child components
	 * @param uiid the ui id
	 */
	public void setUIID(String uiid)
	{
		// Each existing child of the center container gets this UIID plus the STYLE_CONSTS suffix
		// picked by its layout constraint, so a title and the selected text follow a UIID change.
		super.setUIID(uiid);
		// The center container is still null during the first call from internalInit, so only the
		// combo itself is styled then.
		if(m_centerContainer != null)
		{
			m_centerContainer.setUIID("");
			int size = m_centerContainer.getComponentCount();
			for(int i = 0; i < size; ++i)
			{
				Component comp = m_centerContainer.getComponentAt(i);
				int constraits = layoutConstraintsToPos(m_centerContainer.getLayout().getComponentConstraint(comp));
				comp.setUIID(uiid + STYLE_CONSTS[constraits]);
			}
		}
	}

	/**
	 * Builds what every combo needs before items arrive: the center container, the self-registered
	 * action listener that routes taps, and the two commands. The list and popup are not built
	 * here.
	 */
	protected void internalInit()
	{
		setUIID("TMComboBox");
		m_centerContainer = new Container(new ExtBorderLayout());
		addComponent("Center", m_centerContainer);
		m_centerContainer.setUIID("");

		// The combo listens to its own taps; the button's command id 1006 then selects the open
		// branch.
		addActionListener(this);
		setContentFromStyle(4);

		m_okCommand = new Command(Translator.getText(1247), 1004);
		m_multiSelCommand = new Command(null, 1007);
	}

	/** sets model to the Combo box
	 * @param newmodel the model
	 */
	public void setModel(ListModel newmodel)
	{
		// Moving the listener keeps dataChanged tied to the current model only; a null model is
		// accepted and leaves no listener.
		if (m_comboModel != null)
		{
			m_comboModel.removeDataChangedListener(this);
		}
		m_comboModel = newmodel;
		if (m_comboModel != null)
		{
			m_comboModel.addDataChangedListener(this);
		}

		if (m_comboList != null)
		{
			m_comboList.setModel(m_comboModel);
		}
	}

	/** get the model of the combo box
	 * @return the list model
	 */
	public ListModel getModel()
	{
		// Lazily creates an empty default model registered for data changes, so callers can add
		// items before any list exists.
		if (m_comboModel == null)
		{
			m_comboModel = new DefaultListModel();
			m_comboModel.addDataChangedListener(this);
		}
		return m_comboModel;
	}

	/** set a new list cell renderer
	 * @param newComboCellRenderer the new renderer
	 */
	public void setListCellRenderer(TMComboBoxRenderer newComboCellRenderer)
	{
		// Before the list exists the renderer is only stored, and createComboList applies it
		// later. Once the list exists, a new center component is created from the renderer, filled
		// with the current selection or instruction text, and placed in the center container.
		m_comboCellRenderer = newComboCellRenderer;
		if (m_comboList != null)
		{
			m_comboList.setListCellRenderer(m_comboCellRenderer);
			m_centerComp = m_comboCellRenderer.createComboItem();
			m_comboCellRenderer.setComboItem(m_comboList,
				m_selectedIndex,
				m_instructionText);
			m_centerContainer.addComponent("Center", m_centerComp);
			m_centerComp.setUIID(getUIID() + STYLE_CONSTS[2]);
			if (getParent() != null)
			{
				getParent().invalidate();
			}
		}
	}

	/** get the Combo List
	 * @return the ComboList
	 */
	public TMList getList()
	{
		return m_comboList;
	}

	/** sets instruction text of combo
	 * @param instructionText instruction text
	 */
	public void setInstructionText(String instructionText)
	{
		// Instruction text applies only to single-selection combos, and it is shown while the
		// selected index is negative.
		if(m_comboType == TMCOMBOOBOX_ONE_SELECTION)
		{
			m_instructionText = instructionText;
			setSelectedText(m_instructionText);
		}
	}

	/** sets selected text of current selection
	 * @param selectedText selected text
	 */
	private void setSelectedText(String selectedText)
	{
		if(m_comboType == TMCOMBOOBOX_ONE_SELECTION)
		{
			// Building the list installs the default renderer through setListCellRenderer, which
			// already creates and adds the center component; that is why the second null check is
			// needed.
			if (m_centerComp == null)
			{
				if (m_comboList == null)
				{
					createComboList();
				}
				if (m_centerComp == null)
				{
					m_centerComp = m_comboCellRenderer.createComboItem();
					m_centerContainer.addComponent("Center", m_centerComp);
					m_centerComp.setUIID(getUIID() + STYLE_CONSTS[2]);
				}
			}
			m_comboCellRenderer.setComboItem(m_comboList, m_selectedIndex, m_instructionText);
		}
	}

	/** set selected index in model */
	public void setSelectedIndex(int index)
	{
		// Updates both the combo's committed index and the model's, then refreshes the shown text.
		// No selection event is fired and the index is not range checked; an index of -1 shows the
		// instruction text.
		m_selectedIndex = index;
		getModel().setSelectedIndex(index);
		setSelectedText(m_instructionText);
	}

	/** adds a title to the combo box
	 * @param t the title string
	 */
	public void setTitle(String t)
	{
		// Each call adds a new text component to the North slot, styled with the combo's UIID plus
		// STYLE_CONSTS[0].
		Component comp = createTextComponent(t, 1, 1);
		m_centerContainer.addComponent("North", comp);
		comp.setUIID(getUIID() + STYLE_CONSTS[0]);
	}

	/** create a combo pup up and open it */
	private void openComboList()
	{
		if(m_comboModel == null)
		{
			m_comboModel = new DefaultListModel();
		}

		if (m_comboList == null)
		{
			createComboList();
		}

		if (m_comboLayer == null)
		{
			createComboPopUp();
		}

		// Layout runs on every open so the popup matches the current screen size.
		layoutComboBox();

		if (m_comboType == TMCOMBOOBOX_MULTI_SELECTION)
		{
			// Snapshot the checked flags so that cancel (id 1005) can undo toggles made while the
			// popup is open; each item must be an Object[] with a Boolean at index 1.
			m_savedData = new Boolean[m_comboModel.getSize()];
			for (int i = 0; i < m_savedData.length; i++)
			{
				Object[] item = (Object[])m_comboModel.getItemAt(i);
				m_savedData[i] = (Boolean)item[1];
			}
		}

		// Remember the pre-open index so it can serve as the old value in the selection event.
		m_prevSelection = m_comboList.getModel().getSelectedIndex();
		// Falls back to the current screen when the combo is not attached to a form; either way
		// the form must be an AScreen, which supplies setPopup.
		AScreen form = (AScreen)getComponentForm();
		if (form == null)
		{
			form = ScreenManager.currentPure();
		}
		form.setFocused(m_comboList);
		form.setPopup(m_comboLayer);
	}

	/**
	 * Builds the list on the model, wraps it in a vertical-only scrollable container, and
	 * decorates that as a group whose style depends on orientation.
	 */
	private void createComboList()
	{
		m_comboList = new TMList();
		m_comboList.setHandlesInput(true);
		m_comboList.setModel(getModel());
		m_comboList.enableLoading(false);
		// Going through setListCellRenderer rather than setting the renderer directly also creates
		// the center text component, because m_comboList is already set at this point.
		if (m_comboCellRenderer == null)
		{
			setListCellRenderer(new TMComboBoxRenderer(this, m_comboType));
		}
		else
		{
			m_comboList.setListCellRenderer(m_comboCellRenderer);
		}
		ScrollableContainer parent = new ScrollableContainer(m_comboList);
		parent.setFixPosOnRotate(m_listFixPosOnRotate);
		parent.setScrollable(true);
		parent.setScrollableX(false);
		// Portrait means strictly taller than wide, so a square screen counts as landscape; e.g.
		// 480x800 is portrait, while 800x480 and 600x600 are not.
		m_isPortrait = Display.getInstance().getFullScreenWidth() >= Display.getInstance().getFullScreenHeight()? false : true;
		m_comboListParent = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(parent,
			m_isPortrait ? "TMComboBoxList" : "TMComboBoxListLand");
	}

	public boolean isOpen()
	{
		return (m_comboLayer != null) && (m_comboLayer.getParent() != null);
	}

	/**
	 * Dispatches by command id and source: 1006 opens the popup, a tap from the list or the OK
	 * command 1004 commits, 1005 cancels, and 1007 toggles a row's checked flag.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();
		Command comm = evt.getCommand();
		int id = comm.getId();
		if (1006 == id)
		{
			openComboList();
		}
		else if (source == m_comboList || 1004 == id)
		{

			// Commit copies the model's selected index into the combo, refreshes the shown text,
			// notifies listeners with the pre-open index, then closes.
			m_selectedIndex = m_comboModel.getSelectedIndex();
			m_comboModel.setSelectedIndex(m_selectedIndex);
			setSelectedText(m_instructionText);
			fireSelectionEvent();
			closeComboList();
		}
		else if (1005 == id)
		{
			// Cancel leaves m_selectedIndex unchanged; in multi mode it writes back the flags
			// saved by openComboList, so it depends on that snapshot.
			setSelectedText(m_instructionText);
			if(m_comboType == TMCOMBOOBOX_MULTI_SELECTION)
			{
				int size = m_comboModel.getSize();
				for (int i = 0; i < size; i++)
				{
					Object[] item = (Object[])m_comboModel.getItemAt(i);
					item[1] = m_savedData[i];
				}
			}
			closeComboList();
		}
		else if (1007 == id)
		{
			// Toggles the flag of the list's highlighted row by replacing the Boolean, e.g.
			// {x,false} becomes {x,true}, then repaints the list's parent to show the new check
			// state.
			int index = m_comboList.getSelectedIndex();
			//selected text
			Object[] item = (Object[])getModel().getItemAt(index);
			boolean val = ((Boolean)item[1]).booleanValue();
			item[1] = (val ? new Boolean(false) : new Boolean(true));
			m_comboList.getParent().repaint();
		}
	}

	public void closeComboList()
	{
		// Does nothing when the popup is not showing, so it may be called repeatedly.
		if (isOpen())
		{
			AScreen form = (AScreen)m_comboLayer.getComponentForm();
			if (form != null)
			{
				form.removePopup();
			}
		}
	}

	private void createComboPopUp()
	{
		// XYLayout places children at the x and y positions that layoutComboBox sets.
		m_comboLayer = new Container(new XYLayout());
		m_comboLayer.setUIID("MultiOption");

		Command cancelCommand = new Command(Translator.getText(609), 1005);

		// The back button carries the cancel command, so it closes the popup without committing.
		m_backBtn = new ExTouchButton(cancelCommand, this, "TopBarBackBtn");
		m_backBtn.setContentFromStyle(3);
		m_comboLayer.addComponent(m_backBtn);
		m_comboLayer.addComponent(m_comboListParent);
		// Only multi-selection gets an OK button, because single-selection commits on tapping a
		// row.
		if (m_comboType == TMCOMBOOBOX_MULTI_SELECTION)
		{
			m_okBtn = new ExTouchButton(m_okCommand, this, "TMComboBoxOKBtn");
			m_okBtn.setContentFromStyle(2);
			m_okBtn.setText(2, Translator.getText(1247), 1);
			m_comboLayer.addComponent(m_okBtn);
		}
	}

	/** layout combo list container */
	public void layoutComboBox()
	{
		// Fills the screen with the layer, then centers the list vertically when it fits or
		// stretches it between the style margins when it does not.
		int h = Display.getInstance().getFullScreenHeight();
		int w = Display.getInstance().getFullScreenWidth();
		Style st = TMUIManager.getInstance().getComponentStyle(
			m_isPortrait ? "TMComboBoxList" : "TMComboBoxListLand");
		m_comboLayer.setPreferredSize(new Dimension(w, h));
		int mt = st.getMargin(Component.TOP);
		int mb = st.getMargin(Component.BOTTOM);
		int ml = st.getMargin(Component.LEFT);
		int mr = st.getMargin(Component.RIGHT);

		m_comboListParent.resetPreferredSize();
		int listH = m_comboListParent.getPreferredH();

		int y, x;

		// In multi mode the OK button sits at the bottom, full width minus margins, and the area
		// above it becomes the list's available height. For an 800-pixel-high screen, a 60-pixel
		// button with 5-pixel top and bottom margins and a list bottom margin of 10 give a button
		// y of 735 and an available height of 735-5+10=740.
		if (m_comboType == TMCOMBOOBOX_MULTI_SELECTION)
		{
			Style okBtnStyle = m_okBtn.getStyle();
			int okBtnmh = okBtnStyle.getMargin(Component.LEFT) + okBtnStyle.getMargin(Component.RIGHT);
			m_okBtn.setPreferredW(w - ml - mr - okBtnmh);
			m_okBtn.setY(h - m_okBtn.getPreferredH() - okBtnStyle.getMargin(Component.BOTTOM));
			m_okBtn.setX((w - m_okBtn.getPreferredW()) / 2);
			h = m_okBtn.getY() - okBtnStyle.getMargin(Component.TOP) + mb;
		}

		// Example with available height 800, all list margins 10 and list height 300: 320 fits, so
		// x=10, y=(800-300)/2=250, and the list is 460 wide by 300 high. A 900-high list would
		// instead get y=10 and height 780.
		if (listH + mb + mt <= h)
		{
			x = ml;
			y = (h - listH) / 2;
			w = w - ml - mr;
			h = m_comboListParent.getPreferredH();
		}
		else
		{
			x = ml;
			y = mt;
			w = w - ml - mr;
			h = h - mb - mt;
		}
		m_comboListParent.setY(y);
		m_comboListParent.setX(x);
		m_comboListParent.setPreferredSize(new Dimension(w, h));
		// Re-anchor the OK button just below the list's final position.
		if (m_okBtn != null)
		{
			m_okBtn.setY(y + h + st.getMargin(Component.BOTTOM));
		}
	}

	public void sizeChanged(int w, int h)
	{
		// Only while open: recompute orientation, re-decorate the list's scroll container with the
		// matching style, redo the absolute layout, and ask the owning screen to lay out the layer
		// again.
		super.sizeChanged(w, h);
		if (m_comboListParent != null && isOpen())
		{
			m_isPortrait = Display.getInstance().getFullScreenWidth() < Display.getInstance().getFullScreenHeight();
			m_comboListParent.setUIID(m_isPortrait ? "TMComboBoxList" : "TMComboBoxListLand");

			m_comboListParent = TouchLookAndFeel.getInstanceTouch().decorateContainerAsGroup(m_comboList.getParent(),
				m_isPortrait ? "TMComboBoxList" : "TMComboBoxListLand");

			layoutComboBox();

			AScreen parent = (AScreen)m_comboLayer.getComponentForm();
			if (parent != null)
			{
				parent.reLayout(m_comboLayer);
			}
		}
	}

	public void layoutContainer()
	{
		// Detects a rotation made while the popup was open by comparing the stored orientation
		// with the current screen, and redoes the popup layout through sizeChanged.
		if (isOpen() && shouldLayout)
		{
			boolean isCurPortraitMode = (Display.getInstance().getFullScreenWidth() < Display.getInstance().getFullScreenHeight());
			if (m_isPortrait != isCurPortraitMode)
			{
				m_isPortrait = isCurPortraitMode;
				sizeChanged(Display.getInstance().getFullScreenWidth(), Display.getInstance().getFullScreenHeight());
			}
		}
		super.layoutContainer();
	}

	/*** implemented Data Changed listener to handle change in the list model */
	public void dataChanged(int type, int index)
	{
		// Only additions and changes invalidate the open list's container so it re-measures;
		// removals, and any change while the popup is closed, are ignored.
		if (isOpen() && m_comboList != null)
		{
			if (type ==  DataChangedListener.ADDED ||
				type ==  DataChangedListener.CHANGED)
			{
				m_comboList.getParent().invalidate();
			}
		}
	}

	public int getSelectedIndex()
	{
		return m_selectedIndex;
	}

	public void addSelectionListener(SelectionListener l)
	{
		dispatcher.addListener(l);
	}

	void fireSelectionEvent()
	{
		// The old value is the index saved when the popup opened, and the new value is read from
		// the list's model.
		dispatcher.fireSelectionEvent(m_prevSelection, m_comboList.getModel().getSelectedIndex());
	}

}
