package com.welrevia.dalranor;

import java.util.Stack;

/**
 * Handles all the screen related issues in the application
 * 
 */
public class ScreenManager {

	/******************************** Fields **********************************/

	private static boolean defferedPrint = false;
	
	/**
	 * Current visible screen
	 */
	private static AScreen s_current = null;

	/**
	 * Current dialog which is displayed
	 */
	static TMDialog s_currentDialog = null;

	/**
	 * Holds all application screen
	 */
	private static Stack s_backStack = new Stack();
	
	/**
	 * Notify use that the screen is in the process of changing. Shall be set to true
	 * prior to called setCurrent, and set to false after setCurrent is done.
	 */
	private static boolean s_screenChanging = false;

	/******************************** Methods *********************************/

	/**
	 * Returns the current visible screen.
	 * 
	 * @return The current visible screen.
	 */
	public static AScreen current() {
		// A screen that reports isDialog() is cast to PopUpScreen here, so every such screen must
		// be a PopUpScreen. While its option menu is open, the dialog itself counts as current;
		// otherwise the screen beneath it does.
		return (//if the current screen is dialog, but not a real screen (there is a option menu above it) -> do not return the dialog itself but the screen.
				(s_current != null && s_current.isDialog() && !s_current.hasOptionMenuOpen())? 
						((PopUpScreen) s_current).getPrevScreen() : s_current);
	}

    /**
     * Try to return the current visible screen.  If the current screen
     * is a popup, we return the screen underneath.  This is meant to be use 
     * during transition when a screen is being open.  It attempt to return 
     * the actual screen on top.
     * 
     * @return The current visible screen.
     */
    public static AScreen currentPure() 
    {
        return (s_current != null && s_current instanceof PopUpScreen) 
            ? ((PopUpScreen) s_current).getPrevScreen() 
            : s_current;
    }

	/**
	 * Returns the number of screens
	 */
	public static int size() {
		return s_backStack.size();
	}

	/**
	 * Displays the given <code>screen</code>. Pushes the given screen to the
	 * top of the visible stack, if it is not already there.
	 * 
	 * @param screen
	 *            The screen to show
	 */
	static void show(AScreen screen) {
		if (null == screen)
			throw new IllegalArgumentException("null screen");

		defferedPrint = true;
		
		// current() already resolves a dialog popup to its underlying screen, so showing that
		// screen again does not push it twice. A screen that sits deeper in the stack is pushed
		// again, giving a duplicate entry.
		if (screen != current()) {
			push(screen);
		}
		
		defferedPrint = false;

		// Runs even when no push happened, so an already current screen is shown again.
		setCurrent(screen);
	}

	/**
	 * Pushes a scree to the top of the screens stack
	 * 
	 * @param screen
	 */
	public static void push(AScreen screen) {
		if (null == screen)
			throw new IllegalArgumentException("null screen");

		s_backStack.push(screen);

		// Runs after the push, so the screen is already in the stack and counted by size().
		screen.onPush();
	}

	/**
	 * Pops one screen from the top. In case there are more screens under it,
	 * and the parameter <code>showTop</code> is TRUE, the screen underneath
	 * the one that has been popped out will be presented.
	 * 
	 * @param showTop
	 *            If TRUE the screen underneath of the one that has been popped
	 *            out will be presented
	 */
	public static void pop(boolean showTop) {
		pop(1, showTop);
	}

	/**
	 * Pops all screen from the stack, without displaying any of them.
	 */
	public static void popAll() {
		pop(s_backStack.size(), false);
	}

