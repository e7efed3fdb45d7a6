/*
 * Wraps the actionToModifyName action id in NavDirections that carry no arguments, ready to pass
 * to a NavController's navigate call.
 */
package tech.velvivan.focusnow.setting.ui.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import tech.velvivan.focusnow.R;

public class SettingPersonalDirections {
  @NonNull
  public static NavDirections actionToModifyName() {
    return new ActionOnlyNavDirections(R.id.actionToModifyName);
  }
}
