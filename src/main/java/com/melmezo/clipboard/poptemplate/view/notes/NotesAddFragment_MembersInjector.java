/*
 * Supplies a NotesAddFragment with its PreferencesHelper. The injector keeps a Provider, and each
 * injectMembers call asks it for a helper and writes that helper into the fragment's mPrefHelper
 * field through the static setter, which callers may also use directly.
 */
package com.melmezo.clipboard.poptemplate.view.notes;

import com.melmezo.clipboard.poptemplate.util.PreferencesHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NotesAddFragment_MembersInjector implements MembersInjector<NotesAddFragment> {
  /**
   * This provider is asked once per injectMembers call, so whether fragments share one helper
   * depends on what the provider returns.
   */
  private final Provider<PreferencesHelper> mPrefHelperProvider;

  public NotesAddFragment_MembersInjector(Provider<PreferencesHelper> mPrefHelperProvider) {
    this.mPrefHelperProvider = mPrefHelperProvider;
  }

  public static MembersInjector<NotesAddFragment> create(
      Provider<PreferencesHelper> mPrefHelperProvider) {
    return new NotesAddFragment_MembersInjector(mPrefHelperProvider);
  }

  @Override
  public void injectMembers(NotesAddFragment instance) {
    injectMPrefHelper(instance, mPrefHelperProvider.get());
  }

  public static void injectMPrefHelper(NotesAddFragment instance,
      PreferencesHelper mPrefHelper) {
    instance.mPrefHelper = mPrefHelper;
  }
}
