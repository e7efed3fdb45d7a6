/*
 * Collects a shipping address for a mall order. It shows the product held by the view model, loads
 * a three-level region tree on the IO dispatcher and loads it into a picker on the main thread.
 * Choosing a region fills the region text and the three codes. Every text change and every region
 * choice calls verify(), which enables submit. Submit posts the address and navigates to step two
 * only if the post does not throw. Back press finishes at once when the fields are empty and
 * otherwise asks for confirmation.
 */
package tech.velvivan.focusnow.mall.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.android.ui.DensityUtils
import app.android.ui.hideKeyboard
import app.common2.setThrottledClick
import app.media.player.ErrorHandler
import app.media.glide.GlideProvider
import app.log.LogUtil
import app.mall.fragment.AddressStepOneDirections
import app.util.StringChecks
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.contrarywind.interfaces.IPickerViewData
import kotlinx.android.synthetic.main.focus_fragment_malladdress_step_one.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import app.base.BaseFragment
import tech.velvivan.focusnow.data.entity.ConsigneeAddress
import tech.velvivan.focusnow.data.entity.ProvinceData
import app.mall.viewmodel.MallAddressViewModel
import tech.velvivan.focusnow.ui.dialog.CommonDialog
import tech.velvivan.focusnow.utility.SpanUtils

class MallAddressStepOneFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.focus_fragment_malladdress_step_one

    private val mallAddressViewModel by viewModel<MallAddressViewModel>()

    /**
     * Lazy because requireContext() only works once the fragment is attached.
     */
    private val primaryColor by lazy {
        ContextCompat.getColor(requireContext(), R.color.colorPrimary)
    }

    private val options by lazy {
        // The callback checks each index against regionList, which is null until loading ends, so
        // a pick made before the data arrives, or one that is out of range, changes nothing.
        val optionsPickerView: OptionsPickerView<IPickerViewData> = OptionsPickerBuilder(requireContext()) { options1, options2, options3, _ ->
            regionList?.let { rl ->
                if (rl.isNotEmpty()
                    && rl.size > options1
                    && rl[options1].children.size > options2
                    && rl[options1].children[options2].children.size > options3
                ) {
                    val province = rl[options1]
                    val city = province.children[options2]
                    val area = city.children[options3]
                    // Names are joined with no separator, so the length check in verify() counts
                    // the combined characters.
                    tv_region.text = "${province.name}${city.name}${area.name}"
                    provinceCode = province.code
                    cityCode = city.code
                    cityAreaCode = area.code
                    verify()
                }
            }
        }
            .setSubmitColor(ContextCompat.getColor(requireContext(), R.color.colorTextBlack))
            .setCancelColor(ContextCompat.getColor(requireContext(), R.color.colorTextBlack))
            .setSubmitText(getString(R.string.dialog_confirm))
            .setCancelText(getString(R.string.dialog_cancel))
            .setTextColorCenter(primaryColor)
            .setDividerColor(primaryColor)
            .build()
        // Gives the submit button 2dp margins on every side and a custom background. The cast
        // assumes its parent is a RelativeLayout.
        optionsPickerView.findViewById(R.id.btnSubmit).apply {
            val pxMargin = DensityUtils.dp2px(2f)
            (layoutParams as RelativeLayout.LayoutParams).setMargins(
                pxMargin,
                pxMargin,
                pxMargin,
                pxMargin
            )
            setBackgroundResource(R.drawable.ic_dialog_confirm)
        }
        optionsPickerView

    }

    override fun isBackPressEnabled() = true

    private var regionList: List<ProvinceData>? = null

    /**
     * The codes stay empty until a region is picked and are sent as they are in ConsigneeAddress.
     */
    private var provinceCode = ""

    private var cityCode = ""

    private var cityAreaCode = ""

    private fun bindData() {
        // If getAddress() returns null, the product image, coins and name are left unset.
        mallAddressViewModel.getAddress()?.let {
            GlideProvider.with(this).load(it.productLink).into(iv_mall_detail)
            tv_mall_coins.text =
                SpanUtils().append(it.coins.toString()).setFontSize(16, true).append(resources.getString(R.string.focus_train_report_tip4)).setFontSize(14, true).create()
            tv_mall_name.text = it.name

        }
    }

    /**
     * A getter, so the list is rebuilt from the synthetic view references on each access.
     */
    private val inputEtList get() = run {
        listOf(
            et_receiver,
            et_phone,
            et_address_detail,
        )
    }

    private fun addInputObserver() {
        inputEtList.forEach { editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    verify()
                }

            })
        }
        // et_phone gets this watcher on top of the one added in the loop, so every phone edit
        // re-checks submit and toggles the hint.
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // An empty field is not a valid phone, so the hint also shows while the phone is
                // blank.
                stb_tips.visibility = if (isPhoneNum()) View.GONE else View.VISIBLE
            }

        })
        tv_region.setOnClickListener {
            requireActivity().hideKeyboard()
            options.show()
        }
    }

    private fun getConsigneeAddress(): ConsigneeAddress {
        return ConsigneeAddress(
            et_receiver.text.toString(), et_phone.text.toString(), provinceCode, cityCode, cityAreaCode, et_address_detail.text.toString()
        )
    }

    private fun isPhoneNum(): Boolean {
        return StringChecks.isPhone(et_phone.text.toString())
    }

    private val verifyPass: Boolean
        get() {
            val strRegion = tv_region.text

            val isAllInput = inputEtList.all {
                it.text.toString().isNotEmpty()
            }

            // A picked region is required along with the three inputs. verify() adds a length rule
            // on top.
            return isAllInput && isPhoneNum() && strRegion.isNotEmpty()
        }

    private fun initStepData() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val listRegion = mallAddressViewModel.getRegionList()
                // The picker's second column is each province's cities, and the third is each
                // city's areas, grouped by province then city.
                val options1Items = listRegion.map { it.children }
                val options2Items = listRegion.map { provinceData -> provinceData.children.map { it.children } }
                // the picker is created and filled on the main thread
                launch(Dispatchers.Main) {
                    options.setPicker(listRegion, options1Items, options2Items)
                }
                // This may be assigned before the Main block runs, which is why the picker
                // callback checks indices.
                regionList = listRegion
            } catch (error: Throwable) {
                // Errors are only logged, so the picker stays unfilled and no region can be
                // chosen.
                LogUtil.e("GetAddress Error:$error")
            }
        }
    }

    private fun initView() {
        nav_bar.run {
            setCenterContent(resources.getString(R.string.mall_order_confirm))
            replaceLeftButton(R.drawable.focus_ic_back) {
                activity?.finish()
            }
        }
        tv_submit_order.setThrottledClick {
            lifecycleScope.launch {
                try {
                    // Suspends until the post finishes. Any throw skips navigation and goes to
                    // ErrorHandler.
                    mallAddressViewModel.postConsigneeAddRess(getConsigneeAddress())
                    startStepTwo()
                } catch (error: Throwable) {
                    ErrorHandler.handleError(error)
                }
            }
        }

        addInputObserver()
    }


    private fun startStepTwo() {
        findNavController().navigate(AddressStepOneDirections.toAddressStepTwo())
    }

    // submit needs every input filled, a valid phone number and a complete region
    private fun verify() {

        val et = tv_region.text

        // The region text must be longer than 4 characters. For example, a 4-character text keeps
        // submit disabled even when all else passes.
        tv_submit_order.isEnabled = verifyPass && et.length > 4
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Watchers and click handlers are attached before data loads, so early input is already
        // checked.
        initView()
        initStepData()
        bindData()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Only the three edit texts are checked, so a picked region with empty fields still exits
        // without asking.
        if (inputEtList.all { it.text.toString().isEmpty() })
            requireActivity().finishAfterTransition()
        else
            context?.let {
                // Confirm finishes the activity, and cancel closes the dialog and leaves the user
                // on this screen.
                CommonDialog(it)
                    .setContentText(it.getString(R.string.mall_order_tips15))
                    .setRightButtonText(it.getString(R.string.dialog_confirm)) {
                        activity?.finish()
                    }
                    .setLeftButtonText(it.getString(R.string.dialog_cancel)) {
                    }.show()
            }
    }

}
