/*
 * Builds APIService from an HttpClient and an OkHttpClientFactory. create() keeps both providers,
 * and each get() resolves them in constructor order and calls newInstance, yielding a new
 * APIService per call.
 */
package aab.ru.foglamp.models;

import aab.ru.foglamp.interfaces.OkHttpClientFactory;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.ktor.client.HttpClient;

public final class APIService_Factory implements Factory<APIService> {
  private final Provider<HttpClient> httpClientProvider;

  private final Provider<OkHttpClientFactory> okHttpClientFactoryProvider;

  private APIService_Factory(Provider<HttpClient> httpClientProvider,
      Provider<OkHttpClientFactory> okHttpClientFactoryProvider) {
    this.httpClientProvider = httpClientProvider;
    this.okHttpClientFactoryProvider = okHttpClientFactoryProvider;
  }

  @Override
  public APIService get() {
    return newInstance(httpClientProvider.get(), okHttpClientFactoryProvider.get());
  }

  public static APIService_Factory create(Provider<HttpClient> httpClientProvider,
      Provider<OkHttpClientFactory> okHttpClientFactoryProvider) {
    return new APIService_Factory(httpClientProvider, okHttpClientFactoryProvider);
  }

  public static APIService newInstance(HttpClient httpClient,
      OkHttpClientFactory okHttpClientFactory) {
    // Unlike NetworkModule_GetApiServiceFactory, no null check is applied here, because a
    // constructor cannot return null.
    return new APIService(httpClient, okHttpClientFactory);
  }
}
