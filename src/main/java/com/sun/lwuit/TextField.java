package com.sun.lwuit;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.FocusListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.text.IAutoCompleteDictionary;
import com.sun.lwuit.text.IInputMethodActionListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A one line text field with a cursor. Besides the native editor it types from phone keys:
 * each input mode maps a key code to the characters the key cycles through; pressing the same
 * key again within the commit timeout replaces the last character with the next one, a long
 * press types the key's last character (its digit). On a QWERTY device keys type their own
 * character.
 */
public class TextField extends TextArea {
    /**
     * Input mode name to a table of key code (Integer) to the characters of the key (String)
     */
    protected static Hashtable inputModes = new Hashtable();
    /**
     * Modes whose first letter of a sentence is upper case; they type from the lower case mode
     */
    private static Hashtable s_firstUpcaseModes = new Hashtable();
    private static char s_changeInputModeKey = '#';
    private static boolean s_qwertyAutoDetect = true;
    private static boolean s_qwerty;

    /**
     * The blinking cursor is drawn while this is true
     */
    protected boolean drawCursor = true;
    /**
     * The game actions that move the cursor forward and back
     */
    protected int keyFwd = Display.GAME_RIGHT;
    protected int keyBack = Display.GAME_LEFT;
    protected boolean m_hideVirtualKeyboardOnFocusLost;
    /**
     * Set while a key is held (repeated) until it is released
     */
    protected boolean m_longClick;
    /**
     * True when the whole text is selected, so typing replaces it
     */
    protected boolean m_textSelected;
    protected boolean pressedAndNotReleased;

    private String[] m_inputModeOrder = new String[] {"abc"};
    private String m_inputMode = "abc";
    private int m_cursorPosition;
    private int m_commitTimeout = 1000;
    private int m_pendingKey;
    private int m_pressCount;
    private long m_lastKeyTime;
    private long m_lastBlink;
    private boolean m_replaceMenu = true;
    private Vector m_focusListeners;
    private IInputMethodActionListener m_inputMethodListener;
    private Command m_originalClear;
    private Command m_deleteCommand = new Command("Delete") {
        public void actionPerformed(ActionEvent ev) {
            deleteChar(false);
            ev.consume();
        }
    };

    public TextField() {
        initUIID("TextField");
        m_singleLine = true;
        m_columns = 20;
    }

    // ---- input modes ----

    /**
     * Registers an input mode
     * @param name the mode's name
     * @param values key code (Integer) to the characters the key cycles through (String)
     * @param firstUpcase true for a mode typing from the lower case mode of the same name with
     * the first letter of each sentence in upper case
     */
    public static void addInputMode(String name, Hashtable values, boolean firstUpcase) {
        inputModes.put(name, values);
        if (firstUpcase) {
            s_firstUpcaseModes.put(name, Boolean.TRUE);
        } else {
            s_firstUpcaseModes.remove(name);
        }
    }

    /**
     * The key that switches to the next input mode
     */
    public static void setDefaultChangeInputModeKey(char key) {
        s_changeInputModeKey = key;
    }

    public static void setQwertyAutoDetect(boolean autoDetect) {
        s_qwertyAutoDetect = autoDetect;
    }

    public static void setQwertyDevice(boolean qwerty) {
        s_qwerty = qwerty;
    }

    public String getInputMode() {
        return m_inputMode;
    }

    public void setInputMode(String inputMode) {
        commitChange();
        m_inputMode = inputMode;
        repaint();
    }

    public String[] getInputModeOrder() {
        return m_inputModeOrder;
    }

    /**
     * Sets the modes the change key cycles through; the first becomes the current mode
     */
    public void setInputModeOrder(String[] order) {
        m_inputModeOrder = order;
        m_inputMode = order[0];
    }

    /**
     * The character that the given press of the key types in the current mode, or 0 when the
     * key types nothing
     * @param pressCount how many times the key was pressed before, cycling through its
     * characters
     * @param longClick true for the key's last character
     */
    public int getCharPerKeyCode(int pressCount, int keyCode, boolean longClick) {
        boolean upFirst = s_firstUpcaseModes.containsKey(m_inputMode);
        Hashtable table = (Hashtable) inputModes.get(upFirst ? m_inputMode.toLowerCase() : m_inputMode);
        String chars = table == null ? null : (String) table.get(new Integer(keyCode));
        if (chars == null || chars.length() == 0) {
            return 0;
        }
        char c = longClick ? chars.charAt(chars.length() - 1) : chars.charAt(pressCount % chars.length());
        if (upFirst && isSentenceStart()) {
            c = Character.toUpperCase(c);
        }
        return c;
    }

