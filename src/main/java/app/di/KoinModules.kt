package app.di

import app.network.client.ApiClientHolder
import app.network.client.courseRetrofit
import app.domain.repository.ActiveEventRepository
import app.domain.repository.FocusPromoteRepository
import app.domain.repository.MallRepository
import app.domain.repository.RewardRepository
import app.domain.repository.TrainPlanRepository
import app.invite.InviteShareViewModel
import app.mall.viewmodel.ChargeHistoryViewModel
import app.mall.viewmodel.MallAddressViewModel
import app.mall.viewmodel.MallPhaseViewModel
import app.mall.viewmodel.MallViewModel
import app.manager.FocusPromoteManager
import app.network.api.GoodsApi
import app.network.api.ShareApi
import app.network.api.TrackApi
import app.network.api.TransactionApi
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

// ── Resource qualifier ──

const val RESOURCE_QUALIFIER = "resource"

// ── Reified extension ──

inline fun <reified T : Any> Retrofit.resolveService(): T = create(T::class.java)

// ── Network: Retrofit instances, APIs and the repositories built on them ──

val networkModule: Module = module {
    single<Retrofit> { ApiClientHolder.retrofit }
    // The qualifier keeps this Retrofit apart from the unqualified one above, so a plain
    // get<Retrofit>() never returns it.
    single<Retrofit>(named(RESOURCE_QUALIFIER)) { courseRetrofit }
    // As a single, this repository keeps the TransactionApi created on first resolution, even
    // though that API is registered as a factory.
    single { RewardRepository(get<TransactionApi>()) }
    factory { get<Retrofit>().resolveService<TransactionApi>() }
    factory { get<Retrofit>().resolveService<TrackApi>() }
    factory {
        RepositoryFacade(
            get<TrainPlanRepository>(),
            get<RewardRepository>(),
            get<FocusPromoteRepository>()
        )
    }
    single { FocusPromoteManager(get<FocusPromoteRepository>()) }
}

val serviceModule: Module = module {
}

// ── Invite ──

val inviteModule: Module = module {
    // This uses the unqualified Retrofit from networkModule, so that module must be loaded
    // together with this one.
    factory { get<Retrofit>().resolveService<ShareApi>() }
    single { ActiveEventRepository(get<ShareApi>()) }
    viewModel { InviteShareViewModel(get<ActiveEventRepository>()) }
}

val storeModule: Module = module {
}

val viewModelModule: Module = module {
}

val presenterModule: Module = module {
}

// ── Mall ──

val mallModule: Module = module {
    factory { get<Retrofit>().resolveService<GoodsApi>() }
    single { MallRepository(get<GoodsApi>()) }
    // All four mall view models share the one MallRepository instance.
    viewModel { ChargeHistoryViewModel(get<MallRepository>()) }
    viewModel { MallViewModel(get<MallRepository>()) }
    viewModel { MallPhaseViewModel(get<MallRepository>()) }
    viewModel { MallAddressViewModel(get<MallRepository>()) }
}
