/*
 * Builds the encyclopedia screen from focus_encyclopedia_layout, with one card for each of eleven
 * continents and oceans. onCreate inflates the layout, then initView checks each region's unlock
 * state against the repository's unlockProgress and landMap. It fills unlocked cards with an intro
 * taken from planetResourceList and hides the rest. Tapping a card maps the region's localized
 * name to a numeric land id through landMap and starts FocusEncyclopediaDetailActivity with that
 * id under the "landId" extra. The companion-object helpers take the activity as an argument and
 * read its repository and intro list, so they need a constructed activity.
 */
package tech.velvivan.focusnow.planet.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.forEach
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.data.entity.PlanetResource
import app.domain.repository.PlanetRepository

class FocusEncyclopediaActivity : BaseActivity() {
    /**
     * Koin resolves this lazily on first access, and the next property's initializer is that first
     * access, so the repository is fetched while the activity object is being constructed.
     */
    private val planetRepository: PlanetRepository by inject()
    /**
     * Holds whatever planetResourceList returned at construction time; findIntroByName searches
     * only this reference.
     */
    private val planetIntroList: List<PlanetResource> = planetRepository.planetResourceList

    /**
     * Answers BaseActivity's statusLightMode hook with false for this screen.
     */
    override fun statusLightMode(): Boolean = false