    private boolean isSentenceStart() {
        String before = getText().substring(0, Math.min(m_cursorPosition, getText().length())).trim();
        return before.length() == 0 || before.endsWith(".");
    }

    public void setCommitTimeout(int commitTimeout) {
        m_commitTimeout = commitTimeout;
    }

    /**
     * When false the field leaves the form's commands alone while it has the focus
     */
    public void setReplaceMenu(boolean replaceMenu) {
        m_replaceMenu = replaceMenu;
    }

    public void setInputMethodActionListener(IInputMethodActionListener l) {
        m_inputMethodListener = l;
    }

    public void setAutoComplete(IAutoCompleteDictionary dictionary) {
        m_autoComplete = dictionary;
    }

    /**
     * The action of the native keyboard's enter key (an Android IME action)
     */
    public void setImeAction(int imeAction) {
        m_imeAction = imeAction;
    }

    /**
     * The longest text; 0 for no limit
     */
    public void setMaxSize(int maxSize) {
        m_maxSize = maxSize;
    }

    public boolean isTextSelected() {
        return m_textSelected;
    }

    // ---- cursor and typing ----

    public int getCursorPosition() {
        return m_cursorPosition;
    }

    public void setCursorPosition(int pos) {
        m_cursorPosition = Math.max(0, Math.min(pos, getText().length()));
        repaint();
    }

    /**
     * Whether the cursor wraps from one end of the text to the other
     */
    protected boolean isCursorPositionCycle() {
        return false;
    }

    public void setText(String text) {
        super.setText(text);
        if (m_cursorPosition > getText().length()) {
            m_cursorPosition = getText().length();
        }
    }

    /**
     * Ends the cycling of the last typed character
     */
    public void commitChange() {
        m_pendingKey = 0;
        m_pressCount = 0;
        super.commitChange();
    }

    /**
     * Deletes the character before the cursor, or the one after it for a forward delete
     */
    protected void deleteChar(boolean forwardDelete) {
        commitChange();
        String text = getText();
        int pos = m_cursorPosition;
        if (forwardDelete) {
            if (pos < text.length()) {
                setText(text.substring(0, pos) + text.substring(pos + 1));
            }
        } else if (pos > 0) {
            m_cursorPosition = pos - 1;
            setText(text.substring(0, pos - 1) + text.substring(pos));
        }
    }

    private void insertChar(char c) {
        String text = getText();
        if (m_maxSize > 0 && text.length() >= m_maxSize) {
            return;
        }
        int pos = m_cursorPosition;
        m_cursorPosition = pos + 1;
        setText(text.substring(0, pos) + c + text.substring(pos));
    }

    private void replaceCharBeforeCursor(char c) {
        String text = getText();
        int pos = m_cursorPosition;
        if (pos > 0) {
            setText(text.substring(0, pos - 1) + c + text.substring(pos));
        }
    }

    /**
     * Moves the cursor; true when it moved (or wrapped)
     */
    private boolean moveCursor(int step) {
        int len = getText().length();
        int pos = m_cursorPosition + step;
        if (pos < 0 || pos > len) {
            if (!isCursorPositionCycle()) {
                return false;
            }
            pos = pos < 0 ? len : 0;
        }
        setCursorPosition(pos);
        return true;
    }

    public void keyPressed(int keyCode) {
        pressedAndNotReleased = true;
        int game = Display.getInstance().getGameAction(keyCode);
        if (game == keyFwd || game == keyBack) {
            commitChange();
            setHandlesInput(moveCursor(game == keyFwd ? 1 : -1));
            return;
        }
        if (game != 0) {
            setHandlesInput(false);
            return;
        }
        if (keyCode == s_changeInputModeKey && !s_qwerty) {
            String[] order = m_inputModeOrder;
            int i = 0;
            while (i < order.length && !order[i].equals(m_inputMode)) {
                i++;
            }
            setInputMode(order[(i + 1) % order.length]);
            setHandlesInput(true);
            return;
        }
        long now = System.currentTimeMillis();
        if (!s_qwerty && s_qwertyAutoDetect && keyCode > 0 && Character.isLetter((char) keyCode)) {
            // a phone keypad sends digits, * and #: a letter comes from a full keyboard
            s_qwerty = true;
        }
        if (s_qwerty && keyCode >= ' ') {
            commitChange();
            insertChar((char) keyCode);
        } else if (keyCode == m_pendingKey && now - m_lastKeyTime < m_commitTimeout) {
            m_pressCount++;
            m_cursorPosition--;
            int cycled = getCharPerKeyCode(m_pressCount, keyCode, false);
            m_cursorPosition++;
            replaceCharBeforeCursor((char) cycled);
        } else {
            int c = getCharPerKeyCode(0, keyCode, false);
            if (c == 0) {
                setHandlesInput(false);
                return;
            }
            commitChange();
            int pos = m_cursorPosition;
            insertChar((char) c);
            m_pendingKey = m_cursorPosition > pos ? keyCode : 0;
        }
        m_lastKeyTime = now;
        setHandlesInput(true);
    }

