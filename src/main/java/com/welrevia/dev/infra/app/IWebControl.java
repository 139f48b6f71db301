package com.welrevia.dev.infra.app;

/**
 * This interface represents the WebControl container wrapper class for
 * manipulating the browser container.
 */
public interface IWebControl {
	/**
	 * Position and size are set in one call, so x, y, width and height change together.
	 */
	public void setPosition(int x, int y, int width, int height);

	public void setUseAudit(boolean use);

	public void setVisible(boolean visible);

	/**
	 * This is a boolean switch. The listener's setReportUrl receives a URL string instead.
	 */
	public void setReportUrl(boolean reportUrl);

	public void setListener(IWebControlListener listener);

	public void loadUrl(String url);

	public void goBack();

	public void goForward();

	public boolean canGoBack();

	public boolean canGoForward();

	public void refresh();

	public void stop();

	public void clearHistory();
}
