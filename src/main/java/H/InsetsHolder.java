/*
 * Wraps a WindowInsets so a listener can read pixel sizes per inset type through Impl.getInsets
 * and hand the same wrapper back; WebViewBridge reads impl.insets to apply it.
 */
package H;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

import z.InsetValues;

/** The window insets a view receives, as WebViewBridge hands them on. */
public final class InsetsHolder {
    public final Impl impl;

    InsetsHolder(WindowInsets insets) {
        this.impl = new Impl(insets);
    }

    public static final class Impl {
        final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** Insets of the given WindowInsets.Type mask, in physical pixels. */
        public InsetValues getInsets(int typeMask) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(typeMask);
                // InsetValues takes top, bottom, left, right, unlike Insets.of's left, top, right,
                // bottom: Insets.of(8, 96, 16, 48) comes out as top 96, bottom 48, left 8, right
                // 16.
                return new InsetValues(i.top, i.bottom, i.left, i.right);
            }
            // Before Android 11 only the system window insets are known.
            return new InsetValues(insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetBottom(),
                    insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight());
        }
    }
}
