package com.nordera.client;

/**
 * A Runnable that calls vexRefreshStatus on the stored activity each time it runs.
 */
public final class VexStatusRefresh implements Runnable {
    private GameBootstrapActivity activity;

    public VexStatusRefresh(GameBootstrapActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.vexRefreshStatus();
    }
}
