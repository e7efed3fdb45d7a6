/*
 * Holds the state behind a planet map screen: it turns the repository's planet resources and
 * unlock progress into map layers for mainlands, lock icons and unlocked elements, each drawn by a
 * LayerItem callback. Elements are built from unlock progress at construction and keyed by a hash
 * of their scaled rect. That key links unlockedKeys, the Lottie animation cache and curHashCode.
 * unlock() gets one new element, merges it into unlockProgress, queues its files for caching,
 * appends the next unclaimed position to elements and deducts energy. loadBitmap and loadAnimation
 * read only files already in the cache and return null until a download has finished.
 */
package app.planet.mainland

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.util.ArrayMap
import android.util.SparseArray
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common2.AppConfig as CommonAppConfig
import app.domain.repository.PlanetRepository
import app.media.player.decodeSampled
import app.media.player.getCacheFile
import app.media.player.loadCacheFileAsync
import app.media.player.scaleRect
import app.network.api.PlanApi
import app.observable.ValueHolder
import app.planet.map.CompositeMapLayer.LayerItem
import com.google.gson.Gson
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import focus.app.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileInputStream
import java.lang.ref.SoftReference
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Action
import tech.velvivan.focusnow.data.entity.PlanetCareer
import tech.velvivan.focusnow.data.entity.PlanetResource
import tech.velvivan.focusnow.data.entity.Sound
import tech.velvivan.focusnow.data.entity.UnLockLandElement
import tech.velvivan.focusnow.data.entity.UnlockLand
import tech.velvivan.focusnow.data.entity.UnlockProgress
import tech.velvivan.focusnow.planet.widget.LargeImageView
import tech.velvivan.focusnow.train.model.PlanInstance

