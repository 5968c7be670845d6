/*
 * Holds the class name that keys UpdateViewModel in BindsModule's lazy map entry.
 */
package aab.ru.foglamp.common.update.viewmodels;

public final class UpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "aab.ru.foglamp.common.update.viewmodels.UpdateViewModel";

  static UpdateViewModel keepFieldType;
}
