/*
 * Keeps two lists of promote records, the watch history and the liked courses, plus two course
 * lists, in observable holders for a screen with an edit mode. The delete methods take course ids
 * from the records held at call time. They then launch a coroutine in viewModelScope that asks the
 * repository to delete those ids and reloads the same list, so the holder shows the repository's
 * state after the delete. The loaders write repository results straight into the holders. Failures
 * in record operations are only logged, while getCourseList passes errors to ErrorHandler and
 * reports the outcome through callbacks.
 */
package app.promote.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.repository.PromoteRecordRepository
import app.media.player.ErrorHandler
import app.observable.ValueHolder
import kotlinx.coroutines.launch
import app.log.LogUtil
import tech.velvivan.focusnow.data.entity.CourseInfo
import tech.velvivan.focusnow.data.entity.CourseList
import tech.velvivan.focusnow.data.entity.PromoteRecord

class PromoteRecordViewModel(private val repository: PromoteRecordRepository) : ViewModel() {

    var editing = ValueHolder(false)
    // true: the watch history is shown; false: the liked courses
    var isPlayVideoRecordModel = ValueHolder(false)
    var selectAll = ValueHolder<Boolean>()
    var playHistory = ValueHolder<List<PromoteRecord>>()
    var collectionRecords = ValueHolder<List<PromoteRecord>>()

    var courseListPrimary = ValueHolder<List<CourseInfo>>()
    var courseListSecondary = ValueHolder<List<CourseInfo>>()

    fun removeCollectionRecord() {
        // Only records with isChecked set are removed; for example, with ids 3, 5 and 8 and only 5
        // and 8 checked, the repository gets [5, 8]. If none are checked, an empty array is still
        // sent and the list is still reloaded.
        val checkedRecords =
            (collectionRecords.requireValue().filter { it.isChecked }).toMutableList()
        val ids = mutableListOf<Int>()
        checkedRecords.forEach {
            ids.add(it.course.id)
        }
        // The reload runs only after the delete returns, in the same coroutine; if the delete
        // throws, the reload is skipped and the old list stays shown.
        viewModelScope.launch {
            try {
                repository.removeCollectionRecord(ids.toIntArray())
                getCourseCollection()
            } catch (e: Throwable) {
                LogUtil.e(e)
            }
        }
    }

    /**
     * Mirrors removeCollectionRecord, but works on the watch history and its repository call.
     */
    fun removeCourseVideoPlayHistory() {
        val checkedRecords =
            (playHistory.requireValue().filter { it.isChecked }).toMutableList()
        val ids = mutableListOf<Int>()
        checkedRecords.forEach {
            ids.add(it.course.id)
        }
        viewModelScope.launch {
            try {
                repository.removeCourseVideoPlayHistory(ids.toIntArray())
                getCourseVideoPlayHistory()
            } catch (e: Throwable) {
                LogUtil.e(e)
            }
        }
    }

    /**
     * Removes every record in the liked list, checked or not, through the same repository call
     * used for checked-only removal.
     */
    fun clearCollection() {
        val ids = mutableListOf<Int>()
        collectionRecords.requireValue().forEach {
            ids.add(it.course.id)
        }
        viewModelScope.launch {
            try {
                repository.removeCollectionRecord(ids.toIntArray())
                getCourseCollection()
            } catch (e: Throwable) {
                LogUtil.e(e)
            }
        }
    }

    /**
     * Removes every watch history record regardless of isChecked, then reloads playHistory.
     */
    fun clearCourseVideoPlayHistory() {
        val ids = mutableListOf<Int>()
        playHistory.requireValue().forEach {
            ids.add(it.course.id)
        }
        viewModelScope.launch {
            try {
                repository.removeCourseVideoPlayHistory(ids.toIntArray())
                getCourseVideoPlayHistory()
            } catch (e: Throwable) {
                LogUtil.e(e)
            }
        }
    }

    fun getCourseCollection() {
        viewModelScope.launch {
            try {
                collectionRecords.setValue(repository.getCourseCollection())
            } catch (e: Throwable) {
                LogUtil.e(e)
            }
        }
    }

    /**
     * onSucess is called inside the try, so an exception it throws is also caught, passed to
     * ErrorHandler, and followed by onError.
     */
    fun getCourseList(courseType: Int, onSucess: () -> Unit, onError: () -> Unit) {
        viewModelScope.launch {
            try {
                with(repository.getCourseList(courseType)) {
                    // type 2 fills the primary list, every other type the secondary one
                    if (courseType == 2)
                        courseListPrimary.setValue(this.list)
                    else
                        courseListSecondary.setValue(this.list)
                    onSucess.invoke()
                }
            } catch (e: Throwable) {
                ErrorHandler.handleError(e)
                onError.invoke()
            }
        }
    }

    /**
     * The result replaces the whole playHistory value, and the delete methods call this to refresh
     * the list after removal.
     */
    fun getCourseVideoPlayHistory() {
        viewModelScope.launch {
            try {
                playHistory.setValue(repository.getCourseVideoPlayHistory())
            } catch (e: Throwable) {
                LogUtil.e(e)
            }
        }
    }
}
