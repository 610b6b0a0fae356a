/*
 * Text composables and the plumbing that restarts them. BasicText folds the caller's changed mask
 * and its own composer checks into a dirty mask, swaps in defaults flagged by the defaults mask,
 * and, when the composer lets it run, builds one node through Updater with EmptyMeasurePolicy and
 * a modifier carrying either a TextStringSimpleElement or an AnnotatedTextElement.
 * BasicTextWithoutAutoSize does the same bookkeeping for nine arguments and forwards to BasicText
 * with autoSize left to its default. Both end by registering a restart callback with their scope,
 * which re-enters through basicTextCompat or basicTextSimple.
 */
package composables;

import textmodifiers.AnnotatedTextElement;
import textmodifiers.SelectionHandler;
import textmodifiers.TextStringSimpleElement;

import node.ComposeNode;

import composition.ChangedFlags;
import composition.CompositeKeys;
import composition.CompositionInstance;
import composition.ScopeUpdate;
import composition.Updater;

import text.AnnotatedString;
import text.TextStyle;

import fonts.FontResolution;

import textstyle.TextDefaults;

import selection.SelectionLocals;

import androidx.appcompat.app.F_2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.CompositionLocalsKt;

import java.util.List;
import java.util.Objects;

import lang.Unit;

import graphics.ColorProvider;

import functions.Callback2;
import functions.VoidCallback;

public abstract class BasicTextKt {
    /**
     * Called from the restart lambda in BasicTextWithoutAutoSize; forwards everything to
     * basicTextSimple, which ignores changedFlags.
     */
    public static final Unit basicTextSimpleAdapter(String text, Modifier modifier, TextStyle textStyle,
                                                    Callback2 onTextLayout, int overflow, boolean softWrap,
                                                    int maxLines, int minLines, ColorProvider colorProvider,
                                                    int changed, int defaults, Composer composer, int changedFlags) {
        return basicTextSimple(text, modifier, textStyle, onTextLayout, overflow, softWrap, maxLines, minLines,
                colorProvider, changed, defaults, composer, changedFlags);
    }

    /**
     * Called by BasicTextInvoker.invoke; the call chain rebuilds BasicText's changed bits from the
     * saved changed mask, not from changedFlags.
     */
    public static Unit basicTextInternal(String text, Modifier modifier, TextStyle textStyle, Callback2 onTextLayout,
                                         int overflow, boolean softWrap, int maxLines, int minLines,
                                         ColorProvider colorProvider, AutoSize autoSize, int changed, int defaults,
                                         Composer composer, int changedFlags) {
        return basicTextCompat(text, modifier, textStyle, onTextLayout, overflow, softWrap,
                maxLines, minLines, colorProvider, autoSize,
                changed, defaults, composer, changedFlags);
    }

