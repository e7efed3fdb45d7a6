package tech.velvivan.focusnow.setting.ui.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import tech.velvivan.focusnow.R;

public class SettingMainDirections {
  @NonNull
  public static NavDirections toSafeSetting() {
    return new ActionOnlyNavDirections(R.id.toSafeSetting);
  }
  @NonNull
  public static NavDirections toSettingBindSocial() {
    return new ActionOnlyNavDirections(R.id.toSettingBindSocial);
  }
  @NonNull
  public static NavDirections toSettingCommonQuestion() {
    return new ActionOnlyNavDirections(R.id.toSettingCommonQuestion);
  }
  @NonNull
  public static NavDirections toSettingFeedback() {
    return new ActionOnlyNavDirections(R.id.toSettingFeedback);
  }
  @NonNull
  public static NavDirections toSettingAbout() {
    return new ActionOnlyNavDirections(R.id.toSettingAbout);
  }
}
