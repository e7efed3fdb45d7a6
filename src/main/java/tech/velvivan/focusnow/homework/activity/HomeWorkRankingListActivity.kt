package tech.velvivan.focusnow.homework.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.ui.AndroidUtils
import app.homework.viewmodel.HomeworkViewModel
import app.recycler.ItemAdapter
import app.rxlife.subscribe
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.FocusProgressBar
import tech.velvivan.focusnow.train.model.RankingPersonal

/**
 * The whole homework ranking of today, opened from the Homework tab's "watch ranking" link.
 * Rows are bound like the tab's top three: duration in minutes, a bar scaled to the leader and
 * a like button. The two tabs switch between the whole ranking (0) and the user's province (1).
 */
class HomeWorkRankingListActivity : BaseActivity() {

    private val viewModel: HomeworkViewModel by viewModel()

    // 0 all, 1 province
    private var rankingRange = 0

    private var maxDuration = 0

    private val adapter = ItemAdapter<RankingPersonal>(R.layout.item_live_data_list) { holder, item ->
        bindRow(holder.containerView, holder.adapterPosition, item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_work_ranking_list)
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            setCenterContent(getString(R.string.homework_today_ranking))
            setLeftButtonOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.tv_all).isSelected = true
        findViewById<TextView>(R.id.tv_all).setOnClickListener { selectRange(0) }
        findViewById<TextView>(R.id.tv_province).setOnClickListener { selectRange(1) }
        findViewById<RecyclerView>(R.id.rv_data).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_data).adapter = adapter

        viewModel.rankingData.getValueSubject().subscribe(this) {
            val list = it.list
            list.sortByDescending { person -> person.totalDuration }
            maxDuration = list.firstOrNull()?.totalDuration ?: 0
            findViewById<View>(R.id.cl_data_empty).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            // A new list instance, so the adapter rebinds rows whose like state changed.
            adapter.submitList(list.toList())
        }
        loadRankingList()
    }

    private fun selectRange(range: Int) {
        findViewById<TextView>(R.id.tv_all).isSelected = range == 0
        findViewById<TextView>(R.id.tv_province).isSelected = range == 1
        rankingRange = range
        loadRankingList()
    }

    private fun loadRankingList() {
        viewModel.fetchRankingList(error = {
            findViewById<View>(R.id.cl_data_empty).visibility = View.VISIBLE
        }, success = {}, range = rankingRange, date = "today")
    }

    private fun bindRow(view: View, position: Int, item: RankingPersonal) {
        Glide.with(this)
            .load(item.avatar)
            .apply(RequestOptions().placeholder(R.drawable.avatar_default).error(R.drawable.avatar_default)
                .fallback(R.drawable.avatar_default))
            .into(view.findViewById<RoundedImageView>(R.id.ri_avatar))
        view.findViewById<TextView>(R.id.name).text = item.username
        val minutes = item.totalDuration / 60f
        view.findViewById<TextView>(R.id.total_duration).text =
            if (minutes < 1f && minutes % 1 > 0) String.format("%.1f", minutes) + getString(R.string.min)
            else "${Math.rint(minutes.toDouble()).toInt()}" + getString(R.string.min)
        // The top three keep the tab's colours; the rest share the fourth.
        val color = Color.parseColor(
            when (position) {
                0 -> "#FFF75E36"
                1 -> "#FFFFC278"
                2 -> "#FF4DC591"
                else -> "#FF172B88"
            }
        )
        val progress = if (maxDuration > 0) item.totalDuration * 1.0 / maxDuration else 0.0
        view.findViewById<FocusProgressBar>(R.id.pb_duration).setProgressWithColor(progress, color)
        view.findViewById<TextView>(R.id.total_duration).setTextColor(color)
        view.findViewById<ImageView>(R.id.iv_praise).isSelected = item.liked
        view.findViewById<TextView>(R.id.tv_praise_count).text =
            if (item.totalLike >= 990) "999+" else item.totalLike.toString()
        view.findViewById<LinearLayout>(R.id.ll_praise).setOnClickListener {
            if (!item.liked) {
                viewModel.praise(error = {}, success = {
                    AndroidUtils.showToast(this, getString(R.string.mall_home_tips12), false)
                    loadRankingList()
                }, userId = item.userId, date = "today")
            }
        }
    }
}
