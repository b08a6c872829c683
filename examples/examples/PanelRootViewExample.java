/*
 * Shows a PanelRootView holding one React child. Before and after the child is added, it prints
 * the UI manager type and root view tag the panel reports. It then taps the child and prints what
 * the ReactHost's dispatcher received. The child's ThemedReactContext is built for surface 3.
 */
package examples;

import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;
import com.tellemex.PanelRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.ReactHost;

/** A tap on the panel's child reaches the event dispatcher under the child's surface. */
@RunWith(RobolectricTestRunner.class)
public class PanelRootViewExample {

  @Test
  public void run() {
    ReactHost host = new ReactHost(RuntimeEnvironment.getApplication());
    PanelRootView panel = new PanelRootView(host);
    panel.layout(0, 0, 320, 480);
    System.out.println("== PanelRootView ==");
    System.out.println("no child: UI manager type " + panel.getUIManagerType() + ", root view tag " + panel.getRootViewTag());

    View child = new View(new ThemedReactContext(host, host, "CashierPanel", 3));
    child.setId(42);
    child.setClickable(true);
    panel.addView(child);
    child.layout(0, 0, 320, 240);
    System.out.println("child " + child.getId() + " on surface 3: UI manager type " + panel.getUIManagerType()
        + ", root view tag " + panel.getRootViewTag());

    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      // The tap point (100, 100) lies inside the child's 320 by 240 bounds. Each event is recycled
      // after dispatch because obtain takes it from a shared pool.
      MotionEvent tap = MotionEvent.obtain(0, 10, action, 100, 100, 0);
      panel.dispatchTouchEvent(tap);
      tap.recycle();
    }
    System.out.println("dispatched: " + host.dispatched());
  }
}
