// React Native host stand-in under Robolectric: the part of the app that runs React Native. It
// switches React Native's feature flags to their local accessor (the native one needs the C++
// runtime), and gives views a bridgeless ReactContext whose EventDispatcher records what it is
// given.
package stubs.host;

import android.content.Context;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class ReactHost extends BridgeReactContext implements EventDispatcherProvider {

  private final List<String> dispatched = new ArrayList<>();
  private final EventDispatcher dispatcher = (EventDispatcher) Proxy.newProxyInstance(
      EventDispatcher.class.getClassLoader(), new Class<?>[] {EventDispatcher.class}, (proxy, method, arguments) -> {
        if (method.getName().equals("dispatchEvent")) {
          Event<?> event = (Event<?>) arguments[0];
          dispatched.add(event.getEventName() + " view " + event.getViewTag() + " surface " + event.getSurfaceId());
        }
        return null;
      });

  public ReactHost(Context base) {
    super(base);
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
  }

  @Override
  public boolean isBridgeless() {
    return true;
  }

  @Override
  public EventDispatcher getEventDispatcher() {
    return dispatcher;
  }

  /** Each event dispatched so far: its name, view tag and surface id. */
  public List<String> dispatched() {
    return new ArrayList<>(dispatched);
  }
}
