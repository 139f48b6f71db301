package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;

/**
 * A command represents the intent to execute a certain command. The command
 * is invoked by using the ActionListener interface which provides the generic
 * actionPerformed() callback method.
 *
 */
public class Command implements ActionListener {
    private String command;
    private int commandId;
    private Image icon;
    /**
     * This defaults to true and only code in this package can change it.
     */
    private boolean disposesDialog = true;
    /**
     * The flag is only stored here; nothing in this class consults it.
     */
    private boolean m_enabled = true;

    /**
     * Creates a command with the given name string  
     * @param command the name of the command, typically used as the button label
     */
    public Command(String command) {
        this.command = command;
    }
    
    /**
     * Creates a menu command with an associated id
     * 
     */
    public Command(String command, int id) {
        this.command = command;
        this.commandId = id;
    }

    /**
     * Creates a menu command with an associated icon
     * 
     */
    public Command(String command, Image icon) {
        this.command = command;        
        this.icon = icon;
    }

    /**
     * Creates a menu command with an associated icon and id
     * 
     */
    public Command(String command, Image icon, int id) {
        this.command = command;        
        this.commandId = id;        
        this.icon = icon;
    }

    /**
     * Returns the menu command identifier
     */
    public int getId() {
        return commandId;
    }
    /**
     * Returns the name of the command
     * @return the name of the command
     */
    public String getCommandName() {
        return command;
    }

    /**
     * Returns the icon associated with the menu
     */
    public Image getIcon() {
        return icon;
    }

    /**
     * Returns the command name
     * @return command name
     */
    public String toString() {
        return command;
    }

    /**
     * Overriden for equality test
     */
    public boolean equals(Object obj) {
        // Classes are compared exactly, so a subclass instance never equals a plain Command, even
        // with the same fields.
        if(obj == null || obj.getClass() != getClass()) {
            return false;
        }
        // Icons are compared by reference, so two commands with distinct but identical-looking
        // images are not equal.
        if(((Command)obj).command == null) {
            return command == null && ((Command)obj).icon == icon && ((Command)obj).commandId == commandId;
        }

        return ((Command)obj).command.equals(command) && ((Command)obj).icon == icon && ((Command)obj).commandId == commandId;
    }

    /**
     * @inheritDoc
     */
    public int hashCode() {
        // Only the class and id feed the hash, which stays consistent with equals; commands that
        // differ only by name share a hash.
        return getClass().hashCode() + commandId;
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed(ActionEvent evt) {
    }

    void setDisposesDialog(boolean disposesDialog) {
        this.disposesDialog = disposesDialog;
    }

    boolean isDisposesDialog() {
        return disposesDialog;
    }    

    /**
     * Allows disabling and enabling of a command at the application level.
     */
    public void setEnabled(boolean enabled) {
        this.m_enabled = enabled;
    }

    /**
     * Indicates whether a command is enabled.
     * @see #setEnabled
     */
    public boolean isEnabled() {
        return m_enabled;
    }
}
