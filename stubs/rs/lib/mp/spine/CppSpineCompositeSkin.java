/*
 * Stand-in for the native composite skin: a named skin made of the skins added to it.
 */
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class CppSpineCompositeSkin {
    private final String name;
    private final List<SpineSkin> skins = new ArrayList<>();
    private boolean destroyed;

    public CppSpineCompositeSkin(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<SpineSkin> getSkins() {
        return skins;
    }

    public void addSkin(SpineSkin skin) {
        if (destroyed) {
            throw new IllegalStateException("skin destroyed: " + name);
        }
        skins.add(skin);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        skins.clear();
    }
}
