/*
 * Shows a mall goods detail page as the first step of a purchase flow and lets the user start an
 * order from it. When the view is created, it observes the view model's goods detail and then
 * fetches it, by activity phase when `activityPhasedId` is positive and by goods id otherwise.
 * Each emission fills the images and texts from the first SKU, stores that SKU's id in `mSkuId`
 * and writes an `OrderInfo` to `MallRepository`. The begin button branches on the goods' `virtual`
 * flag, and scrolling fades in the host activity's navigation bar.
 */
package tech.velvivan.focusnow.mall.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.makeramen.roundedimageview.RoundedImageView
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import app.base.BaseFragment
import app.common2.AppConfig
import app.common2.setThrottledClick
import tech.velvivan.focusnow.component.FocusNavigationBar
import app.media.player.ErrorHandler
import app.media.glide.GlideProvider
import app.network.client.ApiClientHolder
import app.pretask.ui.onContextReady
import tech.velvivan.focusnow.data.entity.AddressDetail
import tech.velvivan.focusnow.data.entity.Goods
import tech.velvivan.focusnow.data.entity.OrderInfo
import app.domain.repository.MallRepository
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.homework.activity.HomeWorkSettingActivity
import app.order.OrderStateFactory
import tech.velvivan.focusnow.mall.activity.FocusMallDetailActivity
import tech.velvivan.focusnow.mall.activity.FocusMallEntityOrderActivity
import app.mall.fragment.MallPayStepOneDirections
import app.mall.fragment.MallPayStepOneFragmentArgs
import app.mall.viewmodel.MallViewModel
import app.network.api.CourseApi
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity
import tech.velvivan.focusnow.train.model.toTrainItem
import timber.log.Timber
import kotlin.math.roundToInt

class MallPayStepOneFragment : BaseFragment() {

    private val mallViewModel: MallViewModel by viewModel()
    private val mallRepository: MallRepository by inject()
    private val trainPlanRepository: TrainPlanRepository by inject()
    private val args by navArgs<MallPayStepOneFragmentArgs>()
    override fun isBackPressEnabled() = true

    override fun getLayoutId(): Int {
        return R.layout.fragment_pay_step_one
    }

    /**
     * Stays -1 until the first goods detail emission, then holds the first SKU's id, or 0 when the
     * SKU list is null or empty; it is sent as the `SKU_ID` extra.
     */
    private var mSkuId = -1

    /**
     * Cast on first use, so the fragment must be hosted by `FocusMallDetailActivity` or this
     * throws.
     */
    private val hostActivity by lazy { activity as FocusMallDetailActivity }

    private fun bindEntityClickEvent() {
        // Only the first SKU is used; an empty skuList gives null.
        val skuInfo = mallViewModel.goodsDetail.value?.skuList?.firstOrNull()
        if (skuInfo != null) {
            val intent = Intent(context, FocusMallEntityOrderActivity::class.java)
            val info = mallViewModel.goodsDetail.value
            if (info != null) {
                // The SKU price is truncated to an Int for `AddressDetail`.
                intent.putExtra("ENTITY_ORDER",AddressDetail(info.banner, skuInfo.price.toInt(), skuInfo.name))
                intent.putExtra("GOODS_ID",info.id)
                intent.putExtra("ACTIVITYPHASEID", args.activityPhasedId)
                intent.putExtra("SKU_ID", mSkuId)
            }

            startActivity(intent)
        }

    }

    private fun bindVirtualClickEvent(){
        val skuInfo = mallViewModel.goodsDetail.value?.skuList?.firstOrNull()
        if (skuInfo != null) {

            // Only a loaded detail with `exchanged` false leads to step two; a null `exchanged`
            // takes the else branch.
            if (mallViewModel.goodsDetail.value?.exchanged == false){
                val bannerUrl = mallViewModel.goodsDetail.value?.confirmOrderBanner ?: ""
                // The `!!` holds because `skuInfo` was read from this same non-null detail; a
                // missing confirm banner becomes an empty string.
                val action = MallPayStepOneDirections.toMallPayStepTwo(mallViewModel.goodsDetail.value!!.id,skuInfo.id, args.activityPhasedId, skuInfo.skuEntityType,bannerUrl)
                findNavController().navigate(action)
            }else{
                // For already exchanged goods, the SKU entity type picks the content to open; any
                // other type does nothing.
                if (skuInfo.skuEntityType == SKU_ENTITY_HOMEWORK) jumpHomeWork()
                if (skuInfo.skuEntityType == SKU_ENTITY_TRAIN_COURSE) jumpTrainCourse(mallViewModel.goodsDetail.value?.skuList)
            }
        }

    }

    /**
     * Once the context is ready, clears the simulated flag and marks training as not started. It
     * takes the item at index 3 of today's plan, or null if the plan has fewer items, then opens
     * the homework settings and finishes the host.
     */
    private fun jumpHomeWork() {
        context?.let { ctx ->
            ctx.onContextReady {
                AppConfig.simulated = false
                trainPlanRepository.trainingStarted = false
                trainPlanRepository.currentTrainItem =
                    trainPlanRepository.todayTrainPlan?.items?.getOrNull(3)
                context?.startActivity(Intent(context,HomeWorkSettingActivity::class.java))
                activity?.finish()
            }
        }
    }

