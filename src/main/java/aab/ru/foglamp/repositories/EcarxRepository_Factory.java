/*
 * Builds EcarxRepository from the application Context. create() stores the one provider, and each
 * get() resolves it and constructs a new repository through newInstance.
 */
package aab.ru.foglamp.repositories;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EcarxRepository_Factory implements Factory<EcarxRepository> {
  private final Provider<Context> applicationContextProvider;

  private EcarxRepository_Factory(Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public EcarxRepository get() {
    // Nothing is cached here, so each call gives a distinct repository.
    return newInstance(applicationContextProvider.get());
  }

  public static EcarxRepository_Factory create(
      Provider<Context> applicationContextProvider) {
    return new EcarxRepository_Factory(applicationContextProvider);
  }

  public static EcarxRepository newInstance(Context applicationContext) {
    return new EcarxRepository(applicationContext);
  }
}
