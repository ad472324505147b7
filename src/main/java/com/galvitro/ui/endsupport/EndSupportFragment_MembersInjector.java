/*
 * Fills the urlRepository field of an EndSupportFragment from a Provider, following Dagger's
 * MembersInjector contract.
 */
package com.galvitro.ui.endsupport;

import com.galvitro.di.repository.UrlRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EndSupportFragment_MembersInjector implements MembersInjector<EndSupportFragment> {
  private final Provider<UrlRepository> urlRepositoryProvider;

  public EndSupportFragment_MembersInjector(Provider<UrlRepository> urlRepositoryProvider) {
    this.urlRepositoryProvider = urlRepositoryProvider;
  }

  /**
   * The provider is only stored here, so no UrlRepository is obtained until injectMembers runs.
   */
  public static MembersInjector<EndSupportFragment> create(
      Provider<UrlRepository> urlRepositoryProvider) {
    return new EndSupportFragment_MembersInjector(urlRepositoryProvider);
  }

  @Override
  public void injectMembers(EndSupportFragment instance) {
    injectUrlRepository(instance, urlRepositoryProvider.get());
  }

  public static void injectUrlRepository(EndSupportFragment instance,
      UrlRepository urlRepository) {
    // Writes the field directly with no check, so the fragment's field must be visible in this
    // package, and a null argument is stored as is.
    instance.urlRepository = urlRepository;
  }
}
