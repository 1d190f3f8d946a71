/*
 * Each WindowInsets the view receives is wrapped for the listener. The holder it returns, which
 * must not be null, is unwrapped and applied by the view's own onApplyWindowInsets.
 */
package H;

import android.view.View;

/** Passes the insets a view receives to a listener, and applies what the listener returns. */
public final class WebViewBridge {
    public interface Listener {
        InsetsHolder onApply(View view, InsetsHolder insets);
    }

    private WebViewBridge() {}

    public static void bind(View view, Listener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) ->
                v.onApplyWindowInsets(listener.onApply(v, new InsetsHolder(insets)).impl.insets));
    }
}
