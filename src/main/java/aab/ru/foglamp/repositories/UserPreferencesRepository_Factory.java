/*
 * Builds UserPreferencesRepository from the application Context. create() stores the Context
 * provider, and get() resolves it and calls newInstance, which runs the constructor.
 * WiFiRepository_Factory takes a provider of this repository as its third input.
 */
package aab.ru.foglamp.repositories;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UserPreferencesRepository_Factory implements Factory<UserPreferencesRepository> {
  private final Provider<Context> applicationContextProvider;

  private UserPreferencesRepository_Factory(Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public UserPreferencesRepository get() {
    // Nothing is cached here, so each call yields a distinct repository.
    return newInstance(applicationContextProvider.get());
  }

  public static UserPreferencesRepository_Factory create(
      Provider<Context> applicationContextProvider) {
    return new UserPreferencesRepository_Factory(applicationContextProvider);
  }

  public static UserPreferencesRepository newInstance(Context applicationContext) {
    return new UserPreferencesRepository(applicationContext);
  }
}
