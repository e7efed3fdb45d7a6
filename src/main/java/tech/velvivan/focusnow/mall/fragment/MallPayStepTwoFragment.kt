/*
 * Shows a confirmation page built from the nav arguments (banner, sku, goods and phase ids) and
 * from the item that MallRepository.orderInfo holds. Confirming sends an OrderBody through
 * MallViewModel. When the order LiveData emits, an IntHolder with the goods id is posted on
 * EventBus, a toast shows, and navigation pops back to step one instead of closing the activity.
 */
package tech.velvivan.focusnow.mall.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.android.ui.showToast
import app.base.BaseFragment
import app.common2.setThrottledClick
import app.domain.repository.MallRepository
import app.mall.fragment.MallPayStepTwoFragmentArgs
import app.mall.viewmodel.MallViewModel
import app.media.glide.GlideProvider
import app.model.holder.IntHolder
import com.makeramen.roundedimageview.RoundedImageView
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.data.entity.OrderBody
import tech.velvivan.focusnow.utility.SpanUtils

/**
 * Step two of exchanging a virtual item: the order to confirm, paid with coins by the server. On
 * success the mall lists hear of it (IntHolder with the goods id) and step one shows the item as
 * exchanged, from where it opens.
 */
class MallPayStepTwoFragment : BaseFragment() {

    private val mallViewModel: MallViewModel by viewModel()
    private val mallRepository: MallRepository by inject()
    /**
     * These arguments come from the navigation graph's action into this page and are read lazily
     * on first use.
     */
    private val args by navArgs<MallPayStepTwoFragmentArgs>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_pay_step_two
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            setCenterContent(getString(R.string.mall_order_confirm))
            setLeftButtonOnClickListener { findNavController().popBackStack() }
        }
        GlideProvider.with(this).load(args.confirmOrderBanner).into(view.findViewById<RoundedImageView>(R.id.iv_confirm_banner))
        // The item step one showed.
        mallRepository.orderInfo?.let {
            // With no orderInfo, the name and price keep their layout text.
            view.findViewById<TextView>(R.id.tv_goods_name).text = it.name
            // The price is set at 16 and the unit text after it at 14, the same as on the address
            // order page.
            view.findViewById<TextView>(R.id.tv_goods_coins).text =
                SpanUtils().append(it.price.toString()).setFontSize(16, true).append(getString(R.string.focus_train_report_tip4)).setFontSize(14, true).create()
        }
        view.findViewById<View>(R.id.tv_confirm).setThrottledClick {
            // The argument order is sku, goods, 0, then phase.
            mallViewModel.confirmOrder(OrderBody(args.skuId, args.goodsId, 0, args.activityPhasedId))
        }
        // Observed with the view's lifecycle, so only an emission while the view exists leads to
        // the post and the pop.
        mallViewModel.order.observe(viewLifecycleOwner) {
            EventBus.getDefault().post(IntHolder(args.goodsId))
            requireContext().showToast(getString(R.string.mall_exchange_success))
            // Pops back instead of finishing, so the user returns to step one within the same
            // activity.
            findNavController().popBackStack()
        }
    }
}
