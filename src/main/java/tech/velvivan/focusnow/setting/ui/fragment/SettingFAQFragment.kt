/*
 * Settings screen for frequently asked questions that shows one of two views, chosen by
 * isOverseas(): a WebView loading a hosted FAQ page, or a RecyclerView filled by
 * GeneralQuestionsAdapter. The fragment itself is the adapter's click listener. It forwards a
 * tapped row's position to GeneralQuestionDetailActivity in an intent.
 */
package tech.velvivan.focusnow.setting.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.divider.DividerItemDecoration
import tech.velvivan.focusnow.R
import app.common2.AppConfig.isOverseas
import tech.velvivan.focusnow.setting.ui.activity.GeneralQuestionDetailActivity
import app.setting.faq.GeneralQuestionAdapter as GeneralQuestionsAdapter

class SettingFAQFragment : SettingBaseFragment(), GeneralQuestionsAdapter.OnQuestionClickListener {

    override fun getLayoutId(): Int {
        return R.layout.fragment_general_questions_list
    }

    override fun getNavigationTitle(): String {
        return resources.getString(R.string.setting_faq)
    }

    /**
     * The adapter calls this with the tapped row's index, which is sent under the literal key
     * EXTRA_QUESTION_POSITION, so a receiver must use that exact string.
     */
    override fun onQuestionClick(position: Int) {
        val context = requireContext()
        val intent = Intent(context, GeneralQuestionDetailActivity::class.java)
        intent.putExtras(bundleOf("EXTRA_QUESTION_POSITION" to position))
        context.startActivity(intent)
    }

    private fun initView() {
        // Exactly one of the two views is shown. isOverseas() is called again on each line and in
        // the branch below, so all of them depend on it returning the same value.
        requireView().findViewById<View>(R.id.web_view).isVisible = isOverseas()
        requireView().findViewById<View>(R.id.list_general_questions).isVisible = !isOverseas()
        if (isOverseas()) {
            requireView().findViewById<WebView>(R.id.web_view).apply {
                loadUrl("https://docs.example/protocol/faq_en.html")
                settings.javaScriptEnabled = true
                // StrictSslWebViewClient cancels any load whose certificate fails validation
                // instead of proceeding.
                webViewClient = StrictSslWebViewClient()
            }
        } else {
            requireView().findViewById<RecyclerView>(R.id.list_general_questions)
                .apply {
                    layoutManager = LinearLayoutManager(requireContext())
                    adapter = GeneralQuestionsAdapter(
                        requireContext(),
                        this@SettingFAQFragment
                    )
                    addItemDecoration(
                        DividerItemDecoration(
                            requireContext(),
                            RecyclerView.VERTICAL,
                            includeLastItem = false
                        )
                    )
                }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView calls requireView(), which throws before the view exists, so it runs here,
        // after super.onViewCreated.
        initView()
    }
}
