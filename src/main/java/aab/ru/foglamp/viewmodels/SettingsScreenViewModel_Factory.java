/*
 * Creates SettingsScreenViewModel objects for Dagger from providers of the Application and the
 * WiFiRepository. Each get() fetches both values at that moment and hands them to newInstance,
 * which calls the constructor, so no instance is cached here.
 */
package aab.ru.foglamp.viewmodels;

import aab.ru.foglamp.repositories.WiFiRepository;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsScreenViewModel_Factory implements Factory<SettingsScreenViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<WiFiRepository> wiFiRepositoryProvider;

  private SettingsScreenViewModel_Factory(Provider<Application> applicationProvider,
      Provider<WiFiRepository> wiFiRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.wiFiRepositoryProvider = wiFiRepositoryProvider;
  }

  @Override
  public SettingsScreenViewModel get() {
    // Application first, repository second, matching the constructor.
    return newInstance(applicationProvider.get(), wiFiRepositoryProvider.get());
  }

  public static SettingsScreenViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<WiFiRepository> wiFiRepositoryProvider) {
    return new SettingsScreenViewModel_Factory(applicationProvider, wiFiRepositoryProvider);
  }

  /**
   * Bypasses the providers for callers that already have both values.
   */
  public static SettingsScreenViewModel newInstance(Application application,
      WiFiRepository wiFiRepository) {
    return new SettingsScreenViewModel(application, wiFiRepository);
  }
}
