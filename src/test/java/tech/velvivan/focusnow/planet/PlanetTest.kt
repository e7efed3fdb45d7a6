/*
 * Tests the planet map a new user reaches after training: the first-visit path, charging energy
 * from training records, and unlocking elements. The lottery of lands, the achievement and
 * encyclopedia pages and the guide are also covered. Training, entering the planet and unlocking
 * go through shared helpers, and results are read from the energy label, dialog texts and toasts.
 * One helper uses reflection into the view model and Lottie to count animation update listeners
 * after repeated map rebuilds.
 */
package tech.velvivan.focusnow.planet

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.planet.mainland.PlanetMainlandsViewModel
import app.planet.mainland.setPreloaded
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.utils.BaseLottieAnimator
import app.train.chain.getUserPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.planet.activity.AchievementActivity
import tech.velvivan.focusnow.planet.activity.FocusEncyclopediaActivity
import tech.velvivan.focusnow.planet.activity.FocusEncyclopediaDetailActivity
import tech.velvivan.focusnow.planet.activity.FocusPlanetRaidersActivity
import tech.velvivan.focusnow.planet.activity.PlanetMainlandsActivity
import testsupport.StandInServer
import testsupport.enterPlanet
import testsupport.openNext
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.texts
import testsupport.train
import testsupport.unlock
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class PlanetTest {
    private val server = StandInServer.server

    @Before
    fun signedIn() {
        signInNewUser()
    }

    @After
    fun tearDown() {
        // as a new process would: the planet's resources were loaded in this one
        setPreloaded(false)
        resetApp()
    }

    /**
     * Returns the whole label text, so assertions compare the full "Energy x / y" string.
     */
    private fun PlanetMainlandsActivity.energy() = findViewById<TextView>(R.id.tv_energy).text.toString()

    private fun PlanetMainlandsActivity.animatedElementListeners(): List<Int> {
        // The view model is read through the private field that backs the lazily delegated
        // viewModel property, and the delegate's value is taken.
        val viewModel = (javaClass.getDeclaredField("viewModel\$delegate").apply { isAccessible = true }.get(this) as Lazy<*>).value as PlanetMainlandsViewModel
        // Only elements with an action get a drawable; loadAnimation may return null for some, and
        // those are dropped. The result holds one listener count per drawable that loaded.
        return viewModel.elements.filter { it.action != null }.mapNotNull { viewModel.loadAnimation(it.cacheKey, it.action!!.data) }.map { drawable ->
            val animator = LottieDrawable::class.java.getDeclaredField("animator").apply { isAccessible = true }.get(drawable)
            (BaseLottieAnimator::class.java.getDeclaredField("updateListeners").apply { isAccessible = true }.get(animator) as Set<*>).size
        }
    }

    /**
     * Collects the text of every dialog shown in the test, so earlier dialogs still count after
     * later ones appear.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().flatMap { it.window!!.decorView.texts() }

    @Test
    fun theFirstVisitGoesThroughTheLetterIntroAndOnboardingLaterOnesStraightToCharging() {
        enterPlanet(firstVisit = true)
        // The first visit must leave planet_has_entered set in the user prefs; the second entry
        // then takes the later-visit path.
        assertTrue(getUserPrefs().getBoolean("planet_has_entered", false))
        enterPlanet(firstVisit = false)
    }

    @Test
    fun trainingChargesEnergyOnceAtEachEntry() {
        train(10, 60.0, 80.0)
        // Ten minutes at 60 and 80 are expected to give 70 energy at this first entry.
        assertEquals("Energy 70 / 100", enterPlanet().energy())
        // saved yesterday, while its upload failed
        train(5, 40.0, daysAgo = 1)
        // The second entry shows 90, so the earlier record is not charged again; only the
        // yesterday record adds its 20.
        assertEquals("Energy 90 / 100", enterPlanet(firstVisit = false).energy())
    }

    @Test
    fun anUnlockSpendsTheEnergyAndShowsTheElement() {
        train(20, 60.0, 80.0)
        val map = enterPlanet()
        map.unlock()
        // The dialogs must show both the unlock headline and the element's name.
        assertTrue(dialogTexts().containsAll(listOf("Unlocked: Palm tree", "Palm tree")))
        assertEquals("Energy 40 / 100", map.energy())
    }

    @Test
    fun tooLittleEnergyIsRefused() {
        train(10, 90.0)
        val map = enterPlanet()
        map.unlock()
        // The refusal toast comes from the app's string resource, and the energy label stays at 90
        // after it.
        assertEquals(map.getString(R.string.planet2_energy_not_enough), ShadowToast.getTextOfLatestToast())
        assertEquals("Energy 90 / 100", map.energy())
    }

    @Test
    fun theFirstElementOfTheNextLandOpensItAndTheServerRefusesWhatItCannotPay() {
        // Oceania's three elements at 100 each, Asia's first at 120, and 110 left over
        train(53, 100.0)
        val map = enterPlanet()
        repeat(4) { map.unlock() }
        // Four unlocks produce the land dialog for Asia, along with the element dialogs checked
        // here.
        assertTrue(dialogTexts().containsAll(listOf("Unlocked: Kangaroo", "Unlocked: Bamboo", "You have unlocked Asia!")))
        // each unlock built the map's drawables again; the kangaroo's animation updates the map once, beside Lottie's own
        assertEquals(listOf(2), map.animatedElementListeners())
        val shown = ShadowDialog.getLatestDialog()
        shown.findViewById<View>(R.id.tv_share).performClick()
        // The share button in the land dialog must start a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(map).nextStartedActivity.action)
        // The map still asks the first land's 100; Asia's next element costs 120.
        map.unlock()
        assertEquals("Not enough energy: 120 needed", ShadowToast.getTextOfLatestToast())
        // The label is allowed to read above its 100 maximum; the refused unlock leaves the 110
        // untouched.
        assertEquals("Energy 110 / 100", map.energy())
    }

    @Test
    fun theAchievementsAndTheEncyclopediaShowWhatWasUnlocked() {
        train(10, 100.0)
        val map = enterPlanet()
        map.unlock()
        map.findViewById<View>(R.id.iv_achievement).performClick()
        val achievements = map.openNext() as AchievementActivity
        val texts = achievements.window.decorView.texts()
        // After one unlock from 100 energy, the page shows 1 day, a total of 100 energy and 1
        // unlocked element.
        assertEquals(listOf("1", "100", "1"), listOf(R.id.tv_total_day, R.id.tv_total_energy, R.id.tv_unlock_num)
            .map { achievements.findViewById<TextView>(it).text.toString() })
        assertTrue(texts.contains("Unlocked the first element"))
        // On this page, btn_navbar_share is the control that opens the encyclopedia.
        achievements.findViewById<View>(R.id.btn_navbar_share).performClick()
        val encyclopedia = achievements.openNext() as FocusEncyclopediaActivity
        assertTrue(encyclopedia.window.decorView.texts().contains("Oceania is a world of islands across the southern seas."))
        encyclopedia.findViewById<View>(R.id.cs_oceania).performClick()
        val detail = encyclopedia.openNext() as FocusEncyclopediaDetailActivity
        // The Oceania detail lists the element unlocked above.
        assertTrue(detail.window.decorView.texts().containsAll(listOf("Oceania", "Palm tree")))
    }

    @Test
    fun theGuideOpensFromTheMap() {
        val map = enterPlanet()
        map.findViewById<View>(R.id.iv_raiders).performClick()
        val guide = map.openNext() as FocusPlanetRaidersActivity
        // The guide is checked by its unlock-section title, read from the app's resources.
        assertTrue(guide.window.decorView.texts().contains(guide.getString(R.string.planet_raiders_unlock_title)))
    }
}
