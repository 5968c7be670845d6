/*
 * Supplies IAPIService by passing an HttpClient and an OkHttpClientFactory to
 * NetworkModule.INSTANCE.getApiService. create() captures both providers. Each get() resolves them
 * in that order, and the static getApiService then rejects a null result. This class keeps no
 * service instance of its own.
 */
package aab.ru.foglamp.hilt.modules;

import aab.ru.foglamp.interfaces.IAPIService;
import aab.ru.foglamp.interfaces.OkHttpClientFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.ktor.client.HttpClient;

public final class NetworkModule_GetApiServiceFactory implements Factory<IAPIService> {
  private final Provider<HttpClient> httpClientProvider;

  private final Provider<OkHttpClientFactory> okHttpClientFactoryProvider;

  private NetworkModule_GetApiServiceFactory(Provider<HttpClient> httpClientProvider,
      Provider<OkHttpClientFactory> okHttpClientFactoryProvider) {
    this.httpClientProvider = httpClientProvider;
    this.okHttpClientFactoryProvider = okHttpClientFactoryProvider;
  }

  @Override
  public IAPIService get() {
    return getApiService(httpClientProvider.get(), okHttpClientFactoryProvider.get());
  }

  public static NetworkModule_GetApiServiceFactory create(
      Provider<HttpClient> httpClientProvider,
      Provider<OkHttpClientFactory> okHttpClientFactoryProvider) {
    return new NetworkModule_GetApiServiceFactory(httpClientProvider, okHttpClientFactoryProvider);
  }

  public static IAPIService getApiService(HttpClient httpClient,
      OkHttpClientFactory okHttpClientFactory) {
    // checkNotNullFromProvides throws instead of returning null. A module that yields null
    // therefore fails at injection time rather than later at first use.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.getApiService(httpClient, okHttpClientFactory));
  }
}
