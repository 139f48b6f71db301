/*
 * Hosts one Android WebView in a full-screen overlay and drives it through IWebControl.
 * getInstance creates the overlay for an activity, or rebuilds it when the activity changes, and
 * initWebView puts a fresh web view inside; both run on the UI thread. setPosition, loadUrl and
 * setVisible post their work to the UI thread, while the navigation calls act on the current web
 * view directly. A WebViewClient keeps every link in the same view, sends tel: links to the dialer
 * and reports page status, titles and, optionally, URLs to a listener held in a static field.
 */
package dalranor.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welrevia.dev.infra.app.IWebControl;
import com.welrevia.dev.infra.app.IWebControlListener;

public class InPlaceWebView extends FrameLayout implements IWebControl {

	private static InPlaceWebView sInstance = null;
	/**
	 * All UI-thread posts and the dialer intent go through this activity.
	 */
	private static Activity mActivity;
	private WebView mWebView;

	private FrameLayout.LayoutParams mEditLayoutParams;
	/**
	 * Static, so the listener and both flags outlive a rebuilt overlay or web view.
	 */
	private static IWebControlListener m_pWebControlListener;
	/**
	 * When m_reportUrl is set, each intercepted URL goes to the listener, and this flag adds an
	 * audit callback after it.
	 */
	private static boolean m_useReportUrlAudit = false;
	private static boolean m_reportUrl = false;

	private InPlaceWebView(Context context) {
		super(context);

		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		setFocusableInTouchMode(true);

	}

	/**
	 * runOnUiThread runs the work at once only on the UI thread; from another thread it is queued,
	 * and the value returned is whatever sInstance held before that work runs. A new activity gets
	 * a new overlay, and the old web view is destroyed. The web view is rebuilt on every call,
	 * even for the same activity.
	 */
	static public InPlaceWebView getInstance(final Activity activity) {

		Runnable r = new Runnable() {
			public void run() {
				if (sInstance == null || mActivity != activity) {
					if (sInstance != null && sInstance.mWebView != null) {
						sInstance.mWebView.destroy();
					}
					sInstance = new InPlaceWebView(activity);
					mActivity = activity;
					sInstance.setVisibility(GONE);
					activity.addContentView(sInstance,
							new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT));
				}
				initWebView(); // creates a fresh web view inside sInstance
			}

		};
		activity.runOnUiThread(r);

