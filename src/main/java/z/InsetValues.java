/*
 * Immutable pixel insets; the constructor takes top, bottom, left, right, not the left, top,
 * right, bottom order of Insets.of.
 */
package z;

/** Inset sizes in physical pixels. */
public final class InsetValues {
    public final int top;
    public final int bottom;
    public final int left;
    public final int right;

    public InsetValues(int top, int bottom, int left, int right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }
}
