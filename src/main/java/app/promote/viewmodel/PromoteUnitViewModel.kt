/*
 * Loads one course unit's details by id in viewModelScope and splits them across three holders:
 * the whole response, (unitId, unitName) pairs, and a SparseArray mapping unitId to its course
 * list. The details holder is set first and the two derived holders follow from the same response.
 */
package app.promote.viewmodel

import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.repository.FocusPromoteRepository
import app.observable.ValueHolder
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.data.entity.CourseUnitDetails
import tech.velvivan.focusnow.data.entity.UnitCourse

class PromoteUnitViewModel(
    private val promoteRepository: FocusPromoteRepository,
) : ViewModel() {
    private val disposables by lazy { CompositeDisposable() }

    private val unitNames = ValueHolder<List<Pair<Int, String>>>()
    val unitDetails = ValueHolder<CourseUnitDetails>()
    val unitCourses = ValueHolder<SparseArray<List<UnitCourse>>>()

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    fun getUnitDetails(unitDetailsId: Int) {
        Log.i(TAG, "getUnitDetails and getUnitDetails is $unitDetailsId")
        viewModelScope.launch {
            // Any failure is handed to Timber.e, and a throw from the repository call leaves all
            // three holders with their previous values.
            runCatching {
                val unitDetails = promoteRepository.getCourseUnitDetails(unitDetailsId)
                this@PromoteUnitViewModel.unitDetails.setValue(unitDetails)

                // A null content yields an empty list, and a null unitName becomes "". For
                // example, content [{unitId 3, unitName null}] gives [(3, "")].
                unitNames.setValue(unitDetails.content?.map { Pair(it.unitId, it.unitName.orEmpty()) } ?: listOf())

                val courseList = SparseArray<List<UnitCourse>>()
                unitDetails.content?.forEach {
                    // Units with a null or empty courseList get no entry, so get(unitId) returns
                    // null for them. If a unitId repeats, the last put wins.
                    if (!it.courseList.isNullOrEmpty()) {
                        courseList.put(it.unitId, it.courseList)
                    }
                }
                unitCourses.setValue(courseList)
            }.onFailure { timber.log.Timber.e(it) }
        }
    }

    companion object {
        const val TAG = "PromoteUnitViewModel"
    }
}
