/*
 * Registers ActionViewModel with Hilt's view-model map. BindsModule binds the instance under a
 * lazy class key for ActionViewModel, and KeyModule puts the same key, mapped to true, into the
 * key set that Hilt consults for injectable view models.
 */
package aab.ru.foglamp.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ActionViewModel_HiltModules {
  /**
   * Cannot be instantiated from outside.
   */
  private ActionViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(
        ActionViewModel.class
    )
    public abstract ViewModel binds(ActionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(
        ActionViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