    /**
     * In defaults, bits 2, 4, 8 and upward through 0x200 mark modifier through autoSize, in order,
     * as omitted; text has no defaults bit, so it must always be given.
     */
    public static final void BasicText(String text,
                                       Modifier modifier,
                                       TextStyle textStyle,
                                       Callback2 onTextLayout,
                                       int overflow,
                                       boolean softWrap,
                                       int maxLines,
                                       int minLines,
                                       ColorProvider colorProvider,
                                       AutoSize autoSize,
                                       Composer composer,
                                       int changed,
                                       int defaults) {

        // All later composer calls go through restarted; this key is the same number that is later
        // passed to traceEventStart.
        Composer restarted = composer.p(-1040751001);

        // Mark which arguments changed; bits of defaults select default values
        int dirty;
        // If both caller bits under mask 6 are clear, the result of U(text) sets 4 or 2 and the
        // other caller bits are kept; otherwise changed is copied as is.
        if ((changed & 6) == 0) {
            dirty = (restarted.U(text) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }

        // Each remaining argument has its own two-bit slot, handled the same way: a set defaults
        // bit fills the whole slot, e.g. defaults 2 gives 0x30 and later turns modifier into
        // Modifier.Companion; otherwise an empty caller slot gets its upper or lower bit from a
        // composer check.
        int defaultsAndMask = defaults & 2;
        if (defaultsAndMask != 0) {
            dirty |= 0x30;
        } else if ((changed & 0x30) == 0) {
            dirty |= restarted.U(modifier) ? 32 : 16;
        }

        int defaultsAndMask2 = defaults & 4;
        if (defaultsAndMask2 != 0) {
            dirty |= 0x180;
        } else if ((changed & 0x180) == 0) {
            dirty |= restarted.U(textStyle) ? 256 : 128;
        }

        int defaultsAndMask3 = defaults & 8;
        if (defaultsAndMask3 != 0) {
            dirty |= 0xc00;
        } else if ((changed & 0xc00) == 0) {
            dirty |= restarted.l(onTextLayout) ? 2048 : 1024;
        }

        int defaultsAndMask4 = defaults & 0x10;
        if (defaultsAndMask4 != 0) {
            dirty |= 0x6000;
        } else if ((changed & 0x6000) == 0) {
            dirty |= restarted.i(overflow) ? 16384 : 8192;
        }

        int defaultsAndMask5 = defaults & 0x20;
        if (defaultsAndMask5 != 0) {
            dirty |= 0x30000;
        } else if ((changed & 0x30000) == 0) {
            dirty |= restarted.c(softWrap) ? 131072 : 65536;
        }

        int defaultsAndMask6 = defaults & 0x40;
        if (defaultsAndMask6 != 0) {
            dirty |= 0x180000;
        } else if ((changed & 0x180000) == 0) {
            dirty |= restarted.i(maxLines) ? 1048576 : 524288;
        }

        int defaultsAndMask7 = defaults & 0x80;
        if (defaultsAndMask7 != 0) {
            dirty |= 0xc00000;
        } else if ((changed & 0xc00000) == 0) {
            dirty |= restarted.i(minLines) ? 8388608 : 4194304;
        }

        int defaultsAndMask8 = defaults & 0x100;
        if (defaultsAndMask8 != 0) {
            dirty |= 0x6000000;
        } else if ((changed & 0x6000000) == 0) {
            dirty |= restarted.l(colorProvider) ? 67108864 : 33554432;
        }

        int defaultsAndMask9 = defaults & 0x200;
        if (defaultsAndMask9 != 0) {
            dirty |= 0x30000000;
        } else if ((changed & 0x30000000) == 0) {
            // Bit 0x40000000 of changed chooses whether autoSize is checked with l or U; either
            // way the result sets 0x20000000 or 0x10000000.
            dirty |= ((changed & 0x40000000) == 0 ? restarted.U(autoSize) : restarted.l(autoSize))
                    ? 536870912 : 268435456;
        }

        // D receives whether the masked dirty bits differ from a fixed pattern, plus dirty's low
        // bit; only a true result applies defaults and builds the node, otherwise B runs and the
        // arguments keep the caller's values.
        if (restarted.D((dirty & 0x12492493) != 306783378, dirty & 1)) {
            // Defaults are replaced only here, so the restart callback at the end captures the
            // replaced values; it also keeps the defaults mask, so a replay replaces them again.
            if (defaultsAndMask != 0) {
                modifier = Modifier.Companion;
            }

            if (defaultsAndMask2 != 0) {
                textStyle = TextStyle.Companion.getDefault();
            }

            if (defaultsAndMask3 != 0) {
                onTextLayout = null;
            }

            if (defaultsAndMask4 != 0) {
                overflow = TextDefaults.Companion.getDefaultOverflow();
            }

            if (defaultsAndMask5 != 0) {
                softWrap = true;
            }

            if (defaultsAndMask6 != 0) {
                // maxLines defaults to Integer.MAX_VALUE and minLines to 1, and whatever values
                // result go to TextChecks.validateMinMaxLines before any modifier is built.
                maxLines = Integer.MAX_VALUE;
            }

            if (defaultsAndMask7 != 0) {
                minLines = 1;
            }

            if (defaultsAndMask8 != 0) {
                colorProvider = null;
            }

            if (defaultsAndMask9 != 0) {
                autoSize = null;
            }

            // Trace start and end both sit inside this branch, so a skipped call records no trace
            // event.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1040751001, dirty, -1,
                        "androidx.compose.foundation.text.BasicText (BasicText.kt:102)");
            }

            TextChecks.validateMinMaxLines(minLines, maxLines);

            F_2.a(restarted.e(SelectionLocals.getRegistrarLocal()));

            restarted.V(356914239);
            restarted.L();

            // The resolver read here feeds the prefetch and the simple element; the annotated
            // branch reads the same local again for its own element.
            FontResolution.Resolver fontResolver =
                    (FontResolution.Resolver) restarted.e(CompositionLocalsKt.getLocalFontFamilyResolver());

            // The last argument repacks dirty: dirty & 0xe keeps the text bits, and (dirty >> 3) &
            // 0x70 shifts textStyle's 0x180 bits down to 0x30, so dirty 0x186 becomes 0x36.
            TextPrefetch.measureInBackground(text, textStyle, fontResolver, restarted,
                    dirty >> 3 & 0x70 | dirty & 0xe);

            Modifier layoutModifier;
            // Only AnnotatedTextElement receives onTextLayout and autoSize, so either one being
            // non-null forces the AnnotatedString path; with both null the plain string goes into
            // a TextStringSimpleElement appended to modifier.
            if (onTextLayout == null && autoSize == null) {
                restarted.V(357875859);
                restarted.L();
                TextStringSimpleElement element = new TextStringSimpleElement(text, textStyle, fontResolver,
                        overflow, softWrap, maxLines, minLines, colorProvider, null);
                layoutModifier = modifier.then(element);
            } else {
                restarted.V(357232113);
                // The string is wrapped as an AnnotatedString; placeholders, onPlaceholderLayout,
                // the selection handler and onShowTranslation are all passed as null.
                layoutModifier = annotatedTextModifier(modifier, new AnnotatedString(text, null, 2, null),
                        textStyle, onTextLayout, overflow, softWrap, maxLines, minLines,
                        (FontResolution.Resolver) restarted.e(CompositionLocalsKt.getLocalFontFamilyResolver()),
                        null, null, null, colorProvider, null, autoSize);
                restarted.L();
            }

            // EmptyMeasurePolicy sizes the node to the minimum width and height of its constraints
            // and places nothing.
            EmptyMeasurePolicy measurePolicy = EmptyMeasurePolicy.INSTANCE;
            // Long.hashCode folds the 64-bit key hash into the int that the key-hash setter
            // stores.
            int keyHash = Long.hashCode(CompositeKeys.currentKeyHash(restarted, 0));
            Modifier materialized = ComposedModifierKt.e(restarted, layoutModifier);
            CompositionInstance localMap = restarted.I();
            ComposeNode.Companion nodeType = ComposeNode.Companion;
            VoidCallback constructor = nodeType.getConstructor();
            if (!Objects.nonNull(restarted.w())) {
                CompositeKeys.invalidApplier();
            }

            restarted.s();
            // Whether A with the node constructor or K runs, the same Updater calls follow, so the
            // policy, local map, update block, modifier and key hash are applied in that order
            // every time.
            if (restarted.m()) {
                restarted.A(constructor);
            } else {
                restarted.K();
            }

            Composer updater = Updater.of(restarted);
            Updater.set(updater, measurePolicy, nodeType.getSetMeasurePolicy());
            Updater.set(updater, localMap, nodeType.getSetLocalMap());
            Updater.update(updater, nodeType.getUpdateBlock());
            Updater.set(updater, materialized, nodeType.getSetModifier());
            Updater.setHash(updater, keyHash, nodeType.getSetKeyHash());
            restarted.S();

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            restarted.B();
        }

