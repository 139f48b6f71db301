/*
 * Declares an empty nested Vector type that has no fields or methods.
 */
package ogl.map;

public class SensorUtils
{
	public static class Vector 
	{
	}
}
