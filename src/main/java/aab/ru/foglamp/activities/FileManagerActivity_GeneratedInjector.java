/*
 * Declares one method that injects dependencies into a given FileManagerActivity.
 */
package aab.ru.foglamp.activities;

public interface FileManagerActivity_GeneratedInjector {
  void injectFileManagerActivity(FileManagerActivity fileManagerActivity);
}
