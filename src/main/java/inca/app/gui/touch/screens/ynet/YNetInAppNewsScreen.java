package inca.app.gui.touch.screens.ynet;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.GridLayout;
import com.welrevia.dev.infra.app.IWebControl;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.lookAndFeel.TouchLookAndFeel;
import com.welrevia.dalranor.touch.ExTouchButton;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.engines.widgets.ynet.YNetEngine;
import inca.engines.widgets.ynet.YNetNews;

import java.util.Vector;

/**
 * Shows one news item from the engine in a native web control placed under the header. The header
 * buttons step through up to NEWS_LIMIT items and wrap around at either end.
 */
public class YNetInAppNewsScreen extends BaseScreen{
	public static int 				NEWS_LIMIT = 25;
	private TMLabel 				m_indexLabel;
	private IWebControl				m_webControl;
	/**
	 * Both values are read once, when the screen is created. Stepping changes only this screen's
	 * index, not the engine's m_indexNews.
	 */
	private Vector 					news = YNetEngine.getInstance().getNews();
	private int 					index = YNetEngine.getInstance().m_indexNews;

	private ExTouchButton 			m_rightButton;
	private ExTouchButton 			m_leftButton;
	
	public YNetInAppNewsScreen()
	{
		super(Polaris.m_app, 608);
		initContainers();
	}
	
	public void onShowScreen()
	{
		initWebAppBrowser(getWidth(), getHeight()); 
	}

	
	public void initContainers() {
		removeAll();
		this.setContentPane(new Container());
		this.setUIID("YNetNewsTickerScreen");
		this.setLayout(new BorderLayout());
		this.setHeader(createHeaderComponent());
	}
	
	
	/**
	 * The control is created and positioned only when absent, so a new size applies only after
	 * m_webControl is cleared. Example: height 480 with an 80 px header gives a browser at y 80,
	 * 400 high.
	 */
	public void initWebAppBrowser(int width, int height) {
		if (m_webControl == null) {
			// place the browser below the header
			int headerHeight = getHeader(false).getHeight();
			int x = 0;
			int y = headerHeight;
			int browserwidth = width;
			int browserheight = height - headerHeight; 
			m_webControl = Polaris.m_app.m_sysServices.getWebControl(); 
			m_webControl.setPosition(x, y, browserwidth, browserheight);
		}
		loadUrl();
		m_webControl.setVisible(true);
	}

	private void loadUrl() {
		// index runs from 0 to newsCount()-1, so it always names an item held in news.
		YNetNews currentNews = (YNetNews)news.elementAt(index);
		m_webControl.loadUrl(YNetEngine.getInstance().getNewsFlashPrefixUrl() + currentNews.getGuid() + ",00.html"); 
	}

	private int newsCount() {
		return Math.min(NEWS_LIMIT, news.size());
	}

	public void onHideScreen() {
		if (m_webControl != null) {
			m_webControl.setVisible(false);
			m_webControl = null; //dispose
		}
		super.onHideScreen();
	}
	
	/**
	 * we want to recalculate the sizes of the browser on size changes (from portrait to landscape/menu bar etc..)
	 */
	@Override
	public void sizeChanged(int w, int h) {
		// Revalidating first gives the header its new height before initWebAppBrowser reads it.
		revalidate();
		if (m_webControl != null) {
			//reposition only if not null
			m_webControl.setVisible(false);
			m_webControl = null; //dispose of old object so it will recreate it and position it properly
		}
		initWebAppBrowser(w, h);
		super.sizeChanged(w, h);
	}

	
	protected Component createHeaderComponent()
	{
		Container headerContainer = new Container(new BorderLayout());

		m_indexLabel = new TMLabel(((index+1)+"/"+NEWS_LIMIT));
		m_indexLabel.setUIID("YNetNewsTickerIndex");
		m_indexLabel.setAlignment(Component.CENTER);
		headerContainer.addComponent(BorderLayout.EAST,m_indexLabel);
		
		//toggle opts
		m_rightButton = new ExTouchButton(new Command(null, 1008), this, "YNetHeaderNewsScreenLeft");
		m_rightButton.setText(2,Translator.getText(1265),1);
		m_leftButton = new ExTouchButton(new Command(null, 1007), this, "YNetHeaderNewsScreenRight");
		m_leftButton.setText(2,Translator.getText(363),1);

		Container toggleBtnsBar = new Container(new GridLayout(1,2));
		toggleBtnsBar.addComponent(m_rightButton);
		toggleBtnsBar.addComponent(m_leftButton);
		headerContainer.addComponent(BorderLayout.SOUTH,toggleBtnsBar);
		
		TMLabel titleLabel = new TMLabel(Translator.getText(1844));
		titleLabel.setUIID("YNetNewsTickerTitle");
		titleLabel.setAlignment(Component.CENTER);
		headerContainer.addComponent(BorderLayout.CENTER,titleLabel);
		
		ExTouchButton backBtn = new ExTouchButton(AScreen.BACK_COMMAND,this,"TopBarBackBtn");
		backBtn.setContentFromStyle(3);
		
		return TouchLookAndFeel.getInstanceTouch().createHeaderComponent(headerContainer, backBtn, true, false, true, null);
	}


	public void actionPerformed(ActionEvent evt)
	{
		super.actionPerformed(evt);

		Command command = evt.getCommand();

		if(command != null)
		{
			switch(command.getId())
			{
			case 1008:{
				// Adding the count keeps the operand non-negative, because Java's % keeps the
				// sign of the dividend. With 25 items, index 0 wraps to 24.
				index = (index-1+newsCount())%newsCount();

				m_indexLabel.setText(((index+1)+"/"+NEWS_LIMIT));
				getHeader(true).revalidate();
				// m_webControl is still set at this point, so this only loads the new item's URL.
				onShowScreen();
				invalidate();
				break;
			} 
			case 1007:{
				// Forward step: the last index wraps to 0.
				index = (index+1)%newsCount();

				m_indexLabel.setText(((index+1)+"/"+NEWS_LIMIT));
				getHeader(true).revalidate();
				onShowScreen();
				invalidate();

				break;
			}
			}
		}
	}



}
