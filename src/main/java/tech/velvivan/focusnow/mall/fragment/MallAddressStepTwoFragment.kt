/*
 * Shows the goods that FocusMallEntityOrderActivity saved in MallAddressViewModel and copies the
 * goods, sku and phase ids from the activity's intent into addressParams. It then loads the
 * consignee and enables submitting only once one is found. Submitting sends buildOrderBody through
 * MallViewModel, and when the order LiveData emits, the mall lists are told and the whole activity
 * closes.
 */
package tech.velvivan.focusnow.mall.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.android.ui.showToast
import app.base.BaseFragment
import app.common2.setThrottledClick
import app.mall.viewmodel.MallAddressViewModel
import app.mall.viewmodel.MallViewModel
import app.media.glide.GlideProvider
import app.media.player.ErrorHandler
import app.model.holder.IntHolder
import kotlinx.android.synthetic.main.focus_fragment_malladdress_step_two.*
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.utility.SpanUtils

/**
 * Step two of ordering a physical item: the goods, the address the user added in step one (the
 * last one the server holds) and the order to confirm. The goods, sku and match phase come from
 * the extras of FocusMallEntityOrderActivity.
 */
class MallAddressStepTwoFragment : BaseFragment() {

    private val mallAddressViewModel by viewModel<MallAddressViewModel>()
    private val mallViewModel by viewModel<MallViewModel>()

    override fun getLayoutId(): Int = R.layout.focus_fragment_malladdress_step_two

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nav_bar.run {
            setCenterContent(resources.getString(R.string.mall_order_confirm))
            replaceLeftButton(R.drawable.focus_ic_back) {
                findNavController().popBackStack()
            }
        }
        // With no saved goods, the image and texts keep their layout state.
        mallAddressViewModel.getAddress()?.let {
            GlideProvider.with(this).load(it.productLink).into(iv_mall_detail)
            tv_mall_coins.text =
                SpanUtils().append(it.coins.toString()).setFontSize(16, true).append(resources.getString(R.string.focus_train_report_tip4)).setFontSize(14, true).create()
            tv_mall_name.text = it.name
        }
        val extras = requireActivity().intent
        mallAddressViewModel.addressParams.apply {
            // A missing extra becomes 0.
            goodsId = extras.getIntExtra(MallViewModel.GOODS_ID_KEY, 0)
            skuId = extras.getIntExtra(MallViewModel.SKU_ID_KEY, 0)
            activityPhaseId = extras.getIntExtra(MallViewModel.ACTIVITY_PHASE_ID_KEY, 0)
        }
        lifecycleScope.launch {
            try {
                // Only this step enables submitting, right after addressId is set, so
                // buildOrderBody works from the consignee's id. A null consignee leaves the button
                // as the layout has it.
                mallAddressViewModel.loadConsignee()?.let {
                    mallAddressViewModel.addressParams.addressId = it.id
                    tv_consignee.text = "${it.receiver}  ${it.phone}\n${it.address}"
                    tv_submit_order.isEnabled = true
                }
            } catch (error: Throwable) {
                // Load errors go to ErrorHandler, and the submit button keeps its state.
                ErrorHandler.handleError(error)
            }
        }
        tv_submit_order.setThrottledClick {
            mallViewModel.confirmOrder(mallAddressViewModel.buildOrderBody())
        }
        // Bound to the view's lifecycle, so an emission after the view is destroyed reaches no
        // destroyed views.
        mallViewModel.order.observe(viewLifecycleOwner) {
            // The goods id lets the mall lists pick out which item was exchanged.
            EventBus.getDefault().post(IntHolder(mallAddressViewModel.addressParams.goodsId))
            requireContext().showToast(getString(R.string.mall_exchange_success))
            requireActivity().finish()
        }
    }
}
