package com.welrevia.dalranor.controls;

import bradavik.common.AppConstants;
import bradavik.common.app.IAlarmWaiter;
import bradavik.common.app.IncaAlarm;
import bradavik.common.app.IncaTimer;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Lines;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Display;
import com.sun.lwuit.Font;
import com.sun.lwuit.Form;
import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;
import com.sun.lwuit.TextField;
import com.sun.lwuit.animations.Motion;
import com.sun.lwuit.bidi.BidiAlgorithm;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.events.FocusListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.sun.lwuit.text.IAutoCompleteDictionary;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.AnimDuration;
import com.welrevia.dalranor.OptionsMenu;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import java.util.Hashtable;

public class TMTextField extends TextField implements IAlarmWaiter, ActionListener, FocusListener
{
	public static String[] defaultImgInputModeOrder;

	private static String[] defaultInputModeOrder;
	
	public static int defaultLowerCaseIndex;
	public static final int TEXT_FIELD_BLINK_SPEED		;
	public static final int TEXT_FIELD_HIGHTLIGHT_COLOR	;//change color to show font opacity
	public static final int TEXT_FIELD_OPACITY			;
	public static int MAX_TEXTFIELD_CHARS				= Integer.MAX_VALUE;
	public static String NUMBERS_INPUT_MODE				= "123";
	public static boolean m_needClearCommandSupport		= false;
	
	String[] imgInputModeOrder;
	
	public boolean m_hasCharLimitation = true;

	private boolean m_displayInputMode 	= false; //if true show input mode image;
	private boolean m_useEllipsisAttEndOfText = true;
	
	private int m_internalCharLimit 	= MAX_TEXTFIELD_CHARS;
	
	protected IAutoCompleteDictionary m_dictionary		= null;
	protected int m_currentMotionValue 					= -1;
	protected Motion m_motion							;
	protected long m_inputModeDisplayTime 				= 0;
	protected static boolean m_isRTL 					= false;
	
	private String m_AutoComplete;
	
	public int m_prevCursorCharPosition					= -1;
	
	//AutoComplete, semitransparent
	public String m_matchResultAnim						;
	
	public boolean m_drawAutoComplete 					= true;
	public int m_autoCompleteKey;
	
	IncaAlarm m_blinkingAlarm;
	private CommitChangeListener m_commitChangeListener;
	private Image m_imgCurrInputMode;
	
	private boolean m_ClearCommandWasAddedToMenu		= false;
	private int m_inputModeLowerCaseIndex 				= -1;
	private boolean m_inputModeLowerCaseWasSelected		= false;
	private String m_matchResult; 
	private String m_matchResultNotSwaped;
	protected String m_swapedText 						= "";
	private AScreen m_screen;

	private TMCommand m_cmdInputModeAlphaNumeric		;
	private TMCommand m_cmdInputModeNumeric				; 
	private TMCommand m_cmdDelete		;
	private TMCommand m_cmdPaste		;
	
	public Lines m_hint									= null;
	public int m_hintColor;
	public TMFont m_hintFont							;
	public boolean m_shouldSplitText;
	public Lines m_lines;
	public int m_firstVisibleLine						= 0;
	private int m_actualRows							= 0;
		
	public boolean m_hideInputMode 						= false;
	private boolean m_deleteState						= false;
	
	private String m_pasteStr							= null;
	boolean m_pasteCommandWasAdded						;
	int m_subMenuInd									;
	private boolean m_numericInputModeWasSelected		= false;
	
	static{
		UIManager  ui			= UIManager.getInstance();
		TEXT_FIELD_BLINK_SPEED		= ui.getExtensionInt("TMTextField", "BLINK_SPEED");
		TEXT_FIELD_HIGHTLIGHT_COLOR = ui.getExtensionColor("TMTextField", "TEXT_FIELD_HIGHTLIGHT_COLOR");
		TEXT_FIELD_OPACITY 			= ui.getExtensionInt("TMTextField", "TEXT_FIELD_OPACITY");
	}
	
	public TMTextField(String text) 
	{
		super();
		init();
		setText(text);
	}

	public TMTextField(){
		this("");
	}
	
	@Override
	public void setAutoEditOnFocus(boolean autoEdit) 
	{
		if(AppConstants.AUTO_EDIT_ON_FOCUS())
			super.setAutoEditOnFocus(autoEdit);
	}
		
