/*
 * Sizes a row of buttons for touch and reflows it to the screen width. adaptButtons snapshots the
 * row's children first, then chooses a layout. On screens at least 600dp wide, the buttons stay in
 * one horizontal line with equal weights. On narrower screens, the row becomes a vertical stack of
 * horizontal sub-rows holding three buttons each. Every button gets a minimum height of 48dp in
 * pixels.
 */
package com.nordera.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public final class VexInterface {
    public static void adaptButtons(LinearLayout row) {
        Context ctx = row.getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        // Width in dp. For example, 1080 px at density 2.625 gives 411, which is below 600, so the
        // narrow layout is used.
        int screenDp = (int) (ctx.getResources().getDisplayMetrics().widthPixels / density);
        // 48dp is converted to pixels and rounded. For example, 48 × 2.625 + 0.5 = 126.5, which
        // truncates to 126.
        int touchPx = (int) (48f * density + 0.5f);
        // The children are copied before removeAllViews detaches them, so they can still be
        // re-added to the new sub-rows.
        List<View> children = new ArrayList<View>();
        for (int i = 0; i < row.getChildCount(); i++) children.add(row.getChildAt(i));
        if (screenDp >= 600) {
            for (View child : children) {
                child.setMinimumHeight(touchPx);
                child.setLayoutParams(new LinearLayout.LayoutParams(0, touchPx, 1f));
            }
            return;
        }
        // The narrow path reuses the row itself as the vertical container for the sub-rows.
        row.removeAllViews();
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout current = null;
        int perRow = 3;
        for (int i = 0; i < children.size(); i++) {
            // A new horizontal sub-row starts at indices 0, 3, 6 and so on. For example, seven
            // buttons give rows of 3, 3 and 1, and the last button fills its row alone through
            // weight 1.
            if (i % perRow == 0) {
                current = new LinearLayout(ctx);
                current.setOrientation(LinearLayout.HORIZONTAL);
                row.addView(current, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, touchPx));
            }
            View child = children.get(i);
            child.setMinimumHeight(touchPx);
            current.addView(child, new LinearLayout.LayoutParams(0, touchPx, 1f));
        }
    }
}
