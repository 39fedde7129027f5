/*
 * Lets the play button start the game. Each click calls the static launcher with the activity
 * captured at construction.
 */
package com.nordera.client;

import android.view.View;

/**
 * Click listener that starts the game through GameBootstrapActivity.vexLaunchGame.
 */
public final class VexPlayClickListener implements View.OnClickListener {
    private final GameBootstrapActivity activity;

    public VexPlayClickListener(GameBootstrapActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        GameBootstrapActivity.vexLaunchGame(activity);
    }
}