	public void setText(String text) 
	{		
		String inputText; 
		if(m_internalCharLimit > 0 && m_internalCharLimit < text.length())
			inputText = text.substring(0, m_internalCharLimit);
		else
			inputText = text;
		
		String prevText = getText();
		super.setText(inputText);
	
		if(needSetText(prevText))
		{
			if (isSingleLineTextArea())
			{
				Style style = getStyle();
				int compW = getWidth();
				if (compW <= 0) // when being called from constructor, component width is zero
					compW = Display.getInstance().getDisplayWidth(getComponentForm());
				int maxWidth = compW - style.getPadding(Component.RIGHT) - style.getPadding(Component.LEFT);
				m_swapedText = BidiAlgorithm.convertString(inputText);
				if (m_useEllipsisAttEndOfText)
				{
					m_inputModeDisplayTime = 0;
					m_swapedText = TMLookAndFeel.getInstance().addEllipsisAtEndOfString(m_swapedText, maxWidth, style.getFont());
				} 
			}
			else
			{
				setTextAndBreakLines(inputText);
			}
			m_deleteState = false;
			this.m_AutoComplete = null;
		}
	}

	private void setTextAndBreakLines(String text) 
	{
		int cursorPosition = getCursorPosition();
		int formerRow = getCurrentRow(m_deleteState ? cursorPosition + 1 : cursorPosition - 1);		
		m_lines.setBuff(text);
		breakLines(formerRow);
	}

	private void breakLines(int formerRow) 
	{
		if(m_lines !=  null)
		{
			m_needSplit = false;
			Style style = getStyle();
			int compW = getWidth();
			if (compW <= 0) // when being called from constructor, component width is zero
				compW = Display.getInstance().getDisplayWidth(getComponentForm());
			int maxWidth = compW - style.getPadding(Component.RIGHT) - style.getPadding(Component.LEFT);
			int cursorPosition = this.getCursorPosition();
			int maxLines = (m_scrollableY || isGrowByContent()) ? 1000 : getRows();
			m_actualRows = GuiUtil.splitText(m_lines, style.getFont(), maxLines,  maxWidth);
			
			int currentRow = getCurrentRow(cursorPosition);
			//Direction From Top To Bottom
			if (m_actualRows > m_firstVisibleLine + getRows() &&  //DeleteEffect
					currentRow > formerRow && (formerRow == m_firstVisibleLine || formerRow+1 == 
						m_firstVisibleLine+ getRows())) {
				m_firstVisibleLine++;
			} else if ((formerRow > currentRow && formerRow == m_firstVisibleLine || //No DeleteEffect 
					m_actualRows < m_firstVisibleLine + getRows()) && m_firstVisibleLine > 0) {
				m_firstVisibleLine--;
			}
		}
	}
	
	public void setCursorPosition(int pos) 
	{
		super.setCursorPosition(pos > m_internalCharLimit ? m_internalCharLimit : pos);
	}

	private boolean needSetText(String prevText)
	{
		String currentText = getText();
		return currentText == null || !currentText.equals(prevText); 
	}

	public void setHint(String hint){
		setHint(hint, "TMTextField");
	}
	
	public void setHint(String hint, String hintStyle){
		if(m_hint == null)
			m_hint = new Lines();
		m_hint.setBuff(hint);
		this.m_shouldSplitText = true;
		m_textSelected = false;
		if(m_hintFont == null){
			UIManager uim = UIManager.getInstance();
			m_hintFont = (TMFont) uim.getExtensionFont(hintStyle, "hintFont");
			m_hintColor = uim.getExtensionColor(hintStyle, "hintColor");
		}
	}
	
	public void selectText(boolean select){
        if(select){
        	m_textSelected = true;
        	m_hint = null;
        	String id = ((TMFont)getStyle().getFont()).getId();
        	TMFont defaultTextFont = TMFont.getFont(id + ",opacity=" + TEXT_FIELD_OPACITY);
			defaultTextFont.useHightLight(true);
			defaultTextFont.setHightLightColor(TEXT_FIELD_HIGHTLIGHT_COLOR);
			getSelectedStyle().setFont(defaultTextFont);
			setCursorPosition(0);	
		}else{
			m_textSelected = false;
			getStyle().setFont(UIManager.getInstance().getExtensionFont(getUIID(), null));
        }
	}
	
	public void setRows(int rows){
		if(rows > 1 && m_lines == null)
			m_lines = new Lines();
		super.setRows(rows);
	}
	
	public void setCharLimit(int limit)
	{
		m_internalCharLimit = limit;
		String txt = getText();
		if (txt != null && txt.length()  > limit)
		{
			this.setText(txt.substring(0, limit));
		}
		setMaxSize(limit);
	}
	