    private fun jumpTrainCourse(skuList: List<Goods>?){
        skuList?.get(0)?.also { sku ->
            val courseId = sku.skuEntityId
            val courseApi =  ApiClientHolder.getInstance().createService(CourseApi::class.java)
            // Runs in the fragment's lifecycle scope, so the request is cancelled if the fragment
            // is destroyed first.
            lifecycleScope.launch {
                try {
                    // Any failure of the course detail request or its conversion is passed to
                    // `ErrorHandler`, and no screen is opened.
                    val courseDetailDTO = courseApi.getCourseDetail(AppConfig.authorizationHeader,courseId)
                    val item = courseDetailDTO.toTrainItem()
                    // If the fragment is no longer attached, `activity` is null and the course
                    // result is dropped.
                    activity?.apply {
                        trainPlanRepository.trainingStarted = true
                        trainPlanRepository.currentTrainItem = item
                        startActivity(Intent(this, FocusTrainCourseActivity::class.java))
                        finish()
                    }
                }catch (e:Throwable){
                    ErrorHandler.handleError(e)
                }

            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<NestedScrollView>(R.id.ns_container).setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            val navBar = hostActivity.findViewById<FocusNavigationBar>(R.id.nav_bar)
            changeAphla(scrollY, navBar)
        }

        view.findViewById<View>(R.id.tv_begin).setThrottledClick{
            // Clicks before the detail has loaded return without doing anything.
            val isVirtual= mallViewModel.goodsDetail.value?.virtual ?:return@setThrottledClick
            if (isVirtual){
                bindVirtualClickEvent()
            }else{
                bindEntityClickEvent()
            }

        }

        val navBar = view.findViewById<FocusNavigationBar>(R.id.nav_bar)
        navBar.setLeftButtonColorFilter(ContextCompat.getColor(hostActivity, R.color.white))
        navBar.setLeftButtonOnClickListener { onBackPressed() }
        navBar.background = ColorDrawable(Color.WHITE)
        // Starts fully transparent, with a white back button, so the bar only appears as the page
        // scrolls.
        navBar.background.alpha = 0

        mallViewModel.goodsDetail.observe(viewLifecycleOwner, Observer { info ->
            val activity = activity ?: return@Observer
            val csStepOne = activity.findViewById<ConstraintLayout>(R.id.cs_step_one)
            val orderStateFactory = OrderStateFactory
            // The factory may return no state, in which case the button area is left unbound.
            val buttonState = orderStateFactory.createState(csStepOne, info, mallViewModel.coins)
            buttonState?.bind()
            Timber.d("GoodsInfo: $info")
            GlideProvider.with(activity).load(info.masterBanner).into(activity.findViewById<RoundedImageView>(R.id.iv_pay_bg))
            GlideProvider.with(activity).load(info.intro).into(activity.findViewById<ImageView>(R.id.iv_sub_bg))
            activity.findViewById<TextView>(R.id.tv_coin).text =
                (info.skuList?.firstOrNull()?.price ?: info.price).toString()
            activity.findViewById<TextView>(R.id.tv_course_name).text = info.name
            mSkuId = info?.skuList?.firstOrNull()?.id ?: 0
            // Shared through the repository for later order steps; the price defaults to 0 when
            // there is no SKU.
            mallRepository.orderInfo = OrderInfo(info.banner,info.skuList?.firstOrNull()?.name,info.skuList?.firstOrNull()?.price?.toInt() ?: 0)
            activity.findViewById<TextView>(R.id.tv_detail).text = info.detail
            activity.findViewById<TextView>(R.id.tv_detail_count).text = info.detailContent
            activity.findViewById<TextView>(R.id.tv_exchange_introduce).text = info.exchange
            activity.findViewById<TextView>(R.id.tv_exchange_content).text = info.exchangeContent

        })
        // The detail is fetched after the observer is registered, so the result reaches this
        // page's views.
        if(args.activityPhasedId > 0) {
            mallViewModel.fetchPhaseGoodsDetail(args.activityPhasedId, args.goodsId)
        } else {
            mallViewModel.fetchGoodsDetail(args.goodsId)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Finishing with `finishAfterTransition` lets the host run its exit transition instead of
        // closing at once.
        hostActivity.finishAfterTransition()
    }


    // Fades the nav bar background in and the back button from white to grey while scrolling.
    fun changeAphla(
        endY: Int,
        navBar: FocusNavigationBar
    ) {
        // The bar's measured height is the scroll distance over which the fade completes.
        val maxY = navBar.measuredHeight
        if (navBar.background == null) {
            navBar.background = ColorDrawable(0x00ffffff)
        }
        // Scroll positions are never negative, so a zero height always lands here and the division
        // below is not reached.
        if (endY >= maxY) {
            navBar.background.alpha = 255
            navBar.setLeftButtonColorFilter(0xff666666.toInt())
        } else {
            // Example: height 100 and scroll 40 give alpha 0.4, a background alpha of 102 and `c`
            // = 153.
            val alpha = endY.toFloat() / maxY
            navBar.background.alpha = (255f * alpha).roundToInt()
            val c = (255 * (1 - alpha)).roundToInt()
            // Puts `c` into the red, green and blue bytes and adds an opaque alpha byte as a Long
            // before converting to Int, so `c` = 153 gives 0xff999999.
            navBar.setLeftButtonColorFilter((c * 65536 + 0xff000000L + c * 256 + c).toInt())
        }
    }
    companion object {
        /**
         * Matched against a SKU's `skuEntityType` to decide what an exchanged virtual item opens.
         */
        const val SKU_ENTITY_HOMEWORK = 1
        const val SKU_ENTITY_TRAIN_COURSE = 2
    }
}
