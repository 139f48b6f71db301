/*
 * Implements a vertical menu list for the curtain, with a sliding selector image and a ticker that
 * scrolls the focused item's text. Selection changes record the move direction, start the
 * selector's motion and each row's own animation, and restart the ticker. The ticker is a loop
 * driven by alarm IDs: 1 waits a pause, 2 measures the overflow and starts animation, and animate
 * shifts the text until the end is reached. Then 3 pauses again and re-arms alarm 1. Row 0 can
 * never be selected, and key input is ignored while the curtain itself animates.
 */
package com.welrevia.dalranor.curtain;

import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.List;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.geom.Rectangle;
import com.sun.lwuit.plaf.Style;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.controls.TickerListCellRenderer;
import com.welrevia.dalranor.events.ICurtainListener;

public class CurtainMenu extends List implements IAlarmWaiter,ActionListener,SelectionListener,ICurtainListener
{
	
	//ticker
    boolean m_tickerEnabled;
    boolean m_isTickerRunning;
    /**
     * Current text offset in pixels; it starts at 0 and decreases by 3 per step.
     */
    private int m_currentShiftText;
    /**
     * Target offset reported by the focused item; the ticker only runs when it is negative.
     */
    private int m_shiftDistance;
    /**
     * Sign applied to every shift: -1 in right-to-left layout, 1 otherwise.
     */
    private int m_RTL;
    /**
     * Width forced onto the preferred size, whatever the content needs.
     */
    private int m_width;
    /**
     * Time in milliseconds before which animate will not shift the text again.
     */
    private long m_nextShiftTime;
    IncaAlarm m_alarm;
    
    CurtainSelector m_selector;
    CurtainMenuCellRenderer m_renderer;
    /**
     * Signed distance of the last selection move; a positive value means the selection moved down.
     */
    int m_direction;
    AScreen m_screen;
    public int m_selectedIndex;
    /**
     * Scroll dimension cached by scrollRectToVisible and read by the renderer to detect that the
     * list is scrolled to its end.
     */
    Dimension m_scrollD;

    @Override
    protected void modelChanged(int type, int index) 
    {
    	// The selected renderer component is shared, so its left padding is reset after each model
    	// change to leave room for the selector image.
    	Component c=m_renderer.getListCellRendererComponent(this,getModel().getItemAt(getSelectedIndex()) , getSelectedIndex(), true);
    	if(c!=null)
    	   c.getStyle().setPadding(Component.LEFT, m_selector.m_selectorImage.getWidth());//room for the selector image
    }
    
    public void startTicker()
    {
       // Alarm 1 stops any running ticker and schedules the measuring alarm, so a restart always
       // begins from offset 0.
       if(m_tickerEnabled && shouldTickerStart())
           doAlarm(1);
       else
    	   stopTicker();
    }

    boolean shouldTickerStart()
    {
    	boolean start=false;
    	int itemIndex=getSelectedIndex();
    	Object item=getModel().getItemAt(itemIndex);
    	if(item!=null)
    	{
    	  CurtainItem comp=(CurtainItem)m_renderer.getListCellRendererComponent(this,item,itemIndex,true);
    	  if(comp!=null)
    	  {
    		  Style parentStyle=comp.getStyle();
    		  int preferredComponentSize=comp.getPreferredH();
    		  // The item is sized to the list's inner width and laid out before it is asked, so
    		  // that its overflow check uses the real row width.
    		  comp.setWidth(this.getWidth()-parentStyle.getMargin(Component.RIGHT)-parentStyle.getMargin(Component.LEFT)); 
    		  comp.setHeight(preferredComponentSize-parentStyle.getMargin(Component.TOP)-parentStyle.getMargin(Component.BOTTOM)); 
    	      comp.invalidate();
    	      comp.layoutContainer();
    	      start=comp.shouldTickerStart();
    	  }
    	}
    	return start;
    }
    public void stopTicker()
    {
        m_currentShiftText=0;
        m_shiftDistance=0;
        // Offset 0 times the sign is 0, so the focused item's text is put back at its start.
        m_renderer.m_focusedCurtainItem.setShiftText(m_shiftDistance*m_RTL);
        m_screen.deregisterAnimated(this);
        IncaTimer.cancelAlarm(m_alarm);
        m_alarm=null;
        m_isTickerRunning=false;
    }

