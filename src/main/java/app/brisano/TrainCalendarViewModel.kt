package app.brisano

import androidx.lifecycle.ViewModel
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.train.model.CalenderData

class TrainCalendarViewModel constructor(
    private val trainPlanRepository: TrainPlanRepository
) : ViewModel() {

    private val cachedDay21 by lazy { (1..21).map { CalenderData(it, false) } }

    private val cachedDay21Second by lazy { (1..21).map { CalenderData(it, false) } }

    // Alternates between the two cached 21-day lists on each call
    private var useFirstCycle = true

    fun takeCycleDays(): List<CalenderData> =
        (if (useFirstCycle) cachedDay21 else cachedDay21Second)
            .also {
                // Flips first, so the next call gets the other list; finish flags are reset only
                // on the list returned now.
                useFirstCycle = !useFirstCycle
                it.forEach { day ->
                    day.isFinish = false
                }
            }

    fun isVersionSupported(): Boolean {
        // "3.2.5" becomes 325; a missing plan or version gives 0, which is unsupported.
        val majorVersion = trainPlanRepository
            .trainPlan?.appVersion?.replace(".", "")?.toInt() ?: 0
        val isVersionSupported = majorVersion >= 325
        return isVersionSupported
    }

}
