/*
 * Registers a user API, two repositories built on it and two view models into a Koin module that
 * the caller passes in. The API is created from a Retrofit instance that must already be
 * resolvable in the same Koin graph. Every constructor argument is resolved by type at creation
 * time.
 */
package app.di

import app.domain.repository.DivisionDetailRepository
import app.domain.repository.UserRepository
import app.mine.viewmodel.AboutMineViewModel
import app.mine.viewmodel.MyDivisionDetailViewModel
import app.network.api.UserApi
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import retrofit2.Retrofit

object ServiceModule2 : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.run {
            // Each single definition yields one shared instance, built lazily on its first lookup.
            single { get<Retrofit>().create(UserApi::class.java) }
            single {
                UserRepository(
                    userServiceApi = get()
                )
            }
            single {
                DivisionDetailRepository(
                    userServiceApi = get()
                )
            }
            // Each viewModel definition produces an instance bound to its ViewModel owner rather
            // than one app-wide instance.
            viewModel {
                AboutMineViewModel(
                    aboutMineRepository = get()
                )
            }

            viewModel {
                MyDivisionDetailViewModel(
                    aboutMineRepository = get(),
                    myDivisionDetailRepository = get()
                )
            }
        }
    }
}
