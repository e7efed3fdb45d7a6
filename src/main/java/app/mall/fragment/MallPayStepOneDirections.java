/*
 * Produces the navigation action that carries five purchase arguments to the next step.
 * toMallPayStepTwo wraps the values in a MallPayStepOneToTwoAction, whose setters can change them
 * before navigation. getArguments then packs them into the Bundle that the navigation component
 * hands to the destination. The Bundle keys match the names that
 * MallPayStepTwoFragmentArgs.fromBundle reads, so the values arrive there unchanged. Equality and
 * hashing cover the five values and the action id.
 */
package app.mall.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

import tech.velvivan.focusnow.R;

public class MallPayStepOneDirections {
  /**
   * Delegates straight to the constructor, so a null confirmOrderBanner throws
   * IllegalArgumentException here too.
   */
  @NonNull
  public static MallPayStepOneToTwoAction toMallPayStepTwo(int goodsId, int skuId,
      int activityPhasedId, int entityType, @NonNull String confirmOrderBanner) {
    return new MallPayStepOneToTwoAction(goodsId, skuId, activityPhasedId, entityType, confirmOrderBanner);
  }

  /**
   * Holds its values in the untyped arguments map rather than in fields; ints are stored boxed as
   * Integer, which the getters and getArguments unbox.
   */
  public static class MallPayStepOneToTwoAction implements NavDirections {
    /**
     * This map is public and mutable. A value stored under a key with the wrong type makes getArguments() and
     * the getters throw ClassCastException.
     */
    public final HashMap arguments = new HashMap();

