/*
 * Builds a NetworkServiceRepository from an application Context and a Ktor HttpClient. create()
 * stores the two providers. Each get() pulls a value from each provider and passes both to
 * newInstance, which calls the constructor, so the factory itself caches nothing.
 */
package aab.ru.foglamp.common.update.repositories;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.ktor.client.HttpClient;

public final class NetworkServiceRepository_Factory implements Factory<NetworkServiceRepository> {
  private final Provider<Context> applicationContextProvider;

  private final Provider<HttpClient> ktorClientProvider;

  private NetworkServiceRepository_Factory(Provider<Context> applicationContextProvider,
      Provider<HttpClient> ktorClientProvider) {
    this.applicationContextProvider = applicationContextProvider;
    this.ktorClientProvider = ktorClientProvider;
  }

  @Override
  public NetworkServiceRepository get() {
    // The Context is fetched before the client, and the argument order matches the constructor's.
    // If either provider throws, no repository is built.
    return newInstance(applicationContextProvider.get(), ktorClientProvider.get());
  }

  public static NetworkServiceRepository_Factory create(
      Provider<Context> applicationContextProvider, Provider<HttpClient> ktorClientProvider) {
    return new NetworkServiceRepository_Factory(applicationContextProvider, ktorClientProvider);
  }

  public static NetworkServiceRepository newInstance(Context applicationContext,
      HttpClient ktorClient) {
    return new NetworkServiceRepository(applicationContext, ktorClient);
  }
}
