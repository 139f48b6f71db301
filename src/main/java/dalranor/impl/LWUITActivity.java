package dalranor.impl;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;

import com.sun.lwuit.Command;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.Image;
import com.welrevia.android.AbstractMIDLetActivity;

/**
 * Support for the options menu and activity methods required only for LWUIT applications.
 */
public abstract class LWUITActivity extends AbstractMIDLetActivity
{
	/**
	 * Holds the menu last passed to onCreateOptionsMenu; stays null until Android first calls it.
	 */
	private Menu m_menu;
	private boolean m_enableMenu = true;
	
	public Menu getMenu() { return m_menu; }
	
	public void enableNativeMenu(boolean enable) { m_enableMenu = enable; }
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	m_menu = menu;
    	// Returning false keeps Android from showing the native menu; the result of super is
    	// ignored.
    	return m_enableMenu;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        super.onPrepareOptionsMenu(menu);
        
        // clear menu from previous menu items
        menu.clear();
       
        // get the current form
        boolean result = false;
        
        Form currentForm = Display.getInstance().getCurrent();
        if (currentForm != null) {
	        // Called on every menu preparation, before the command count is read.
	        currentForm.onMakeMenu();
		    //get all the forms commands and add them to the menu
		    int numCommands = currentForm.getCommandCount();
		    if (numCommands != 0) {
		        for (int n = 0; n < numCommands; n++) {
		            Command command = currentForm.getCommand(n);
		            // The item id is the command index, which onOptionsItemSelected hands back to
		            // the current form, so ids only match while that form's command order is
		            // unchanged.
		            MenuItem item = menu.add(0, n, 0, command.getCommandName());
		            if (!command.isEnabled()) {
		                item.setEnabled(false);
		            }
		            Image icon = command.getIcon();
		            if (icon != null) {
		            	Bitmap b = (Bitmap)icon.getImage();
		            	BitmapDrawable d = null;
		            	// Any Throwable from the helper, errors included, falls back to a plain
		            	// drawable of the same bitmap.
		            	try {
		            		d = AndroidUtils16.getMenuItemDrawable(this, b);
		            	}
		            	catch(Throwable e) {
		            		d = new BitmapDrawable(b);
		            	}
		            	item.setIcon(d);
		            }
		        }
		        // The menu is shown only when the form has at least one command and the native
		        // menu is enabled.
		        result = m_enableMenu;
		    }
        }
        return result; 
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        super.onOptionsItemSelected(item);
        
        // get the current form
        Form currentForm = Display.getInstance().getCurrent();
        if (currentForm == null) {
        	return false;
        }
        
	    // something is chosen in the menu so execute the selection here
        HandleCommandInEDT(currentForm, item.getItemId(), item);
        
        return true;
    }   
    
    /**
     * Handles the given form command in the LWUIT EDT thread
     * @param form form to handle the command
     * @param commandIndex command index
     * @param sender object that sent the message
     */
    public void HandleCommandInEDT(Form form, int commandIndex, Object sender) { 
        MenuCommandRunnable runnableCommand = new MenuCommandRunnable(form, commandIndex, sender);        
        // On the EDT the command runs at once; otherwise it is queued and runs after this method
        // has returned.
        if (Display.getInstance().isEdt())
            runnableCommand.run();
        else
            Display.getInstance().callSerially(runnableCommand);
    }
   
   public static class MenuCommandRunnable implements Runnable {
		Form m_menuForm;
		int m_menuCommandIndex;
		Object m_sender;
		
		public MenuCommandRunnable(Form menuForm, int commandIndex, Object sender)
		{
			m_menuForm = menuForm;
			m_menuCommandIndex = commandIndex;
			m_sender = sender;
		}
		
		public void run() 
		{
		    // A null form or a negative index is ignored.
		    if ((m_menuForm != null) && (m_menuCommandIndex >= 0)) {
		        m_menuForm.onMenuCommand(m_menuCommandIndex);
		    }
		}		
	}   

}
