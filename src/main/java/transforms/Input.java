/*
 * A value that a Mapper transforms.
 */
package transforms;

public interface Input {
}
