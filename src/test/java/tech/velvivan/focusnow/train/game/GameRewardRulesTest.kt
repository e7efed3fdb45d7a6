/*
 * Checks the reward rule on EEG recordings: calculateReward with a stage from rewardTable and a
 * count of 1, and averageAttentionValue. It uses built one-minute recordings at a fixed attention,
 * plus an empty recording. Even zero or absent attention still pays 1.
 */
package tech.velvivan.focusnow.train.game

import app.train.sound.rewardTable
import org.junit.Assert.assertEquals
import org.junit.Test
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.domain.model.course.averageAttentionValue
import tech.velvivan.focusnow.domain.model.course.calculateReward

class GameRewardRulesTest {
    /** A minute of EEG at one attention a second. */
    private fun minuteAt(attention: Double) = EEGData(0L, 60_000L, arrayListOf(), arrayListOf(),
        ArrayList(List(60) { attention }), ArrayList(List(60) { it * 1000L + 1000L }))

    @Test
    fun digGoldAndTreePayTheirStagesRewardScaledByAttentionUpTo80() {
        // At attention 80 the first stage pays 11, the same full reward the dig-gold game test
        // expects from stage 1.
        assertEquals(11, minuteAt(80.0).calculateReward(rewardTable[0], 1))
        assertEquals(77, minuteAt(95.0).calculateReward(rewardTable[6], 1))
        assertEquals(17, minuteAt(40.0).calculateReward(rewardTable[2], 1))
        assertEquals(1, minuteAt(0.0).calculateReward(rewardTable[2], 1))
    }

    @Test
    fun aSessionWithoutAttentionPaysTheLeastAndAveragesZero() {
        // No samples and zero length: the reward still comes out at 1, not 0.
        val empty = EEGData(0L, 0L, arrayListOf(), arrayListOf(), arrayListOf(), arrayListOf())
        assertEquals(1, empty.calculateReward(rewardTable[0], 1))
        assertEquals(0.0, minuteAt(0.0).averageAttentionValue(), 0.0)
    }
}
