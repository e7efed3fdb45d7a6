/*
 * Registers Koin definitions that build the app's object graph from network clients up to view
 * models. Two Retrofit singletons come first: an unqualified default and one tagged with
 * RESOURCE_QUALIFIER. API interfaces are then produced from the default through resolveService,
 * repositories are held as singletons around those APIs, and view models receive repositories
 * through constructor injection. Koin resolves each get() lazily when an instance is requested, so
 * definitions can refer to one another across modules in any order, but every requested type must
 * be registered in some loaded module.
 */
package app.di

import app.network.client.ApiClientHolder
import app.mine.viewmodel.ThirdPartyBindViewModel
import app.train.game.ColorRandomViewModel
import app.train.game.ColorSequenceViewModel
import app.train.game.DividedGameViewModel
import app.train.game.ObservingGameViewModel
import app.train.game.SustainGameViewModel
import app.train.sound.DigGoldViewModel
import evaluation.viewmodel.EvaluateViewModel
import game.rocket.RocketGameViewModel
import train.session.TrainSessionViewModel
import tech.velvivan.focusnow.train.game.neuralfeedback.new_race.NewRacingCarViewModel
import app.brisano.BrisaNoViewModel
import app.brisano.TrainCalendarViewModel
import app.brisano.TrainShareViewModel
import app.course.CourseRepository
import app.domain.repository.GrindLectureRepository
import app.domain.repository.PlanetRepository
import app.domain.repository.PromoteRecordRepository
import app.homework.viewmodel.HomeworkViewModel
import app.login.viewmodel.LoginViewModel
import app.main.MainViewModel
import app.network.api.CategoryApi
import app.network.api.CourseApi2
import app.network.api.EvaluationApi
import app.network.api.PlanApi
import app.planet.mainland.PlanetMainlandsViewModel
import app.promote.viewmodel.AddCourseViewModel
import app.promote.viewmodel.FocusCourseVideoViewModel
import app.promote.viewmodel.GrindLectureViewModel
import app.promote.viewmodel.MyPromoteCourseViewModel
import app.promote.viewmodel.PromoteRecordViewModel
import app.promote.viewmodel.PromoteUnitViewModel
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
    // Every get<Retrofit>() without a qualifier in these modules resolves to this instance, so all
    // APIs built here share its configuration.
    single<Retrofit> { ApiClientHolder.retrofit }
    // This instance is reachable only through named(RESOURCE_QUALIFIER); none of the
    // resolveService calls shown here request it.
    single<Retrofit>(named(RESOURCE_QUALIFIER)) { courseRetrofit }
    // Created once on first request, so TransactionApi only has to be registered by then, as it is
    // on the next line.
    single { RewardRepository(get<TransactionApi>()) }
    // As a factory, each lookup makes a fresh service through Retrofit.create, but all of them
    // come from the single default Retrofit.
    factory { get<Retrofit>().resolveService<TransactionApi>() }
    factory { get<Retrofit>().resolveService<TrackApi>() }
    // A new facade is built on every lookup, yet its three repositories are singletons, so every
    // facade shares the same repository instances. TrainPlanRepository and FocusPromoteRepository
    // are registered in storeModule, so that module must be loaded as well.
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
    ServiceModule2(this)
    // Definitions passed as values instead of lambdas behave the same way: a factory invokes its
    // definition again on every lookup.
    factory(definition = SettingsStoreFactory)
    factory(definition = ConfigStoreFactory)
    factory(definition = ItemPresenterFactory)
    factory(definition = SessionStoreFactory)
    factory(definition = HomePresenterFactory)
    factory(definition = NetworkClientFactory)
    // These APIs use the same default Retrofit as the network module, so they share its base
    // configuration.
    factory { get<Retrofit>().resolveService<EvaluationApi>() }
    factory { get<Retrofit>().resolveService<CourseApi2>() }
    factory { get<Retrofit>().resolveService<CategoryApi>() }
    factory { get<Retrofit>().resolveService<PlanApi>() }
}

// ── Invite ──

val inviteModule: Module = module {
    factory { get<Retrofit>().resolveService<ShareApi>() }
    // The repository is a singleton, so it keeps the first ShareApi it is given for the rest of
    // its life.
    single { ActiveEventRepository(get<ShareApi>()) }
    viewModel { InviteShareViewModel(get<ActiveEventRepository>()) }
}

val storeModule: Module = module {
    // Each untyped get() takes its type from the matching constructor parameter, so every one of
    // those types must be registered somewhere.
    single { TrainPlanRepository(get(), get(), get(), get()) }
    single { FocusPromoteRepository(get(), get()) }
    // As a single, this definition runs at most once per Koin context.
    single(definition = StorageCacheFactory)
    single { GrindLectureRepository(get()) }
    single { PromoteRecordRepository(get()) }
    single { PlanetRepository(get()) }
    single { CourseRepository() }
}

val viewModelModule: Module = module {
    // A viewModel definition creates an instance per ViewModelStoreOwner, and that instance
    // survives configuration changes; it does not live for the whole app like a single does.
    viewModel { LoginViewModel(get()) }
    viewModel { MainViewModel(get()) }
    viewModel { HomeworkViewModel(get(), get()) }
    viewModel { BrisaNoViewModel(get(), get()) }
    viewModel { TrainShareViewModel(get()) }
    viewModel { TrainCalendarViewModel(get()) }
    viewModel { PromoteRecordViewModel(get()) }
    viewModel { PromoteUnitViewModel(get()) }
    viewModel { GrindLectureViewModel(get(), get()) }
    viewModel { FocusCourseVideoViewModel(get(), get()) }
    viewModel { MyPromoteCourseViewModel(get()) }
    viewModel { AddCourseViewModel(get()) }
    viewModel { PlanetMainlandsViewModel(get(), get()) }
    viewModel { SustainGameViewModel(get()) }
    viewModel { DividedGameViewModel(get()) }
    viewModel { ObservingGameViewModel(get()) }
    viewModel { ColorRandomViewModel(get()) }
    viewModel { ColorSequenceViewModel(get()) }
    viewModel { DigGoldViewModel(get()) }
    viewModel { NewRacingCarViewModel(get()) }
    viewModel { RocketGameViewModel(get()) }
    viewModel { TrainSessionViewModel(get()) }
    viewModel { EvaluateViewModel(get()) }
    viewModel { ThirdPartyBindViewModel(get()) }
    viewModel(definition = PageViewModelFactory)
    viewModel(definition = ListViewModelFactory)
}

val presenterModule: Module = module {
}

// ── Mall ──

val mallModule: Module = module {
    factory { get<Retrofit>().resolveService<GoodsApi>() }
    // All four Mall view models below receive this one repository, so any state it holds is shared
    // between their screens.
    single { MallRepository(get<GoodsApi>()) }
    viewModel { ChargeHistoryViewModel(get<MallRepository>()) }
    viewModel { MallViewModel(get<MallRepository>()) }
    viewModel { MallPhaseViewModel(get<MallRepository>()) }
    viewModel { MallAddressViewModel(get<MallRepository>()) }
}
