/*
 * Hands out a 21-day calendar list and checks the train plan's app version against a minimum of
 * 3.2.5. takeCycleDays swaps between two cached lists on every call and clears each day's finish
 * flag in the list it returns. Because the lists swap, a list returned by one call is not reset by
 * the next call.
 */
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

    /**
     * First call returns cachedDay21 and second returns cachedDay21Second, both with flags
     * cleared, and the third returns cachedDay21 again.
     */
    fun takeCycleDays(): List<CalenderData> =
        (if (useFirstCycle) cachedDay21 else cachedDay21Second)
            .also {
                useFirstCycle = !useFirstCycle
                it.forEach { day ->
                    day.isFinish = false
                }
            }

    fun isVersionSupported(): Boolean {
        // Compared part by part with 3.2.5; a missing plan or version is unsupported.
        val appVersion = trainPlanRepository
            .trainPlan?.appVersion ?: return false
        // Each part keeps only its leading digits, and a part without them counts as 0, so
        // "3.10-beta" becomes [3, 10].
        val parts = appVersion.split(".").map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val minimum = listOf(3, 2, 5)
        for (i in 0 until maxOf(parts.size, minimum.size)) {
            val current = parts.getOrElse(i) { 0 }
            val required = minimum.getOrElse(i) { 0 }
            // The first part that differs decides: "3.2" pads to [3, 2, 0] and fails against 5,
            // while "3.2.5" matches every part and reaches true below.
            if (current != required) return current > required
        }
        return true
    }

}
