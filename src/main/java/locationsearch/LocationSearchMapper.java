/*
 * Maps each SearchEntry.Kind to an int drawable resource from IconRes or MapIcons, with NONE
 * mapped to 0 instead of a resource.
 */
package locationsearch;

import icons.IconRes;

import kotlin.NoWhenBranchMatchedException;

import maps.MapIcons;

import yo.location.ui.mp.search.SearchEntry;

public abstract class LocationSearchMapper {
    /**
     * Stateless lookup: the same kind always yields the same id.
     */
    public static final int resourceFor(SearchEntry.Kind kind) {
        return mapResourceId(kind);
    }

    private static final int mapResourceId(SearchEntry.Kind kind) {
        int resourceId;
        // A null kind throws NullPointerException at the switch, and any constant not listed
        // reaches default and throws NoWhenBranchMatchedException.
        switch (kind) {
            case NONE:
                resourceId = 0;
                break;
            case TARGET:
                resourceId = IconRes.target;
                break;
            case GEO_LOCATION:
                resourceId = MapIcons.geoLocation;
                break;
            case FAVORITE:
                resourceId = MapIcons.favorite;
                break;
            case RECENT:
                resourceId = IconRes.recent;
                break;
            case AIRPORT:
                resourceId = IconRes.airport;
                break;
            case DRAG_HANDLE:
                resourceId = MapIcons.dragHandle;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return resourceId;
    }
}