	/**
	 * Pops screens from the top until there is a screen with an Id equals to
	 * the one in the parameter <code>id</code>. The screen in <code>id</code>
	 * is not popped.
	 * 
	 * @param id
	 *            The screen id to find in order stop the popping of screens
	 * @param showTop
	 *            whether or not to automatically show top screen
	 */
	public static boolean popUntil(int id, boolean showTop) {
		AScreen scr = null;
		int popCount = 0;

		int size = s_backStack.size();
		// Scans from the top and counts the screens above the first match. With [A(1), B(2),
		// C(3)], popUntil(1, ...) pops 2. If no screen matches, nothing is popped and false is
		// returned.
		for (int i = size - 1; i >= 0; --i) {
			AScreen curr = (AScreen) s_backStack.elementAt(i);
			if (id == curr.m_id) {
				scr = curr;
				break;
			}
			++popCount;
		}
		boolean isFound = (scr != null);
		if (isFound) {
			pop(popCount, showTop);
		}
		return isFound;
	}

	/**
	 * Takes the top screen and displays it
	 */
	public static void showTop() {
		if (s_backStack.size() > 0) {
			AScreen top = (AScreen) s_backStack.peek();
			// The top screen is not shown again when it is already current. An empty stack does
			// nothing.
			if (top != s_current)
				setCurrent(top);
		}
	}

	/**
	 * Provides high level of access to the screen on top of the screens stack
	 * without removing the screen from the stack.
	 */
	public static AScreen peek() {
		// An empty stack throws EmptyStackException.
		return (AScreen) s_backStack.peek();
	}

    public static AScreen getScreenAt(int index) {
        AScreen scrn = null;
        // An index past the end returns null. A negative index throws from Vector.elementAt.
        if (index < s_backStack.size()) {
            scrn = (AScreen) s_backStack.elementAt(index);
        }
        return scrn;
    }
	/**
	 * Provides high level of access to the screen with the id equals to
	 * <code>id</code>, from the screens stack without removing it. Returns
	 * null if a screen with that id was not found in the stack
	 * 
	 * @param id
	 *            the screen id to match
	 */
	public static AScreen peek(int id) {
		AScreen screen = null;
		int size = s_backStack.size();
		// Searching from the top returns the topmost screen with that id.
		for (int i = size - 1; i >= 0; --i) {
			screen = (AScreen) s_backStack.elementAt(i);
			if (id == screen.m_id)
				return screen;
		}
		return null;
	}

	/**
	 * Returns the screen that is below the top screen. If there is no such
	 * screen the method returns null.
	 * 
	 * @return the previous visible screen
	 */
	public static AScreen previousScreen() {
		return (s_backStack.size() > 1) ? (AScreen) s_backStack
				.elementAt(s_backStack.size() - 2) : null;
	}

	/**
	 * Displays the given screen, hiding the one that was visible before.
	 * 
	 * @param screen
	 *            The screen to display
	 */
	protected static void setCurrent(AScreen screen) {
		// While this flag is set, isIdle reports false for screens without a dialog. The old
		// screen is hidden before the new one is shown.
		s_screenChanging = true;
		if (s_current != null && s_current != screen) {
			removeDialogFromCurrentScreen();
			s_current.onHideScreen();
		}

        s_current = screen;
            
        // This runs after s_current is reassigned, so a keep-on-top dialog moves onto the new
        // screen and is not disposed with the old one.
        if (s_currentDialog != null && s_currentDialog.getIsKeepAlwaysOnTop()) {
        	s_currentDialog.moveToCurrentScreen();
        }
        
		if (screen != null) {
			screen.showSuper();
			screen.onDisplay();
		}
        
        // The notification manager is given the screen under any popup, read after the new screen
        // has been displayed.
        NotificationManager.getInstance().setCurrent(ScreenManager.currentPure());

		s_screenChanging = false;
	}

	private static void removeDialogFromCurrentScreen() {
		TMDialog dialog = getCurrentDialog();
		// Only a dialog attached to the current screen is disposed, and disposeDialog still leaves
		// keep-on-top dialogs alone.
		if (dialog != null && dialog.isOnCurrentScreen()) {
			disposeDialog();
		}
	}

