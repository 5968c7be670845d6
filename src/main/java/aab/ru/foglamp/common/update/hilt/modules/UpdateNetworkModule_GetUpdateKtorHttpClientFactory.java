/*
 * Supplies the update HttpClient by delegating to UpdateNetworkModule.INSTANCE. The factory holds
 * no state, so one shared instance serves every caller.
 */
package aab.ru.foglamp.common.update.hilt.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

public final class UpdateNetworkModule_GetUpdateKtorHttpClientFactory implements Factory<HttpClient> {
  @Override
  public HttpClient get() {
    return getUpdateKtorHttpClient();
  }

  public static UpdateNetworkModule_GetUpdateKtorHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HttpClient getUpdateKtorHttpClient() {
    // checkNotNullFromProvides throws if the module returns null, so callers never receive a null
    // client. Nothing is cached here; every call asks the module again.
    return Preconditions.checkNotNullFromProvides(UpdateNetworkModule.INSTANCE.getUpdateKtorHttpClient());
  }

  /**
   * The holder class defers creating the single factory instance until create() first reads
   * INSTANCE, following Java class initialization rules.
   */
  private static final class InstanceHolder {
    static final UpdateNetworkModule_GetUpdateKtorHttpClientFactory INSTANCE = new UpdateNetworkModule_GetUpdateKtorHttpClientFactory();
  }
}
