/*
 * Fetches MineCourses from the repository in viewModelScope and publishes them through a lazily
 * created ValueHolder that callers read via getCourses().
 */
package app.promote.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.repository.FocusPromoteRepository
import app.observable.ValueHolder
import kotlinx.coroutines.launch
import app.log.LogUtil
import tech.velvivan.focusnow.data.entity.MineCourses

class MyPromoteCourseViewModel(private val promoteRepository: FocusPromoteRepository) : ViewModel() {

    /**
     * JvmName keeps this property's JVM getter from clashing with getCourses() below.
     */
    @get:JvmName("coursesValue")
    private val courses by lazy { ValueHolder<MineCourses>() }

    fun getMineCourses() {
        viewModelScope.launch {
            // A failed fetch is only logged, and the holder keeps its previous value.
            try {
                val courseResult = promoteRepository.getMineCourses()
                courses.setValue(courseResult)
            } catch (t: Throwable) {
                LogUtil.error(t)
            }
        }
    }

    fun getCourses(): ValueHolder<MineCourses> = courses
}
