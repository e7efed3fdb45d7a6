package tech.velvivan.focusnow.mall.activity

import android.os.Bundle
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity

/**
 * Order of a physical item: hosts the address steps (mall_address_nav_graph). The extras
 * ENTITY_ORDER, GOODS_ID, ACTIVITYPHASEID and SKU_ID stay on the intent for its pages.
 */
class FocusMallEntityOrderActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus_mall_entity_order)
    }
}
