/*
 * UI helpers for the training screen: a time-of-day greeting, a two-line greeting with the user's
 * nickname, the plan-count tip, the upgrade check and banner loading. isAppUpdateNeeded compares a
 * version threshold with the app version recorded on the plan in ChainCaseUtils.dialogRepo, and
 * PlanUploadChain reads its result.
 */
package app.train.chain

import android.text.SpannableStringBuilder
import android.widget.ImageView
import app.attention.AppConstants
import app.common2.getString as getString2
import app.common2.AppConfig.isChineseLanguage
import app.common2.AppConfig.isOverseas
import app.di.UserSession
import com.bumptech.glide.Glide
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.utility.SpanUtils
import java.util.Calendar

fun getGreeting() : String {
    val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Hour 18 matches the first range, so the ranges in effect are 18–23, 12–17 and 0–11.
    return when (currentHour) {
        in 18..23 -> getString2(R.string.focus_train_tip20)
        in 12..18 -> getString2(R.string.focus_train_tip19)
        else -> getString2(R.string.focus_train_tip18)
    }
}

fun buildGreeting(): SpannableStringBuilder {
    // The greeting goes on the first line and the nickname below it, each in a size that is larger
    // for Chinese; a null nickname becomes empty.
    return SpanUtils().append(getGreeting()).setFontSize(if (isChineseLanguage()) 20 else 16,true).appendLine()
        .append(UserSession.instance.nickname.orEmpty()).setFontSize(if (isChineseLanguage()) 30 else 24,true).create()
}

fun getTrainTip(): String{
    return String.format(
        getString2(R.string.focus_train_tip11),
        ChainCaseUtils.dialogRepo.totalPlanNum
    )
}

/**
 * 是否计划需要更新
 */
fun isAppUpdateNeeded(): Boolean{
    var isNeedUpload = false
    try {
        // The threshold is 350 unless the overseas flag is set, in which case
        // AppConstants.defaultThreshold is used.
        var innerAppVersion=350
        if(!isOverseas()){
            innerAppVersion = 350
        }else{
            innerAppVersion = AppConstants.defaultThreshold
        }

        // Compares part by part, so 350 stands for "3.5.0" and "4.0" is newer. With no plan or
        // version the value is 0, so any positive threshold returns true. A parse failure is
        // logged and returns false.
        val updaterAppVersion = ChainCaseUtils.dialogRepo.trainPlan?.appVersion?.split(".")?.map { it.toInt() } ?: listOf(0)
        // Plan version "3.4.9": at the second part 5 > 4, so the result is true. "3.5" pads to
        // match and gives false. "3.10" compares 5 with 10 and gives false.
        val innerVersion = innerAppVersion.toString().map { it - '0' }
        isNeedUpload = ((0 until maxOf(innerVersion.size, updaterAppVersion.size))
            .map { innerVersion.getOrElse(it) { 0 }.compareTo(updaterAppVersion.getOrElse(it) { 0 }) }
            .firstOrNull { it != 0 } ?: 0) > 0
    }catch (e :java.lang.Exception){
        Timber.d("Version Convert Error:$e")
    }
    return isNeedUpload
}

/**
 * 动态加载当前任务规划，如果没有显示兜底
 */
fun loadBanner(url: String?,image:ImageView?){
    image?:return
    // A null URL loads noPlanError instead; the locked background shows while loading and on
    // failure.
    Glide.with(image).load(url ?: noPlanError).centerCrop().placeholder(R.drawable.bg_focus_train_locked).error(R.drawable.bg_focus_train_locked).into(image)
}
