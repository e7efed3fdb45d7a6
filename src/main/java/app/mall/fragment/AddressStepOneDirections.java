/*
 * Builds argument-free NavDirections for the action_AddressStepOneToTwo action; each call returns
 * a new ActionOnlyNavDirections object.
 */
package app.mall.fragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import tech.velvivan.focusnow.R;

public class AddressStepOneDirections {
  @NonNull
  public static NavDirections toAddressStepTwo() {
    return new ActionOnlyNavDirections(R.id.action_AddressStepOneToTwo);
  }
}
