/*
 * Thin ViewModel whose suspend fetches forward to UserRepository and unwrap the result with !!, so
 * a null career or user info throws NullPointerException in the calling coroutine; its lazy
 * CompositeDisposable is disposed in onCleared.
 */
package app.mine.viewmodel

import androidx.lifecycle.ViewModel
import app.domain.repository.UserRepository
import io.reactivex.disposables.CompositeDisposable
import tech.velvivan.focusnow.data.entity.Career
import tech.velvivan.focusnow.data.entity.UserInfo

class AboutMineViewModel(private val aboutMineRepository: UserRepository) : ViewModel() {
    val disposables by lazy { CompositeDisposable() }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    suspend fun fetchCareer(): Career = aboutMineRepository.getCareer()!!

    suspend fun fetchUserInfo(): UserInfo = aboutMineRepository.getUserInfo()!!
}
