/*
 * Supplies shared ticker timing values to abstract list cell renderers, loading each one once from
 * the UI manager's extension integers under the "TickerListCellRenderer" key when the class is
 * first initialized.
 */
package com.welrevia.dalranor.controls;

import bradavik.common.app.IAlarmWaiter;

import com.sun.lwuit.events.SelectionListener;
import com.sun.lwuit.list.ListCellRenderer;
import com.sun.lwuit.plaf.UIManager;

/** A ticking cell renderer is used to show cells whose content is in an animation/ticker.
*/
abstract public class TickerListCellRenderer implements IAlarmWaiter, SelectionListener, ListCellRenderer
{
    public static final int TICKER_SPEED;
    public static final int TICKER_PAUSE_BEFORE_ANIM;
    public static final int TICKER_PAUSE_AFTER_ANIM;
    public static final int TICKER_INCREMENT_POSIOTION;
    
    /**
     * This block runs once, at class initialization. The fields are final, so extension values the
     * UI manager gains after that point are never picked up.
     */
    static
    {
        UIManager ui = UIManager.getInstance();
        TICKER_SPEED = ui.getExtensionInt("TickerListCellRenderer","SPEED");
        TICKER_PAUSE_BEFORE_ANIM= ui.getExtensionInt("TickerListCellRenderer","PAUSE_BEFORE_ANIM");
        TICKER_PAUSE_AFTER_ANIM= ui.getExtensionInt("TickerListCellRenderer","PAUSE_AFTER_ANIM");
        TICKER_INCREMENT_POSIOTION= ui.getExtensionInt("TickerListCellRenderer","INCREMENT_POSIOTION");
    }
}
