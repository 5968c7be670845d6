/*
 * Lists UpdateFirmwareViewModel in Hilt's view-model map. binds exposes the instance as a
 * ViewModel under a lazy class key, and the KeyModule provider adds the same key, mapped to true,
 * to the key set.
 */
package aab.ru.foglamp.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UpdateFirmwareViewModel_HiltModules {
  /**
   * Private constructor: the class only groups the two nested modules.
   */
  private UpdateFirmwareViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(
        UpdateFirmwareViewModel.class
    )
    public abstract ViewModel binds(UpdateFirmwareViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(
        UpdateFirmwareViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