class PlanetMainlandsViewModel constructor(
        private val planetRepository: PlanetRepository,
        private val planetService: PlanApi) : ViewModel() {

    /**
     * Filled on the first read of mainlandList and replaced by reloadMainlands, so it reflects the
     * unlock state at that moment only.
     */
    private lateinit var currentMainlands: List<Mainland>

    val mainlandList: List<Mainland>
        get() {
            if (!::currentMainlands.isInitialized) {
                currentMainlands = loadMainlands()
            }
            return currentMainlands
        }

    val planetResources: List<PlanetResource>
        get() = planetRepository.planetResourceList

    val careerValue: PlanetCareer
        get() = planetRepository.career

    /**
     * Each layer decodes its image from the cache file inside the draw callback, sampled to the
     * mainland rect width, so decoding repeats on every draw of that layer.
     */
    val mainlands: List<LayerItem>
        get() = mainlandList.map { land ->
            LayerItem(land.rect) { canvas: Canvas, dstRegion: Rect ->
                val bitmap = decodeSampled(CommonAppConfig.normalize(land.image).getCacheFile(), land.rect.width())
                canvas.drawBitmap(bitmap, null, dstRegion, null)
            }
        }

    //未被已解锁大陆覆盖的锁图标位置
    private val candidateRects: List<Rect>
        get() =
            listOf(
                    Rect(1093, 1159, 0, 0),
                    Rect(2722, 1159, 0, 0),
                    Rect(3382, 1237, 0, 0),
                    Rect(2535, 1793, 0, 0),
                    Rect(1643, 2123, 0, 0),
                    Rect(2660, 3188, 0, 0)
            )
                .map { it.apply { set(left, top, left + 124, top + 153) } }
                .filter { rect ->
                    mainlandList.filter { isMainlandUnlocked(it) }.none { it.rect.contains(rect) }
                }

    /**
     * Decoded once from a raw resource on first use and shared by every lock layer.
     */
    private val lockBitmap: Bitmap
            by lazy { FocusApp.instance.resources.openRawResource(R.raw.lock).use { BitmapFactory.decodeStream(it) } }

    /**
     * Lock positions come from candidateRects, which is recomputed on every read. Each fixed
     * left/top is widened to a 124 by 153 box and dropped when an unlocked mainland rect fully
     * contains it, so reading this after unlock() reflects the new progress.
     */
    val mainlandLayers: List<LayerItem>
        get() = candidateRects.map { rect ->
            LayerItem(rect) { canvas: Canvas, dstRegion: Rect ->
                canvas.drawBitmap(lockBitmap, null, dstRegion, null)
            }
        }

    /**
     * With PlanetUtils enabled the element comes from a fixed JSON literal, otherwise from the
     * unlockElement API, where a null response throws a NullPointerException. Either way the same
     * bookkeeping follows in also.
     */
    suspend fun unlock(): UnLockLandElement =
            if (PlanetUtils.isEnabled()) {
                Gson().fromJson(
                    "{\"landId\":1,\"elementId\":14,\"name\":\"棕榈树\",\"intro\":\"树干圆柱形，木材可以制器具，叶可制扇、帽等工艺品，根入药。在大洋洲你能经常看见它！\",\"image\":\"https://assets.example/ToC/planet/entities/%E6%A3%95%E6%A6%88.png\",\"number\":1,\"introImage\":\"https://assets.example/ToC/planet/entities/intro/%E6%A3%95%E6%A6%88%E6%A0%91.jpg\",\"action\":{\"grow\":[0,28],\"loop\":[41,68],\"data\":\"https://assets.example/ToC/planet/action/ys.json\"},\"costEnergy\":150,\"nextLandId\":2,\"wholeLandUnlocked\":false,\"unlockTime\":null,\"coordinateAttr\":[{\"x\":2021,\"y\":1194,\"width\":42,\"height\":59},{\"x\":1987,\"y\":1234,\"width\":42,\"height\":59},{\"x\":1949,\"y\":1010,\"width\":42,\"height\":59}]}",
                    UnLockLandElement::class.java)
            } else {
                planetService.unlockElement(CommonAppConfig.getAuthorizationHeader())!!
            }.also { elementApi ->
                planetRepository.updateCareer()
                // If a land with the element's landId exists, its element list is rebuilt with any
                // entry of the same elementId replaced by the new one. apply returns the land, so
                // the elvis branch runs only when no such land is found, and then adds a new
                // UnlockLand holding just this element.
                planetRepository.unlockProgress.apply {
                    lands.find { it.landId == elementApi.landId }
                        ?.apply {
                            val newList = arrayListOf<UnLockLandElement>()
                            elements?.let { list ->
                                newList.addAll(list.filter { it.elementId != elementApi.elementId })
                            }
                            newList.add(elementApi)
                            elements = newList
                        }
                        ?: lands.add(UnlockLand(elementApi.landId, listOf(elementApi)))
                }

                // Starts caching the animation data (or the image when there is no action), the
                // sound loop if any, and the image. These are not awaited, so loadBitmap and
                // loadAnimation may still return null right after unlock.
                CommonAppConfig.normalize(elementApi.action?.data ?: elementApi.image).loadCacheFileAsync()
                elementApi.sound?.loopData?.let { CommonAppConfig.normalize(it) }?.loadCacheFileAsync()
                CommonAppConfig.normalize(elementApi.image).loadCacheFileAsync()
                // Preview keys cover every coordinate of the element, while stored ones cover only
                // the first number of them. The first position not yet in unlockedKeys is
                // registered, marked current through curHashCode and appended to elements.
                // Example: with three coordinates and the first already unlocked, the second
                // becomes the new element.
                elementApi
                    .buildElementsPreview()
                    .find { !isKeyUnlocked(it.cacheKey) }
                    ?.also {
                        unlockedKeys.add(it.cacheKey)
                        curHashCode = it.cacheKey
                        elements.add(it)
                    }
                // Example: energy 500 and costEnergy 150 leave 350, written both to the observable
                // holder and to unlockProgress so the two stay equal.
                val newEnergy = energy.requireValue() - elementApi.costEnergy
                energy.setValue(newEnergy)
                planetRepository.unlockProgress.energy = newEnergy
            }

    val currentPlanInstance: PlanInstance?
        get() = planetRepository.planInstance

    val unlockProgress: UnlockProgress
        get() = planetRepository.unlockProgress

    /**
     * Throws if the current land id is not among the planet resources.
     */
    val currentLandMaxEnergy: Int
        get() = planetRepository.planetResourceList.find { it.id == planetRepository.unlockProgress.currentLand }!!.maxUnlockEnergy

    /**
     * Locked resources use their cover config and unlocked ones their adornment; the first
     * coordinate gives the rect, and a rect whose left edge is at most 2500 is also passed to
     * scaleRect(2f). Entries with no cover, an empty image or a zero-width rect (no coordinates)
     * are logged and dropped, so the result can be shorter than the resource list.
     */
    private fun loadMainlands(): List<Mainland> = planetRepository.planetResourceList
        .map {
            if (!isResourceUnlocked(it)) {
                it.cover?.let { config ->
                    Mainland(
                            it.id,
                            it.name,
                            it.intro,
                            Rect().apply rect@{
                                config.coordinateAttr.getOrNull(0)?.apply {
                                    set(x, y, x + width, y + height)
                                    if (x <= 2500) this@rect.scaleRect(2f)
                                }
                            },
                            config.image
                    )
                }
            } else {
                Mainland(
                    it.id,
                    it.name,
                    it.intro,
                    Rect().apply rect@{
                        it.adornment?.coordinateAttr?.getOrNull(0)?.apply {
                            set(x, y, x + width, y + height)
                            if (x <= 2500) this@rect.scaleRect(2f)
                        }
                    },
                    it.adornment?.image ?: ""
                )
            }
        }
        .filter { (it != null && it.image.isNotEmpty() && it.rect.width() > 0).also { valid ->
            if (!valid) timber.log.Timber.e("unexpected mainland $it")
        } }
        .map { it!! }

    /**
     * Unlike isMainlandUnlocked, a resource that does not need unlocking counts as unlocked here.
     */
    private fun isResourceUnlocked(resource: PlanetResource): Boolean = planetRepository.unlockProgress.run {
        !resource.needUnlock || currentLand == resource.id || lands.any { it.landId == resource.id }
    }

    /**
     * Unlocked means being the current land or having an entry in lands.
     */
    private fun isMainlandUnlocked(mainland: Mainland): Boolean = unlockProgress.run {
        currentLand == mainland.id || lands.any { it.landId == mainland.id }
    }

    private fun isKeyUnlocked(key: Int): Boolean = unlockedKeys.contains(key)

    /**
     * Only bitmaps whose soft references are still set get recycled.
     */
    private fun recycleBitmaps() = bitmapCache.values.forEach { it.get()?.recycle() }

    data class Mainland(val id: Int, val name: String, val intro: String, val rect: Rect, val image: String)

    /**
     * cacheKey is the hash of the scaled rect and identifies one placed copy of an element across
     * unlockedKeys, the animation cache and curHashCode.
     */
    data class Element(
            val landId: Int,
            val elementId: Int,
            val name: String,
            val action: Action?,
            val image: String,
            val rect: Rect,
            val cacheKey: Int,
            val sound: Sound?,
            val category: Int
    )

    /**
     * Declared above the init block so it already exists when init adds keys to it, since Kotlin
     * runs property initializers and init blocks in textual order.
     */
    private val unlockedKeys = HashSet<Int>()
    val elements: MutableList<Element>

    /**
     * Builds only the first number coordinates, the positions already unlocked; take keeps them
     * all when number exceeds the list size and none when it is zero.
     */
    private fun buildElements(element: UnLockLandElement): List<Element> = element.coordinateAttr.take(element.number).map { attr ->
        val rect = Rect()
        rect.set(attr.x, attr.y, attr.x + attr.width, attr.y + attr.height)
        /**
         * The same scaling runs in buildElementsPreview, so both produce equal keys for the same
         * coordinate.
         */
        rect.scaleRect(2f)
        Element(
                element.landId,
                element.elementId,
                element.name,
                element.action,
                element.image,
                rect,
                rect.hashCode(),
                element.sound,
                element.category)
    }

    /**
     * Same as buildElements but over every coordinate, used by unlock() to find the next unclaimed
     * position.
     */
    private fun UnLockLandElement.buildElementsPreview(): List<Element> {
        val element = this
        return element.coordinateAttr.map { attr ->
            val rect = Rect()
            rect.set(attr.x, attr.y, attr.x + attr.width, attr.y + attr.height)
            rect.scaleRect(2f)
            Element(
                element.landId,
                element.elementId,
                element.name,
                element.action,
                element.image,
                rect,
                rect.hashCode(),
                element.sound,
                element.category
            )
        }
    }

    /**
     * Reused by every static-bitmap draw in buildDrawables instead of allocating a Rect per frame.
     */
    private val scratchRect = Rect()
    /**
     * Keyed by the raw image string; soft references let the bitmaps be reclaimed under memory
     * pressure.
     */
    private val bitmapCache = ArrayMap<String, SoftReference<Bitmap>>()
    /**
     * Keyed by element cacheKey, so each placed copy gets its own LottieDrawable.
     */
    private val animations = SparseArray<LottieDrawable>()

    /**
     * Flattens every stored element of every land into placed Elements and marks each key as
     * unlocked.
     */
    init {
        elements = planetRepository.unlockProgress.lands
                .asSequence()
                .map { it.elements.orEmpty() }
                .flatten()
                .map(this::buildElements)
                .flatten()
                .map { it.apply { unlockedKeys.add(cacheKey) } }
                .toMutableList()
    }

    /**
     * Decodes only when no entry exists and the cache file is present. With no cached file it
     * returns null and stores nothing, so a later call tries again.
     */
    fun loadBitmap(key: String): Bitmap? {
        val b = bitmapCache[key]
        if (b == null && CommonAppConfig.normalize(key).getCacheFile().exists()) {
            val bitmap = FileInputStream(CommonAppConfig.normalize(key).getCacheFile()).use { BitmapFactory.decodeStream(it) }
            val reference = SoftReference<Bitmap>(bitmap)
            bitmapCache[key] = reference
            return reference.get()
        }
        return b?.get()
    }

    /**
     * Parses the cached Lottie JSON synchronously on the calling thread, with data as the
     * composition cache key, and stores one drawable per id; returns null while the file is not
     * cached.
     */
    fun loadAnimation(id: Int, data: String): LottieDrawable? {
        if (animations[id] == null && CommonAppConfig.normalize(data).getCacheFile().exists()) {
            animations.put(id, LottieDrawable().apply {
                val result = LottieCompositionFactory.fromJsonInputStreamSync(FileInputStream(CommonAppConfig.normalize(data).getCacheFile()), data)
                setComposition(result.value as LottieComposition)
            })
        }
        return animations[id]
    }

    fun hasAnimation(id: Int): Boolean = animations[id] != null

    /**
     * For every land other than the current one, marks the keys of its unlocked positions and
     * queues caching of each element's animation data and image.
     */
    suspend fun loadRemainElement() {
        unlockProgress.lands.asSequence().filter { it.landId != unlockProgress.currentLand }.map { land ->
            land.elements?.flatMap { element ->
                buildElements(element).forEach { unlockedKeys.add(it.cacheKey) }
                if (element.action != null) {
                    listOf(element.action.data, element.image)
                } else {
                    listOf(element.image)
                }
            } ?: emptyList()
        }.flatten().forEach {
            CommonAppConfig.normalize(it).loadCacheFileAsync()
        }
    }

    /**
     * Switches to the main dispatcher before reading unlocking and elements. Returns null during
     * an unlock or when no element has category 2, otherwise a random one of those.
     */
    suspend fun randomElement(): Element? =
        withContext(viewModelScope.coroutineContext + Dispatchers.Main) {
            if (unlocking) {
                null
            } else {
                val collection = elements.filter { it.category == 2 }
                if (collection.isEmpty()) {
                    null
                } else {
                    collection.random()
                }
            }
        }

    /**
     * Returns one layer per element in the current list, so it has to be called again after
     * unlock() appends to elements.
     */
    fun buildDrawables(iv: LargeImageView) : List<LayerItem> {
        return elements.map { element ->
            if (element.action != null) {
                // Listeners are cleared before adding one that invalidates iv, so a drawable
                // reused across builds redraws only the newest view. Frames are limited to the
                // action's loop range and rewound.
                val h = loadAnimation(element.cacheKey, element.action.data)?.apply {
                    setMinAndMaxFrame(element.action.loop[0], element.action.loop[1])
                    setProgress(0f)
                    // the map view of an earlier build no longer draws this animation
                    removeAllUpdateListeners()
                    addAnimatorUpdateListener { iv.invalidate() }
                }
                val bitmap = loadBitmap(element.image)

                // scale maps the element rect onto the destination region in density-independent
                // units. Example: a 300 px wide region at density 3 over a 50 wide rect gives 300
                // / 3 / 50 = 2.
                LayerItem(element.rect) { canvas: Canvas, dstRegion: Rect ->

                    val scale =
                        dstRegion.width().toFloat() / Resources.getSystem().displayMetrics.density / element.rect.width()
                    //居中点坐标
                    val cx = (dstRegion.left + dstRegion.right) / 2
                    // cx and cy are the region centre; the animation and its static image are both
                    // centred on it.
                    val cy = (dstRegion.top + dstRegion.bottom) / 2

                    h?.apply {

                        // Inside this block w and h are half the scaled composition size, and h
                        // shadows the drawable. Example: bounds 60 wide at scale 2 give w = 60.
                        val w = composition.bounds.width() * scale / 2
                        val h = composition.bounds.height() * scale / 2
                        setScale(scale)
                        timber.log.Timber.d(
                            "isAnimating: ${isAnimating} config:${bitmap?.config} elementName: ${element.name} curHashCode: $curHashCode}"
                        )
                        //未播放动画且不是当前元素时绘制静态图
                        if (!isAnimating && curHashCode != element.cacheKey) {
                            // The static bitmap fills a box the size of the scaled animation, not
                            // the element rect, so both states cover the same area.
                            scratchRect.set(
                                (cx - w).toInt(),
                                (cy - h).toInt(),
                                (cx + w).toInt(),
                                (cy + h).toInt()
                            )
                            if (bitmap != null) {
                                canvas.drawBitmap(bitmap, null, scratchRect, null)
                            }
                        } else {
                            // Translating to the top-left lets the drawable draw from its origin;
                            // restoring in finally keeps later layers from inheriting the
                            // translation even if draw throws.
                            val l = cx - w
                            val t = cy - h
                            val saveCount = canvas.save()
                            canvas.translate(l, t)
                            try {
                                draw(canvas)
                            } finally {
                                canvas.restoreToCount(saveCount)
                            }
                        }
                    }

                }
            } else {
                // Elements without an action draw their bitmap stretched to the region; nothing is
                // drawn if the file was not cached when the layers were built.
                val bitmap = loadBitmap(element.image)
                LayerItem(element.rect) { canvas: Canvas, dstRegion: Rect ->
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, null, dstRegion, null)
                    }
                }
            }
        }

    }

    /**
     * Drops the animation cache and recycles reachable bitmaps, including ones captured by layers
     * built earlier.
     */
    override fun onCleared() {
        super.onCleared()
        animations.clear()
        recycleBitmaps()

    }

    /**
     * Starts from the stored energy; unlock() writes both this holder and unlockProgress.
     */
    val energy = ValueHolder(planetRepository.unlockProgress.energy)

    var selectedIndex: Int = 0
        private set

    /**
     * While true, randomElement returns null.
     */
    var unlocking: Boolean = false

    /**
     * Needed after unlock(), because mainlandList keeps its first result.
     */
    fun reloadMainlands() {
        currentMainlands = loadMainlands()
    }

    /**
     * Starts at 0 because selectedIndex is 0 when this initializer runs. unlock() sets it to the
     * key of the newly placed element, which then plays its animation instead of its static image.
     */
    var curHashCode: Int = selectedIndex

    var ready: Boolean = false
}