	/**
	 * Returns whether or not the screen manager is in a "idle" state, meaning there is
	 * no screen transition going in, and that there are no dialogs going on. This
	 * could be used by functionality that should not be active when the screen is
	 * transitioning.
	 */
	public static boolean isIdle() {
		boolean isIdle = true;
		// When a dialog exists, only the dialog decides idleness, and any screen change in
		// progress is ignored.
		if (s_currentDialog != null)
			isIdle = s_currentDialog.isIdle();
		else
		{
			isIdle = !s_screenChanging;

			if (s_current != null)
				isIdle &= s_current.isIdle();
		}
		
		return isIdle;
	}
	
	/**
	 * Pops the given amount of screens from the top. In case the parameter
	 * <code>showTopScreen</code> is TRUE the screen underneath the popped
	 * out one will be presented.
	 * 
	 * @param howMuch
	 *            The amount of screens to pop
	 * @param showTopScreen
	 *            If TRUE the screen underneath of the one that has been popped
	 *            out will be presented
	 */
	protected static void pop(int howMuch, boolean showTopScreen) {
		// A dialog that is not kept on top is disposed even when howMuch is 0, so popUntil on a
		// top screen that already matches still closes the dialog.
		if (s_currentDialog != null) {
			if (!s_currentDialog.getIsKeepAlwaysOnTop())
				s_currentDialog.dispose();
		}
		// Clamping keeps Stack.pop from throwing EmptyStackException. For example, with 2 screens
		// and howMuch 5, only 2 are popped.
		if (howMuch > s_backStack.size()) {
			howMuch = s_backStack.size();
		}

		for (int i = 0; i < howMuch; i++) {
			AScreen screen = (AScreen) s_backStack.pop();
			
			// Only the visible screen gets onHideScreen, and it gets it before onPop. Clearing
			// s_current keeps showTop/setCurrent from hiding the same screen a second time.
			if (screen == s_current) {
				removeDialogFromCurrentScreen();
				screen.onHideScreen();
				s_current = null;
			}
			screen.onPop();
		}

		if (showTopScreen) {
			showTop();
		}
	}

	/**
	 * Erase a dialog from the screen (remove its glasspane)
	 * 
	 */
	public static void disposeDialog() {
		if (s_currentDialog != null) {
			if (!s_currentDialog.getIsKeepAlwaysOnTop()) {
				s_currentDialog.dispose();
			}
		}
	}
	
	/**
	 * Returns TRUE whether or not the app has a dialog that is currently being
	 * displayed
	 * 
	 * @return TRUE if there is a dialog that is being displayed. False else.
	 */
	public static boolean isDialogDisplayed() {
		return s_currentDialog != null ? true : false;
	}
	
	/**
	 * Returns the currently-active global dialog
	 * 
	 * @return the currently-active global dialog
	 */
	public static TMDialog getCurrentDialog() {
		return s_currentDialog;			
	}

	/**
	 * Returns the index of the given screen. If no such screen found, -1 is returned.
	 * 
	 * @param screen
	 *            to find index of
	 * @return index of screen or -1 if no screen found
	 */
	public static int getScreenIndex(AScreen screen) {
		return screen == null? -1 : s_backStack.indexOf(screen);
	}

	/**
	 * Removes the screen if it is in the back stack. If it is on top of stack,
	 * shows the next one instead, if needed.
	 * 
	 * @param screen
	 *            screen to remove from stack
	 * @param showTop
	 *            whether or not to automatically show top screen
	 * @return true if the stack contained the element
	 */
	public static boolean removeScreen(AScreen screen, boolean showTop) {
		if (!s_backStack.contains(screen))
			return false;
		
		// Only the top screen goes through pop's hide and show logic. A screen lower in the stack
		// only gets onPop and is removed at its first occurrence.
		if (ScreenManager.peek() == screen) {
			pop(showTop);
		} else {
			screen.onPop();
			s_backStack.removeElement(screen);
		}
		return true;
	}
}
