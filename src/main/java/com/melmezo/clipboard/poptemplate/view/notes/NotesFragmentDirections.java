/*
 * Describes the navigation from the notes screen to the add-note screen. The static factory
 * returns an action whose id is a resource constant and whose argument bundle is always empty, so
 * equality, hashing and the text form depend only on that id.
 */
package com.melmezo.clipboard.poptemplate.view.notes;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.melmezo.clipboard.poptemplate.R;

public class NotesFragmentDirections {
  @NonNull
  public static ActionNotesFragmentToNotesAddFragment actionNotesFragmentToNotesAddFragment() {
    return new ActionNotesFragmentToNotesAddFragment();
  }

  public static class ActionNotesFragmentToNotesAddFragment implements NavDirections {
    @Override
    public int getActionId() {
      return R.id.action_notesFragment_to_notesAddFragment;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
      // A new empty Bundle is built on each call, because this action carries no arguments.
      Bundle __result = new Bundle();
      return __result;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionNotesFragmentToNotesAddFragment that = (ActionNotesFragmentToNotesAddFragment) object;
      // Two actions of this class are equal exactly when their ids match, which here always holds
      // since the id is fixed.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int __result = 1;
      // Starting from 1, the hash works out to 31 plus the action id, so an id of 5 gives 36.
      __result = 31 * __result + getActionId();
      return __result;
    }

    @Override
    public String toString() {
      return "ActionNotesFragmentToNotesAddFragment(actionId=" + getActionId() + "){"
          + "}";
    }
  }
}
