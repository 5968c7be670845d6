/*
 * Declares one method that injects dependencies into a given MainActivity.
 */
package aab.ru.foglamp.activities;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
