/*
 * Fills five repository fields of a FirmwareDownloadFragment. The constructor or create stores one
 * Provider per dependency without calling it. injectMembers then pulls one value from each
 * provider and passes it to a matching static setter, which writes the fragment's field directly.
 * The static setters can also be called alone to set a single field without using any provider.
 */
package com.galvitro.ui.firmware;

import com.galvitro.di.repository.DisconnectRepository;
import com.galvitro.di.repository.ThetaRepository;
import com.galvitro.di.repository.ToastRepository;
import com.galvitro.di.repository.UrlRepository;
import com.galvitro.di.repository.WifiRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FirmwareDownloadFragment_MembersInjector implements MembersInjector<FirmwareDownloadFragment> {
  /**
   * Providers are kept rather than values, so each injection obtains its dependencies at the time
   * it runs.
   */
  private final Provider<ToastRepository> toastRepositoryProvider;

  private final Provider<ThetaRepository> thetaRepositoryProvider;

  private final Provider<WifiRepository> wifiRepositoryProvider;

  private final Provider<UrlRepository> urlRepositoryProvider;

  private final Provider<DisconnectRepository> disconnectRepositoryProvider;

  public FirmwareDownloadFragment_MembersInjector(
      Provider<ToastRepository> toastRepositoryProvider,
      Provider<ThetaRepository> thetaRepositoryProvider,
      Provider<WifiRepository> wifiRepositoryProvider,
      Provider<UrlRepository> urlRepositoryProvider,
      Provider<DisconnectRepository> disconnectRepositoryProvider) {
    this.toastRepositoryProvider = toastRepositoryProvider;
    this.thetaRepositoryProvider = thetaRepositoryProvider;
    this.wifiRepositoryProvider = wifiRepositoryProvider;
    this.urlRepositoryProvider = urlRepositoryProvider;
    this.disconnectRepositoryProvider = disconnectRepositoryProvider;
  }

  /**
   * Static alternative to the constructor that takes the same five providers in the same order and
   * calls none of them.
   */
  public static MembersInjector<FirmwareDownloadFragment> create(
      Provider<ToastRepository> toastRepositoryProvider,
      Provider<ThetaRepository> thetaRepositoryProvider,
      Provider<WifiRepository> wifiRepositoryProvider,
      Provider<UrlRepository> urlRepositoryProvider,
      Provider<DisconnectRepository> disconnectRepositoryProvider) {
    return new FirmwareDownloadFragment_MembersInjector(toastRepositoryProvider, thetaRepositoryProvider, wifiRepositoryProvider, urlRepositoryProvider, disconnectRepositoryProvider);
  }

  @Override
  public void injectMembers(FirmwareDownloadFragment instance) {
    // Fields are set in a fixed order: toast, theta, wifi, url, disconnect. Each get() runs just
    // before its setter, so if a provider throws, the earlier fields are already assigned and the
    // later ones stay unset.
    injectToastRepository(instance, toastRepositoryProvider.get());
    injectThetaRepository(instance, thetaRepositoryProvider.get());
    injectWifiRepository(instance, wifiRepositoryProvider.get());
    injectUrlRepository(instance, urlRepositoryProvider.get());
    injectDisconnectRepository(instance, disconnectRepositoryProvider.get());
  }

  /**
   * Assigns the field directly with no check, so passing null clears it; the four setters below
   * follow the same pattern.
   */
  public static void injectToastRepository(FirmwareDownloadFragment instance,
      ToastRepository toastRepository) {
    instance.toastRepository = toastRepository;
  }

  public static void injectThetaRepository(FirmwareDownloadFragment instance,
      ThetaRepository thetaRepository) {
    instance.thetaRepository = thetaRepository;
  }

  public static void injectWifiRepository(FirmwareDownloadFragment instance,
      WifiRepository wifiRepository) {
    instance.wifiRepository = wifiRepository;
  }

  public static void injectUrlRepository(FirmwareDownloadFragment instance,
      UrlRepository urlRepository) {
    instance.urlRepository = urlRepository;
  }

  public static void injectDisconnectRepository(FirmwareDownloadFragment instance,
      DisconnectRepository disconnectRepository) {
    instance.disconnectRepository = disconnectRepository;
  }
}
