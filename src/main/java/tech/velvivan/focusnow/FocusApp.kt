/*
 * Keeps a single application instance, set at the start of onCreate, that every companion and
 * holder accessor returns. Reading any of them before onCreate throws, because the property is
 * lateinit. Lifecycle callbacks add activities when they are created, remove them when they are
 * destroyed, and track the resumed one. The finish and exist helpers work on that list. quitApp
 * removes the notification and then calls exitApp, which finishes the activities before stopping
 * the music service and disconnecting the headband.
 */
package tech.velvivan.focusnow

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.common2.AppConfig
import app.common2.showHeadbandInfoToast
import app.headband.HeadbandManager
import app.di.UserSession
import app.di.inviteModule
import app.di.mallModule
import app.di.networkModule
import app.di.presenterModule
import app.di.serviceModule
import app.di.storeModule
import app.di.viewModelModule
import app.notification.NotificationData
import app.notification.NotificationHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import tech.velvivan.focusnow.data.entity.StrEnAndZh
import tech.velvivan.focusnow.core.service.FocusMusicService
import timber.log.Timber

/**
 * The application: starts Koin with the modules of app/di, plants Timber, registers the
 * notification channel and keeps the stack of live activities.
 */
class FocusApp : Application() {

    /**
     * Activities are listed in creation order and stay listed until they are destroyed, even while
     * they are finishing.
     */
    private val activities = mutableListOf<Activity>()

    /** The resumed activity, or null while none is in front. */
    var frontVisibleActivity: Activity? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // This is set before the rest of onCreate runs, so any code that reads instance finds it
        // set.
        instance = this
        Timber.plant(Timber.DebugTree())
        NotificationHelper.register(this)
        startKoin {
            androidContext(this@FocusApp)
            modules(networkModule, serviceModule, storeModule, viewModelModule, presenterModule, inviteModule, mallModule)
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { activities.add(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) { frontVisibleActivity = activity }
            // It clears only when the pausing activity is still the front one, so a newer resumed
            // activity is never wiped out.
            override fun onActivityPaused(activity: Activity) { if (frontVisibleActivity == activity) frontVisibleActivity = null }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) { activities.remove(activity) }
        })
    }

    /**
     * The loop iterates over a copy, so the list can change while activities are being finished.
     */
    fun finishAllActivity() = activities.toList().forEach { it.finish() }

    /**
     * The class has to match exactly, so subclasses of cls are finished too.
     */
    fun finishAllActivityExcept(cls: Class<out Activity>) = activities.filter { it.javaClass != cls }.forEach { it.finish() }

    fun finishActivityByType(cls: Class<out Activity>) = activities.filter { it.javaClass == cls }.forEach { it.finish() }

    /**
     * Activities that are already finishing but not yet destroyed count as absent.
     */
    fun isExistActivity(cls: Class<out Activity>): Boolean = activities.any { it.javaClass == cls && !it.isFinishing }

    fun finishAllService() {
        stopService(Intent(this, FocusMusicService::class.java))
        HeadbandManager.disconnect()
    }

    /** Leaves the app: every screen and service is closed. */
    fun exitApp() {
        finishAllActivity()
        finishAllService()
    }

    /** Signs out of the app's screens, keeping nothing of the closed session running. */
    fun quitApp() {
        removeDefaultNotification()
        exitApp()
    }

    /** Starts the headband connection for the signed-in user: searches for the headband and connects. */
    fun startFusiService() {
        // With an empty token, no connection is started.
        if (UserSession.instance.getToken().isNotEmpty()) HeadbandManager.connect()
    }

    /**
     * When no activity is in front, nothing is shown and the result is null.
     */
    fun showHeadbandPrompt() = frontVisibleActivity?.window?.decorView?.let { showHeadbandInfoToast(it) }

    /**
     * When NotificationHelper has no instance, nothing is sent and the result is null.
     */
    fun sendNotification(data: NotificationData) = NotificationHelper.instance?.sendDefaultNotification(data)

    fun removeDefaultNotification() = NotificationHelper.instance?.cancelNotification()

    fun cancelNotification() = removeDefaultNotification()

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun showToast(message: String) = toast(message)

    companion object {
        // The renamed getter keeps the property's JVM getter from clashing with the getInstance()
        // function below. appContextValue and contextValue do the same for getAppContext() and
        // getContext().
        @get:JvmName("instanceValue")
        @JvmStatic
        lateinit var instance: FocusApp
            private set

        @JvmStatic fun instance() = instance
        @JvmStatic fun getInstance() = instance
        @JvmStatic fun appContext() = instance
        @JvmStatic fun getAppContext() = instance
        @JvmStatic fun getContext() = instance

        @get:JvmName("appContextValue") val appContext: FocusApp get() = instance
        @get:JvmName("contextValue") val context: FocusApp get() = instance
        val app: FocusApp get() = instance
        val application: FocusApp get() = instance

        /** The homework subjects offered by default, in the order of their icons. */
        val subjects: List<StrEnAndZh> by lazy { instance.pairs(R.array.subjects_eng, R.array.subjects_zh) }

        /** The homework content tags offered by default. */
        val subTags: List<StrEnAndZh> by lazy { instance.pairs(R.array.sub_tags_eng, R.array.sub_tags_zh) }

        // The arrays are paired by index, and the result is as long as the shorter array.
        private fun Context.pairs(eng: Int, zh: Int) =
            resources.getStringArray(eng).zip(resources.getStringArray(zh)) { e, z -> StrEnAndZh(e, z) }
    }

    /**
     * Every accessor returns the same FocusApp.instance.
     */
    object AppContextHolder {
        val instance: FocusApp get() = FocusApp.instance
        @JvmStatic fun instance() = FocusApp.instance
        @JvmStatic fun get() = FocusApp.instance
        @JvmStatic fun getApplication() = FocusApp.instance
        val appContext: FocusApp get() = FocusApp.instance
    }
}
