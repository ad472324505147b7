/*
 * Supplies a LocationLiveData to Dagger by calling AppModule.provideLocationLiveData with a
 * LocationRepository taken from its provider. get() resolves the repository and passes it through
 * the static provide method, which rejects a null result.
 */
package com.galvitro.di.module;

import com.galvitro.common.live.LocationLiveData;
import com.galvitro.di.repository.LocationRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideLocationLiveDataFactory implements Factory<LocationLiveData> {
  private final AppModule module;

  private final Provider<LocationRepository> locationRepositoryProvider;

  public AppModule_ProvideLocationLiveDataFactory(AppModule module,
      Provider<LocationRepository> locationRepositoryProvider) {
    this.module = module;
    this.locationRepositoryProvider = locationRepositoryProvider;
  }

  @Override
  public LocationLiveData get() {
    // The repository is fetched at each get(), not at construction, so the provider's scope
    // decides whether repository instances are shared.
    return provideLocationLiveData(module, locationRepositoryProvider.get());
  }

  public static AppModule_ProvideLocationLiveDataFactory create(AppModule module,
      Provider<LocationRepository> locationRepositoryProvider) {
    return new AppModule_ProvideLocationLiveDataFactory(module, locationRepositoryProvider);
  }

  public static LocationLiveData provideLocationLiveData(AppModule instance,
      LocationRepository locationRepository) {
    // checkNotNullFromProvides throws if the module method returns null, so callers never receive
    // a null LocationLiveData.
    return Preconditions.checkNotNullFromProvides(instance.provideLocationLiveData(locationRepository));
  }
}
