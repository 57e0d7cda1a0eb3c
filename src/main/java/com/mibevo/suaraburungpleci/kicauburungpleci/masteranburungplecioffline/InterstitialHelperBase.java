package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class that shows an interstitial ad and runs a pending action depending on the
 * ad's state.
 *
 */
public abstract class InterstitialHelperBase {
    /**
     * Each show() call overwrites this, and it is cleared after it runs, so one action runs at
     * most once.
     */
    private Runnable pendingAction;
    static Context appContext;

    boolean enabled = true;

    /**
     * This state is static, so every helper instance and the receiver share it.
     */
    static boolean waitingForItem;
    static AudioItem currentItem;
    static boolean ready;

    private static AudioServiceReceiver audioReceiver;

    protected abstract boolean isLoaded();
    protected abstract void load();
    protected abstract boolean showAd(Activity activity);
    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);

    protected void onDismissed() {
    }

    /**
     * Shows an ad, returns true if the ad is actually shown, and false if not
     */
    public final boolean show(Activity activity, Runnable action) {
        // pending action is set before we decide whether the ad is shown, because
        // the state might require the action to run right away.
        pendingAction = action;

        // A failed ad does not block the action. It runs right away and no ad is shown.
        if (getState() == AdState.FAILED) {
            runPendingAction();
            AdHelper.onInterstitialDone();
            return false;
        }

        boolean shown = showAd(activity);
        // If the ad was not shown or is already closed, the action runs now instead of waiting for
        // onClosed.
        if (!shown || getState() == AdState.CLOSED) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }

        return shown;

    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected final void onFailed() {
        // In any other state, this failure does not run the pending action.
        if (getState() == AdState.DEFERRED || getState() == AdState.ALREADY_SHOWN) {
            runPendingAction();
        }

        AdHelper.onInterstitialDone();
    }

    protected final void onClosed() {
        if (getState() == AdState.ALREADY_SHOWN) {
            runPendingAction();
        }

        AdHelper.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            String stateString = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");
            // The extra must name a PlaybackState constant, because valueOf throws on null or an
            // unknown name. Only Paused is acted on.
            switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Paused:
                    // Only the first Paused broadcast after a request is stored, because the flag
                    // is cleared right after.
                    if (waitingForItem) {
                        currentItem = intent.getParcelableExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.CURRENT_ITEM");

                        waitingForItem = false;
                    }
            }
        }
    }

    /**
     * Registers a receiver that listens to changes of the playback state.
     */
    static void registerAudioReceiver(Context app) {
        // At most one receiver is registered; repeat calls do nothing until
        // unregisterAudioReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            app.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterAudioReceiver(Context app) {
        if (audioReceiver != null) {
            try {
                // Unregistering a receiver the context does not hold throws
                // IllegalArgumentException. The field is cleared either way, so the next register
                // creates a fresh receiver.
                app.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            audioReceiver = null;
        }
    }
}
