/*
 * Supplies a raw List of items and leaves the element type open.
 */
package locationsearch;

import java.util.List;

public interface ItemSource {
    List getItems();
}