	@Override
	public boolean animate() 
	{
		boolean animation=super.animate();
		
		// The list stays animated while the ticker runs, even when the list itself has nothing to
		// animate.
		if(!animation)
		  animation=m_isTickerRunning;
		
		if(m_isTickerRunning && m_nextShiftTime<=System.currentTimeMillis())
		{
            // m_alarm still references the cancelled ID 2 alarm while the text is scrolling; after
            // ID 3 it references a new ID 1 alarm, so shifting stops.
            if(m_alarm!=null && m_alarm.m_ID==2)
            {
	            m_nextShiftTime=System.currentTimeMillis()+50L;
	            // With a shift distance of -10, the offset goes 0, -3, -6, -9, -12, one step every
	            // 50 ms; at -12 it passes the target and alarm 3 ends the run.
	            m_currentShiftText-=3;
	            //focused item
	            m_renderer.m_focusedCurtainItem.setShiftText(m_currentShiftText*m_RTL);
	            if(m_currentShiftText<m_shiftDistance)
	              doAlarm(3);	            	
	            animation=true;
            }
		}
		if(!animation)
			getComponentForm().deregisterAnimated(this);		
		return animation;
	}
	
	@Override
	public boolean doAlarm(int ID) 
	{
       // A hidden menu, including one with a hidden parent, stops the ticker for any alarm ID.
       if(!isVisible())
           stopTicker();
       else
       {
		   if(ID==1)
		   {
		       //new timer for new item
			   stopTicker();
			   m_alarm=IncaTimer.setAlarm(2,this,TickerListCellRenderer.TICKER_PAUSE_BEFORE_ANIM);
			   repaint();
		   }
		   else
		   if(ID==2)
		   {
			   IncaTimer.cancelAlarm(m_alarm);
	           m_currentShiftText=0;
	           m_renderer.m_focusedCurtainItem.setShiftText(m_currentShiftText);
	           m_shiftDistance=m_renderer.m_focusedCurtainItem.getShiftDistance();
	           // The distance is read after the offset is reset to 0, so it is measured from the
	           // text's start position.
	           m_RTL=(isRTL()? -1 : 1);
	           //only if ticker needed
	           if(m_shiftDistance<0)
	           {
				   m_isTickerRunning=true;
				   m_screen.registerAnimated(this);	            
	           }
		   }
		   else
		   if(ID==3)
		   {
			   m_screen.deregisterAnimated(this);
			   m_isTickerRunning=false;
			   // The text stays at its end offset for the after-animation pause, and then alarm 1
			   // resets it and starts the cycle again.
			   m_alarm=IncaTimer.setAlarm(1,this,TickerListCellRenderer.TICKER_PAUSE_AFTER_ANIM);
		   }
       }
	   // Returns false for every alarm ID.
	   return false;
	}
	
