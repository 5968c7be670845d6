package aab.ru.foglamp.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Makes MainScreenViewModel resolvable through Hilt. The binds method places it in the
 * HiltViewModelMap under a lazy class key, and provide() enters that same key, with the value
 * true, in the key set.
 */
public final class MainScreenViewModel_HiltModules {
  private MainScreenViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(
        MainScreenViewModel.class
    )
    public abstract ViewModel binds(MainScreenViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(
        MainScreenViewModel.class
    )
    public static boolean provide() {
      // Constant true; the entry's key is what carries the information.
      return true;
    }
  }
}
