/*
 * Declares one transformation that turns an Input into another Input.
 */
package transforms;

public interface Mapper {
    Input apply(Input input);
}
