/*
 * Derives a widget background colour and alpha from a Launcher's theme, plus an alternative
 * variant. The HSV scratch array and the returned ColorResult are both static, so each call
 * overwrites the last result; copy its fields before calling again.
 */
package colors;

import launcher.Launcher;

import android.graphics.Color;

import yo.widget.WidgetTheme;

public abstract class ThemeColors {
    private static float[] hsv = new float[3];
    private static ColorResult cached = new ColorResult();

    public static ThemeColors.ColorResult resolveTheme(Launcher themeLauncher, boolean alternative) {
        cached.color = themeLauncher.backgroundColor;
        boolean darkTheme = themeLauncher.darkTheme;
        // A custom theme counts as dark when the background's HSV value is below 0.5.
        if (themeLauncher.theme == WidgetTheme.Kind.THEME_CUSTOM) {
            Color.colorToHSV(themeLauncher.backgroundColor, hsv);
            if (hsv[2] < 0.5F) {
                darkTheme = true;
            }
        }

        float aDelta;
        boolean bgAlphaLarge;
        if (darkTheme) {
            // Dark: the normal variant is about 0.2 more opaque, capped at 1, so 0.7 becomes 0.9;
            // the alternative keeps the launcher alpha.
            aDelta = Math.min(themeLauncher.backgroundAlpha + 0.19999999F, 1.0F);
            bgAlphaLarge = themeLauncher.backgroundAlpha >= 0.8F;
            if (!alternative) {
                cached.alpha = aDelta;
            } else {
                cached.alpha = themeLauncher.backgroundAlpha;
            }
        } else {
            // Light: the normal variant keeps alpha but never goes below about 0.2; the
            // alternative drops it by 0.2, floored at 0, so 0.5 gives 0.3.
            float reducedAlpha = Math.max(themeLauncher.backgroundAlpha - 0.19999999F, 0.0F);
            boolean alphaTooSmall = themeLauncher.backgroundAlpha <= 0.19999999F;
            bgAlphaLarge = themeLauncher.backgroundAlpha >= 0.8F;
            if (!alternative) {
                if (!alphaTooSmall) {
                    cached.alpha = themeLauncher.backgroundAlpha;
                } else {
                    cached.alpha = 0.19999999F;
                }
            } else {
                cached.alpha = reducedAlpha;
            }
        }

        // Nearly opaque dark background: brighten and desaturate the colour
        float h;
        if (bgAlphaLarge && darkTheme && alternative) {
            Color.colorToHSV(themeLauncher.backgroundColor, hsv);
            // h rises linearly from 0 at alpha 0.8 to 0.15 at alpha 1; alpha 0.9 gives 0.075,
            // which is added to value and taken from saturation, each then clamped.
            h = (0.19999999F - (1.0F - themeLauncher.backgroundAlpha)) / 0.19999999F * 0.15F;
            aDelta = hsv[2] + h;
            float[] values = hsv;
            values[1] -= h;
            if (values[1] < 0.0F) {
                values[1] = 0.0F;
            }

            values[2] = aDelta;
            if (values[2] > 1.0F) {
                values[2] = 1.0F;
            }

            cached.color = Color.HSVToColor(hsv);
        }

        // Nearly opaque light background: blend the colour towards white
        float pctAlpha;
        if (bgAlphaLarge && !darkTheme && alternative) {
            Color.colorToHSV(themeLauncher.backgroundColor, hsv);
            // pctAlpha runs from 0 at alpha 0.8 to 1 at alpha 1; saturation loses a third of
            // itself times pctAlpha, and value moves that fraction of the way toward 1.
            pctAlpha = (0.19999999F - (1.0F - themeLauncher.backgroundAlpha)) / 0.19999999F;
            h = hsv[1] / 3.0F * pctAlpha;
            aDelta = (1.0F - hsv[2]) * pctAlpha;
            float[] values = hsv;
            values[1] -= h;
            values = hsv;
            values[2] += aDelta;
            cached.color = Color.HSVToColor(hsv);
        }

        return cached;
    }

    public static class ColorResult {
        public int color;
        public float alpha = 1.0F;

        @Override
        public String toString() {
            return String.format("col=%d,alpha=%f", this.color, this.alpha);
        }
    }
}
