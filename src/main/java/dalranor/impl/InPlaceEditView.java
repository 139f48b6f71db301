/*
 * Runs a blocking in-place text edit over an LWUIT TextArea. edit() checks the component, posts
 * startEditing to the Android UI thread, then blocks its own thread on a shared lock until
 * endEditing notifies it, and returns the captured text. startEditing lays a transparent
 * AutoCompleteTextView exactly over the TextArea inside one full-screen overlay that is created on
 * first use and then reused. It copies the TextArea's geometry, font, input constraints, length
 * limit, auto-complete list and colours, then shows the soft keyboard. While the edit is open, a
 * text watcher copies every change back into the TextArea on the LWUIT EDT. Editing ends through
 * an editor action, a touch on the overlay, the back or menu key, or endEdit(), and each passes
 * its own reason code to endEditing.
 */
package dalranor.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import bradavik.common.AppConstants;

import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.text.IAutoCompleteDictionary;

public class InPlaceEditView extends FrameLayout {

	/**
	 * Compared with Build.MODEL in showVirtualKeyboard; on a match the show request is sent twice.
	 */
	private final String SAMSUNG_GALAXY_NEXUS = "Galaxy Nexus";
	private static int sListViewResourceId = android.R.layout.simple_dropdown_item_1line;

	/**
	 * Static monitor: edit() waits on it on the caller's thread and endEditing notifies it.
	 */
	private static Object mEditLock = new Object();
	/**
	 * Non-null exactly while an edit is open; startEditing refuses to start while it is set, and
	 * endEditing does nothing when it is null.
	 */
	private EditView mEditText = null;
	private String mLastEditText = "";
	private TextArea mTextArea = null;
	/**
	 * Set only once setup in startEditing is complete, and cleared in endEditing; the text watcher
	 * and isEditing() read it.
	 */
	private boolean mIsEditing = false;

	private InputMethodManager mInputManager;
	private FrameLayout.LayoutParams mEditLayoutParams;
	private SparseIntArray mInputTypeMap = new SparseIntArray(10);
	private int mLastEndEditReason = 0;

	/**
	 * Nothing in this class clears it, so the overlay added to the first activity is reused by
	 * later edits.
	 */
	private static InPlaceEditView sInstance = null;
	private ResultReceiver mResultReceiver;
	private Resources mResources;

	/**
	 * SOFT_INPUT_ADJUST_PAN pans the window instead of resizing it when the keyboard opens, so the
	 * TextArea's absolute coordinates used to place the editor keep matching the layout.
	 */
	private InPlaceEditView(Activity activity) {
		super(activity);

		mResources = activity.getResources();

		mResultReceiver = new DebugResultReceiver(getHandler());
		mInputManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		setFocusableInTouchMode(true);
		initInputTypeMap();
	}

