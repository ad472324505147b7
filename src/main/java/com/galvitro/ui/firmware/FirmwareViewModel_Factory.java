/*
 * Builds FirmwareViewModel instances from five dependencies. An instance holds one Provider per
 * constructor argument. get() resolves all five and passes them to newInstance, which calls the
 * constructor. create wraps providers into a factory, while newInstance lets a caller supply ready
 * values and skip the providers entirely.
 */
package com.galvitro.ui.firmware;

import com.galvitro.common.live.ConnectivityLiveData;
import com.galvitro.di.repository.FirebaseRepository;
import com.galvitro.di.repository.FirmwareRepository;
import com.galvitro.di.repository.NetworkRepository;
import com.galvitro.di.repository.WifiRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirmwareViewModel_Factory implements Factory<FirmwareViewModel> {
  /**
   * Each provider is queried on every get(), so one factory can produce many view models; whether
   * those share dependencies depends on what the providers return.
   */
  private final Provider<ConnectivityLiveData> connectivityLiveDataProvider;

  private final Provider<FirmwareRepository> firmwareRepositoryProvider;

  private final Provider<WifiRepository> wifiRepositoryProvider;

  private final Provider<NetworkRepository> networkRepositoryProvider;

  private final Provider<FirebaseRepository> firebaseRepositoryProvider;

  public FirmwareViewModel_Factory(Provider<ConnectivityLiveData> connectivityLiveDataProvider,
      Provider<FirmwareRepository> firmwareRepositoryProvider,
      Provider<WifiRepository> wifiRepositoryProvider,
      Provider<NetworkRepository> networkRepositoryProvider,
      Provider<FirebaseRepository> firebaseRepositoryProvider) {
    this.connectivityLiveDataProvider = connectivityLiveDataProvider;
    this.firmwareRepositoryProvider = firmwareRepositoryProvider;
    this.wifiRepositoryProvider = wifiRepositoryProvider;
    this.networkRepositoryProvider = networkRepositoryProvider;
    this.firebaseRepositoryProvider = firebaseRepositoryProvider;
  }

  @Override
  public FirmwareViewModel get() {
    // Arguments are resolved left to right to match the constructor's parameter order. Nothing is
    // cached here, so each call builds a new FirmwareViewModel.
    return newInstance(connectivityLiveDataProvider.get(), firmwareRepositoryProvider.get(), wifiRepositoryProvider.get(), networkRepositoryProvider.get(), firebaseRepositoryProvider.get());
  }

  /**
   * Only stores the providers; none is called until get().
   */
  public static FirmwareViewModel_Factory create(
      Provider<ConnectivityLiveData> connectivityLiveDataProvider,
      Provider<FirmwareRepository> firmwareRepositoryProvider,
      Provider<WifiRepository> wifiRepositoryProvider,
      Provider<NetworkRepository> networkRepositoryProvider,
      Provider<FirebaseRepository> firebaseRepositoryProvider) {
    return new FirmwareViewModel_Factory(connectivityLiveDataProvider, firmwareRepositoryProvider, wifiRepositoryProvider, networkRepositoryProvider, firebaseRepositoryProvider);
  }

  /**
   * Bypasses the providers; the values go straight to the constructor unchecked, so a null reaches
   * FirmwareViewModel unchanged.
   */
  public static FirmwareViewModel newInstance(ConnectivityLiveData connectivityLiveData,
      FirmwareRepository firmwareRepository, WifiRepository wifiRepository,
      NetworkRepository networkRepository, FirebaseRepository firebaseRepository) {
    return new FirmwareViewModel(connectivityLiveData, firmwareRepository, wifiRepository, networkRepository, firebaseRepository);
  }
}
