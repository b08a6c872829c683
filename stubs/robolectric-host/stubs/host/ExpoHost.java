// Expo host stand-in under Robolectric: the part of the app that loads a module on a Context, calls
// its functions by name with the arguments given, waits for their promises while the main looper
// runs, records the events the module sends, and destroys it.
package stubs.host;

import android.content.Context;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.Promise;
import expo.modules.kotlin.modules.Module;
import expo.modules.kotlin.modules.ModuleDefinitionData;
import expo.modules.kotlin.modules.ModuleFunction;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public final class ExpoHost {

  private static final long WAIT_MILLISECONDS = 30000;

  /** One call's promise: its value once resolved, its code and message once rejected. */
  public static final class Call implements Promise {
    private volatile boolean settled;
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override
    public void resolve(Object value) {
      this.value = value;
      settled = true;
    }

    @Override
    public void reject(String code, String message, Throwable cause) {
      this.code = code;
      this.message = message;
      settled = true;
    }

    public boolean settled() {
      return settled;
    }

    /** Keeps the main looper running until the promise settles. */
    public Call await() {
      long deadline = System.currentTimeMillis() + WAIT_MILLISECONDS;
      while (!settled) {
        ShadowLooper.idleMainLooper();
        if (System.currentTimeMillis() > deadline) {
          throw new AssertionError("The promise did not settle in time");
        }
        try {
          Thread.sleep(2);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
      return this;
    }

    @Override
    public String toString() {
      return code == null ? String.valueOf(value) : "rejected " + code + ": " + message;
    }
  }

  private final Module module;
  private final ModuleDefinitionData definition;
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());

  public ExpoHost(Module module, Context context) {
    this.module = module;
    module.setAppContext(new AppContext(context, (name, body) -> {
      events.add(name + " " + body);
      return Unit.INSTANCE;
    }));
    definition = module.definition();
    if (definition.getOnCreate() != null) {
      definition.getOnCreate().invoke();
    }
  }

  public String name() {
    return definition.getName();
  }

  /** Calls a function without waiting for its promise. */
  public Call start(String function, Object... arguments) {
    ModuleFunction target = definition.getFunctions().get(function);
    if (target == null) {
      throw new IllegalArgumentException(definition.getName() + " has no function " + function);
    }
    Call call = new Call();
    target.getInvoke().invoke(Arrays.asList(arguments), call);
    return call;
  }

  /** Calls a function and waits until its promise settles. */
  public Call call(String function, Object... arguments) {
    return start(function, arguments).await();
  }

  /** The events sent so far, each as its name and body. */
  public List<String> events() {
    ShadowLooper.idleMainLooper();
    return new ArrayList<>(events);
  }

  public void destroy() {
    if (definition.getOnDestroy() != null) {
      definition.getOnDestroy().invoke();
    }
  }
}