	// Keys are LWUIT TextArea constraint values, values are Android input types
	private void initInputTypeMap() {
		mInputTypeMap.append(0, InputType.TYPE_CLASS_TEXT);
		mInputTypeMap.append(5, InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		mInputTypeMap.append(1, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mInputTypeMap.append(0x200000, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mInputTypeMap.append(0x100000, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		mInputTypeMap.append(0x80000, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mInputTypeMap.append(2, InputType.TYPE_CLASS_NUMBER);
		mInputTypeMap.append(0x10000, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mInputTypeMap.append(3, InputType.TYPE_CLASS_PHONE);
		mInputTypeMap.append(4, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_URI);
	}

	/**
	 * The lookup needs an exact key, so unlisted combinations and unknown values fall back to
	 * plain text. Constraint 0 gives 0x1 | 0x10000 = 0x10001. Constraint 2 gives TYPE_CLASS_NUMBER
	 * (0x2); its low bit is clear, so it stays 0x2.
	 */
	private int getAndroidInputType(int inputType) {
		int result = mInputTypeMap.get(inputType,
				InputType.TYPE_CLASS_TEXT);

		if ((result & InputType.TYPE_CLASS_TEXT) != 0) {
			// request auto-completion
			result |= 0x10000;
		}
		return result;
	}

	/**
	 * The overlay fills the screen, so a touch that reaches it rather than the editor ends the
	 * edit with reason 2; returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		endEditing(2);
		return false;
	}

	/**
	 * restartInput runs first so the input method picks up the input type and IME options just
	 * set. When AUTO_EDIT_ON_FOCUS() is true, no show request is made here. Hiding needs the
	 * editor's window token, so it must run before the editor is removed.
	 */
	private void showVirtualKeyboard(boolean show) {
		Log.i("InPlaceEditView", "showVirtualKeyboard show=" + show);

		if (show) {
			Configuration config = mResources.getConfiguration();
			boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
			int flag = isLandscape ? InputMethodManager.SHOW_FORCED
					: InputMethodManager.SHOW_IMPLICIT;

			mInputManager.restartInput(mEditText);
			if (!AppConstants.AUTO_EDIT_ON_FOCUS()) {
				mInputManager.showSoftInput(mEditText, flag, mResultReceiver);
				if (Build.MODEL.equals(SAMSUNG_GALAXY_NEXUS)) {
					mInputManager
							.showSoftInput(mEditText, flag, mResultReceiver);
				}
			}
		} else {
			mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(),
					0, mResultReceiver);
		}
	}

	/**
	 * Runs on the UI thread, posted by edit(). mIsEditing is set last, so the watcher ignores text
	 * changes made during setup, such as the setText below.
	 */
	private synchronized void startEditing(Activity activity, TextArea textArea,
			String initialText, final int inputType) {
		Log.d("InPlaceEditView", "startEditing");

		if (mEditText != null) {
			throw new IllegalArgumentException(
					"Cannot edit - already in edit mode");
		}

		mLastEditText = initialText;
		mEditText = new EditView(activity, this);
		mEditText.setFocusableInTouchMode(true);
		mEditLayoutParams = new FrameLayout.LayoutParams(0, 0);
		mEditLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		// Note - we will receive events from the main UI thread, textArea's
		// width and height may be not initialized yet.
		// Therefore, we wait for a while and re-get them.

		// LWUIT TextArea parms may be set on the main thread at same time
		// as we're accessing them here - can read in invalid coords.
		// Add in a wait to try to get valid values.

		// Use a max number of tries in case the code below is called when the
		// size is zero
		int numTries = 0;
		// At most 3 polls, 150 ms apart, while the TextArea still reports a pending size
		// calculation; after that it goes on with whatever geometry it has.
		while (numTries < 3 && textArea.getShouldCalcPreferredSize()) {
			try {
				// not on EDT here so sleeping on this thread probably ok
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
			numTries++;
		}

		// A TextArea at (10, 40) sized 200x30 gives margins (10, 39) and a 200x36 editor.
		mEditLayoutParams.setMargins(textArea.getAbsoluteX(),
				textArea.getAbsoluteY() - 1, /* skin shadow */
				0, 0);
		mEditLayoutParams.width = textArea.getWidth();
		mEditLayoutParams.height = textArea.getHeight() + 6; /* skin shadow */

		mEditText.setLayoutParams(mEditLayoutParams);

		Style taStyle = textArea.getStyle();
		// A missing style or font gives -1 and keeps the editor's default text size; otherwise the
		// LWUIT font height is applied in pixels.
		int fontHeight = getFontHeight(taStyle);
		if (fontHeight != -1) {
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHeight);
		}

		mEditText.setGravity(Gravity.TOP);

		addView(mEditText, mEditLayoutParams);

		mTextArea = textArea;
		mEditText.setInputType(getAndroidInputType(inputType));
		mEditText.setImeOptions(textArea.getImeAction());
		mEditText.setSingleLine(textArea.isSingleLineTextArea());

		if (textArea.getMaxSize() > 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(textArea.getMaxSize());
			mEditText.setFilters(FilterArray);
		}

		// With a dictionary, the dropdown appears after one typed character and is as wide as the
		// TextArea.
		IAutoCompleteDictionary dictionary = textArea.getAutoComplete();
		if (dictionary != null) {
			mEditText.setAdapter(new ArrayAdapter<String>(activity,
					sListViewResourceId, dictionary.getAllItems()));
			mEditText.setThreshold(1);
			mEditText.setDropDownWidth(textArea.getWidth());

			// This code makes the dropdown match with the text field top.
			// Without this, the list of suggestions is shifted to below
			// the text field by one pixel.
			int verticalOffest = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
							.getDisplayMetrics());
			mEditText.setDropDownVerticalOffset(verticalOffest);

		} else {
			mEditText.setAdapter((ArrayAdapter<String>) null);
		}

		mEditText.setText(initialText);
		if (textArea.isTextSelected()) {
			mEditText.selectAll();
		}
		textArea.repaint();

		invalidate();
		// The overlay was hidden by the previous endEditing; it is shown and raised, and the
		// editor is focused before the keyboard is requested.
		setVisibility(VISIBLE);
		bringToFront();
		mEditText.requestFocus();

		// text and highlight colors
		int fgColor = taStyle.getFgColor();
		UIManager uiManager = UIManager.getInstance();
		int hightLightColor = uiManager.getExtensionColor("TMTextField",
				"TEXT_FIELD_HIGHTLIGHT_COLOR");
		// Splits 0xRRGGBB into channels: 0x336699 gives red 0x33, green 0x66, blue 0x99. Red comes
		// from shifting only, so the value must have no bits above 24.
		int red = fgColor >> 16;
		int green = (fgColor & 0x00FF00) >> 8;
		int blue = fgColor & 0x0000FF;
		mEditText.setTextColor(Color.rgb(red, green, blue));

		red = hightLightColor >> 16;
		green = (hightLightColor & 0x00FF00) >> 8;
		blue = hightLightColor & 0x0000FF;
		mEditText.setHighlightColor(Color.rgb(red, green, blue));

		showVirtualKeyboard(true);

		mIsEditing = true;
	}

	private int getFontHeight(Style style) {
		int result = -1;
		if (style != null) {
			Font font = style.getFont();
			if (font != null) {
				result = font.getHeight();
			}
		}
		return result;
	}

	/**
	 * Reason codes: 0 endEdit(), 1 editor action, 2 touch on the overlay, 3 back or menu key. A
	 * call with no open edit does nothing, so a second ending is ignored.
	 */
	private synchronized void endEditing(int reason) {
		if (mEditText != null) {

			Log.d("InPlaceEditView", "endEditing");

			setVisibility(GONE);

			mLastEndEditReason = reason;

			// The keyboard stays up only for reason 1 when the IME options, masked with
			// IME_ACTION_NEXT, equal IME_ACTION_NONE; every other ending hides it.
			boolean isHardReturn = ((mEditText.getImeOptions() & EditorInfo.IME_ACTION_NEXT) == EditorInfo.IME_ACTION_NONE);
			if (reason != 1 || !isHardReturn) {
				showVirtualKeyboard(false);
			}

			mIsEditing = false;
			// The text is captured before the view is removed, so edit() returns the final
			// content; an edit that the app ends (endEdit) keeps the text area's, which the
			// watcher gave every typed change and the app may have changed since.
			mLastEditText = reason == 0 ? mTextArea.getText() : mEditText.getText().toString();
			mTextArea = null;
			removeView(mEditText);
			mEditText = null;

			// The waiting edit() caller is woken only after mLastEditText is set.
			synchronized (mEditLock) {
				mEditLock.notify();
			}
		}
	}

	/**
	 * An interrupt ends the wait early, and edit() then returns mLastEditText as it stands.
	 */
	private static void waitForEditCompletion() {
		Log.d("InPlaceEditView", "waitForEditCompletion - Waiting for lock");

		try {
			synchronized (mEditLock) {
				mEditLock.wait();
			}
		} catch (InterruptedException e) {
		}

		Log.d("InPlaceEditView", "waitForEditCompletion - Lock released");
	}

	/**
	 * Get the most recent edited string
	 */
	private String getText() {
		return mLastEditText;
	}

	/*
	 * Called from EditView.
	 */
	void onEditorAction(int actionCode) {
		// Any action code ends the edit with reason 1; the code itself is only logged.
		Log.d("InPlaceEditView", "onEditorAction actionCode=" + actionCode);
		endEditing(1);
	}

	public static boolean isEditing() {
		return (sInstance == null) ? false : sInstance.mIsEditing;
	}

	/**
	 * Needs an earlier edit() to have created sInstance.
	 */
	public static void endEdit() {
		sInstance.endEditing(0);
	}

	/**
	 * Called on the UI thread, the posted setup runs inline, but the wait that follows then blocks
	 * the very thread that delivers the events that end the edit. The initial text is read on the
	 * caller's thread before the post.
	 */
	public static String edit(final Activity activity, Component component,
			final int inputType) {

		Log.d("InPlaceEditView", "edit");

		if (activity == null) {
			throw new IllegalArgumentException("activity is null");
		}
		if (component == null) {
			throw new IllegalArgumentException("component is null");
		}
		if (!(component instanceof TextArea)) {
			throw new IllegalArgumentException(
					"component must be instance of TextArea");
		}

		final TextArea textArea = (TextArea) component;
		final String initialText = textArea.getText();

		activity.runOnUiThread(new Runnable() {
			public void run() {

				if (sInstance == null) {
					sInstance = new InPlaceEditView(activity);
					activity.addContentView(sInstance,
							new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT));
				}
				sInstance.startEditing(activity, textArea, initialText, inputType);
            }
		});

		waitForEditCompletion();
		return sInstance.getText();
	}

	/*
	 * If you are interested in the edit text that the user edited, you can
	 * subscribe to textChanged or afterTextChanged to be notified of changes.
	 */
	private class EditView extends AutoCompleteTextView {

		private InPlaceEditView mInPlaceEditView;

		public EditView(Context context, InPlaceEditView inPlaceEditView) {
			super(context);
			mInPlaceEditView = inPlaceEditView;
			setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			// The watcher is attached only while the window is visible, so changes are never
			// copied back while it is hidden.
			if (visibility == VISIBLE) {
				addTextChangedListener(mTextWatcher);
			} else {
				removeTextChangedListener(mTextWatcher);
			}
		}

		@Override
		public void onEditorAction(int actionCode) {
			super.onEditorAction(actionCode);
			mInPlaceEditView.onEditorAction(actionCode);
		}

		/**
		 * EditText eats the 'back' key so detect it and end editing before it
		 * eats it.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The key is still passed on to the base class after the edit ends with reason 3.
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					|| (keyCode == KeyEvent.KEYCODE_MENU)) {
				InPlaceEditView.this.endEditing(3);
			}
			return super.onKeyDown(keyCode, event);
		}

		private TextWatcher mTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {

				// Each change is written to the TextArea on the EDT and the writer waits for it;
				// commitChange follows each setText. LWUIT exceptions are logged so one failed
				// update does not stop typing.
				if (mInPlaceEditView.mIsEditing
						&& mInPlaceEditView.mTextArea != null) {
					callSeriallyAndWaitSafe(new Runnable() {
						public void run() {
							try {
								mInPlaceEditView.mTextArea
										.setText(s.toString());
								mInPlaceEditView.mTextArea.commitChange();
							} catch (Exception e) {
								Log.e("InPlaceEditView", e.toString() + " "
										+ Log.getStackTraceString(e));
							}
						}
					});
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			/**
			 * Call serially on EDT
			 * 
			 * If we are on the EDT, run on the current thread.
			 */
			private void callSeriallyAndWaitSafe(Runnable r) {
				// Runs inline when already on the EDT instead of queueing and waiting for it.
				if (Display.getInstance().isEdt()) {
					r.run();
				} else {
					Display.getInstance().callSeriallyAndWait(r);
				}
			}
		};
	}

	/**
	 * Logs the result of each show or hide request by name; codes not in the table log as Unknown.
	 */
	private class DebugResultReceiver extends ResultReceiver {

		private SparseArray<String> mResultToStringMap = new SparseArray<String>();

		public DebugResultReceiver(Handler handler) {
			super(handler);

			mResultToStringMap.append(InputMethodManager.RESULT_HIDDEN,
					"RESULT_HIDDEN");
			mResultToStringMap.append(InputMethodManager.RESULT_SHOWN,
					"RESULT_SHOWN");
			mResultToStringMap.append(
					InputMethodManager.RESULT_UNCHANGED_HIDDEN,
					"RESULT_UNCHANGED_HIDDEN");
			mResultToStringMap.append(
					InputMethodManager.RESULT_UNCHANGED_SHOWN,
					"RESULT_UNCHANGED_SHOWN");
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			String resultStr = mResultToStringMap.get(resultCode,
					"Unknown");
			Log.i("InPlaceEditView.ResultReceiver", "resultCode = " + resultStr);
		}
	}
}
