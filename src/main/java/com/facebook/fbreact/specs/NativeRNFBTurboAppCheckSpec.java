/*
 * Declares the JavaScript-callable contract of a React Native App Check module, where every
 * operation is scoped by an app name string. Concrete subclasses supply the method bodies, while
 * this base fixes the module name. Methods taking a Promise report their outcome asynchronously
 * through it; the listener methods and the auto-refresh setter return nothing to JavaScript.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeRNFBTurboAppCheckSpec
    extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * The bridge registers the module under this string, so changing it breaks lookups from
   * JavaScript.
   */
  public static final String NAME = "NativeRNFBTurboAppCheck";

  public NativeRNFBTurboAppCheckSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void configureProvider(
      String appName, String provider, @Nullable String debugToken, Promise promise);

  @ReactMethod
  public abstract void activate(
      String appName, String siteKeyOrProvider, boolean isTokenAutoRefreshEnabled, Promise promise);

  @ReactMethod
  public abstract void setTokenAutoRefreshEnabled(String appName, boolean isAutoRefreshEnabled);

  /**
   * The forceRefresh flag is handed to the subclass as is.
   */
  @ReactMethod
  public abstract void getToken(String appName, boolean forceRefresh, Promise promise);

  @ReactMethod
  public abstract void getLimitedUseToken(String appName, Promise promise);

  @ReactMethod
  public abstract void addAppCheckListener(String appName);

  @ReactMethod
  public abstract void removeAppCheckListener(String appName);

  @ReactMethod
  public abstract void isTokenAutoRefreshEnabled(String appName, Promise promise);
}
