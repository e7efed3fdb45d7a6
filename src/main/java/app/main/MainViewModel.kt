/*
 * Holds the main screen's state: a cached course list and LiveData for a stored homework task
 * record. The record helpers run inside viewModelScope, so they stop when the view model is
 * cleared.
 */
package app.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cache.entity.HomeworkTaskRecord
import app.domain.repository.FocusPromoteRepository
import app.track.tag.UserDbProvider
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.data.entity.MineCourses
import timber.log.Timber

class MainViewModel(private val promoteRepository: FocusPromoteRepository) : ViewModel() {
    /**
     * Filled only by getMineCourses; it stays null until that call returns.
     */
    var mineCourses: MineCourses? = null
    val courseLiveData = MutableLiveData<HomeworkTaskRecord>()

    fun checkHomeworkTaskRecord() {
        viewModelScope.launch {
            try {
                val record = UserDbProvider.getDatabase().homeworkTaskDao().getAll()
                // An empty table posts null, so observers must handle a missing record.
                courseLiveData.value = record.firstOrNull()
            } catch (exception: Exception) {
                Timber.e(exception, "MainViewModel, checkHomeworkTaskRecord")
            }
        }
    }

    fun clearHomeworkTaskRecord() {
        viewModelScope.launch {
            try {
                // Removes every stored record but does not reset courseLiveData.
                UserDbProvider.getDatabase().homeworkTaskDao().deleteAll()
            } catch (exception: Exception) {
                Timber.e(exception, "MainViewModel, clearHomeworkTaskRecord")
            }
        }
    }

    /**
     * Suspends on the repository, then caches the result, null included, in mineCourses before
     * returning it.
     */
    suspend fun getMineCourses(): MineCourses? {
        val courses = promoteRepository.getMineCourses()
        mineCourses = courses
        return courses
    }

}
