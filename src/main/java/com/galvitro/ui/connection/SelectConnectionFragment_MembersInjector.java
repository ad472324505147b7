/*
 * Fills six dependency fields of a SelectConnectionFragment from Dagger providers. The providers
 * are held from construction. injectMembers pulls one value from each provider in a fixed order
 * and hands it to a static setter that writes the matching field directly. The static setters can
 * also be called on their own to set a single field without touching the others.
 */
package com.galvitro.ui.connection;

import android.net.wifi.WifiManager;

import com.galvitro.di.repository.BleRepository;
import com.galvitro.di.repository.ProgressRepository;
import com.galvitro.di.repository.SharedRepository;
import com.galvitro.di.repository.ToastRepository;
import com.galvitro.di.repository.UrlRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SelectConnectionFragment_MembersInjector implements MembersInjector<SelectConnectionFragment> {
  /**
   * Each provider is consulted only inside injectMembers, so a value is resolved at each
   * injection, not once per injector.
   */
  private final Provider<WifiManager> wifiManagerProvider;

  private final Provider<SharedRepository> sharedRepositoryProvider;

  private final Provider<ProgressRepository> progressRepositoryProvider;

  private final Provider<BleRepository> bleRepositoryProvider;

  private final Provider<ToastRepository> toastRepositoryProvider;

  private final Provider<UrlRepository> urlRepositoryProvider;

  public SelectConnectionFragment_MembersInjector(Provider<WifiManager> wifiManagerProvider,
      Provider<SharedRepository> sharedRepositoryProvider,
      Provider<ProgressRepository> progressRepositoryProvider,
      Provider<BleRepository> bleRepositoryProvider,
      Provider<ToastRepository> toastRepositoryProvider,
      Provider<UrlRepository> urlRepositoryProvider) {
    this.wifiManagerProvider = wifiManagerProvider;
    this.sharedRepositoryProvider = sharedRepositoryProvider;
    this.progressRepositoryProvider = progressRepositoryProvider;
    this.bleRepositoryProvider = bleRepositoryProvider;
    this.toastRepositoryProvider = toastRepositoryProvider;
    this.urlRepositoryProvider = urlRepositoryProvider;
  }

  /**
   * Does the same as the constructor, but callers receive the result typed as the MembersInjector
   * interface.
   */
  public static MembersInjector<SelectConnectionFragment> create(
      Provider<WifiManager> wifiManagerProvider, Provider<SharedRepository> sharedRepositoryProvider,
      Provider<ProgressRepository> progressRepositoryProvider,
      Provider<BleRepository> bleRepositoryProvider,
      Provider<ToastRepository> toastRepositoryProvider,
      Provider<UrlRepository> urlRepositoryProvider) {
    return new SelectConnectionFragment_MembersInjector(wifiManagerProvider, sharedRepositoryProvider, progressRepositoryProvider, bleRepositoryProvider, toastRepositoryProvider, urlRepositoryProvider);
  }

  @Override
  public void injectMembers(SelectConnectionFragment instance) {
    // Fields are set in this order: WiFi manager, then the shared, progress, BLE, toast and URL
    // repositories. If a provider throws partway, the fields before it stay set and the later ones
    // keep their previous values.
    injectWifiManager(instance, wifiManagerProvider.get());
    injectSharedRepository(instance, sharedRepositoryProvider.get());
    injectProgressRepository(instance, progressRepositoryProvider.get());
    injectBleRepository(instance, bleRepositoryProvider.get());
    injectToastRepository(instance, toastRepositoryProvider.get());
    injectUrlRepository(instance, urlRepositoryProvider.get());
  }

  /**
   * Assigns the field directly instead of going through a setter, so the fragment's field must be
   * accessible from this class in the same package.
   */
  public static void injectWifiManager(SelectConnectionFragment instance, WifiManager wifiManager) {
    instance.wifiManager = wifiManager;
  }

  public static void injectSharedRepository(SelectConnectionFragment instance,
      SharedRepository sharedRepository) {
    instance.sharedRepository = sharedRepository;
  }

  public static void injectProgressRepository(SelectConnectionFragment instance,
      ProgressRepository progressRepository) {
    instance.progressRepository = progressRepository;
  }

  public static void injectBleRepository(SelectConnectionFragment instance,
      BleRepository bleRepository) {
    instance.bleRepository = bleRepository;
  }

  public static void injectToastRepository(SelectConnectionFragment instance,
      ToastRepository toastRepository) {
    instance.toastRepository = toastRepository;
  }

  public static void injectUrlRepository(SelectConnectionFragment instance,
      UrlRepository urlRepository) {
    // None of the setters checks for null, so a null from a provider is stored as is.
    instance.urlRepository = urlRepository;
  }
}
