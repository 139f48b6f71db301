/*
 * Holds a decoded texture: its size in pixels and four bytes per pixel in R, G, B, A order.
 */
package ogl.map;

public class RawTextureData
{
	public int m_width;
	public int m_height;
	public byte[] m_pixels;
}
