/*
 * Loads a category order list for a given type from the mall repository on the view model's scope
 * and publishes it through read-only LiveData. Failures go to ErrorHandler and never reach the
 * observers.
 */
package app.mall.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.repository.MallRepository
import app.media.player.ErrorHandler
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.data.entity.CategoryOrderList

class ChargeHistoryViewModel(
    private val mallRepository: MallRepository
) : ViewModel() {

    private val mutableCategories = MutableLiveData<CategoryOrderList>()
    val categories: LiveData<CategoryOrderList>
        get() = mutableCategories

    fun getCategoryList(type: Int?, orderBy: Int = 1, limit: Int = 20) {
        viewModelScope.launch {
            runCatching {
                // A null type ends the coroutine before any request, so observers receive nothing
                // and no error is reported.
                type ?: return@launch

                val params = mallRepository.getCategoryOrderList(type, orderBy, limit)
                mutableCategories.value = params
            }.onFailure {
                ErrorHandler.handleError(it)
            }
        }
    }
}
