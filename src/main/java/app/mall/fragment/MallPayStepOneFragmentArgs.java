/*
 * Holds the two integer arguments the destination reads, goodsId and activityPhasedId, in an
 * untyped map. fromBundle fills both keys from a navigation Bundle, and createBundle writes both
 * back with the same defaults. The Builder copies an instance's map so that single values can be
 * changed and a new instance built.
 */
package app.mall.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class MallPayStepOneFragmentArgs implements NavArgs {
  /**
   * Public and mutable; values are boxed Integers keyed by argument name, and the getters unbox
   * them.
   */
  public final HashMap arguments = new HashMap();

  public MallPayStepOneFragmentArgs() {
  }

  public MallPayStepOneFragmentArgs(HashMap argumentsMap) {
    // putAll copies the entries, so later changes to argumentsMap do not reach this instance.
    this.arguments.putAll(argumentsMap);
  }

  // Keys missing from the bundle fall back to 0
  @SuppressWarnings("unchecked")
  @NonNull
  public static MallPayStepOneFragmentArgs fromBundle(@NonNull Bundle bundle) {
    MallPayStepOneFragmentArgs __result = new MallPayStepOneFragmentArgs();
    // Bundle uses this loader when it unmarshals stored values, so it is set before any read.
    bundle.setClassLoader(MallPayStepOneFragmentArgs.class.getClassLoader());
    // Only these two keys are read; any other entries in the bundle are ignored.
    if (bundle.containsKey("goodsId")) {
      int goodsId;
      goodsId = bundle.getInt("goodsId");
      __result.arguments.put("goodsId", goodsId);
    } else {
      __result.arguments.put("goodsId", 0);
    }
    if (bundle.containsKey("activityPhasedId")) {
      int activityPhasedId;
      activityPhasedId = bundle.getInt("activityPhasedId");
      __result.arguments.put("activityPhasedId", activityPhasedId);
    } else {
      __result.arguments.put("activityPhasedId", 0);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getGoodsId() {
    return (int) arguments.get("goodsId");
  }

  @SuppressWarnings("unchecked")
  public int getActivityPhasedId() {
    return (int) arguments.get("activityPhasedId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle createBundle() {
    Bundle __result = new Bundle();
    // Absent keys are written as 0, matching fromBundle, so a fromBundle result passed through
    // createBundle gives a bundle with both keys.
    if (arguments.containsKey("goodsId")) {
      int goodsId = (int) arguments.get("goodsId");
      __result.putInt("goodsId", goodsId);
    } else {
      __result.putInt("goodsId", 0);
    }
    if (arguments.containsKey("activityPhasedId")) {
      int activityPhasedId = (int) arguments.get("activityPhasedId");
      __result.putInt("activityPhasedId", activityPhasedId);
    } else {
      __result.putInt("activityPhasedId", 0);
    }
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
    MallPayStepOneFragmentArgs that = (MallPayStepOneFragmentArgs) object;
    // Compares presence and then value for each key; an instance from the empty constructor has no
    // keys, so its getters unbox null and throw NullPointerException.
    if (arguments.containsKey("goodsId") != that.arguments.containsKey("goodsId")) {
      return false;
    }
    if (getGoodsId() != that.getGoodsId()) {
      return false;
    }
    if (arguments.containsKey("activityPhasedId") != that.arguments.containsKey("activityPhasedId")) {
      return false;
    }
    if (getActivityPhasedId() != that.getActivityPhasedId()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Example: goodsId 5 and activityPhasedId 7 give (31 + 5) * 31 + 7 = 1123.
    int result = 1;
    result = 31 * result + getGoodsId();
    result = 31 * result + getActivityPhasedId();
    return result;
  }

  @Override
  public String toString() {
    return "MallPayStepOneFragmentArgs{"
        + "goodsId=" + getGoodsId()
        + ", activityPhasedId=" + getActivityPhasedId()
        + "}";
  }

  public static class Builder {
    public final HashMap arguments = new HashMap();

    /**
     * Starts from a copy of original's entries; build copies again, so the builder can keep
     * changing values without touching instances already built.
     */
    public Builder(MallPayStepOneFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @NonNull
    public MallPayStepOneFragmentArgs build() {
      MallPayStepOneFragmentArgs result = new MallPayStepOneFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setGoodsId(int goodsId) {
      this.arguments.put("goodsId", goodsId);
      return this;
    }

    @NonNull
    public Builder setActivityPhasedId(int activityPhasedId) {
      this.arguments.put("activityPhasedId", activityPhasedId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public int getGoodsId() {
      return (int) arguments.get("goodsId");
    }

    @SuppressWarnings("unchecked")
    public int getActivityPhasedId() {
      return (int) arguments.get("activityPhasedId");
    }
  }
}
