package app.mall.fragment;

import c.b.j0;
import c.v.a;
import c.v.a0;

import tech.velvivan.focusnow.R;

public class AddressStepOneDirections {
  @j0
  public static a0 toAddressStepTwo() {
    return new a(R.id.action_AddressStepOneToTwo);
  }
}
