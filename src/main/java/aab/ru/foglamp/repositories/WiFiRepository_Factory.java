/*
 * Builds WiFiRepository from the application Context, an IAPIService and a
 * UserPreferencesRepository. create() captures three providers. Each get() resolves them left to
 * right and passes them to newInstance, which calls the constructor, so every call produces a new
 * repository.
 */
package aab.ru.foglamp.repositories;

import aab.ru.foglamp.interfaces.IAPIService;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WiFiRepository_Factory implements Factory<WiFiRepository> {
  private final Provider<Context> applicationContextProvider;

  private final Provider<IAPIService> apiServiceProvider;

  /**
   * Feeds in the same UserPreferencesRepository type that UserPreferencesRepository_Factory
   * builds.
   */
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private WiFiRepository_Factory(Provider<Context> applicationContextProvider,
      Provider<IAPIService> apiServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.applicationContextProvider = applicationContextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public WiFiRepository get() {
    // If any provider throws, construction stops before the remaining providers are asked.
    return newInstance(applicationContextProvider.get(), apiServiceProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static WiFiRepository_Factory create(Provider<Context> applicationContextProvider,
      Provider<IAPIService> apiServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new WiFiRepository_Factory(applicationContextProvider, apiServiceProvider, userPreferencesRepositoryProvider);
  }

  public static WiFiRepository newInstance(Context applicationContext, IAPIService apiService,
      UserPreferencesRepository userPreferencesRepository) {
    return new WiFiRepository(applicationContext, apiService, userPreferencesRepository);
  }
}
