package com.welrevia.dev.infra.app;

import java.io.InputStream;

public interface ISoundDataProvider {

	/**
	 * Return the sound data.
	 * @return the data, or null if an error occurred.
	 */
	public InputStream getSoundAsStream(int index);

}
