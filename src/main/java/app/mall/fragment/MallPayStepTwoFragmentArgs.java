/*
 * Holds the five arguments the destination receives: four ints and the non-null confirmOrderBanner
 * string. fromBundle reads them from the Bundle produced by
 * MallPayStepOneToTwoAction.getArguments, which uses the same keys. It fills every key, so the
 * getters never meet a missing entry. createBundle reverses the process with the same defaults,
 * and the Builder edits a copy of an instance's map to make a new instance.
 */
package app.mall.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class MallPayStepTwoFragmentArgs implements NavArgs {
  /**
   * Untyped and public; it holds Integer values under the four int keys and a String under
   * confirmOrderBanner.
   */
  public final HashMap arguments = new HashMap();

  public MallPayStepTwoFragmentArgs() {
  }

  public MallPayStepTwoFragmentArgs(HashMap argumentsMap) {
    // Copies the entries of argumentsMap; the map passed in stays independent of this instance.
    this.arguments.putAll(argumentsMap);
  }

  // Keys missing from the bundle fall back to 0 or an empty banner
  @SuppressWarnings("unchecked")
  @NonNull
  public static MallPayStepTwoFragmentArgs fromBundle(@NonNull Bundle bundle) {
    MallPayStepTwoFragmentArgs __result = new MallPayStepTwoFragmentArgs();
    // Set before reading, since Bundle uses this loader to unmarshal its stored values.
    bundle.setClassLoader(MallPayStepTwoFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("goodsId")) {
      int goodsId;
      goodsId = bundle.getInt("goodsId");
      __result.arguments.put("goodsId", goodsId);
    } else {
      __result.arguments.put("goodsId", 0);
    }
    if (bundle.containsKey("skuId")) {
      int skuId;
      skuId = bundle.getInt("skuId");
      __result.arguments.put("skuId", skuId);
    } else {
      __result.arguments.put("skuId", 0);
    }
    if (bundle.containsKey("activityPhasedId")) {
      int activityPhasedId;
      activityPhasedId = bundle.getInt("activityPhasedId");
      __result.arguments.put("activityPhasedId", activityPhasedId);
    } else {
      __result.arguments.put("activityPhasedId", 0);
    }
    if (bundle.containsKey("entityType")) {
      int entityType;
      entityType = bundle.getInt("entityType");
      __result.arguments.put("entityType", entityType);
    } else {
      __result.arguments.put("entityType", 0);
    }
    // A key that is present but holds null is rejected, unlike an absent key, which gets the
    // default; so a null banner never enters the map from here.
    if (bundle.containsKey("confirmOrderBanner")) {
      String confirmOrderBanner;
      confirmOrderBanner = bundle.getString("confirmOrderBanner");
      if (confirmOrderBanner == null) {
        throw new IllegalArgumentException("Argument \"confirmOrderBanner\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("confirmOrderBanner", confirmOrderBanner);
    } else {
      __result.arguments.put("confirmOrderBanner", "");
    }
    return __result;
  }

  /**
   * Each getter casts and unboxes the map value. After fromBundle every key is set, but the empty
   * constructor leaves the map bare, and unboxing a missing value throws NullPointerException.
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

  /**
   * Returns whatever String was stored; fromBundle and the Builder setter block null, while the
   * map constructor passes any value through.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public String getConfirmOrderBanner() {
    return (String) arguments.get("confirmOrderBanner");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle createBundle() {
    // Each key absent from the map is written with the same default fromBundle uses, so the bundle
    // always carries all five keys and fromBundle on it reads back the same values.
    Bundle __result = new Bundle();
    if (arguments.containsKey("goodsId")) {
      int goodsId = (int) arguments.get("goodsId");
      __result.putInt("goodsId", goodsId);
    } else {
      __result.putInt("goodsId", 0);
    }
    if (arguments.containsKey("skuId")) {
      int skuId = (int) arguments.get("skuId");
      __result.putInt("skuId", skuId);
    } else {
      __result.putInt("skuId", 0);
    }
    if (arguments.containsKey("activityPhasedId")) {
      int activityPhasedId = (int) arguments.get("activityPhasedId");
      __result.putInt("activityPhasedId", activityPhasedId);
    } else {
      __result.putInt("activityPhasedId", 0);
    }
    if (arguments.containsKey("entityType")) {
      int entityType = (int) arguments.get("entityType");
      __result.putInt("entityType", entityType);
    } else {
      __result.putInt("entityType", 0);
    }
    if (arguments.containsKey("confirmOrderBanner")) {
      String confirmOrderBanner = (String) arguments.get("confirmOrderBanner");
      __result.putString("confirmOrderBanner", confirmOrderBanner);
    } else {
      __result.putString("confirmOrderBanner", "");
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
    MallPayStepTwoFragmentArgs that = (MallPayStepTwoFragmentArgs) object;
    // For each key, presence is compared before value, then the banner by equals, with two nulls
    // counting as equal; unlike the action class, no action id takes part in equality.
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
    if (getConfirmOrderBanner() != null ? !getConfirmOrderBanner().equals(that.getConfirmOrderBanner()) : that.getConfirmOrderBanner() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Example: goodsId 2, skuId 3, activityPhasedId 0 and entityType 1 fold to 985987, and banner
    // hash h then gives 985987 * 31 + h = 30565597 + h; arithmetic wraps on overflow.
    int result = 1;
    result = 31 * result + getGoodsId();
    result = 31 * result + getSkuId();
    result = 31 * result + getActivityPhasedId();
    result = 31 * result + getEntityType();
    result = 31 * result + (getConfirmOrderBanner() != null ? getConfirmOrderBanner().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Prints through the getters, so every key must be present.
    return "MallPayStepTwoFragmentArgs{"
        + "goodsId=" + getGoodsId()
        + ", skuId=" + getSkuId()
        + ", activityPhasedId=" + getActivityPhasedId()
        + ", entityType=" + getEntityType()
        + ", confirmOrderBanner=" + getConfirmOrderBanner()
        + "}";
  }

  public static class Builder {
    public final HashMap arguments = new HashMap();

    /**
     * Copies original's entries; build copies again, so later setter calls on the builder leave
     * instances built earlier unchanged.
     */
    public Builder(MallPayStepTwoFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    /**
     * No validation happens here: keys never set stay absent in the built instance, and
     * createBundle later writes defaults for them.
     */
    @NonNull
    public MallPayStepTwoFragmentArgs build() {
      MallPayStepTwoFragmentArgs result = new MallPayStepTwoFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setGoodsId(int goodsId) {
      this.arguments.put("goodsId", goodsId);
      return this;
    }

    @NonNull
    public Builder setSkuId(int skuId) {
      this.arguments.put("skuId", skuId);
      return this;
    }

    @NonNull
    public Builder setActivityPhasedId(int activityPhasedId) {
      this.arguments.put("activityPhasedId", activityPhasedId);
      return this;
    }

    @NonNull
    public Builder setEntityType(int entityType) {
      this.arguments.put("entityType", entityType);
      return this;
    }

    @NonNull
    public Builder setConfirmOrderBanner(@NonNull String confirmOrderBanner) {
      // Null is rejected before the put, so the previous banner survives a failed call.
      if (confirmOrderBanner == null) {
        throw new IllegalArgumentException("Argument \"confirmOrderBanner\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("confirmOrderBanner", confirmOrderBanner);
      return this;
    }

    /**
     * Builder getters read the builder's own map and unbox, so they need the key to have been set
     * or copied from an instance.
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
  }
}
