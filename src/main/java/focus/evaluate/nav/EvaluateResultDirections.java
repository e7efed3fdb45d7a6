/*
 * Returns argument-free NavDirections for the action from the result fragment to the train plan
 * fragment; each call builds a new object.
 */
package focus.evaluate.nav;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import tech.velvivan.focusnow.R;

public class EvaluateResultDirections {
  @NonNull
  public static NavDirections toEvaluateTrainPlan() {
    return new ActionOnlyNavDirections(R.id.action_focusEvaluateResultFragment_to_focusEvaluateTrainPlanFragment);
  }
}
