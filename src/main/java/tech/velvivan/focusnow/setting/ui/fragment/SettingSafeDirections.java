/*
 * Builds NavDirections with no arguments for two navigation actions, actionToBindedPhone and
 * actionToPassword; each call returns a new object that holds only the action id, for
 * NavController navigation.
 */
package tech.velvivan.focusnow.setting.ui.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import tech.velvivan.focusnow.R;

public class SettingSafeDirections {
  @NonNull
  public static NavDirections actionToBindedPhone() {
    return new ActionOnlyNavDirections(R.id.actionToBindedPhone);
  }
  @NonNull
  public static NavDirections actionToPassword() {
    return new ActionOnlyNavDirections(R.id.actionToPassword);
  }
}
