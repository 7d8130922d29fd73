package github.nisrulz.lantern;

import android.app.Activity;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.lang.ref.WeakReference;

public class Lantern implements LifecycleObserver {

  private final g g_3;
  private c_2 c;
  private WeakReference<Activity> activityRef;
  final Handler handler;
  private final a_2 b;

  boolean isOn = false;

  public Lantern(Activity activity) {
    // Held weakly so this observer does not keep the activity alive.
    activityRef = new WeakReference<>(activity);
    g_3 = new g();
    handler = new Handler();
    b = new b_2(activity);
  }

  long f = 1000L;
  final Runnable h = new d_2(this);

  public Lantern a(boolean z) {
    if (z) {
      this.b.b();
    } else {
      this.b.a();
    }
    return this;
  }

  /**
   * Picks the implementation used by {@link #b(boolean)} once both device checks pass.
   *
   * @return whether initialization succeeded
   */
  public boolean a() {
    if (activityRef != null
        && g_3.b(activityRef.get())
        && g_3.a(activityRef.get())) {

      // decide implementation at runtime
      c = g.a() ?
          new e(activityRef.get()) : new f();
      return true;
    }
    return false;
  }

  /**
   * Switches on or off through the current implementation when the context check passes.
   */
  public Lantern b(boolean on) {
    // After cleanup clears the reference, every call takes the off path.
    if (activityRef != null) {
      if (on) {
        // Switches only when the state actually changes and a() chose an implementation, and isOn
        // records the result.
        if (!isOn && c != null && g_3.a(
            activityRef.get().getApplicationContext())) {
          c.b();
          isOn = true;
        }
      } else {
        if (isOn && g_3.a(
            activityRef.get().getApplicationContext())) {
          c.a();
          isOn = false;
        }
      }
    } else {
      if (c != null) c.a();
      isOn = false;
    }
    return this;
  }

  /**
   * Releases callbacks and references automatically when the lifecycle owner is destroyed.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void cleanup() {
    // Drops any pending h so it cannot run after destroy.
    handler.removeCallbacks(h);
    b.c();
    // Makes later a() calls return false.
    activityRef = null;
  }
}
