/*
 * Stand-in for a skin found in a Spine skeleton: its name.
 */
package rs.lib.mp.spine;

public class SpineSkin {
    private final String name;

    public SpineSkin(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
