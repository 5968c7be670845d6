/*
 * Registers SettingsScreenViewModel with Hilt. BindsModule exposes it as a ViewModel in the
 * HiltViewModelMap, keyed lazily by the class, and KeyModule records the same key with value true
 * in the key set.
 */
package aab.ru.foglamp.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SettingsScreenViewModel_HiltModules {
  private SettingsScreenViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(
        SettingsScreenViewModel.class
    )
    public abstract ViewModel binds(SettingsScreenViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(
        SettingsScreenViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
