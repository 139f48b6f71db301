/*
 * Builds a screen that shows a location's address above a vertically scrolling list of tweet
 * items. When the list model is empty, it shows a no-tweets message and a button that opens the
 * post screen for that location instead. show() must be called first, because it stores the model
 * and location that init() reads to build the layout. When items exist, they are handed to the
 * shared ImageDownloader with this screen as the receiver. Its finish callbacks repaint the screen
 * while it is current, and onPop stops those downloads. The title's back command and the post
 * button both arrive in actionPerformed.
 */
package inca.app.gui.touch.screens.social;

import bradavik.common.imageDownloader.IUrlImageBasedReciver;
import bradavik.common.imageDownloader.ImageDownloader;
import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.list.DefaultListModel;
import com.sun.lwuit.list.ListModel;
import com.sun.lwuit.Component;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.TMList;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.TwitterHandler;

import java.util.Vector;

public class SocialShowMoreTweetsScreen extends BaseScreen implements IUrlImageBasedReciver
{
	public TMList				 tweetListGui;
	
	private TMTextArea			m_addressText;
	private TMTextArea			m_noTweetsFoundLabel;
	private TMLabel				m_beTheFirstLabel;
	private Location			m_loc;
	private ListModel			m_model;
	private boolean				m_showAsAddress;
	/**
	 * Set once images were requested, so onPop only stops the downloader when this screen started
	 * it.
	 */
	private boolean				m_imageDownloaderWasUsed				= false;
	/**
	 * Time of the last repaint triggered by a finished download; it starts at zero, so the first
	 * throttle check passes.
	 */
	private long				m_imageDownloaderUpdateTime;								// in
																						// millisec
	private ScrollableContainer	m_centralComponent;
	
	public SocialShowMoreTweetsScreen()
	{
		super(Polaris.m_app, 568);
	}
	
