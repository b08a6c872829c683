/*
 * Checks how PanelRootView routes touches into React Native events. Each test builds a 200 by 200
 * root, optionally holding a 100 by 100 clickable child, and presses at (50, 50) so the press
 * lands inside both. The ReactHost field serves as the Context and as the event dispatcher, so
 * every dispatched touch ends up in host.dispatched(). The root takes its UI manager type and root
 * tag from the child's ThemedReactContext, and a native gesture started by the child turns the
 * open touch into a cancel.
 */
package com.tellemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.common.UIManagerType;
import com.facebook.react.uimanager.common.ViewUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class PanelRootViewTest {

  /**
   * JUnit makes a new instance for each test, so each test starts with an empty dispatched list.
   */
  private final ReactHost host = new ReactHost(RuntimeEnvironment.getApplication());

  private static PanelRootView panel(Context context, View child) {
    PanelRootView root = new PanelRootView(context);
    if (child != null) {
      root.addView(child);
    }
    root.layout(0, 0, 200, 200);
    if (child != null) {
      child.layout(0, 0, 100, 100);
    }
    return root;
  }

  private View child() {
    // Surface id 7 is the value the tests expect back as the root tag and in each event's surface
    // field.
    View child = new View(new ThemedReactContext(host, host, "Panel", 7));
    // Id 12 is what each dispatched event reports as its view tag.
    child.setId(12);
    child.setClickable(true);
    return child;
  }

  private static void touch(View root, int action) {
    // Down time and event time are 0 and the meta state is 0; the event is recycled once it has
    // been dispatched.
    MotionEvent event = MotionEvent.obtain(0, 0, action, 50, 50, 0);
    root.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test
  public void touchesFollowTheFirstChild() {
    PanelRootView root = panel(host, child());
    // Both values come from the child's context, so the root reports Fabric with tag 7 rather than
    // its own defaults.
    assertEquals(UIManagerType.FABRIC, root.getUIManagerType());
    assertEquals(7, root.getRootViewTag());

    touch(root, MotionEvent.ACTION_DOWN);
    touch(root, MotionEvent.ACTION_UP);
    assertEquals(List.of("topTouchStart view 12 surface 7", "topTouchEnd view 12 surface 7"), host.dispatched());
  }

  @Test
  public void withoutChildOrReactContextTouchesAreDropped() {
    PanelRootView plain = panel(host, null);
    assertEquals(UIManagerType.DEFAULT, plain.getUIManagerType());
    assertTrue(ViewUtil.isRootTag(plain.getRootViewTag()));
    touch(plain, MotionEvent.ACTION_DOWN);

    // An application Context is not a React context, so no dispatcher is reached; the single
    // emptiness check covers both the plain root and this one.
    PanelRootView outside = panel(RuntimeEnvironment.getApplication(), child());
    touch(outside, MotionEvent.ACTION_DOWN);
    outside.onChildStartedNativeGesture(outside.getChildAt(0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 50, 0));
    assertTrue(host.dispatched().isEmpty());
  }

  @Test
  public void nativeGestureCancelsTheTouch() {
    PanelRootView root = panel(host, child());
    touch(root, MotionEvent.ACTION_DOWN);
    MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 50, 0);
    // Starting a native gesture sends a cancel for the open touch, and ending it lets the next
    // down begin a new topTouchStart.
    root.onChildStartedNativeGesture(root.getChildAt(0), move);
    root.onChildEndedNativeGesture(root.getChildAt(0), move);
    touch(root, MotionEvent.ACTION_DOWN);
    assertEquals(List.of("topTouchStart view 12 surface 7", "topTouchCancel view 12 surface 7", "topTouchStart view 12 surface 7"),
        host.dispatched());
  }
}