    /**
     * Holding a key types its last character (the digit) instead of cycling
     */
    public void keyRepeated(int keyCode) {
        if (keyCode == m_pendingKey && !m_longClick) {
            m_longClick = true;
            replaceCharBeforeCursor((char) getCharPerKeyCode(0, keyCode, true));
            commitChange();
        }
    }

    public void keyReleased(int keyCode) {
        pressedAndNotReleased = false;
        m_longClick = false;
        if (Display.getInstance().getGameAction(keyCode) == Display.GAME_FIRE) {
            onClick();
        }
    }

    /**
     * A click or fire opens the native editor
     */
    public void onClick() {
        fireClicked();
    }

    // ---- focus and commands ----

    public void addFocusListener(FocusListener l) {
        if (m_focusListeners == null) {
            m_focusListeners = new Vector();
        }
        m_focusListeners.addElement(l);
    }

    protected void focusGainedInternal() {
        super.focusGainedInternal();
        Form f = getComponentForm();
        if (f != null) {
            f.registerAnimated(this);
            if (m_replaceMenu) {
                m_originalClear = installCommands(m_deleteCommand, null);
            }
        }
        for (int i = 0; m_focusListeners != null && i < m_focusListeners.size(); i++) {
            ((FocusListener) m_focusListeners.elementAt(i)).focusGained(this);
        }
    }

    void focusLostInternal() {
        super.focusLostInternal();
        commitChange();
        Form f = getComponentForm();
        if (f != null) {
            f.deregisterAnimated(this);
            if (m_replaceMenu) {
                removeCommands(m_deleteCommand, null, m_originalClear);
            }
        }
        if (m_hideVirtualKeyboardOnFocusLost && Display.getInstance().getImplementation() != null) {
            Display.getInstance().getImplementation().setShowVirtualKeyboard(false);
        }
        for (int i = 0; m_focusListeners != null && i < m_focusListeners.size(); i++) {
            ((FocusListener) m_focusListeners.elementAt(i)).focusLost(this);
        }
    }

    /**
     * Makes clear the form's clear command and adds the t9 command to the menu
     * @return the clear command the form had, for removeCommands
     */
    public Command installCommands(Command clear, Command t9) {
        Form f = getComponentForm();
        if (f == null) {
            return null;
        }
        Command original = f.clearCommand;
        f.setClearCommand(clear);
        if (t9 != null) {
            f.addCommand(t9);
        }
        return original;
    }

    /**
     * Undoes installCommands, giving the form back its original clear command
     */
    public void removeCommands(Command clear, Command t9, Command originalClear) {
        Form f = getComponentForm();
        if (f == null) {
            return;
        }
        if (f.clearCommand == clear) {
            f.setClearCommand(originalClear);
        }
        if (t9 != null) {
            f.removeCommand(t9);
        }
    }

    // ---- animation and look ----

    /**
     * Commits the cycled character once the commit timeout passed and blinks the cursor
     */
    public boolean animate() {
        boolean changed = super.animate();
        long now = System.currentTimeMillis();
        if (m_pendingKey != 0 && now - m_lastKeyTime >= m_commitTimeout) {
            commitChange();
            changed = true;
        }
        if (hasFocus() && now - m_lastBlink >= 500) {
            m_lastBlink = now;
            drawCursor = !drawCursor;
            changed = true;
        }
        return changed;
    }

    public void paint(Graphics g) {
        if (!Display.getInstance().isEditing(this)) {
            UIManager.getInstance().getLookAndFeel().drawTextField(g, this);
            if (drawCursor && hasFocus()) {
                UIManager.getInstance().getLookAndFeel().drawTextFieldCursor(g, this);
            }
        }
    }

    protected Dimension calcPreferredSize() {
        return UIManager.getInstance().getLookAndFeel().getTextFieldPreferredSize(this);
    }
}