	public void setAutoComplete(IAutoCompleteDictionary dictionary)
    {
		super.setAutoComplete(dictionary);
		m_drawAutoComplete = true;
		m_dictionary = dictionary;
    }
	
	protected void init() 
	{
		setUIID("TMTextField");

		m_inputModeLowerCaseIndex = -1;
		
		m_hint = null;
		m_shouldSplitText = true;
		addFocusListener(this);
		setReplaceMenu(false);
		setCursorPosition(getText().length());
		setInputModeOrder(defaultInputModeOrder, defaultImgInputModeOrder, defaultLowerCaseIndex);
    	setCommitTimeout(500);
    	m_inputModeDisplayTime = System.currentTimeMillis();
    	
    	m_subMenuInd = 0;
    	
    	m_cmdInputModeAlphaNumeric = new TMCommand(Translator.getText(1408));
	    m_cmdInputModeNumeric = new TMCommand(Translator.getText(370));
	    m_cmdPaste = new TMCommand(Translator.getText(913));
	    
	    m_cmdInputModeAlphaNumeric.setActionListener(this);
	    m_cmdInputModeNumeric.setActionListener(this);
	    m_cmdPaste.setActionListener(this);
	    
	    m_cmdDelete = new TMCommand(Translator.getText(254));		
	    m_cmdDelete.setActionListener(this);
	    setAutoEditOnFocus(true);	
	}
	
	public void setRTL(boolean rtl)
	{
		super.setRTL(rtl);
		this.m_autoCompleteKey = rtl ? AScreen.TM_LEFT_ARROW : AScreen.TM_RIGHT_ARROW;	
	}
	
