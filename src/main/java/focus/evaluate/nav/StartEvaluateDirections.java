/*
 * Returns argument-free NavDirections for the action from the start fragment to the lean duration
 * fragment; each call builds a new object.
 */
package focus.evaluate.nav;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import tech.velvivan.focusnow.R;

public class StartEvaluateDirections {
  @NonNull
  public static NavDirections toEvaluateLeanDuration() {
    return new ActionOnlyNavDirections(R.id.action_focusStartEvaluateFragment_to_focusEvaluateLeanDurationFragment);
  }
}
