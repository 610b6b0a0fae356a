/*
 * Stand-in for the engine's resource reference: a resource (a sound, say) that the engine hands
 * out by its path.
 */
package resource;

public interface ResourceRef {
    String getPath();
}