    public MallPayStepOneToTwoAction(int goodsId, int skuId, int activityPhasedId, int entityType,
        @NonNull String confirmOrderBanner) {
      this.arguments.put("goodsId", goodsId);
      this.arguments.put("skuId", skuId);
      this.arguments.put("activityPhasedId", activityPhasedId);
      this.arguments.put("entityType", entityType);
      // The check runs after the four ints are stored, but a throw discards the whole object, so
      // no half-filled action escapes.
      if (confirmOrderBanner == null) {
        throw new IllegalArgumentException("Argument \"confirmOrderBanner\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("confirmOrderBanner", confirmOrderBanner);
    }

    /**
     * Each setter overwrites its key and returns this, so calls chain, e.g.
     * toMallPayStepTwo(...).setSkuId(9).setEntityType(2).
     */
    @NonNull
    public MallPayStepOneToTwoAction setGoodsId(int goodsId) {
      this.arguments.put("goodsId", goodsId);
      return this;
    }

    @NonNull
    public MallPayStepOneToTwoAction setSkuId(int skuId) {
      this.arguments.put("skuId", skuId);
      return this;
    }

    @NonNull
    public MallPayStepOneToTwoAction setActivityPhasedId(int activityPhasedId) {
      this.arguments.put("activityPhasedId", activityPhasedId);
      return this;
    }

    @NonNull
    public MallPayStepOneToTwoAction setEntityType(int entityType) {
      this.arguments.put("entityType", entityType);
      return this;
    }

    @NonNull
    public MallPayStepOneToTwoAction setConfirmOrderBanner(@NonNull String confirmOrderBanner) {
      // Same null rule as the constructor; the old banner stays in place when this throws.
      if (confirmOrderBanner == null) {
        throw new IllegalArgumentException("Argument \"confirmOrderBanner\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("confirmOrderBanner", confirmOrderBanner);
      return this;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      // Copies only keys present in the map; the constructor fills all five, so normally the
      // Bundle holds four ints and one String.
      Bundle __result = new Bundle();
      if (arguments.containsKey("goodsId")) {
        int goodsId = (Integer) arguments.get("goodsId");
        __result.putInt("goodsId", goodsId);
      }
      if (arguments.containsKey("skuId")) {
        int skuId = (Integer) arguments.get("skuId");
        __result.putInt("skuId", skuId);
      }
      if (arguments.containsKey("activityPhasedId")) {
        int activityPhasedId = (Integer) arguments.get("activityPhasedId");
        __result.putInt("activityPhasedId", activityPhasedId);
      }
      if (arguments.containsKey("entityType")) {
        int entityType = (Integer) arguments.get("entityType");
        __result.putInt("entityType", entityType);
      }
      if (arguments.containsKey("confirmOrderBanner")) {
        String confirmOrderBanner = (String) arguments.get("confirmOrderBanner");
        __result.putString("confirmOrderBanner", confirmOrderBanner);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // This is a constant for every instance, so the actionId check in equals never separates two
      // objects of this class.
      return R.id.action_mallPayStepOneFragment_to_mallPayStepTwoFragment;
    }

    /**
     * The getters cast and unbox the stored value, so they rely on the constructor having put
     * every key; a removed key yields null, and unboxing it throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public int getGoodsId() {
      return (int) arguments.get("goodsId");
    }

    @SuppressWarnings("unchecked")
    public int getSkuId() {
      return (int) arguments.get("skuId");
    }

    @SuppressWarnings("unchecked")
    public int getActivityPhasedId() {
      return (int) arguments.get("activityPhasedId");
    }

    @SuppressWarnings("unchecked")
    public int getEntityType() {
      return (int) arguments.get("entityType");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getConfirmOrderBanner() {
      return (String) arguments.get("confirmOrderBanner");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      MallPayStepOneToTwoAction that = (MallPayStepOneToTwoAction) object;
      // For each key, presence on both sides is checked before its value, then the banner by
      // equals, then the action id; the first mismatch returns false.
      if (arguments.containsKey("goodsId") != that.arguments.containsKey("goodsId")) {
        return false;
      }
      if (getGoodsId() != that.getGoodsId()) {
        return false;
      }
      if (arguments.containsKey("skuId") != that.arguments.containsKey("skuId")) {
        return false;
      }
      if (getSkuId() != that.getSkuId()) {
        return false;
      }
      if (arguments.containsKey("activityPhasedId") != that.arguments.containsKey("activityPhasedId")) {
        return false;
      }
      if (getActivityPhasedId() != that.getActivityPhasedId()) {
        return false;
      }
      if (arguments.containsKey("entityType") != that.arguments.containsKey("entityType")) {
        return false;
      }
      if (getEntityType() != that.getEntityType()) {
        return false;
      }
      if (arguments.containsKey("confirmOrderBanner") != that.arguments.containsKey("confirmOrderBanner")) {
        return false;
      }
      // Null-tolerant string comparison: two null banners count as equal, and one null side counts
      // as different.
      if (getConfirmOrderBanner() != null ? !getConfirmOrderBanner().equals(that.getConfirmOrderBanner()) : that.getConfirmOrderBanner() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Folds with multiplier 31 over the same values equals compares, so equal actions hash
      // alike; int overflow just wraps. Example with goodsId 2, skuId 3, activityPhasedId 0,
      // entityType 1 and banner hash h: 1 becomes 33, 1026, 31806, 985987, then 30565597 + h,
      // which is multiplied by 31 before the action id is added.
      int result = 1;
      result = 31 * result + getGoodsId();
      result = 31 * result + getSkuId();
      result = 31 * result + getActivityPhasedId();
      result = 31 * result + getEntityType();
      result = 31 * result + (getConfirmOrderBanner() != null ? getConfirmOrderBanner().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Uses a longer label than the class name; the values come through the getters, so the same
      // missing-key rule applies.
      return "ActionMallPayStepOneFragmentToMallPayStepTwoFragment(actionId=" + getActionId() + "){"
          + "goodsId=" + getGoodsId()
          + ", skuId=" + getSkuId()
          + ", activityPhasedId=" + getActivityPhasedId()
          + ", entityType=" + getEntityType()
          + ", confirmOrderBanner=" + getConfirmOrderBanner()
          + "}";
    }
  }
}
