package focus.evaluate.nav;

import c.b.j0;
import c.v.a;
import c.v.a0;

import tech.velvivan.focusnow.R;

/**
 * Each call returns a new action that holds only the destination id and no arguments.
 */
public class EvaluateResultDirections {
  @j0
  public static a0 toEvaluateTrainPlan() {
    return new a(R.id.action_focusEvaluateResultFragment_to_focusEvaluateTrainPlanFragment);
  }
}
