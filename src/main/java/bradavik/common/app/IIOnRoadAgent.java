/*
 * Declares no methods, so it serves only as a type to implement.
 */
package bradavik.common.app;

public interface IIOnRoadAgent
{
}
