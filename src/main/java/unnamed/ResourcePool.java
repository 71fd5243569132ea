/*
 * Declares no fields, constructors or methods, so it holds no state.
 */
package unnamed;

public final class ResourcePool {
}
