/*
 * Adds BaseViewModel to Hilt's view-model map, keyed by its class, through the abstract @Binds
 * method, and adds a matching true entry to the key set. LazyClassKey keys by the class name
 * string, so the class need not be loaded just to build the map.
 */
package aab.ru.foglamp.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BaseViewModel_HiltModules {
  private BaseViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(
        BaseViewModel.class
    )
    public abstract ViewModel binds(BaseViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(
        BaseViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
