/*
 * Constructs OkHttpClientFactoryImpl with its no-argument constructor. Since nothing is injected,
 * a single lazily created factory instance serves all callers, and each get() returns a new
 * object.
 */
package aab.ru.foglamp.interfaces;

import dagger.internal.Factory;

public final class OkHttpClientFactoryImpl_Factory implements Factory<OkHttpClientFactoryImpl> {
  @Override
  public OkHttpClientFactoryImpl get() {
    return newInstance();
  }

  public static OkHttpClientFactoryImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClientFactoryImpl newInstance() {
    return new OkHttpClientFactoryImpl();
  }

  private static final class InstanceHolder {
    static final OkHttpClientFactoryImpl_Factory INSTANCE = new OkHttpClientFactoryImpl_Factory();
  }
}
