/*
 * Fetches recommended goods from the mall repository on the view model's scope and exposes them as
 * read-only LiveData. A failed request is logged with Timber and passed to ErrorHandler, and the
 * previously published value stays in place.
 */
package app.mall.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.repository.MallRepository
import app.media.player.ErrorHandler
import kotlinx.coroutines.launch
import timber.log.Timber
import tech.velvivan.focusnow.data.entity.RecommandGoods

class MallPhaseViewModel(
    private val mallRepository: MallRepository,
) : ViewModel() {
    companion object {
        const val PHASE_FIRST = 0
        const val PHASE_SECOND = 1
        const val PHASE_THIRD = 2
    }

    private val mutableRecommendGoods = MutableLiveData<List<RecommandGoods>>()
    val recommendGoods: LiveData<List<RecommandGoods>>
        get() = mutableRecommendGoods

    /**
     * Runs block and catches any Throwable. It logs the error with errorMsg as a prefix, or with
     * no prefix when errorMsg is null, and then hands the error to ErrorHandler.
     */
    private inline fun mayThrow(errorMsg: String? = null, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            Timber.d("${errorMsg ?: ""}$e")
            ErrorHandler.handleError(e)
        }
    }

    fun getRecommendGoods() {
        viewModelScope.launch {
            runCatching {
                val data = mallRepository.getRecommandGoodsList()
                mutableRecommendGoods.value = data
            }.onFailure {
                Timber.d("confirmOrder:$it")
                ErrorHandler.handleError(it)
            }
        }
    }
}
