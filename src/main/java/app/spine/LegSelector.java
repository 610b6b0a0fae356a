/*
 * Returns one of two stored values by leg: legs 0 and 1 get the first, leg 2 gets the second, and
 * any other number throws IllegalStateException.
 */
package app.spine;

public final class LegSelector {
    private final Object first;
    private final Object second;

    public LegSelector(Object value) {
        // Gives every valid leg the same value.
        this(value, value);
    }

    public LegSelector(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getForLeg(int leg) {
        Object result;
        switch (leg) {
            case 0:
            case 1:
                result = this.first;
                break;
            case 2:
                result = this.second;
                break;
            default:
                throw new IllegalStateException("Unexpected leg=" + leg);
        }

        return result;
    }
}
