/*
 * Restart callback that BasicText hands to its recompose scope: it holds BasicText's arguments
 * with the original changed and defaults masks, and invoke replays them through
 * BasicTextKt.basicTextInternal using the composer it receives.
 */
package composables;

import text.TextStyle;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import graphics.ColorProvider;

import functions.Callback2;
import functions.SuspendBlock;

public final class BasicTextInvoker implements SuspendBlock {
    public final String text;
    public final Modifier modifier;
    public final TextStyle style;
    public final Callback2 onTextLayout;
    public final int overflow;
    public final boolean softWrap;
    public final int maxLines;
    public final int minLines;
    public final ColorProvider color;
    public final AutoSize autoSize;
    /**
     * changed and defaults are the masks BasicText itself received, not its computed dirty bits,
     * so a replay recomputes dirty from scratch.
     */
    public final int changed;
    public final int defaults;

    public BasicTextInvoker(String text, Modifier modifier, TextStyle style, Callback2 onTextLayout, int overflow,
                            boolean softWrap, int maxLines, int minLines, ColorProvider color, AutoSize autoSize,
                            int changed, int defaults) {
        this.text = text;
        this.modifier = modifier;
        this.style = style;
        this.onTextLayout = onTextLayout;
        this.overflow = overflow;
        this.softWrap = softWrap;
        this.maxLines = maxLines;
        this.minLines = minLines;
        this.color = color;
        this.autoSize = autoSize;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        return BasicTextKt.basicTextInternal(this.text, this.modifier, this.style, this.onTextLayout, this.overflow,
                this.softWrap, this.maxLines, this.minLines, this.color, this.autoSize, this.changed, this.defaults,
                (Composer) composer, (Integer) changedFlags);
    }
}
