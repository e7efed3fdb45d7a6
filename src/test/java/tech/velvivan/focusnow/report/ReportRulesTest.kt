package tech.velvivan.focusnow.report

import app.train.chain.DurationProportion
import app.train.chain.countAttentionLevels
import app.train.chain.divisionIndex
import app.train.chain.formatDuration
import app.train.chain.parseDuration
import app.train.chain.resultToScore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.resetApp

/** The rules the report screens draw with: attention levels as durations, and stars from a report's labels. */
@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    @After
    fun tearDown() = resetApp()

    @Test
    fun attentionLevelsCountASecondASampleWithEachLevelsUpperBoundInIt() {
        // 65 is still medium and 35 still low; seventy high samples read as 1min10s
        val samples = List(70) { 80f } + listOf(65f, 35.5f, 35f, 3f)
        assertEquals(DurationProportion("1min10s", "2s", "2s"), countAttentionLevels(samples))
        // meditation splits only above 25 or not
        assertEquals(DurationProportion("1s", "0min", "1s"), countAttentionLevels(listOf(26f, 25f), fix = true))
    }

    @Test
    fun durationsReadBackFromTheirText() {
        assertEquals("2min", formatDuration(120))
        assertEquals("0min", formatDuration(0))
        assertEquals(70, "".parseDuration(formatDuration(70)))
        assertEquals(45, "".parseDuration("45s"))
    }

    @Test
    fun reportLabelsAndDivisionsGiveStars() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(listOf(5, 4, 3, 2, 1, 0), listOf("Excellent", "Good", "Medium", "Fair", "Poor", null).map { app.resultToScore(it) })
        assertEquals(listOf(0, 5, 0), listOf("Bronze", "Master", "Unknown").map { app.divisionIndex(it) })
    }
}
