/*
 * Creates MainScreenViewModel objects for Dagger from three providers: the Application, the
 * WiFiRepository and the EcarxRepository. create stores the providers, and get() draws a value
 * from each and calls newInstance. newInstance runs the constructor, so each call returns a
 * distinct view model.
 */
package aab.ru.foglamp.viewmodels;

import aab.ru.foglamp.repositories.EcarxRepository;
import aab.ru.foglamp.repositories.WiFiRepository;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MainScreenViewModel_Factory implements Factory<MainScreenViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<WiFiRepository> wiFiRepositoryProvider;

  private final Provider<EcarxRepository> ecarxRepositoryProvider;

  private MainScreenViewModel_Factory(Provider<Application> applicationProvider,
      Provider<WiFiRepository> wiFiRepositoryProvider,
      Provider<EcarxRepository> ecarxRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.wiFiRepositoryProvider = wiFiRepositoryProvider;
    this.ecarxRepositoryProvider = ecarxRepositoryProvider;
  }

  @Override
  public MainScreenViewModel get() {
    // Providers are read in the order application, WiFiRepository, then EcarxRepository. A
    // provider that fails stops the call before the constructor runs.
    return newInstance(applicationProvider.get(), wiFiRepositoryProvider.get(), ecarxRepositoryProvider.get());
  }

  public static MainScreenViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<WiFiRepository> wiFiRepositoryProvider,
      Provider<EcarxRepository> ecarxRepositoryProvider) {
    return new MainScreenViewModel_Factory(applicationProvider, wiFiRepositoryProvider, ecarxRepositoryProvider);
  }

  /**
   * Static, so code that already holds all three dependencies can build the model without
   * providers.
   */
  public static MainScreenViewModel newInstance(Application application,
      WiFiRepository wiFiRepository, EcarxRepository ecarxRepository) {
    return new MainScreenViewModel(application, wiFiRepository, ecarxRepository);
  }
}
