/*
 * Holds the application passed in at construction and declares no other methods.
 */
package inca.app.utils;

import com.welrevia.dev.infra.bbm.IBBMCallback;

import inca.app.Polaris;

public class BBMCallbackImpl implements IBBMCallback
{
	private Polaris		m_app;

	public BBMCallbackImpl(Polaris app)
	{
		this.m_app = app;
	}
}
