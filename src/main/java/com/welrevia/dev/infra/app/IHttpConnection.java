/*
 * Wraps an HTTP connection returned by createHttpConnection, exposing request setup, body streams,
 * status code, response headers and close.
 */
package com.welrevia.dev.infra.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IHttpConnection {

	public String getResponseHeaderValue(String key);

	public void setRequestHeader(String key, String value) throws IOException;

	/**
	 * Length is a long, so sizes beyond the int range can be reported.
	 */
	public long getLength();

	public String getRequestProperty(String key);

	public void setRequestMethod(String method) throws IOException;

	public OutputStream openOutputStream() throws IOException;

	public InputStream openInputStream() throws IOException;

	public void close() throws IOException;

	public int getResponseCode() throws IOException;

}
