/*
 * A React Native root view whose identity and touch routing follow its first child. The UI manager
 * type and root tag come from that hosted view, with the base class as fallback when there is
 * none. Touches and native gesture start and end go through one JSTouchDispatcher to the event
 * dispatcher for the current UI manager type. They are dropped when there is no child, the context
 * is not a ReactContext, or no dispatcher is found. Pointer events are never forwarded.
 */
package com.tellemex;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.JSTouchDispatcher;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.common.ViewUtil;
import com.facebook.react.uimanager.events.EventDispatcher;

public class PanelRootView extends ReactRootView {

  /**
   * Shared by the touch path and both gesture callbacks below.
   */
  private final JSTouchDispatcher touchDispatcher = new JSTouchDispatcher(this);

  public PanelRootView(Context context) {
    super(context);
  }

  private View readHostedView() {
    return getChildCount() > 0 ? getChildAt(0) : null;
  }

  @Override
  public int getUIManagerType() {
    View hosted = readHostedView();
    if (hosted == null) {
      return super.getUIManagerType();
    }
    // The type is derived from the hosted child's view id, not from this view's own id.
    return ViewUtil.getUIManagerType(hosted.getId());
  }

  @Override
  public int getRootViewTag() {
    View hosted = readHostedView();
    if (hosted == null) {
      return super.getRootViewTag();
    }
    // The surface id is read from the hosted child's context, not from this view's context.
    return UIManagerHelper.getSurfaceId(hosted.getContext());
  }

  private ReactContext readReactContext() {
    // Null when there is no hosted child, so every dispatch path stops before looking up a
    // dispatcher.
    return (readHostedView() != null && getContext() instanceof ReactContext)
        ? (ReactContext) getContext()
        : null;
  }

  private EventDispatcher readEventDispatcher(ReactContext reactContext) {
    return UIManagerHelper.getEventDispatcher(reactContext, getUIManagerType());
  }

  @Override
  protected void dispatchJSTouchEvent(MotionEvent event) {
    ReactContext reactContext = readReactContext();
    if (reactContext == null) {
      return;
    }
    EventDispatcher eventDispatcher = readEventDispatcher(reactContext);
    if (eventDispatcher == null) {
      return;
    }
    touchDispatcher.handleTouchEvent(event, eventDispatcher, reactContext);
  }

  @Override
  protected void dispatchJSPointerEvent(MotionEvent event, boolean isCapturing) {
    // Pointer events are ignored.
  }

  @Override
  public void onChildStartedNativeGesture(View childView, MotionEvent motionEvent) {
    ReactContext reactContext = readReactContext();
    if (reactContext == null) {
      return;
    }
    EventDispatcher eventDispatcher = readEventDispatcher(reactContext);
    if (eventDispatcher != null) {
      touchDispatcher.onChildStartedNativeGesture(motionEvent, eventDispatcher);
    }
  }

  @Override
  public void onChildEndedNativeGesture(View childView, MotionEvent motionEvent) {
    ReactContext reactContext = readReactContext();
    if (reactContext == null) {
      return;
    }
    EventDispatcher eventDispatcher = readEventDispatcher(reactContext);
    if (eventDispatcher != null) {
      touchDispatcher.onChildEndedNativeGesture(motionEvent, eventDispatcher);
    }
  }
}
