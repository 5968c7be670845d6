/*
 * Supplies an HttpClient from NetworkModule.INSTANCE.getOkHttpClient with a null check. The
 * stateless factory is shared through a lazily created singleton.
 */
package aab.ru.foglamp.hilt.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

public final class NetworkModule_GetOkHttpClientFactory implements Factory<HttpClient> {
  @Override
  public HttpClient get() {
    return getOkHttpClient();
  }

  public static NetworkModule_GetOkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HttpClient getOkHttpClient() {
    // No caching happens here; whether clients are reused is up to NetworkModule.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.getOkHttpClient());
  }

  private static final class InstanceHolder {
    static final NetworkModule_GetOkHttpClientFactory INSTANCE = new NetworkModule_GetOkHttpClientFactory();
  }
}
