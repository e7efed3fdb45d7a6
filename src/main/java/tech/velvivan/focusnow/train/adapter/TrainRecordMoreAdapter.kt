package tech.velvivan.focusnow.train.adapter

import app.common2.AppConfig
import app.util.TimeFormatter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.model.DailyRecord

/**
 * The paged list of past runs of one train type: when each run ended, the coins it earned and its
 * average attention.
 */
class TrainRecordMoreAdapter : BaseQuickAdapter<DailyRecord, BaseViewHolder>(R.layout.item_reports_train_record_more) {

    override fun convert(helper: BaseViewHolder, item: DailyRecord) {
        helper.setText(
            R.id.tv_record_time,
            TimeFormatter.format(
                item.completedTime,
                if (AppConfig.isChineseLanguage()) TimeFormatter.FORMAT_CHINESE else TimeFormatter.FORMAT_ENGLISH
            )
        )
        helper.setText(R.id.tv_record_award, "+${item.award}")
        helper.setText(R.id.tv_record_attention, mContext.getString(R.string.reports_record_attention, item.avgAttention))
    }
}