    /**
     * In Kotlin a companion object may read the activity's private planetRepository and
     * planetIntroList, which these helpers do through the activity argument.
     */
    companion object {

        /**
         * Every open*Detail helper takes the same steps: it maps the region's localized name to an
         * id with findLandIdByName, then starts the detail screen with that id as an Int extra
         * under "landId". A name missing from landMap sends 0.
         */
        private fun openNorthAmericaDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.north_america))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openSouthAmericaDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.south_america))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openAsiaDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.asia))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openAfricaDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.africa))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openAntarcticaDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.antarctica))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openIndianOceanDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.indian_ocean))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openPacificDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.the_pacific))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openAtlanticDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.the_atlantic))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openArcticDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.the_arctic_ocean))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openOceaniaDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.oceania))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        private fun openEuropeDetail(activity: FocusEncyclopediaActivity, v: View) {
            val landId = findLandIdByName(activity, activity.getString(R.string.europe))
            val intent = Intent(activity, FocusEncyclopediaDetailActivity::class.java)
            intent.putExtra("landId", landId)
            activity.startActivity(intent)
        }

        /**
         * Returns the first intro in list order that contains the name anywhere as a substring, so
         * if several intros mention the region, the earlier one wins. Returns an empty string when
         * none match, and the card's TextView is then left blank.
         */
        private fun findIntroByName(activity: FocusEncyclopediaActivity, name: String): String {
            for (i in activity.planetIntroList) {
                if (i.intro.contains(name)) {
                    return i.intro
                }
            }
            return ""
        }


        /**
         * Scans every landMap entry without stopping early, so when several keys carry the same
         * name the last one visited wins. SparseArray forEach visits keys in ascending order, so
         * if keys 3 and 7 both carry the name, the result is 7. Returns 0 when nothing matches.
         */
        private fun findLandIdByName(activity: FocusEncyclopediaActivity, landName: String): Int {
            var landId = 0
            activity.planetRepository.landMap.forEach { itKey, itValue ->
                if (itValue == landName) {
                    landId = itKey
                }
            }
            return landId
        }


        /**
         * First collects the landId of every entry in unlockProgress.lands, then returns true if
         * any landMap key whose value equals landName is among them. For example, lands with ids
         * [2, 5] and landMap 5 -> name give true. An empty lands list, or a name absent from
         * landMap, gives false.
         */
        private fun isLandUnlocked(activity: FocusEncyclopediaActivity, landName: String): Boolean {
            val list = mutableListOf<Int>()
            activity.planetRepository.unlockProgress.lands.forEach { landProgress ->
                list.add(landProgress.landId)
            }
            var reslut = false
            activity.planetRepository.landMap.forEach { itKey, itValue ->
                if (itValue == landName) {
                    if (list.contains(itKey)) {
                        reslut = true
                    }
                }
            }
            return reslut

        }

        /**
         * Backs the navigation bar's left button and closes this screen.
         */
        private fun finishOnBack(activity: FocusEncyclopediaActivity, v: View) {
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_encyclopedia_layout)
        // The layout must be set first, because every findViewById in initView looks up views
        // inside it.
        initView()
    }

    /**
     * Each region block repeats one pattern. If the region is unlocked, the card is shown and its
     * TextView is filled from findIntroByName. Otherwise the card is set GONE so it takes no
     * space. The click listener is attached either way, but a GONE card receives no taps.
     */
    private fun initView() {
        setupNav()
        // Each isLandUnlocked call rebuilds the unlocked-id list, so the eleven checks read
        // unlockProgress eleven times.
        if (isLandUnlocked(this, getString(R.string.oceania))) {
            findViewById<ConstraintLayout>(R.id.cs_oceania).visibility = View.VISIBLE
            // The same string resource picks both the intro here and the land id in the detail
            // helper, so the localized name must appear in the intro text and also as a landMap
            // value.
            findViewById<TextView>(R.id.tv_Oceania).text = findIntroByName(this, getString(R.string.oceania))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_oceania).visibility = View.GONE

        }
        // This listener is set even while the card is hidden and only receives taps once the card
        // is visible, for example after the override at the end of initView.
        findViewById<ConstraintLayout>(R.id.cs_oceania).setOnClickListener { v ->
            openOceaniaDetail(this, v)
        }

        if (isLandUnlocked(this, getString(R.string.europe))) {
            findViewById<ConstraintLayout>(R.id.cs_europe).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_Europe).text = findIntroByName(this, getString(R.string.europe))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_europe).visibility = View.GONE

        }
        findViewById<ConstraintLayout>(R.id.cs_europe).setOnClickListener {
            openEuropeDetail(this, it)
        }


        // The remaining regions follow the Oceania pattern, each with its own pair of card and
        // text ids, such as cs_north_america with tv_NorthAme.
        if (isLandUnlocked(this, getString(R.string.north_america))) {
            findViewById<ConstraintLayout>(R.id.cs_north_america).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_NorthAme).text = findIntroByName(this, getString(R.string.north_america))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_north_america).visibility = View.GONE

        }
        findViewById<ConstraintLayout>(R.id.cs_north_america).setOnClickListener {
            openNorthAmericaDetail(this, it)
        }


        if (isLandUnlocked(this, getString(R.string.south_america))) {
            findViewById<ConstraintLayout>(R.id.cs_south_america).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_SouthAme).text = findIntroByName(this, getString(R.string.south_america))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_south_america).visibility = View.GONE

        }
        findViewById<ConstraintLayout>(R.id.cs_south_america).setOnClickListener {
            openSouthAmericaDetail(this, it)
        }

        if (isLandUnlocked(this, getString(R.string.asia))) {
            findViewById<ConstraintLayout>(R.id.cs_asia).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_Asia).text = findIntroByName(this, getString(R.string.asia))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_asia).visibility = View.GONE

        }
        findViewById<ConstraintLayout>(R.id.cs_asia).setOnClickListener {
            openAsiaDetail(this, it)
        }

        if (isLandUnlocked(this, getString(R.string.africa))) {
            findViewById<ConstraintLayout>(R.id.cs_africa).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_Africa).text = findIntroByName(this, getString(R.string.africa))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_africa).visibility = View.GONE

        }
        findViewById<ConstraintLayout>(R.id.cs_africa).setOnClickListener {
            openAfricaDetail(this, it)
        }


        if (isLandUnlocked(this, getString(R.string.antarctica))) {
            findViewById<ConstraintLayout>(R.id.cs_antarctica).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_Antarctica).text = findIntroByName(this, getString(R.string.antarctica))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_antarctica).visibility = View.GONE
        }
        findViewById<ConstraintLayout>(R.id.cs_antarctica).setOnClickListener {
            openAntarcticaDetail(this, it)
        }

        if (isLandUnlocked(this, getString(R.string.indian_ocean))) {
            findViewById<ConstraintLayout>(R.id.cs_indian_ocean).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_Indian).text = findIntroByName(this, getString(R.string.indian_ocean))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_indian_ocean).visibility = View.GONE

        }
        findViewById<ConstraintLayout>(R.id.cs_indian_ocean).setOnClickListener {
            openIndianOceanDetail(this, it)
        }


        if (isLandUnlocked(this, getString(R.string.the_pacific))) {
            findViewById<ConstraintLayout>(R.id.cs_pacific_ocean).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_Pacific).text = findIntroByName(this, getString(R.string.the_pacific))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_pacific_ocean).visibility = View.GONE

        }
        findViewById<ConstraintLayout>(R.id.cs_pacific_ocean).setOnClickListener {
            openPacificDetail(this, it)
        }

        if (isLandUnlocked(this, getString(R.string.the_atlantic))) {
            findViewById<ConstraintLayout>(R.id.cs_atlantic_ocean).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_Atlantic).text = findIntroByName(this, getString(R.string.the_atlantic))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_atlantic_ocean).visibility = View.GONE
        }
        findViewById<ConstraintLayout>(R.id.cs_atlantic_ocean).setOnClickListener {
            openAtlanticDetail(this, it)
        }

        if (isLandUnlocked(this, getString(R.string.the_arctic_ocean))) {
            findViewById<ConstraintLayout>(R.id.cs_arctic_ocean).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_Arctic).text = findIntroByName(this, getString(R.string.the_arctic_ocean))
        } else {
            findViewById<ConstraintLayout>(R.id.cs_arctic_ocean).visibility = View.GONE

        }
        findViewById<ConstraintLayout>(R.id.cs_arctic_ocean).setOnClickListener {
            openArcticDetail(this, it)
        }

        // With no land unlocked yet, Oceania is still shown
        if (planetRepository.unlockProgress.lands.isEmpty()) {
            // This must run after Oceania's own block so that it replaces the GONE set there. In
            // this case tv_Oceania gets no intro and keeps the layout's text, while every other
            // card stays GONE because isLandUnlocked returns false for an empty lands list.
            findViewById<ConstraintLayout>(R.id.cs_oceania).visibility = View.VISIBLE
        }
    }

    /**
     * Puts a back icon on the bar's left button that finishes the activity, and shows the
     * encyclopedia title in black at the centre.
     */
    private fun setupNav() {
        findViewById<FocusNavigationBar>(R.id.nav_bar)
            .replaceLeftButton(R.drawable.focus_ic_back) {
                finishOnBack(this, it)
            }
        findViewById<FocusNavigationBar>(R.id.nav_bar).setCenterContentWithColor(getString(R.string.encyclopaedia), Color.BLACK)
    }

}
