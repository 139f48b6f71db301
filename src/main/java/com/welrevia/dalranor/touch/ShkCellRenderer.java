/*
 * A list cell renderer that keeps at most two TouchButton cells, one for unselected rows and one
 * for selected rows. Each cell is built on first need from a subclass centre container plus a
 * right-hand "next" ExTouchButton. Every render call reuses the matching cell. It attaches or
 * detaches the right component according to isNextVisible, restyles the cell and lets the subclass
 * fill it. For the selected row it also restarts the ticker unless the list is scrolling.
 */
package com.welrevia.dalranor.touch;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.controls.TMTickerListCellRenderer;

public abstract class ShkCellRenderer extends TMTickerListCellRenderer {
    protected ActionListener m_actionListener;
    protected int            m_selectItemId;
    protected int            m_nextItemId;
    
    private TouchButton m_listItemButton, m_listItemSelButton;
    private Component   m_listItemRightComponent, m_listItemRightSelComponent;
    private TMList      m_list;

    /**
     * selectId and nextId become the command ids of the cell body and of the right arrow. Both
     * commands go to the same action listener.
     */
    public ShkCellRenderer(ActionListener action, TMList list, int selectId, int nextId) {
        super(list);
        m_actionListener = action;
        m_list = list;
        m_selectItemId = selectId;
        m_nextItemId = nextId;
    }
    
    /**
     * nothing to do here
     */
    public Component getTickeredFocusComponent() {        
        return null;
    }

    public final TouchButton getListCellRendererComponent(TMList list, Object value, int index, boolean isSelected) {        
        TouchButton res = null;
        
        // An index outside the model yields null.
        if(index < m_list.getModel().getSize() && index >= 0)
        {
            if(m_listItemButton == null && !isSelected)
            {
                m_listItemButton = createCellListItem(list, false, value);
            }
            if(m_listItemSelButton == null && isSelected)
            {
                m_listItemSelButton = createCellListItem(list ,true, value);                
                // If the subclass builds no selected centre, the selected row shares the
                // unselected cell.
                if(m_listItemSelButton == null)
                {
                    if(m_listItemButton == null)
                    {
                        m_listItemButton = createCellListItem(list, false, value);
                    }
                    m_listItemSelButton = m_listItemButton; // use default comp if could not create specific selection
                }
            }
            
            if(isSelected)
            {
                res = m_listItemSelButton;
            }
            else
            {
                res = m_listItemButton;
            }
            
            Component cmp;
            // The selected row uses its own right component only if one was built; otherwise it
            // uses the unselected one.
            if(isSelected && m_listItemRightSelComponent != null)
            {
                cmp = m_listItemRightSelComponent;                
            }
            else
            {
                cmp = m_listItemRightComponent;
            }
            
            // Checking the parent first means repeated renders never add or remove the right
            // component twice.
            if(!isNextVisible(list, value, index, isSelected))
            {
                if(cmp.getParent() != null)
                {
                    res.removeComponent(cmp);
                    cmp.setVisible(false);
                }
            }
            else
            {
                if(cmp.getParent() == null)
                {
                    res.addComponent(BorderLayout.EAST, cmp);
                    cmp.setVisible(true);
                }
            }
            
            setListItemStyle(res, value);
            // Receives the reused cell itself as the centre argument, not the container from
            // createCenterComponent.
            setListItem(list, res ,value, index, isSelected);
            setListItemRightComponent(cmp, value);
            res.invalidate();
            // The ticker is reset only for the selected row, and not while the list scrolls.
            if(isSelected && !m_list.isInScroll()) {
                super.resetTickerComponent(isSelected);
            }
        }
        
        return res;
    }
    
    private TouchButton createCellListItem(TMList list, boolean isSelected, Object value)
    {
        Container cont;
        if(isSelected)
        {
            cont = createSelectedCenterComponent(list, value);
        }
        else
        {
            cont = createCenterComponent(list, value);
        }
        if (cont == null){
            return null;
        }
        TouchButton btn = new TouchButton(new Command(null, m_selectItemId), m_actionListener);
        btn.setLayout(new BorderLayout());
        btn.addComponent(BorderLayout.CENTER, cont);
        // Called with nulls here, so overrides cannot depend on the list or the value.
        Component btnRight = createRightComponent(null, null);
        btn.addComponent(BorderLayout.EAST, btnRight);
        
        // Remembered so later render calls can show or hide it.
        if(isSelected)
        {
            m_listItemRightSelComponent = btnRight;
        }
        else
        {
            m_listItemRightComponent = btnRight;
        }
        
        //Support of RTL
        if (btn.isRTL()){
            btn.setNextFocusLeft(btnRight);
            btnRight.setNextFocusRight(btn);
            
        }else {
            btn.setNextFocusRight(btnRight);
            btnRight.setNextFocusLeft(btn);
        }
        
        return btn;
    }    
    protected Component createRightComponent(TMList list, Object value)
    {
        return new ExTouchButton(new Command(null, m_nextItemId), m_actionListener, "ShkListItemNextArrow");
    }
    
    protected void setListItemRightComponent(Component component, Object value)
    {
        // Assumes createRightComponent returned an ExTouchButton; an override of one needs a
        // matching override of the other.
        ExTouchButton btnRight = (ExTouchButton)component;
        // Adds a one-row text label to the centre slot, then reapplies the arrow style and its
        // style content.
        btnRight.setText(2, null, 0);
        btnRight.setUIID("ShkListItemNextArrow");
        btnRight.setContentFromStyle(2);
    }
    
    protected void setListItemStyle(TouchButton btn, Object value)
    {
        btn.setUIID("ShkListItem");
    }
    
    protected abstract Container createCenterComponent(TMList list, Object value);
    protected abstract Container createSelectedCenterComponent(TMList list, Object value);
    protected abstract boolean isNextVisible(TMList list,               Object value, int index, boolean isSelected);
    protected abstract void setListItem       (TMList list, Container center, Object value, int index, boolean isSelected);

}
