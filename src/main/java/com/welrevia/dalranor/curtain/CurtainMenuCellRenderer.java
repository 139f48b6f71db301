/*
 * Renders curtain menu rows, keeping one CurtainItem and one content widget per model index in two
 * parallel vectors. Both vectors are kept in step with the model through dataChanged. The selected
 * row does not use its cached item: a single shared focused item and content are refilled with the
 * selected Command's text each time. For other rows the cached item is returned after its font
 * gradient and visibility are set from the current scroll position.
 */
package com.welrevia.dalranor.curtain;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Label;
import com.sun.lwuit.List;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.list.ListCellRenderer;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.fonts.TMFont;

import java.util.Vector;

public class CurtainMenuCellRenderer implements DataChangedListener,ListCellRenderer
{
    CurtainMenu m_menu;
    Vector m_modelCurtainItems;/* of CurtainItem*/
    /**
     * Kept at the same indexes as m_modelCurtainItems; each entry is the center widget of the item
     * at that index.
     */
    Vector m_modelCurtainContents;/* of widgets focused/regular*/
    Component m_focusedItemContent;
    CurtainItem m_focusedCurtainItem;
    /**
     * When 1, the focused content is a TMTextArea; in every other mode all contents are Labels.
     */
    int m_mode;
    AScreen m_screen;
    
    private void setFontEffectsAndVisibility(CurtainItem curtainItem, int index) 
    {
    	TMFont font=(TMFont)curtainItem.getCenter().getStyle().getFont();
		// Only the first visible row's font draws with a gradient.
		if(m_menu.m_firstVisibleIndex==index)
		   font.useGradient(true);
		else
		   font.useGradient(false);   
		
		// When the list is scrolled to its end, rows far above the displayed window are hidden.
		// With 10 items and N displayed rows, indexes below 9 - N are hidden.
		if(m_menu.m_scrollD!=null && (m_menu.getHeight()+m_menu.getScrollY()==m_menu.m_scrollD.getHeight()) && index<m_menu.size()-Curtain.CURTAIN_MENU_DISPLAYED_ROWS-1)
        	curtainItem.setVisible(false);
        else
          curtainItem.setVisible(true);
	}
	@Override
	public Component getListFocusComponent(List list)
    {
    	// The sliding selector stands in as the list's focus component.
    	return m_menu.m_selector;
    }
    
	@Override
	public final Component getListCellRendererComponent(List list, Object value, int index, boolean isSelected) 
	{
		CurtainItem curtainItem=null;
		
		if(isSelected)
		{
			setItemContent(m_focusedItemContent, list,value, index,true);
			m_focusedCurtainItem.setFocus(true);
			curtainItem=m_focusedCurtainItem;
		}
		else
		{
		   // Non-selected rows come from the cache by index, so the vectors must already hold an
		   // entry for every index the list renders.
		   curtainItem=(CurtainItem)m_modelCurtainItems.elementAt(index);
	       setFontEffectsAndVisibility(curtainItem,index);
		   curtainItem.setFocus(false);
		}
	   return curtainItem;
	}
	@Override
	public void dataChanged(int type, int index) 
	{
	    Command cmd;
		switch(type)
		{
			// Type 1 is an insertion: a new content widget and CurtainItem are created and
			// inserted at the same index, shifting later entries down.
			case 1 :{ //item added
				    cmd = (Command)m_menu.getModel().getItemAt(index);
					if(cmd!=null)
					{
						Component itemContent=createRegularItem();
					    setItemContent(itemContent,m_menu,cmd,index,false);
					    m_modelCurtainContents.insertElementAt(itemContent, index);
					    CurtainItem curtainItem=new CurtainItem(m_screen,this);
					    m_modelCurtainItems.insertElementAt(curtainItem,index); 
					    curtainItem.setCenter(itemContent);
					}
					break;
				}
			    
			case 0 : {//removed 
					    // Removals take the entry out of both vectors so later indexes stay
					    // matched to the model.
					    m_modelCurtainItems.removeElementAt(index); 
					    m_modelCurtainContents.removeElementAt(index);
					    break;
			         }
			         
			case 2 : {//change
						cmd = (Command)m_menu.getModel().getItemAt(index);
						if(cmd!=null)
						{
							// A change only rewrites the cached content's text; the CurtainItem is
							// kept.
							Component itemContent=(Component)m_modelCurtainContents.elementAt(index);
						    setItemContent(itemContent,m_menu,cmd,index,false);
						}
					 break;
			       }
		}
	}
	
    protected void setItemContent(Component itemContent,List list, Object value, int index,boolean isSelected) 
    {
        if(value!=null)
        {
    	    // Every value must be a Command, and its toString result is the row's text.
    	    Command command=(Command)value;
    	             
    	    if(m_mode==1)
            {
    	         if(isSelected)
    	        	((TMTextArea)itemContent).setText(command.toString());
    	         else
    	        	 ((Label)itemContent).setText(command.toString());
            }
            else
               ((Label)itemContent).setText(command.toString());
        }
    }
    
    protected Component createRegularItem()
    {
    	TMLabel regularCurtainItem=new TMLabel(); 
    	regularCurtainItem.setCellRenderer(true);
	    regularCurtainItem.setUIID("CurtainLabel");
	    regularCurtainItem.setEndsWith3Points(true);
	    return regularCurtainItem;
    }

}
