/*
 * Sets the PreferencesHelper field of a NotesFragment. Each injectMembers call pulls one helper
 * from the stored Provider and hands it to the static injectMPrefHelper, which assigns mPrefHelper
 * directly.
 */
package com.melmezo.clipboard.poptemplate.view.notes;

import com.melmezo.clipboard.poptemplate.util.PreferencesHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NotesFragment_MembersInjector implements MembersInjector<NotesFragment> {
  private final Provider<PreferencesHelper> mPrefHelperProvider;

  public NotesFragment_MembersInjector(Provider<PreferencesHelper> mPrefHelperProvider) {
    this.mPrefHelperProvider = mPrefHelperProvider;
  }

  public static MembersInjector<NotesFragment> create(
      Provider<PreferencesHelper> mPrefHelperProvider) {
    return new NotesFragment_MembersInjector(mPrefHelperProvider);
  }

  @Override
  public void injectMembers(NotesFragment instance) {
    // Calling this again replaces any helper already set on the fragment.
    injectMPrefHelper(instance, mPrefHelperProvider.get());
  }

  public static void injectMPrefHelper(NotesFragment instance,
      PreferencesHelper mPrefHelper) {
    instance.mPrefHelper = mPrefHelper;
  }
}
