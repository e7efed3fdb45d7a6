package tech.velvivan.focusnow.planet.activity

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.android.ui.showToast
import app.media.player.ErrorHandler
import app.planet.map.CompositeMapLayer
import app.planet.mainland.PlanetMainlandsViewModel
import app.rxlife.subscribe
import app.util.FocusPlanetSoundPlayer
import kotlinx.android.synthetic.main.focus_activity_planet_mainlands.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.planet.dialog.PlanetElementDialog
import tech.velvivan.focusnow.planet.dialog.UnlockMainlandDialog
import timber.log.Timber

/**
 * The planet map: the unlocked lands and their elements over the base map, locks over the lands
 * still closed, and the energy of the current land. An unlock spends energy and needs at least
 * the current land's maxUnlockEnergy; the new element is placed, animated and shown in a dialog.
 */
class PlanetMainlandsActivity : BaseActivity() {

    private val viewModel by viewModel<PlanetMainlandsViewModel>()
    private var mapLayer: CompositeMapLayer? = null
    private val sounds by lazy { FocusPlanetSoundPlayer() }

    override fun statusLightMode(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_planet_mainlands)
        iv_back.setOnClickListener { finish() }
        iv_achievement.setOnClickListener { startActivity(Intent(this, AchievementActivity::class.java)) }
        iv_raiders.setOnClickListener { startActivity(Intent(this, FocusPlanetRaidersActivity::class.java)) }
        btn_unlock.setOnClickListener { onUnlockClick() }

        viewModel.energy.getValueSubject().subscribe(this) { showEnergy(it) }

        lifecycleScope.launch {
            try {
                // The unlocked lands are baked into the base map once; locks and elements are
                // drawn over it on every frame.
                val layer = withContext(Dispatchers.Default) { CompositeMapLayer(viewModel.mainlands) }
                layer.layers = viewModel.mainlandLayers + viewModel.buildDrawables(liv_map)
                mapLayer = layer
                liv_map.mapLayer = layer
                viewModel.ready = true
                viewModel.loadRemainElement()
            } catch (e: Exception) {
                Timber.e(e)
                showToast(getString(R.string.init_resource_failed))
            }
        }

        // Now and then one of the collected elements plays its animation.
        lifecycleScope.launch {
            while (true) {
                delay(RANDOM_PLAY_INTERVAL)
                if (viewModel.ready) viewModel.randomElement()?.let { playElement(it) }
            }
        }
    }

    /** Null when the current land is missing from the planet resources. */
    private fun currentLandMaxEnergy(): Int? = try {
        viewModel.currentLandMaxEnergy
    } catch (e: NullPointerException) {
        null
    }

    private fun showEnergy(energy: Int) {
        val max = currentLandMaxEnergy() ?: 0
        tv_energy.text = getString(R.string.planet2_energy_value, energy, max)
        energy_pb.setProgress(if (max > 0) (energy.toFloat() / max).coerceIn(0f, 1f) else 0f)
    }

    private fun playElement(element: PlanetMainlandsViewModel.Element) {
        val action = element.action ?: return
        viewModel.loadAnimation(element.cacheKey, action.data)?.playAnimation()
        liv_map.invalidate()
    }

    private fun onUnlockClick() {
        if (!viewModel.ready || viewModel.unlocking) return
        // An unlock spends energy: it starts only when the energy covers the current land's
        // maxUnlockEnergy.
        val energy = viewModel.energy.getValue() ?: 0
        val needed = currentLandMaxEnergy() ?: return
        if (energy < needed) {
            showToast(getString(R.string.planet2_energy_not_enough))
            return
        }
        viewModel.unlocking = true
        val knownLands = viewModel.unlockProgress.lands.map { it.landId }
        lifecycleScope.launch {
            try {
                val element = viewModel.unlock()
                if (element.landId !in knownLands) {
                    // A new land opened: it replaces its cover on the base map.
                    viewModel.reloadMainlands()
                    withContext(Dispatchers.Default) { mapLayer?.rebuildBaseLayer(viewModel.mainlands) }
                }
                mapLayer?.layers = viewModel.mainlandLayers + viewModel.buildDrawables(liv_map)
                viewModel.elements.find { it.cacheKey == viewModel.curHashCode }?.let { playElement(it) }
                liv_map.invalidate()
                sounds.play(FocusPlanetSoundPlayer.SOUND_ELEMENT_APPEAR)
                PlanetElementDialog(this@PlanetMainlandsActivity).apply { setElement(element) }.show()
                if (element.landId !in knownLands && element.landId != viewModel.unlockProgress.currentLand) {
                    // The first element of the next land opens that land.
                    showMainlandUnlocked(viewModel.planetResources.find { it.id == element.landId }?.name ?: return@launch)
                }
            } catch (e: Exception) {
                if (!ErrorHandler.handleError(e)) showToast(getString(R.string.init_resource_failed))
            } finally {
                viewModel.unlocking = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sounds.release()
    }

    private fun showMainlandUnlocked(name: String) {
        UnlockMainlandDialog(this).apply {
            setMainland(name) {
                val text = String.format(getString(R.string.unlock_mainland_hint), name)
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
            }
        }.show()
    }

    companion object {
        private const val RANDOM_PLAY_INTERVAL = 8000L
    }
}
