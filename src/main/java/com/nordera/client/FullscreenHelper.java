/*
 * Hides the status and navigation bars of an activity's window so it fills the screen, and lets a
 * swipe bring them back for a while. From API 30 it uses the window's insets controller; on older
 * releases it sets the deprecated system UI visibility flags instead.
 */
package com.nordera.client;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Immersive full screen: status and navigation bars hidden, shown again for a while by a swipe.
 */
public final class FullscreenHelper {
    private FullscreenHelper() {
    }

    @SuppressWarnings("deprecation")
    public static void apply(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = decor.getWindowInsetsController();
            // With no controller the method returns without hiding anything, and it does not try
            // the older flags either.
            if (controller == null) return;
            controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            return;
        }
        // The LAYOUT flags lay content out as if the bars were gone, so it doesn't jump when a
        // swipe shows them. IMMERSIVE_STICKY hides the bars again by itself.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
