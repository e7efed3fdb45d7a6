/*
 * Runs a training session whose media and label files sit in the cache directory, named after the
 * current train item's resource URLs. The item, the three derived files and the label map are all
 * lazy. Before any of them is first read, the repository must hold a current item with resources
 * of types 2, 3 and 5, or that first read throws. Construction binds the low-attention reward.
 */
package train.session

import app.context.AppUtils2
import focus.app.AppConfig
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.bindLowAttentionReward
import app.common2.courseLabel
import app.observable.ValueHolder
import app.domain.repository.TrainPlanRepository
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlin.math.roundToInt
import tech.velvivan.focusnow.domain.model.course.EEGData

class TrainSessionViewModel(private val trainPlanRepository: TrainPlanRepository) :
    TrainTaskViewModel(trainPlanRepository) {

    companion object {
        // Converts a "mm:ss" prefix into seconds
        @JvmStatic
        fun parseTimeToSeconds(time: String?): Int {
            // A null time counts as zero. Otherwise the first two and last two characters must be
            // digits, so "01:30" gives 90.
            if (time == null) return 0
            return time.take(2).toInt() * 60 + time.takeLast(2).toInt()
        }
    }

    private val cacheDir by lazy {
        (AppUtils2.application.externalCacheDir ?: AppUtils2.application.cacheDir).path
    }

    /**
     * The JvmName keeps this lazy property's getter from clashing with the getFirstResourceFile
     * function below, and the next two annotations do the same.
     */
    @get:JvmName("firstResourceFileValue")
    private val firstResourceFile by lazy {
        // The name is the URL text after courseLabel and one more character, with slashes turned
        // into underscores: courseLabel followed by "/a/b.mp3" maps to a_b.mp3.
        _readCurrentTrainItem().resources.firstOrNull { it.type == 2 }!!.url.let { url ->
            url.substring(url.indexOf(courseLabel) + courseLabel.length + 1, url.length)
                .replace("/", "_")
        }.let(::_cacheFileNamed)
    }

    @get:JvmName("secondResourceFileValue")
    private val secondResourceFile by lazy {
        _readCurrentTrainItem().resources.firstOrNull { it.type == 3 }!!.url.let { url ->
            url.substring(url.indexOf(courseLabel) + courseLabel.length + 1, url.length)
                .replace("/", "_")
        }.let(::_cacheFileNamed)
    }

    @get:JvmName("timeLabelMapValue")
    private val timeLabelMap by lazy {
        _readTimeLabels()
    }

    fun getFirstResourceFile() = firstResourceFile

    fun getSecondResourceFile() = secondResourceFile

    fun getTimeLabelMap() = timeLabelMap

    private val resultFile by lazy {
        _readCurrentTrainItem().resources.firstOrNull { it.type == 5 }!!.url.let { url ->
            url.substring(url.indexOf(courseLabel) + courseLabel.length + 1, url.length)
                .replace("/", "_")
        }.let(::_cacheFileNamed)
    }

    private fun _getCacheDirPath() = cacheDir

    private fun _getResultFile() = resultFile

    private val currentTrainItem by lazy {
        trainPlanRepository.currentTrainItem!!.apply {
            if (type == 1) {
                resources.map { res -> with(AppConfig) { res.url.normalize() } }
            }
        }
    }

    init {
        setupTraining()
    }

    private fun _readCurrentTrainItem() = currentTrainItem

    override val inProgressState = "TRAINING_ST_MED_IN_PROG"

    private val targetAttention = ValueHolder<Int>(0)

    fun getTargetAttention() = targetAttention

    fun setupTraining() {
        bindLowAttentionReward {
            reward()
        }
    }

    /** Relaxing is rewarded for low attention (setupTraining), not for the base's high attention. */
    override fun scheduleReward() {}

    override suspend fun buildRecord(): Pair<EEGData, Any> {
        // Attention values 40, 60 and 65 average 55, giving a target of 45. Empty data averages to
        // 0, giving 100.
        val targetAttention = 100 - averageAttention(eegSource().value.attentionData)
        getTargetAttention().setValue(targetAttention)

        return super.buildRecord()
    }

    private fun _cacheFileNamed(fileName: String) =
        File("${_getCacheDirPath()}${File.separator}${fileName}")

    private fun averageAttention(data: List<Double>): Int {
        // average() of an empty list is NaN and roundToInt throws on NaN, so the guard returns 0
        // first.
        if (data.isEmpty()) return 0
        return data.average().roundToInt()
    }

    private fun _readTimeLabels(): HashMap<Int, String> {
        val labels = HashMap<Int, String>()
        val fileInputStream = FileInputStream(_getResultFile())
        val reader = BufferedReader(InputStreamReader(fileInputStream))
        try {
            var line = reader.readLine()
            while (line != null) {
                // The first five characters are the mm:ss key, converted to seconds. The label is
                // the text after the first six characters and before the last six.
                val label = line.substring(6, line.length - 6)
                labels[parseTimeToSeconds(line.take(5))] = label
                line = reader.readLine()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fileInputStream.close()
            reader.close()
        }

        return labels
    }
}
