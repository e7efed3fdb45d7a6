/*
 * Builds one static page from data that PlanetRepository already holds in memory: the land name
 * from landMap, the intro from planetResourceList and the elements from unlockProgress. Nothing is
 * fetched here, so the page shows whatever state the repository has when it opens.
 */
package tech.velvivan.focusnow.planet.activity

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.domain.repository.PlanetRepository
import app.planet.adapter.PlanetElementAdapter
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar

/**
 * One land of the encyclopedia: its name, its introduction and the elements unlocked on it. The
 * land comes as the Int extra "landId" that FocusEncyclopediaActivity puts.
 */
class FocusEncyclopediaDetailActivity : BaseActivity() {
    private val planetRepository: PlanetRepository by inject()

    override fun statusLightMode(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_encyclopedia_detail_layout)
        // A missing extra gives 0. If no land has that id, the title and intro come out empty and
        // the list has no rows.
        val landId = intent.getIntExtra("landId", 0)

        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            replaceLeftButton(R.drawable.focus_ic_back) { finish() }
            // get with a default returns an empty title for a land that is not in the map.
            setCenterContentWithColor(planetRepository.landMap.get(landId, ""), Color.BLACK)
        }
        findViewById<TextView>(R.id.tv_land_intro).text =
            planetRepository.planetResourceList.find { it.id == landId }?.intro ?: ""

        // A land with no unlock entry, or with null elements, gives an empty list and not a null
        // adapter input.
        val elements = planetRepository.unlockProgress.lands.find { it.landId == landId }?.elements.orEmpty()
        findViewById<RecyclerView>(R.id.rv_elements).apply {
            layoutManager = LinearLayoutManager(this@FocusEncyclopediaDetailActivity)
            adapter = PlanetElementAdapter(this@FocusEncyclopediaDetailActivity, elements)
        }
    }
}
