/*
 * Stand-in for Firebase Dynamic Links' short link result: the short link and its preview link, and
 * the suffix kinds (SHORT: a few characters, UNGUESSABLE: 17).
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();

    @interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }
}