	@Override
	public void selectionChanged(int oldIndex, int newIndex) 
	{
		// Row 0 is not selectable, so selecting it moves the selection to row 1.
		if(newIndex==0)
		   getModel().setSelectedIndex(1);//don't let selection move up
		else
		{
			m_direction=newIndex-oldIndex;
			m_selectedIndex=newIndex;
			m_selector.selectionChanged(oldIndex, newIndex);
			
            if(m_tickerEnabled)
                startTicker();
            else
            	stopTicker();
		
			// Animations run only for a real move: the old row animates out and the new row
			// animates in.
			if(m_direction!=0)
			{
				m_screen.registerAnimated(this);
		        CurtainItem c = (CurtainItem)m_renderer.getListCellRendererComponent(this,getModel().getItemAt(oldIndex) , oldIndex, false);
		        if(c!=null)
		          c.startAnimation(false);
		    
		        c=(CurtainItem)m_renderer.getListCellRendererComponent(this,getModel().getItemAt(newIndex) , newIndex, false);
		        if(c!=null)
		        {
		          c.startAnimation(true);
		        }			
			}

		}
	}
	@Override
	public void scrollRectToVisible(Rectangle r)
	{
		m_scrollD=getScrollDimension();
		Dimension d=getElementSize(true);
		int dy=d.getHeight();
		// When moving down and not onto the last row, the target rectangle is raised by half a row
		// minus 2; with rows 40 pixels high, y drops by 18, so the next row stays partly in view.
		if (m_direction > 0 && m_selectedIndex+1!=this.getModel().getSize())
		   r.setY(r.getY()-(dy >> 1)+2);
	    super.scrollRectToVisible(r);
	}	
	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		// The selector is painted after the rows so it sits on top of them.
		m_selector.paint(g);
	}
	
	@Override
	public void calculateComponentPosition(int cmpIndex, int width, Rectangle bounds, Dimension elementSize, Dimension selectedElementSize, boolean beforeSelected) 
	{
		// CurtainSelector calls this override to find the y position of the row it slides to.
		super.calculateComponentPosition(cmpIndex, width, bounds, elementSize, selectedElementSize, beforeSelected);
	}

	@Override
	public void keyPressed(int keyCode) 
	{
		if(!m_screen.getCurtain(false).isAnimate())
		{
		    //don't let menu go up
			boolean isUp=getModel().getSelectedIndex()==1 && keyCode==AScreen.TM_UP_ARROW;
			if(!isUp)
			{
			  super.keyPressed(keyCode);
			  setHandlesInput(true);			
		    }
		}
	}
    
 
	@Override
	public void keyReleased(int keyCode) 
	{
		if(!m_screen.getCurtain(false).isAnimate())
			super.keyReleased(keyCode);
	}
	

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		Object o=getSelectedItem();
		// A Command item handles the event first, and the screen's command listener gets it only
		// if the Command did not consume it.
		if(o instanceof Command)
			((Command)o).actionPerformed(evt);
		
		if(!evt.isConsumed())
	       m_screen.getCommandListener().actionPerformed(new ActionEvent(getSelectedItem(),evt.getKeyEvent()));
	}

	@Override
	public void curtainClosed() 
	{
	}

	@Override
	public void curtainClosing() 
	{
	}

	@Override
	public void curtainOpened() 
	{
	}

	@Override
	public void curtainOpening()
	{
	}

	@Override
	protected void initComponent() 
	{
		if(m_tickerEnabled)
		   startTicker();
		super.initComponent();
	}

	@Override
	protected void deinitialize() 
	{
		if(m_tickerEnabled)
		   stopTicker();
		
		 super.deinitialize();
		 // The list is removed from the form's animation queue after deinitialization, so no
		 // ticker step runs once the list is off the form.
		 getComponentForm().deregisterAnimated(this);
	}
	
    @Override
    protected Dimension calcPreferredSize() 
    {
         Dimension d=super.calcPreferredSize();
         d.setWidth(m_width);
         return d;
    }
    
    /**
     * Visible only if every parent other than the form is visible too.
     */
    @Override
    public boolean isVisible()
    {
    	boolean visible=false;
    	if(super.isVisible())
    	{
    		Component form=getComponentForm();
    		Component p=getParent();
    		visible=true;
    		while(p!=null)
    		{
    			// The form is skipped, so a hidden form alone does not make the menu invisible.
    			if(!p.isVisible() && p!=form)
    			{
    				visible=false;
     			    break;
    			}
    			p=p.getParent();
    		}
    	}
    	return visible;
    }
    
    @Override
    public void setVisible(boolean visible)
    {
    	super.setVisible(visible);
        // Showing the menu restarts the ticker check, and hiding it stops the ticker and cancels
        // its alarm.
        if(visible)
           startTicker();
        else
           stopTicker();   	
    }
}
