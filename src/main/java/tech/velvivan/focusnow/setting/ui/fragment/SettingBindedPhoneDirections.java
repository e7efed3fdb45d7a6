package tech.velvivan.focusnow.setting.ui.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import tech.velvivan.focusnow.R;

public class SettingBindedPhoneDirections {
  @NonNull
  public static NavDirections actionToModifyPhone() {
    return new ActionOnlyNavDirections(R.id.actionToModifyPhone);
  }
}