	protected void initComponent()
	{
		if(isVisible() && hasFocus()) 
		{
			Display.getInstance().activateSymbols();
			if (m_blinkingAlarm == null || !m_blinkingAlarm.isArmed())
			{
				m_blinkingAlarm = IncaTimer.setAlarm(123, this, TEXT_FIELD_BLINK_SPEED);
			}
		}
    	this.m_screen = (AScreen) this.getComponentForm();        
	}

	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
	}
	
	public void setConstraint(int constraint)
	{
		super.setConstraint(constraint);
		if (isNumericConstraint())
		{//set input mode to numbers. 
			String[] numsOnly = new String[]{NUMBERS_INPUT_MODE};
			String[] imgNumsOnly = new String[]{"/i/gui/txt_area_im/input_mode_123.png"};
			setInputModeOrder(numsOnly, imgNumsOnly, -1);
			this.setCommitTimeout(100);
		}
	}

	private boolean isNumericConstraint()
	{
		int mode = getConstraint() & 7;
		return mode == 2 || mode == PHONENUMBER; // NUMERIC or PHONENUMBER
	}

	protected Command installCommands(Command clear, Command t9, Command keyboard) 
	{
		if (!isNumericConstraint()){
			return super.installCommands(clear, t9);
		}else{
			return null;
		}
	}

	protected void removeCommands(Command clear, Command t9, Command originalClear, Command keyboard) 
	{
		if (!isNumericConstraint()){
			super.removeCommands(clear, t9, originalClear);
		}
	}
			
	public final void commitChange() 
	{
		super.commitChange();
		if(m_deleteState == false)
			autoComplete();
		if (m_commitChangeListener != null)
		{
			m_commitChangeListener.onCommitChange(this);			
		}
	}

	
	protected void autoComplete()
	{
		if(m_dictionary == null)
			return;
		if(getRows() <= 1)
		{
			String text = getText().toLowerCase();
			String match = null;
			
			if(text.length() >= 2)
			{
				String result = m_dictionary.autoComplete(text);
				if(text.equalsIgnoreCase(result)) //if no match we may get the same string back - which we don't want 
					match = null;
				else 
					match = result;				
			}			
			
			if (match != null)
			{
				if(!match.equals(m_matchResult)){
					m_matchResult = BidiAlgorithm.convertString(match);
					m_matchResultNotSwaped = match;
				}
			} 
			else if (m_matchResult != null)
			{
				m_matchResult = null;
				m_matchResultNotSwaped = null;	
			}
			this.m_AutoComplete = null;
		}
	}
	
	public int getCurrentRow()
	{
		return getCurrentRow(getCursorPosition());
	}
	
	public int getCurrentRow(int CursorPosition){
		if (!isSingleLineTextArea() && m_lines.m_lnCount != 0)
		{
			int row = 0;
			m_lines.reset();
			for (; row < m_lines.m_lnCount; row++)
			{
				m_lines.skipNext();
				if(CursorPosition < m_lines.m_chStart) 
					return row; 
			}
			return row-1;
		}else {
			return 0;
		}
	}
	
	public void keyPressed(int keyCode) 
	{	
		if(AppConstants.AUTO_EDIT_ON_FOCUS()){
			setFocus(false);
			setFocus(true);
		}
		else
		{
			if(keyCode!= AScreen.TM_FIRE_KEY && (m_textSelected == false || (keyCode == AScreen.TM_LEFT_ARROW || 
					keyCode == AScreen.TM_RIGHT_ARROW || keyCode == AScreen.TM_UP_ARROW || 
					keyCode == AScreen.TM_DOWN_ARROW))){
				m_inputModeDisplayTime = 0;
				int componentAlignment = getAbsoluteAlignment(); 
				m_autoCompleteKey = getAbsoluteAlignment() == Component.RIGHT ? AScreen.TM_LEFT_ARROW : AScreen.TM_RIGHT_ARROW;
				if (m_matchResult != null && keyCode == m_autoCompleteKey) 
				{				
					m_matchResultAnim = m_matchResultNotSwaped;
					m_matchResult = null;
					m_matchResultNotSwaped = null;
					this.m_AutoComplete = null;
					int currentLength = getText().length();
					m_motion = Motion.createLinearMotion(currentLength , m_matchResultAnim.length(), AnimDuration.get("AutoCompleteTime"));
					m_motion.start();
					if (m_blinkingAlarm == null || !m_blinkingAlarm .isArmed())
					{
						m_blinkingAlarm = IncaTimer.setAlarm(123, this, TEXT_FIELD_BLINK_SPEED);
					}
					
					setHandlesInput(true);
				}else if(getRows() > 1 && (keyCode == AScreen.TM_DOWN_ARROW || 
						keyCode == AScreen.TM_UP_ARROW || keyCode == AScreen.TM_RIGHT_ARROW || keyCode == AScreen.TM_LEFT_ARROW)){
					if(!hasContent()){
						super.keyPressed(keyCode);
					}else{
						int CurrentRow = getCurrentRow();
						int CursorPosition = getCursorPosition();
						if (keyCode == AScreen.TM_DOWN_ARROW && CurrentRow < m_lines.m_lnCount-1)
						{
							setCursorPosition(getCharPosForLineWidth(CurrentRow, false));
							if(CurrentRow + 1 - m_firstVisibleLine >= getRows())
								m_firstVisibleLine++;
							setHandlesInput(true);
						} else if (keyCode == AScreen.TM_UP_ARROW && CurrentRow > 0) 
						{						
							setCursorPosition(getCharPosForLineWidth(CurrentRow, true));
							if(CurrentRow == m_firstVisibleLine)
								m_firstVisibleLine--;
							setHandlesInput(true);
						}else if((keyCode == AScreen.TM_RIGHT_ARROW && componentAlignment == Component.RIGHT) || 
								(keyCode == AScreen.TM_LEFT_ARROW && componentAlignment == Component.LEFT)){
							if(CurrentRow == m_firstVisibleLine && CursorPosition == m_lines.getFirstCharIndexInLineByCursorPos(CursorPosition)){
								if(CursorPosition == 0){
									setCursorPosition(getText().length());
									int tmp = m_lines.m_lnCount - getRows();
									if(tmp > 0)
										m_firstVisibleLine = tmp;
								}else{
									m_firstVisibleLine--;
									setCursorPosition(CursorPosition - 1);
								}
							}else{
								setCursorPosition(CursorPosition - 1);
							}
							setHandlesInput(true);
						}else if((keyCode == AScreen.TM_RIGHT_ARROW && componentAlignment == Component.LEFT) ||
								(keyCode == AScreen.TM_LEFT_ARROW && componentAlignment == Component.RIGHT)){
							boolean isLastChar =  CursorPosition == getText().length() ? true : false;
							if(CurrentRow + 1 - m_firstVisibleLine == getRows() && m_lines.m_lnCount > getRows() && isLastChar){
								m_firstVisibleLine =((m_firstVisibleLine + getRows()) == m_lines.m_lnCount) ? 0: (m_firstVisibleLine + 1); 
							}
							setCursorPosition(isLastChar ? 0 : (CursorPosition + 1));
							setHandlesInput(true);
						}else{
							setHandlesInput(false);
						}
					}			
    			}else{
					if(getText().length() < m_internalCharLimit || getCharPerKeyCode(0, keyCode, false) == '\u0000')
					{
						super.keyPressed(keyCode);
					}
				}
			}
		}
	}

	public void keyReleased(int keyCode) 
	{
		if(AppConstants.AUTO_EDIT_ON_FOCUS() == false)
		{
			if(keyCode == AScreen.TM_FIRE_KEY)
				onClick();
			else {
				if(m_textSelected)
				{
					if(keyCode == AScreen.TM_UP_ARROW || keyCode == AScreen.TM_DOWN_ARROW)
						return;
					pressedAndNotReleased = false;
					selectText(false);
					if(keyCode == AScreen.TM_LEFT_ARROW || keyCode == AScreen.TM_RIGHT_ARROW)
						return;
					setText("");
				}
				boolean islongClick = m_longClick;
				if(getRows() <= 1 || (keyCode != AScreen.TM_RIGHT_ARROW && keyCode != AScreen.TM_LEFT_ARROW))
					super.keyReleased(keyCode);
				if(getText().length() < m_internalCharLimit || getCharPerKeyCode(0, keyCode, false) == '\u0000'){
					
					if((islongClick || isNumericConstraint()
							|| getInputMode().equals(NUMBERS_INPUT_MODE)) && getCharCountNumKeyCode(keyCode, islongClick) ==  1){
						commitChange();
					}
				}
			}
		}
	}
	
	private int getCharCountNumKeyCode(int keyCode, boolean longClick){
		Hashtable mode = (Hashtable)inputModes.get(NUMBERS_INPUT_MODE);
		String s = (String) mode.get(new Integer(keyCode));
		return s == null ? 0 : s.length();
	}
	
	int getCharPosForLineWidth(int Row, boolean Up){
		int cursorCharPosition = getCursorPosition();
		int FirstCharInLineIndex = m_lines.getFirstCharIndexInLineByCursorPos(cursorCharPosition);
    	String fulltext = getText();
    	Font f = getStyle().getFont();
    	
    	int lineWidth = f.substringWidth(fulltext, FirstCharInLineIndex, cursorCharPosition - FirstCharInLineIndex);
    	
    	int prefixWidth = 0; 
    	int prevPrefixWidth = 0;
    	int i =  Up ? (Row - 1) : (Row + 1);
    	int charCount = 0;
    	String line = m_lines.getTextAt(i);
    	
    	for(;charCount + 1 < (m_lines.m_len[i] & 0x0fff) && prefixWidth < lineWidth; ){
    		prevPrefixWidth = prefixWidth;
    		charCount++;
    		prefixWidth = f.substringWidth(line, 0, charCount);
    		if(Math.abs(lineWidth - prevPrefixWidth) < Math.abs(lineWidth - prefixWidth)){
    			break;
    		}
    	}
    	return m_lines.getFirstCharIndexInLineByRow(i) + charCount;
	}
	
    public boolean animate() 
    {
    	boolean shouldPaint = super.animate();
    	if(m_motion != null)
    	{
    		boolean motionFinished = m_motion.isFinished();
    		if(m_matchResultAnim != null)
    		{            	
    			int value =  m_motion.getValue();
    			
    			if(value != m_currentMotionValue)
    			{
        			m_currentMotionValue = value;
        			setText(m_matchResultAnim.substring(0, value));
        			setCursorPosition(getText().length());
    				shouldPaint = true;
    			}
    		}
    		
    		if(motionFinished)
    		{
    			m_motion = null;
    			m_currentMotionValue  = -1;
    			autoComplete();
    		}
    		
    	}   	
    	if(displayInputMode() && System.currentTimeMillis() - m_inputModeDisplayTime > 2000)
    	{
    		m_inputModeDisplayTime = 0;
    		shouldPaint = true;
    	}    	
		return shouldPaint; 
    }
    
	public void focusGained(Component cmp) 
	{
        if(m_numericInputModeWasSelected == false) // so that doesnt change code back from alpha-numeric to default (Settings) input mode
        {
        	setInputModeOrder(defaultInputModeOrder, defaultImgInputModeOrder, defaultLowerCaseIndex);
        	if(m_inputModeLowerCaseWasSelected)
        		setInputModeLowerCase();
        }
		m_blinkingAlarm =  IncaTimer.setAlarm(123, this, TEXT_FIELD_BLINK_SPEED);
		
		Form f = this.getComponentForm();
		if(f != null)
			f.setClearCommand(null);
			
		autoComplete();

		m_inputModeDisplayTime = System.currentTimeMillis();
		Display.getInstance().activateSymbols();
	}
	
    public void addPasteCommand(String paste)
	{
		if(!m_pasteCommandWasAdded)
		{
			AScreen scrn = (AScreen)getComponentForm();
			if(scrn != null && paste != null)
			{
				m_pasteStr = paste;
				scrn.addCommand(m_cmdPaste, m_subMenuInd);
				m_pasteCommandWasAdded = true;
			}
		}
	}

	public void focusLost(Component cmp) 
	{
      IncaTimer.cancelAlarm(m_blinkingAlarm);
      if(getComponentForm() != null)
    	  getComponentForm().setClearCommand(null);
		m_inputModeDisplayTime = 0;
		if(OptionsMenu.isOpen == false)
			this.removeLangCommands();
		Display.getInstance().deactivateSymbols();
	}
	
	protected void deinitialize(){
		this.removeLangCommands();
		IncaTimer.cancelAlarm(m_blinkingAlarm);
		m_blinkingAlarm = null;
		Display.getInstance().deactivateSymbols();
	}
	
	public void removePasteCommand()
	{
		AScreen scrn = (AScreen)getComponentForm();
		if(scrn != null && m_pasteCommandWasAdded)
		{
			scrn.removeCommand(m_cmdPaste);
			m_pasteCommandWasAdded = false;
		}
	}
	
	public void removeLangCommands() 
	{
		removePasteCommand();
	}

	public void setInputModeOrder(String[] order, String[] imgs, int lowerCaseIndex)
	{
		super.setInputModeOrder(order);
		if(order != null && order.length > 0 && order[0].equals(NUMBERS_INPUT_MODE))
			m_numericInputModeWasSelected = true;
		this.m_inputModeLowerCaseIndex = lowerCaseIndex;
		imgInputModeOrder = imgs;
		this.m_imgCurrInputMode = Images.getImage(imgInputModeOrder[0]);
        boolean isRTL = false;
        if(getAbsoluteAlignment() == Component.RIGHT)
        	isRTL = true;
		keyFwd = isRTL ? 2 : 5;
		keyBack = !isRTL? 2 : 5;
	}
	public static void setDefaultInputModeOrder(String[] order, String[] imgs, boolean LTR_CSET, int lowerCaseIndex)
	{
		defaultInputModeOrder = order;
		defaultImgInputModeOrder = imgs;
		m_isRTL = !LTR_CSET;
		defaultLowerCaseIndex = lowerCaseIndex;
	}

	public void setInputMode(String inputMode)
	{
		super.setInputMode(inputMode);
		if(inputMode != null && inputMode.equals(NUMBERS_INPUT_MODE))
			this.m_numericInputModeWasSelected = true;
		this.m_inputModeDisplayTime = System.currentTimeMillis();
		String[] inputModeOrder = getInputModeOrder(); 
		int i = 0;
		for(; i < inputModeOrder.length; i++)
		{			
			if(inputMode.equals(inputModeOrder[i]))
			{
				this.m_imgCurrInputMode = Images.getImage(imgInputModeOrder[i], false);
				break;
			}
		}
		
		if(i == inputModeOrder.length)
		{
			m_imgCurrInputMode = null;
		}
	}
	
	public boolean setInputModeLowerCase()
	{
		boolean ret = false;
		m_inputModeLowerCaseWasSelected = true;
		String[] inputModeOrder = getInputModeOrder();
		if(m_inputModeLowerCaseIndex > -1 && m_inputModeLowerCaseIndex < inputModeOrder.length)
		{
			 setInputMode(inputModeOrder[m_inputModeLowerCaseIndex]);
			 this.m_inputModeDisplayTime = 0;
			 ret = true;
		}
		
		return ret;
	}

    public Image getInputModeImage()
    {
    	return m_hideInputMode ? null : m_imgCurrInputMode;
    }
    
    public boolean displayInputMode(){
    	return m_inputModeDisplayTime > 0 && m_displayInputMode;
    }
    
    public void paint(Graphics g) 
    {
    	if (!Display.getInstance().isEditing(this) || m_displayInputMode)
    	{
    		TMLookAndFeel.getInstance().drawTMTextField(g,this);
    		if(drawCursor && hasFocus())
    			TMLookAndFeel.getInstance().drawTMTextFieldCursor(g,this);
    	}
    }
    
	protected void laidOut(){
		super.laidOut();
		if(m_needSplit)
			breakLines(0);
	}
	
	public void setWidth(int width){
		m_needSplit = getWidth() != width;
		super.setWidth(width);
	}
	   
	private boolean m_needSplit;
	protected void initRowString() {
		// lines are split by breakLines instead
    }

	public int getLines() 
	{
		return m_actualRows;
	}	
    
    protected boolean isSymbolDialogKey(int keyCode)
    {
    	return false;
    }
    
	public boolean doAlarm(int alarmID) 
	{
		if (animate())
		{
			repaint(getAbsoluteX(), getAbsoluteY(), getWidth(), getHeight());			
		}
		return (hasFocus() || m_motion != null && !m_motion.isFinished());
	}
	
	public boolean isSingleLineTextArea(){
		return getRows() == 1;
	}

	protected void deleteChar(boolean forwardDelete) 
	{
		if(m_textSelected){
			selectText(false);
			setText("");
		}else{
			m_deleteState = true; 
			super.deleteChar(forwardDelete);
			m_matchResult = null;
			m_matchResultNotSwaped = null;
		}
		this.m_AutoComplete = null;
    }
	
	public int getAbsoluteAlignment()
	{
		int charAlignment;
		int resultAlignment; 
		String text = this.getText();
		if(text.length() > 0)
			for(int i1 = 0; i1 < text.length(); i1++)
			{
				charAlignment = BidiAlgorithm.getCharAline(text.charAt(i1));
				if(charAlignment == Component.LEFT || charAlignment == Component.RIGHT)
					return charAlignment;
			}
		resultAlignment = !m_isRTL ? Component.LEFT : Component.RIGHT; 
		return resultAlignment;
	}

	public int getHintAlignment(){
		int resultAlignment; 
		char[] text;
		int i1;
		
		if(m_hint != null)
		{
			text = m_hint.getBuff(false);
			if(text != null && text.length > 0)
				for(i1 = 0; i1 < text.length; i1++)
				{
					resultAlignment = BidiAlgorithm.getCharAline(text[i1]);
					if(resultAlignment == Component.LEFT || resultAlignment == Component.RIGHT)
						return resultAlignment;
				}
		}
		resultAlignment = !m_isRTL ? Component.LEFT : Component.RIGHT; 
		return resultAlignment;
	}
	
	public String getSwapedText()
	{
		return m_swapedText;
	}
	
	public boolean hasContent()
	{
		return getText().length() > 0;
	}
	
	protected boolean isCursorPositionCycle()
	{
		return m_motion != null ? false : super.isCursorPositionCycle();
	}
	
	public void scrollableY(boolean b){
		m_scrollableY = b;
	}
	
	protected Dimension calcScrollSize(){
		return TMLookAndFeel.getInstance().getTextAreaSize(this, false);
	}
    
	private boolean m_scrollableY = false;
    protected void paintScrollbarY(Graphics g){
    	float scrollH = getScrollDimension().getHeight();
        float offset = (float)m_firstVisibleLine / (float)(m_actualRows - getRows());
        float block = (float) getHeight() / (float) scrollH;
        TMLookAndFeel.getInstance().drawTextFieldVerticalScroll(g, this, offset, block);
    }

	public static void setNeedClearCommandSupport(boolean b)
	{
		m_needClearCommandSupport = b;
	}

	public void onPointerSelect(int x, int y)
	{
		if(contains(x, y))
			setCursorPosition(getCursorPosition(x));
		if (isEditable())
        {
            //request focus on mouse press so this component would become active
            getComponentForm().setFocused(this);
            onClick();
            fireClicked();
        }	
	}

	public void pointerReleased(int x, int y)
	{
		if(contains(x, y))
		{
			setCursorPosition(getCursorPosition(x));
			super.pointerReleased(x, y);			
		}
	}

	private int getCursorPosition(int x)
	{
    	String text = getText();
    	int textLength = text.length();
    	Style style = getStyle();
    	Font f = style.getFont();
    	int xx = 0;
        int i,iter;
    	if(hasContent() && this.isSingleLineTextArea())
    	{
    		int cursorCharPosition = this.getCursorPosition();
    		if(cursorCharPosition > 0 && !this.getUseEllipsisAttEndOfText())
    		{
            	Image imgInputMode = getInputModeImage();
            	int inputModeWidth = 0;
            	if(displayInputMode() && imgInputMode != null)
            	inputModeWidth = imgInputMode.getWidth();
    			int displayWidth = this.getWidth() - style.getPadding(Component.LEFT) - style.getPadding(Component.RIGHT) - inputModeWidth;
    			String displayPortion = this.getText().substring(0, cursorCharPosition);
    			int textWidth = f.stringWidth(displayPortion);
    			if(textWidth > displayWidth)
    				xx = displayWidth - textWidth;    			
    		}
    	}
    	
    	int position = 0;
        i = x - (getAbsoluteX() + style.getPadding(false, Component.LEFT));
        for(iter = 1;  iter <= textLength; iter++)
        {
        	int width = f.substringWidth(text, 0, iter);
	        if(getAbsoluteAlignment() != Component.RIGHT)
	        {
	        	if((width + xx) >= i)
            		return position;
	        	position = iter;
	        }
	        else //getAbsoluteAlignment == Component.RIGHT
	        {
	        	if((width + xx) >= (getWidth() - i))
		        return position;
	        	position = iter;
    		}
        }
		return position;
	}

	public void actionPerformed(ActionEvent evt)
	{
		if(evt.getSource() == m_cmdInputModeAlphaNumeric)
		{
			m_numericInputModeWasSelected = false;
			setInputModeOrder(defaultInputModeOrder, defaultImgInputModeOrder, defaultLowerCaseIndex);
			String[] inputModeOrder = getInputModeOrder(); 
			int i = 0;
			for(; i < inputModeOrder.length; i++)
				if(!inputModeOrder[i].equals(NUMBERS_INPUT_MODE))
				{
					this.setInputMode(inputModeOrder[i]);
					break;
				}
			this.removeLangCommands();
		}
		else if(evt.getSource() == m_cmdInputModeNumeric)
		{
			m_numericInputModeWasSelected = true;
			setInputMode(NUMBERS_INPUT_MODE);
			removeLangCommands();
		}
		else if(evt.getSource() == m_cmdPaste)
		{
			if(m_pasteStr != null)
			{
				String tmp = getText();
				if(tmp.length() + m_pasteStr.length() <= m_internalCharLimit)
				{
					int cursorPos = getCursorPosition();
					StringBuffer StrBuff = new StringBuffer();
					if(cursorPos > 0)
					StrBuff.append(tmp.toCharArray(), 0, cursorPos);
					StrBuff.append(m_pasteStr);
					if(tmp.length() > 0)
					StrBuff.append(tmp.toCharArray(), cursorPos, tmp.length() - cursorPos);
					setText(StrBuff.toString());
					setCursorPosition(m_pasteStr.length() + cursorPos);
				}
			}
		}
		else if(evt.getSource() == m_cmdDelete)
		{
			deleteChar(false);
		}
	}

	public void setCommitChangeListener(CommitChangeListener l)
	{
		this.m_commitChangeListener = l;
	}
	
	public String getAutoCompleteStr()
	{
		if(m_AutoComplete != null)
			return m_AutoComplete;
		if(m_matchResult != null && m_swapedText != null && m_matchResult.length() > m_swapedText.length())
		{
			if (getAbsoluteAlignment() == Component.LEFT)
			{
				m_AutoComplete = m_matchResult.substring(m_swapedText.trim().length());
			} else {
				m_AutoComplete = m_matchResult.substring(0, 
						m_matchResult.trim().length() - m_swapedText.trim().length());
			}
		}
		return 	m_AutoComplete;
	}
	
	public void setDisplayInputMode(boolean show)
	{
		this.m_displayInputMode = show;
	}

	public void setUseEllipsisAttEndOfText(boolean show){
		this.m_useEllipsisAttEndOfText = show;
	}
	
	public boolean getDisplayInputMode()
	{
		return this.m_displayInputMode;
	}

	public boolean getUseEllipsisAttEndOfText(){
		return this.m_useEllipsisAttEndOfText;
	}
	
	public void setHideVkOnFocusLost(boolean hide)
	{
		this.m_hideVirtualKeyboardOnFocusLost = hide;
	}

	public void onEditComplete(String text)
	{
		super.onEditComplete(text);
	}

	public boolean handleInnerScroll(boolean isDown) {
		boolean ret = false;
		if(isSingleLineTextArea() == false)
		{
			int currentRow = getCurrentRow(getCursorPosition());
			if(isDown)
			{
				if(currentRow < m_firstVisibleLine + getRows() && currentRow < m_actualRows - 1) 
				{
					keyPressed(AScreen.TM_DOWN_ARROW);
					ret = true; 
				}
			}else if (currentRow > 0)
			{
				keyPressed(AScreen.TM_UP_ARROW);
				ret = true;
			}
		}
		return ret;
	}
}