        // When z() returns null, no restart callback is registered; otherwise BasicTextInvoker
        // keeps the current argument values with the caller's changed and defaults masks, not
        // dirty.
        ScopeUpdate scope = restarted.z();
        if (scope != null) {
            scope.updateScope(new BasicTextInvoker(text, modifier, textStyle, onTextLayout, overflow, softWrap,
                    maxLines, minLines, colorProvider, autoSize, changed, defaults));
        }
    }

    /**
     * Defaults bits match BasicText's for the first nine arguments, and this function has no 0x200
     * bit.
     */
    public static final void BasicTextWithoutAutoSize(String text,
                                                      Modifier modifier,
                                                      TextStyle textStyle,
                                                      Callback2 onTextLayout,
                                                      int overflow,
                                                      boolean softWrap,
                                                      int maxLines,
                                                      int minLines,
                                                      ColorProvider colorProvider,
                                                      Composer composer,
                                                      int changed,
                                                      int defaults) {
        // dirty starts as changed and only the text check can overwrite it, which gives the same
        // outcome as BasicText's if/else form.
        int dirty = changed;
        Composer restarted = composer.p(-1186827822);
        if ((changed & 6) == 0) {
            dirty = (restarted.U(text) ? 4 : 2) | changed;
        }

        int defaultsAndMask = defaults & 2;
        if (defaultsAndMask != 0) {
            dirty |= 0x30;
        } else if ((changed & 0x30) == 0) {
            dirty |= restarted.U(modifier) ? 32 : 16;
        }

        int defaultsAndMask2 = defaults & 4;
        if (defaultsAndMask2 != 0) {
            dirty |= 0x180;
        } else if ((changed & 0x180) == 0) {
            dirty |= restarted.U(textStyle) ? 256 : 128;
        }

        int defaultsAndMask3 = defaults & 8;
        if (defaultsAndMask3 != 0) {
            dirty |= 0xc00;
        } else if ((changed & 0xc00) == 0) {
            dirty |= restarted.l(onTextLayout) ? 2048 : 1024;
        }

        int defaultsAndMask4 = defaults & 0x10;
        if (defaultsAndMask4 != 0) {
            dirty |= 0x6000;
        } else if ((changed & 0x6000) == 0) {
            dirty |= restarted.i(overflow) ? 16384 : 8192;
        }

        int defaultsAndMask5 = defaults & 0x20;
        if (defaultsAndMask5 != 0) {
            dirty |= 0x30000;
        } else if ((changed & 0x30000) == 0) {
            dirty |= restarted.c(softWrap) ? 131072 : 65536;
        }

        int defaultsAndMask6 = defaults & 0x40;
        if (defaultsAndMask6 != 0) {
            dirty |= 0x180000;
        } else if ((changed & 0x180000) == 0) {
            dirty |= restarted.i(maxLines) ? 1048576 : 524288;
        }

        int defaultsAndMask7 = defaults & 0x80;
        if (defaultsAndMask7 != 0) {
            dirty |= 0xc00000;
        } else if ((changed & 0xc00000) == 0) {
            dirty |= restarted.i(minLines) ? 8388608 : 4194304;
        }

        int defaultsAndMask8 = defaults & 0x100;
        if (defaultsAndMask8 != 0) {
            dirty |= 0x6000000;
        } else if ((changed & 0x6000000) == 0) {
            dirty |= restarted.l(colorProvider) ? 67108864 : 33554432;
        }

        // This mask lacks BasicText's 0x10000000 bit, which lies in the autoSize slot that this
        // function does not have.
        if (restarted.D((dirty & 0x2492493) != 38347922, dirty & 1)) {
            if (defaultsAndMask != 0) {
                modifier = Modifier.Companion;
            }

            if (defaultsAndMask2 != 0) {
                textStyle = TextStyle.Companion.getDefault();
            }

            if (defaultsAndMask3 != 0) {
                onTextLayout = null;
            }

            if (defaultsAndMask4 != 0) {
                overflow = TextDefaults.Companion.getDefaultOverflow();
            }

            if (defaultsAndMask5 != 0) {
                softWrap = true;
            }

            if (defaultsAndMask6 != 0) {
                maxLines = Integer.MAX_VALUE;
            }

            if (defaultsAndMask7 != 0) {
                minLines = 1;
            }

            if (defaultsAndMask8 != 0) {
                colorProvider = null;
            }

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1186827822, dirty, -1,
                        "androidx.compose.foundation.text.BasicText (BasicText.kt:317)");
            }

            // dirty & 0xffffffe clears bit 0 and bits 28 to 31, leaving BasicText's autoSize slot
            // empty; defaults 512 sets only 0x200, so BasicText nulls autoSize and skips the
            // defaults already substituted here.
            BasicText(text, modifier, textStyle, onTextLayout, overflow, softWrap, maxLines, minLines,
                    colorProvider, null, restarted, dirty & 0xffffffe, 512);

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            restarted.B();
        }

        ScopeUpdate scope = restarted.z();
        if (scope != null) {
            // The parameters were reassigned above, and Java lambdas capture only effectively
            // final variables, hence these copies; text is never reassigned, so it is captured
            // directly.
            Modifier finalModifier = modifier;
            TextStyle finalTextStyle = textStyle;
            Callback2 finalOnTextLayout = onTextLayout;
            int finalOverflow = overflow;
            boolean finalSoftWrap = softWrap;
            int finalMaxLines = maxLines;
            int finalMinLines = minLines;
            ColorProvider finalColorProvider = colorProvider;
            // Each run casts the scope's two arguments to Composer and Integer; a null Integer
            // throws NullPointerException when it is unboxed for basicTextSimpleAdapter.
            scope.updateScope((given0, given1) -> basicTextSimpleAdapter(text, finalModifier, finalTextStyle,
                    finalOnTextLayout, finalOverflow, finalSoftWrap, finalMaxLines, finalMinLines,
                    finalColorProvider, changed, defaults, (Composer) given0, (Integer) given1));
        }
    }

    /**
     * Ignores changedFlags: the saved changed mask, with 1 ORed in, goes through
     * ChangedFlags.updateChangedFlags, and defaults passes through unchanged; e.g. changed 0x186
     * becomes 0x187 before that call.
     */
    private static final Unit basicTextCompat(String text, Modifier modifier, TextStyle textStyle,
                                              Callback2 onTextLayout, int overflow, boolean softWrap, int maxLines,
                                              int minLines, ColorProvider colorProvider, AutoSize autoSize,
                                              int changed, int defaults, Composer composer, int changedFlags) {
        BasicText(text, modifier, textStyle, onTextLayout, overflow, softWrap, maxLines, minLines, colorProvider,
                autoSize, composer, ChangedFlags.updateChangedFlags(changed | 1), defaults);
        return Unit.INSTANCE;
    }

    /**
     * Same re-entry as basicTextCompat, but into BasicTextWithoutAutoSize and without an autoSize
     * argument.
     */
    private static final Unit basicTextSimple(String text, Modifier modifier, TextStyle textStyle,
                                              Callback2 onTextLayout, int overflow, boolean softWrap, int maxLines,
                                              int minLines, ColorProvider colorProvider, int changed, int defaults,
                                              Composer composer, int changedFlags) {
        BasicTextWithoutAutoSize(text, modifier, textStyle, onTextLayout, overflow, softWrap, maxLines, minLines,
                colorProvider, composer, ChangedFlags.updateChangedFlags(changed | 1), defaults);
        return Unit.INSTANCE;
    }

    /**
     * Appends Modifier.Companion and then one AnnotatedTextElement to the caller's modifier; the
     * element takes the text, style, resolver, callbacks, line limits, placeholders, colorProvider
     * and autoSize, with null in its two remaining slots.
     */
    private static final Modifier annotatedTextModifier(Modifier modifier, AnnotatedString annotatedText,
                                                        TextStyle textStyle, Callback2 onTextLayout, int overflow,
                                                        boolean softWrap, int maxLines, int minLines,
                                                        FontResolution.Resolver fontResolver, List placeholders,
                                                        Callback2 onPlaceholderLayout,
                                                        SelectionHandler selectionHandler,
                                                        ColorProvider colorProvider, Callback2 onShowTranslation,
                                                        AutoSize autoSize) {
        AnnotatedTextElement element = new AnnotatedTextElement(annotatedText, textStyle, fontResolver,
                onTextLayout, overflow, softWrap, maxLines, minLines, placeholders, onPlaceholderLayout, null,
                colorProvider, autoSize, onShowTranslation, null);
        return modifier.then(Modifier.Companion).then(element);
    }
}
