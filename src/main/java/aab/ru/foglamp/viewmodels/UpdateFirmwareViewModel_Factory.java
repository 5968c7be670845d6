/*
 * Creates UpdateFirmwareViewModel objects for Dagger. create wraps providers for the Application
 * and the WiFiRepository. Each get() asks both for a value and passes them to newInstance, which
 * runs the constructor, yielding a fresh view model per call.
 */
package aab.ru.foglamp.viewmodels;

import aab.ru.foglamp.repositories.WiFiRepository;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UpdateFirmwareViewModel_Factory implements Factory<UpdateFirmwareViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<WiFiRepository> wiFiRepositoryProvider;

  /**
   * Private; only create builds this factory.
   */
  private UpdateFirmwareViewModel_Factory(Provider<Application> applicationProvider,
      Provider<WiFiRepository> wiFiRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.wiFiRepositoryProvider = wiFiRepositoryProvider;
  }

  @Override
  public UpdateFirmwareViewModel get() {
    // A failure in either provider propagates, and no view model is built.
    return newInstance(applicationProvider.get(), wiFiRepositoryProvider.get());
  }

  public static UpdateFirmwareViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<WiFiRepository> wiFiRepositoryProvider) {
    return new UpdateFirmwareViewModel_Factory(applicationProvider, wiFiRepositoryProvider);
  }

  public static UpdateFirmwareViewModel newInstance(Application application,
      WiFiRepository wiFiRepository) {
    return new UpdateFirmwareViewModel(application, wiFiRepository);
  }
}
