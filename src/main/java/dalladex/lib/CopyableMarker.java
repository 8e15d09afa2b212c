/*
 * Package-private marker whose implementors, being Cloneable, may use Object.clone.
 */
package dalladex.lib;

interface CopyableMarker extends Cloneable {
}
