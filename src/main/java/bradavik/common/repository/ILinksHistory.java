/*
 * Marker type with no methods.
 */
package bradavik.common.repository;

public interface ILinksHistory {
}