		return sInstance;

	}

	@Override
	public void setPosition(final int x, final int y, final int width,
			final int height) {
		// Builds new absolute layout params and keeps them in this instance's mEditLayoutParams,
		// which setVisible reuses when it re-adds the view.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {

				mEditLayoutParams = new FrameLayout.LayoutParams(0, 0);
				mEditLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

				mEditLayoutParams.setMargins(x, y, 0, 0);
				mEditLayoutParams.width = width;
				mEditLayoutParams.height = height;

				mWebView.setLayoutParams(mEditLayoutParams);
				mWebView.invalidate();
				invalidate();
			}
		});

	}

	@Override
	public void loadUrl(final String url) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.loadUrl(url);
			}
		});

	}

	@Override
	public void setVisible(final boolean visible) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Hiding also removes the web view, so showing adds it back with the last layout
				// params, then raises the overlay and focuses the page.
				if (visible) {
					if (mWebView.getParent() == null) {
						sInstance.addView(mWebView,
								sInstance.mEditLayoutParams);
					}
					sInstance.invalidate();
					sInstance.setVisibility(VISIBLE);
					sInstance.bringToFront();
					mWebView.requestFocus();
				} else {
					sInstance.setVisibility(GONE);
					sInstance.removeView(mWebView);
				}
			}
		});
	}

	@Override
	public void refresh() {
		// This and the calls below reach mWebView on the caller's thread, without posting to the
		// UI thread.
		mWebView.reload();
	}

	@Override
	public void stop() {
		mWebView.stopLoading();
	}

	@Override
	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	@Override
	public boolean canGoForward() {
		return mWebView.canGoForward();
	}

	@Override
	public void goBack() {
		mWebView.goBack();
	}

	@Override
	public void goForward() {
		mWebView.goForward();
	}

	@Override
	public void setListener(IWebControlListener pListener) {
		m_pWebControlListener = pListener;

	}

	@Override
	public void clearHistory() {
		// History is cleared by replacing the web view, so position and page must be set again
		// afterwards.
		initWebView();
	}

	static private void initWebView() {
		Runnable r = new Runnable() {
			public void run() {

				// The old view is detached before it is destroyed. mWebView points to the new view
				// only after it is configured and added.
				if (sInstance.mWebView != null) {
					if (sInstance.mWebView.getParent() != null) {
						sInstance.removeView(sInstance.mWebView);
					}
					sInstance.mWebView.destroy();
				}

				// WebViewEx extends WebView to fix a Back key problem.
				// Android WebView eats the Back key so that it doesn't generate
				// a KeyEvent to be consumed later.
				// Users need to be able to press the Back key to dismiss the
				// web view page.
				WebViewEx webView = sInstance.new WebViewEx(mActivity);

				webView.setId(100);
				webView.setFocusableInTouchMode(true);
				// Avoids the scroll bar polluting the right or bottom of the
				// screen
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

				sInstance.mEditLayoutParams = new FrameLayout.LayoutParams(0, 0);
				sInstance.mEditLayoutParams.gravity = Gravity.TOP
						| Gravity.LEFT;

				// This default size and position at the top-left hold until setPosition replaces
				// these params.
				sInstance.mEditLayoutParams.width = 100;
				sInstance.mEditLayoutParams.height = 100;
				webView.setLayoutParams(sInstance.mEditLayoutParams);

				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				webSettings.setBuiltInZoomControls(true);
				webSettings.setUseWideViewPort(true);

				// Any Throwable from AndroidUtils21 is printed, and the view is still built.
				try {
					AndroidUtils21.setLoadWithOverviewMode(webSettings, true);
				} catch (Throwable t) {
					t.printStackTrace();
				}

				class MyWebViewClient extends WebViewClient {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {

						// Returns true for every URL, so the WebView never navigates on its own:
						// tel: links open the dialer and all others load in this view. URL
						// reporting runs first, for tel: links too.
						if (m_reportUrl) {
							m_pWebControlListener.setReportUrl(url);

							if (m_useReportUrlAudit) {
								m_pWebControlListener.onReportUrlAudit();
							}
						}

						if (url.startsWith("tel:")) {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri
									.parse(url));
							mActivity.startActivity(intent);

							return true;
						} else {
							view.loadUrl(url);
						}

						return true;
					}

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						if (m_pWebControlListener != null) {
							// Status 0 marks a page start; 1 is sent both when a page finishes and
							// when it fails.
							m_pWebControlListener.pageStatus(0);
						}
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						if (m_pWebControlListener != null) {
							updateTitle();
							m_pWebControlListener.pageStatus(1);
						}
					}

					@Override
					public void onLoadResource(WebView view, String url) {
						// The title is also pushed on every resource load, not only on page
						// finish.
						updateTitle();
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						if (m_pWebControlListener != null) {
							m_pWebControlListener.pageStatus(1);
						}
					}

					private void updateTitle() {
						if (m_pWebControlListener != null) {
							// Reads the current sInstance.mWebView, not the view passed to the
							// callback.
							String title = sInstance.mWebView.getTitle();
							m_pWebControlListener.onTitleChanged(title);
						}
					}
				}

				webView.setWebViewClient(new MyWebViewClient());
				sInstance.addView(webView, sInstance.mEditLayoutParams);
				sInstance.mWebView = webView;

			}
		};
		sInstance.mActivity.runOnUiThread(r);
	}

	private class WebViewEx extends WebView {

		public WebViewEx(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Menu and volume keys return false and take the normal path. Every other key, Back
			// included, goes to AndroidView.onKeyUpDown and is consumed, so the WebView's own key
			// handling never sees it.
			boolean consumed = false;
			if (keyCode == KeyEvent.KEYCODE_MENU
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				consumed = false;
			} else {
				AndroidView.onKeyUpDown(true, keyCode, event);
				consumed = true;
			}
			return consumed;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			// Same split as onKeyDown, passing false for key-up.
			boolean consumed = false;
			if (keyCode == KeyEvent.KEYCODE_MENU
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				consumed = false;
			} else {
				AndroidView.onKeyUpDown(false, keyCode, event);
				consumed = true;
			}
			return consumed;
		}
	};

	@Override
	public void setUseAudit(boolean val) {
		m_useReportUrlAudit = val;
	}

	@Override
	public void setReportUrl(boolean val) {
		m_reportUrl = val;
	}
}
