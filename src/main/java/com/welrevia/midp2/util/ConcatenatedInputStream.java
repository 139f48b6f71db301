/*
 * Reads several input streams back to back as one stream. init must be given the array before any
 * read. Reads move on to the next stream when the current one ends, calling the skipHeader hook
 * each time, and m_pos counts the bytes delivered.
 */
package com.welrevia.midp2.util;

import java.io.IOException;
import java.io.InputStream;

public class ConcatenatedInputStream extends InputStream
{
	protected InputStream[] m_streams;
	protected int           m_currentStream;
	protected int           m_pos;
	protected int           m_skipHeaderLength = 0;

	public void init(InputStream[] streams)
	{
		m_streams       = streams;
		m_currentStream = 0;
		m_pos           = 0;
	}

	public void reset() throws IOException
	{
		m_currentStream = 0;
		m_pos           = 0;

		// Every underlying stream must support reset.
		for (int i = 0; i < m_streams.length; i++)
		{
			m_streams[i].reset();
		}
	}

	public int available() throws IOException
	{
		int result = 0;

		for (int i = m_currentStream; i < m_streams.length; i++)
		{
			result += m_streams[i].available();
		}

		return result;
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		int result = 0;

		// Keeps reading across stream boundaries until len bytes are filled or every stream is
		// exhausted; -1 is returned only when no byte was read.
		while (m_currentStream < m_streams.length && len > 0)
		{
			int readBytes = m_streams[m_currentStream].read(buf, off, len);

			if (readBytes == -1)
			{
				m_currentStream++;
				skipHeader();

				continue;
			}

			result += readBytes;
			off    += readBytes;
			len    -= readBytes;
		}

		if (result == 0)
		{
			result = -1;
		}
		else
		{
			m_pos += result;
		}

		return result;
	}

	protected void skipHeader() throws IOException
	{
	}

	public int read() throws IOException
	{
		int byteRead;

		if (m_currentStream >= m_streams.length)
		{
			byteRead = -1;
		}
		else
		{
			byteRead = m_streams[m_currentStream].read();

			if (byteRead == -1)
			{
				m_currentStream++;
				skipHeader();

				byteRead = read();
			}
			else
			{
				m_pos++;
			}
		}

		return byteRead;
	}
}
