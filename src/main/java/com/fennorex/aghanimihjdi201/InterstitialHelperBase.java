/*
 * Base for interstitial ad helpers that holds a continuation action and runs it once, at the point
 * the subclass's getState picks: before showing, right after showing, on close or on return. show
 * stores the action and handles the immediate cases; subclasses then call finishIfShown or
 * finishIfHidden for the later ones, and each path reports to AdLoader.onAdFinished. Static fields
 * hold state shared by every helper: a single broadcast receiver, and the current audio item it
 * captures from playback-state broadcasts when awaitingItem is set.
 */
package com.fennorex.aghanimihjdi201;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
  static Context context = null;
  // Indicates when we're waiting for a state change notification from the audio service, in order to read the current item
  static boolean awaitingItem = false;
  static boolean started = false;
  /**
   * Filled in by the receiver from the CURRENT_ITEM extra of a Paused broadcast.
   */
  static AudioItem currentItem = null;
  boolean active = true;
  /**
   * Null means no receiver is registered, which is what makes registerStateReceiver a no-op on
   * repeat calls.
   */
  private static AudioServiceReceiver receiver = null;
  /**
   * Set by show and cleared by runPendingAction after it runs, so one show call runs its action at
   * most once.
   */
  private Runnable pendingAction;

  static void registerStateReceiver(Context context) {
    if (receiver == null) {
      IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      receiver = new AudioServiceReceiver();
      AudioCacheService.registerAppReceiver(context, receiver, filter);
    }
  }

  static void unregisterStateReceiver(Context context) {
    if (receiver != null) {
      // unregisterReceiver throws IllegalArgumentException when this receiver isn't registered
      // with the context. The field is reset anyway, so a later register creates a new receiver.
      try {
        context.unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
        e.printStackTrace();
      }
      receiver = null;
    }
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  //Override these methods with type-specific code.
  protected abstract int getState();

  protected abstract boolean canShowAd(Activity activity);

  protected abstract boolean isLoaded();

  protected abstract boolean tryShow(Activity activity);

  //Hook for subclasses; does nothing by default.
  protected void onDismissed(Activity activity) {
  }

  /**
   * Returns whether tryShow succeeded. A failed try runs the action at once in any state.
   */
  public final boolean show(Activity activity, Runnable action) {
    pendingAction = action;
    if (getState() == AdState.BEFORE_SHOW) {
      //Continue right away, before showing.
      runPendingAction();
      AdLoader.onAdFinished();
    }
    boolean success = tryShow(activity);
    // E.g. state ON_CLOSE with tryShow returning true: nothing runs here, and the action waits for
    // finishIfShown.
    if (!success || getState() == AdState.AFTER_SHOW) {
      //Not shown, or set to continue as soon as shown.
      runPendingAction();
      AdLoader.onAdFinished();
    }
    return success;
  }

  /**
   * Runs the action for both ON_CLOSE and ON_RETURN. AdLoader is notified in every state.
   */
  protected final void finishIfShown() {
    if (getState() == AdState.ON_CLOSE || getState() == AdState.ON_RETURN) {
      runPendingAction();
    }
    AdLoader.onAdFinished();
  }

  /**
   * Runs the action only for ON_RETURN, the one state that waits for this later point.
   */
  protected final void finishIfHidden() {
    if (getState() == AdState.ON_RETURN) {
      runPendingAction();
    }
    AdLoader.onAdFinished();
  }


  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null || !"com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED".equals(intent.getAction())) return;

      String state = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.STATE");
      if (state == null) return;
      AudioService.PlaybackState playbackState;
      try {
        // valueOf throws for names not in the enum, so unknown states are ignored.
        playbackState = AudioService.PlaybackState.valueOf(state);
      } catch (IllegalArgumentException e) {
        return;
      }
      switch (playbackState) {
        case Paused:
          // Only the first Paused broadcast after awaitingItem is set is captured. Clearing the
          // flag makes later ones ignored until it is set again.
          if (awaitingItem) {
            currentItem = intent.getParcelableExtra("com.fennorex.aghanimihjdi201.extra.CURRENT_ITEM");
            awaitingItem = false;
          }
          break;
        default:
          break;
      }
    }
  }
}
