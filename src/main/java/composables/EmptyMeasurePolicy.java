/*
 * Singleton MeasurePolicy that ignores its measurables and reports a layout exactly as large as
 * the minimum width and height in the constraints, with a placement block that does nothing.
 */
package composables;

import layout.LayoutContent;
import layout.MeasurePolicy;
import layout.MeasureResult;
import layout.MeasureScope;
import layout.MeasureScopes;

import constraints.ConstraintValues;

import java.util.List;

import lang.Unit;

import functions.Callback2;

final class EmptyMeasurePolicy implements MeasurePolicy {
    public static final EmptyMeasurePolicy INSTANCE = new EmptyMeasurePolicy();
    /**
     * Built once in the static block and shared by every measure call, so measuring allocates no
     * new lambda.
     */
    private static final Callback2 measureBlock;

    static {
        measureBlock = given0 -> measureAdapter((LayoutContent.Scope) given0);
    }

    private EmptyMeasurePolicy() {
    }

    public static Unit measureAdapter(LayoutContent.Scope obj) {
        return noop(obj);
    }

    @Override
    public MeasureResult measure(MeasureScope measureScope, List measurables, long constraints) {
        return MeasureScopes.layout(measureScope, ConstraintValues.minWidth(constraints),
                ConstraintValues.minHeight(constraints), null, measureBlock, 4, null);
    }

    private static final Unit noop(LayoutContent.Scope scope) {
        return Unit.INSTANCE;
    }
}
