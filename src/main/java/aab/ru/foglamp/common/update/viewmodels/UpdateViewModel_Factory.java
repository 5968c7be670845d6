/*
 * Creates an UpdateViewModel from an Application, a NetworkServiceRepository and a WiFiRepository.
 * The three providers are captured once in create(). Every get() resolves all three and hands them
 * to newInstance, which calls the constructor, so each call yields a new view model. Whether the
 * dependencies are shared depends on their providers.
 */
package aab.ru.foglamp.common.update.viewmodels;

import aab.ru.foglamp.common.update.repositories.NetworkServiceRepository;
import aab.ru.foglamp.repositories.WiFiRepository;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<NetworkServiceRepository> repositoryProvider;

  /**
   * The leading underscore in this field and parameter name is kept as is. It pairs with the view
   * model's third constructor argument.
   */
  private final Provider<WiFiRepository> _wiFiRepositoryProvider;

  private UpdateViewModel_Factory(Provider<Application> applicationProvider,
      Provider<NetworkServiceRepository> repositoryProvider,
      Provider<WiFiRepository> _wiFiRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
    this._wiFiRepositoryProvider = _wiFiRepositoryProvider;
  }

  @Override
  public UpdateViewModel get() {
    // Providers are resolved left to right. If any get() throws, no view model is built.
    return newInstance(applicationProvider.get(), repositoryProvider.get(), _wiFiRepositoryProvider.get());
  }

  public static UpdateViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<NetworkServiceRepository> repositoryProvider,
      Provider<WiFiRepository> _wiFiRepositoryProvider) {
    return new UpdateViewModel_Factory(applicationProvider, repositoryProvider, _wiFiRepositoryProvider);
  }

  public static UpdateViewModel newInstance(Application application,
      NetworkServiceRepository repository, WiFiRepository _wiFiRepository) {
    return new UpdateViewModel(application, repository, _wiFiRepository);
  }
}
