package tech.velvivan.focusnow.setting.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common2.AppConfig
import app.media.player.ErrorHandler
import app.network.api.TransactionApi
import app.network.client.ApiClientHolder
import app.util.TimeFormatter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.data.entity.TransactionResponse
import tech.velvivan.focusnow.mall.activity.FocusMallActivity

/**
 * The user's focus coins: the balance passed in the COINS extra, the coin transactions the server holds for the
 * user (newest first) and an entry to the mall.
 */
class MyCoinsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_coins)
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            setCenterContent(getString(R.string.my_coins_title))
            setLeftButtonOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.tv_total_coins).text = intent.getIntExtra("COINS", 0).toString()
        findViewById<TextView>(R.id.tv_to_mall).setOnClickListener {
            startActivity(Intent(this, FocusMallActivity::class.java))
        }
        val ledger = LedgerAdapter()
        findViewById<RecyclerView>(R.id.rv_coin_ledger).apply {
            layoutManager = LinearLayoutManager(this@MyCoinsActivity)
            adapter = ledger
        }
        lifecycleScope.launch {
            try {
                val api = ApiClientHolder.getInstance().createService(TransactionApi::class.java)
                val list = api.listTransactions(AppConfig.getAuthorizationHeader()).orEmpty()
                ledger.setNewData(list)
                findViewById<View>(R.id.tv_coin_ledger_empty).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Throwable) {
                ErrorHandler.handleError(e)
            }
        }
    }

    /** One row a transaction: what earned it, when, and the coins. */
    private class LedgerAdapter : BaseQuickAdapter<TransactionResponse, BaseViewHolder>(R.layout.item_coin_transaction) {
        override fun convert(helper: BaseViewHolder?, item: TransactionResponse?) {
            if (helper == null || item == null) return
            val reason = when (item.transactionType) {
                "LOGIN_NEW_USER_FIRST", "LOGIN_OLD_USER_FIRST" -> R.string.coin_reason_first_login
                "LOGIN_DAILY" -> R.string.coin_reason_daily_login
                "TRAINING_ST_COMPL" -> R.string.coin_reason_training
                "ELEVATE_ST_OC_COMPL" -> R.string.coin_reason_course
                else -> 0
            }
            helper.setText(R.id.tv_coin_reason, if (reason == 0) item.transactionType else mContext.getString(reason))
            helper.setText(R.id.tv_coin_time, TimeFormatter.format(item.createdAt, TimeFormatter.pattern))
            helper.setText(R.id.tv_coin_value, mContext.getString(R.string.coin_value, item.value))
        }
    }
}
