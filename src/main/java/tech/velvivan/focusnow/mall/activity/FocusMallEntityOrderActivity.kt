package tech.velvivan.focusnow.mall.activity

import android.os.Bundle
import app.mall.viewmodel.MallAddressViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.data.entity.AddressDetail

/**
 * Order of a physical item: hosts the address steps (mall_address_nav_graph). The extras
 * ENTITY_ORDER, GOODS_ID, ACTIVITYPHASEID and SKU_ID stay on the intent for its pages.
 */
class FocusMallEntityOrderActivity : BaseActivity() {

    private val mallAddressViewModel by viewModel<MallAddressViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The goods the address steps show, kept in the mall repository for them.
        mallAddressViewModel.saveAddress(intent.getSerializableExtra("ENTITY_ORDER") as AddressDetail?)
        setContentView(R.layout.activity_focus_mall_entity_order)
    }
}
