/*
 * Renders the rows and the selected-text component of a TMComboBox owner. It builds a small fixed
 * set of components once and refills them for each row: two cell buttons (default and selected)
 * with a label and a marker in single-selection mode, or two check boxes in multi-selection mode.
 * The combo type decides whether model items are read as plain values or as Object[2] pairs of
 * value and Boolean flag. The inherited ticker support stays idle because no ticker focus
 * component is reported.
 */
package com.welrevia.dalranor.touch.controls;

import com.sun.lwuit.Component;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;
import com.welrevia.dalranor.touch.TouchButton;

public class TMComboBoxRenderer extends TMTickerListCellRenderer
{

	private TMTextArea m_selectedText; // for combobox only
	private TouchButton m_itemDef; // default
	private TouchButton m_itemSel; // selected
	private TMLabel m_labelDef; // default
	private TMLabel m_labelSel; // selected
	private TMLabel m_markerNSel;
	private TMLabel m_markerSel;
	private CheckBoxTouch m_cbDef;
	private CheckBoxTouch m_cbSel;
	private TMComboBox m_owner;
	private byte m_comboType;

	public TMComboBoxRenderer(TMComboBox list, byte comboType)
	{
		// Only the parts for the given type are built, and the cell getter returns null for any
		// type other than 1 or 2.
		super();
		m_owner = list;
		m_comboType = comboType;
		if(m_comboType ==  1)
		{
			createSingleLineSelection();
		}
		if(m_comboType ==  2)
		{
			createMultipleSelection();
		}
	}

	public Component createComboItem()
	{
		// Each call creates a new text area and makes it the one that setComboItem writes to.
		m_selectedText = new TMTextArea(2);
		m_selectedText.setConstraint(4);
		m_selectedText.setUIID("TMComboBox.center");
		return m_selectedText;
	}

	public String setComboItem(TMList list, int selIndex, String instructionText)
	{
		// Shows the item at selIndex (its toString, or NULL for a null item) when the index is
		// non-negative, otherwise the instruction text; if both are absent the previous text
		// stays. The text now shown is returned.
		if (selIndex >= 0)
		{
			Object obj = list.getModel().getItemAt(selIndex);
			if (obj != null)
			{
				m_selectedText.setText(obj.toString());
			}
			else
			{
				m_selectedText.setText("NULL");
			}
		}
		else if (instructionText != null)
		{
			m_selectedText.setText(instructionText);
		}
		return m_selectedText.getText();
	}

	private void createMultipleSelection()
	{
		m_cbDef = new CheckBoxTouch();
		// Each check box drops its own action handling and reports to the owner instead, so a tap
		// reaches the owner's actionPerformed rather than toggling locally.
		m_cbDef.removeActionListener(m_cbDef);
		m_cbDef.addActionListener(m_owner);
		m_cbSel = new CheckBoxTouch();
		m_cbSel.removeActionListener(m_cbSel);
		m_cbSel.addActionListener(m_owner);
	}

	private void createSingleLineSelection()
	{
		// Index 1 is the marker for the selected cell and index 0 the marker for the default cell.
		m_markerSel = new TMLabel(TMLookAndFeel.getInstance().m_comboboxSelector[ 1 ]);
		m_markerNSel = new TMLabel(TMLookAndFeel.getInstance().m_comboboxSelector[ 0 ]);

		Component compNS = createCenterComponent();
		// Both cells carry the owner's OK command, so tapping a row commits through
		// actionPerformed.
		m_itemDef = new TouchButton(m_owner.m_okCommand, m_owner);
		m_itemDef.setUIID("TMComboBoxCell");
		m_itemDef.setLayout(new BorderLayout());
		m_itemDef.addComponent(BorderLayout.CENTER, compNS);
		m_itemDef.addComponent(BorderLayout.EAST, m_markerNSel);
		m_itemDef.addActionListener(m_owner); // enables mouse button on comboBox list

		Component compSel = createSelectedCenterComponent();
		m_itemSel = new TouchButton(m_owner.m_okCommand, null);
		m_itemSel.setUIID("TMComboBoxCell");
		m_itemSel.setLayout(new BorderLayout());
		m_itemSel.addComponent(BorderLayout.CENTER, compSel);
		m_itemSel.addComponent(BorderLayout.EAST, m_markerSel);
		m_itemSel.addActionListener(m_owner); // enables mouse button on comboBox list
	}

	/*** return list cell renderer component */
	public TouchButton getListCellRendererComponent(TMList list, Object value, int index, boolean isSelected)
	{
		return (m_comboType == 1 ? getSingleOptionCell(value, index, isSelected)
			: (m_comboType == 2 ? getMultiOptionsCell(value, index, isSelected) : null));
	}

	private TouchButton getMultiOptionsCell(Object value, int index, boolean isSelected)
	{
		CheckBoxTouch comp;
		if (isSelected)
		{
			comp = m_cbSel;
		}
		else
		{
			comp = m_cbDef;
		}

		// Text and checked flag come from the owner's model at index rather than from value;
		// item[0] must not be null.
		Object[] item =
			(Object[])m_owner.getModel().getItemAt(index);
		comp.setText(item[ 0 ].toString(), 2);
		boolean isChecked = ((Boolean)item[ 1 ]).booleanValue();
		comp.setChecked(isChecked);
		return comp;
	}

	/**
	 * The marker shows only on the row matching the owner's committed index, not the highlighted
	 * row; e.g. with index 3 committed, highlighting row 1 shows no marker there.
	 */
	private TouchButton getSingleOptionCell(Object value, int index, boolean isSelected)
	{
		(isSelected ? m_markerSel : m_markerNSel)
			.setVisible(m_owner.m_selectedIndex == index);
		setListItem(m_owner.getList(), (isSelected ? m_labelSel : m_labelDef), value, index, isSelected);
		return (isSelected ? m_itemSel : m_itemDef);
	}

	public Component getTickeredFocusComponent()
	{
		// Returning null keeps the base-class ticker from animating any combo row.
		return null;
	}

	protected Component createCenterComponent()
	{
		m_labelDef = new TMLabel();
		m_labelDef.setUIID("TMComboBoxItem");
		m_labelDef.setTextPosition(Component.LEFT);
		return m_labelDef;
	}

	protected Component createSelectedCenterComponent()
	{
		m_labelSel = new TMLabel();
		m_labelSel.setUIID("TMComboBoxItem");
		m_labelSel.setTextPosition(Component.LEFT);
		return m_labelSel;
	}

	protected void setListItem(TMList list, Component center, Object item, int index, boolean isSelected)
	{
		((TMLabel)center).setText(item != null ? item.toString() : "NULL");
	}
}
