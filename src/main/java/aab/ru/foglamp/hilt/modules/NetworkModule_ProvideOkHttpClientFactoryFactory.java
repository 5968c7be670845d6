/*
 * Supplies the OkHttpClientFactory object returned by
 * NetworkModule.INSTANCE.provideOkHttpClientFactory, failing fast on null. This factory needs no
 * inputs, so create() hands out one shared instance.
 */
package aab.ru.foglamp.hilt.modules;

import aab.ru.foglamp.interfaces.OkHttpClientFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvideOkHttpClientFactoryFactory implements Factory<OkHttpClientFactory> {
  @Override
  public OkHttpClientFactory get() {
    // Each get() asks the module again, so any sharing of the returned object is decided by
    // NetworkModule.
    return provideOkHttpClientFactory();
  }

  public static NetworkModule_ProvideOkHttpClientFactoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClientFactory provideOkHttpClientFactory() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClientFactory());
  }

  private static final class InstanceHolder {
    static final NetworkModule_ProvideOkHttpClientFactoryFactory INSTANCE = new NetworkModule_ProvideOkHttpClientFactoryFactory();
  }
}
