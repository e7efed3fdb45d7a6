/*
 * Loads the user's info and a division list from two repositories and publishes them together as
 * one Info through infoEvents. getBoundResources runs in viewModelScope, which is cancelled when
 * the ViewModel is cleared. A failure in either load, including a null hitting !!, is logged and
 * nothing is published.
 */
package app.mine.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.repository.DivisionDetailRepository
import app.domain.repository.UserRepository
import app.observable.ValueHolder
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.data.entity.DivisionDetail
import tech.velvivan.focusnow.data.entity.UserInfo

class MyDivisionDetailViewModel(private val aboutMineRepository: UserRepository,
                                private val myDivisionDetailRepository: DivisionDetailRepository) : ViewModel() {
    val infoEvents = ValueHolder<Info>()

    private val bridge by lazy { CompositeDisposable() }

    data class Info(val userInfo: UserInfo, val divisionList: List<DivisionDetail>)

    fun getBoundResources() {
        viewModelScope.launch {
            try {
                // each coroutineScope waits for its async child, so the loads run one after another
                val userInfo = coroutineScope { async { aboutMineRepository.getUserInfo()!! } }
                val divisionList = coroutineScope { async { myDivisionDetailRepository.getDivisionList()!! } }
                // Both deferreds have already completed here, so await returns at once and
                // infoEvents only ever receives a pair of non-null values.
                infoEvents.setValue(Info(userInfo.await(), divisionList.await()))
            } catch (e: Throwable) {
                timber.log.Timber.e(e)
            }
        }
    }

    fun getDivisionDetails(): List<DivisionDetail>? {
        // This reads the repository's current value directly, without waiting for
        // getBoundResources, and may return null.
        return myDivisionDetailRepository.divisionList
    }

    override fun onCleared() {
        super.onCleared()
        // Because bridge is lazy, this first access creates the CompositeDisposable if nothing
        // used it before.
        bridge.clear()
    }
}
