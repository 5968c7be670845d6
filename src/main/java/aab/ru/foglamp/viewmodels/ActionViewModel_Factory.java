/*
 * Creates ActionViewModel objects for Dagger. create keeps providers for the Application and the
 * UserPreferencesRepository. Each get() draws one value from each and passes them to newInstance,
 * which calls the constructor, so every call yields a new view model.
 */
package aab.ru.foglamp.viewmodels;

import aab.ru.foglamp.repositories.UserPreferencesRepository;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ActionViewModel_Factory implements Factory<ActionViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private ActionViewModel_Factory(Provider<Application> applicationProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public ActionViewModel get() {
    // Values are fetched at call time, not when the factory is built, and are passed in
    // constructor order.
    return newInstance(applicationProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static ActionViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new ActionViewModel_Factory(applicationProvider, userPreferencesRepositoryProvider);
  }

  /**
   * Usable directly when both dependencies are already at hand.
   */
  public static ActionViewModel newInstance(Application application,
      UserPreferencesRepository userPreferencesRepository) {
    return new ActionViewModel(application, userPreferencesRepository);
  }
}