	private void init()
	{
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().setScrollable(false);
		this.getContentPane().setIsScrollVisible(false);
		this.getContentPane().setUIID("TwitterScreen");
		
		// Only the centre scrolls, and only vertically; the outer content pane is made
		// non-scrollable so the address header placed in NORTH stays fixed while the list scrolls.
		m_centralComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
		this.addComponent(BorderLayout.CENTER, m_centralComponent);
		m_centralComponent.setUIID("TwitterBodyContainer");
		m_centralComponent.setScrollable(true);
		m_centralComponent.setIsScrollVisible(true);
		m_centralComponent.setSmoothScrolling(true);
		m_centralComponent.setScrollableX(false);
		
		Container addressContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		
		String addressString = "";
		
		// Without a location, addressString stays empty; otherwise m_showAsAddress picks the
		// actual address over the full description.
		if (m_loc != null)
		{
			if (m_showAsAddress)
			{
				addressString = m_loc.getActualAddress();
			}
			else
			{
				addressString = m_loc.getFullDescription();
			}
		}
		m_addressText = new TMTextArea(Translator.getText(addressString));
		m_addressText.setUIID("TwitterLocTweetsAddressTextLabel");
		m_addressText.setConstraint(6);
		addressContainer.addComponent(m_addressText);
		
		TMLabel rangeLabel = new TMLabel(Translator.getText(874));
		rangeLabel.setUIID("TwitterListRangeText");
		rangeLabel.setAlignment(Component.CENTER);
		addressContainer.addComponent(rangeLabel);
		
		this.addComponent(BorderLayout.NORTH, addressContainer);
		
		// m_model must already be set by show(); calling init() before that throws here on a null
		// model.
		if (m_model.getSize() > 0)
		{
			// The downloader is fed a Vector copy of every item, while the list below keeps using
			// the model itself.
			Vector locVec = new Vector();
			for (int i = 0; i < m_model.getSize(); i++)
			{
				locVec.addElement(m_model.getItemAt(i));
			}
			
			m_imageDownloaderWasUsed = true;
			
			ImageDownloader imageDownloader = ImageDownloader.getInstance(m_app.getAppServices());
			// The 0 here matches the 0 that onPop passes to stopDownloadAndCleanCach, pairing the
			// start and stop calls for this receiver.
			imageDownloader.addLocationsAndStartDownload(locVec, 0, this);
			
			tweetListGui = new TMList();
			tweetListGui.setLayoutModifyItemHeight(true);
			tweetListGui.setModel(m_model);
			tweetListGui.setItemGap(0);
			tweetListGui.setUIID("TwitterTweetList");
			tweetListGui.setListCellRenderer(new SocialListCellRenderer(this));
			
			m_centralComponent.addComponent(tweetListGui);
			m_centralComponent.setEnableAjustingPosOnRotate(false);
		}
		else
		{
			// Empty model: a message, a prompt label and a button whose command id 1008 routes to
			// the post screen in actionPerformed.
			m_noTweetsFoundLabel = new TMTextArea(Translator.getText(1216));
			m_noTweetsFoundLabel.setEditable(false);
			m_noTweetsFoundLabel.setAlignment(Component.CENTER);
			m_noTweetsFoundLabel.setUIID("TwitterNoTweetsFound");
			m_noTweetsFoundLabel.setConstraint(6);
			m_centralComponent.addComponent(m_noTweetsFoundLabel);
			
			m_beTheFirstLabel = new TMLabel(Translator.getText(598));
			m_beTheFirstLabel.setAlignment(Component.CENTER);
			m_beTheFirstLabel.setUIID("TwitterBeTheFirstLabel");
			m_centralComponent.addComponent(m_beTheFirstLabel);
			
			ExTouchButton touchBtn = new ExTouchButton((new Command(null, 1008)), this,
					"TwitterShowTweetsBtn");
			touchBtn.setText(2, Translator.getText(603), 1, 4);
			m_centralComponent.addComponent(touchBtn);
			
		}
		
		m_noTweetsFoundLabel = new TMTextArea(Translator.getText(1216));
		m_noTweetsFoundLabel.setEditable(false);
		m_noTweetsFoundLabel.setAlignment(Component.CENTER);
		m_noTweetsFoundLabel.setUIID("TwitterNoTweetsFound");
		m_noTweetsFoundLabel.setConstraint(6);
		
		m_beTheFirstLabel = new TMLabel(Translator.getText(598));
		m_beTheFirstLabel.setAlignment(Component.CENTER);
		m_beTheFirstLabel.setUIID("TwitterBeTheFirstLabel");
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		if (!evt.isConsumed())
		{
			int cmdId = evt.getCommand().getId();
			
			switch (cmdId)
			{
				case 1007:
					ScreenManager.pop(true);
					evt.consume();
					break;
				case 1008:
					int screenAuditType = 2;
					// Audit type defaults to 2 and drops to 1 only for a location of type 15 that
					// isn't a Twitter location; for example, type 15 with isTwitterLocation() true
					// keeps 2.
					if ((m_loc.m_type == 15) && (m_loc.isTwitterLocation() == false))
					{
						screenAuditType = 1;
					}
					
					TwitterHandler.getInstance().openPostScreen(false, m_loc, 3,
							screenAuditType, false);
					evt.consume();
					break;
			}
		}
	}
	
	/**
	 * Repaints only while this screen is still on top, compared by screen id, and records when it
	 * did so; it returns false in every case.
	 */
	public boolean onDownloaderFinished()
	{
		boolean result = false;
		AScreen screen = ScreenManager.current();
		if ((screen != null) && (screen.m_id == this.m_id))
		{
			screen.repaint();
			m_imageDownloaderUpdateTime = System.currentTimeMillis();
		}
		return result;
	}
	
	/**
	 * True once more than five seconds have passed since the last download-driven repaint; for
	 * example, a last repaint at 10000 ms and a current time of 13000 ms give 3000, so false.
	 */
	public boolean shouldUpdateListenerOnFinished()
	{
		return System.currentTimeMillis() - m_imageDownloaderUpdateTime > 5000L;
	}
	
	/**
	 * Stops the downloads started in init() before the base class pops the screen.
	 */
	public void onPop()
	{
		if (m_imageDownloaderWasUsed)
		{
			
			ImageDownloader.getInstance(m_app.getAppServices()).stopDownloadAndCleanCach(this, 0);
		}
		
		super.onPop();
	}
	
	/**
	 * Stores the inputs before init() reads them, then sets the title with back command 1007,
	 * which actionPerformed handles by popping the screen.
	 */
	public void show(DefaultListModel model, Location loc, boolean mShowLocAsAddress)
	{
		m_model = model;
		m_loc = loc;
		m_showAsAddress = mShowLocAsAddress;
		this.setTitle(Translator.getText(1740), new Command(null, 1007));
		init();
		super.show();
	}
}
