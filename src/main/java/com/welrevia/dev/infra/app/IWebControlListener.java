package com.welrevia.dev.infra.app;

/**
 * This interface represents the WebControl events listener interface.
 */
public interface IWebControlListener {
	/**
	 * Events for an IWebControl that registered this object with setListener.
	 */
	public void onReportUrlAudit();

	public void setReportUrl(String url);

	public void pageStatus(int status);

	public void onTitleChanged(String title);
}
