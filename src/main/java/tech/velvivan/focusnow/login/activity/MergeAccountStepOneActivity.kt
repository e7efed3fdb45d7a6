/*
 * Runs the first screen of an account merge. It reads name, avatar, externalId, code, passwd and
 * phone from the launching intent and shows a title and a description built around the name.
 * Continue forwards the same six values to the step-two screen. Cancel also closes the phone
 * binding screen, while the nav bar back button closes only this screen.
 */
package tech.velvivan.focusnow.login.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import kotlinx.android.synthetic.main.focus_activity_merge_account_step_one_layout.*
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import app.media.glide.GlideProvider
import tech.velvivan.focusnow.utility.SpanUtils

class MergeAccountStepOneActivity : BaseActivity() {
    private lateinit var name: String
    private lateinit var avatarStr: String
    private var externalId: Int = -1
    private var code: Int = -1
    private lateinit var passwd: String
    private lateinit var phone: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_merge_account_step_one_layout)
        // each string extra is force-unwrapped, so a launch without name, avatar, passwd or phone
        // throws here, while the two int extras fall back to -1 instead
        name = intent.getStringExtra("name")!!
        avatarStr = intent.getStringExtra("avatar")!!
        externalId = intent.getIntExtra("externalId", -1)
        code = intent.getIntExtra("code", -1)
        passwd = intent.getStringExtra("passwd")!!
        phone = intent.getStringExtra("phone")!!
        // initView reads these lateinit fields, so it has to run after all of them are assigned
        initView()
    }

    private fun initView() {
        tv_title.text = SpanUtils()
                .append(getString(R.string.bind_phone_number_already_register))
                .append("Focus Now!")
                .foregroundColor(Color.parseColor("#457CFD"))
                .append(getString(R.string.account_hint))
                .create()
        // name fills both format arguments of the merge description
        tv_desc.text = getString(R.string.bind_phone_merge_account, name, name)
        tv_name.text = name
        GlideProvider.with(this).load(avatarStr).placeholder(R.drawable.focus_default_division_avatar)
                .into(avatar)
        btn_continue.setOnClickListener { openStepTwo(it) }
        (tv_desc.background as GradientDrawable).setColor(Color.parseColor("#FFF9F4"))
        btn_cancel.setOnClickListener { openBindPhone(it) }
        nav_bar.replaceLeftButton(R.drawable.focus_ic_back) { goBack(it) }
    }

    private fun openStepTwo(view: View) {
        val intent = Intent(this, MergeAccountStepTwoActivity::class.java)
        // these six keys are exactly the ones step two reads in its onCreate, so a renamed key
        // there breaks on its force-unwrap
        intent.putExtras(bundleOf(
                "name" to name,
                "avatar" to avatarStr,
                "externalId" to externalId,
                "passwd" to passwd,
                "code" to code,
                "phone" to phone
        ))
        // this screen is not finished, so it stays under step two, which later closes it by type
        startActivity(intent)
    }

    // closes the phone binding screen as well, returning past it
    private fun openBindPhone(view: View) {
        FocusApp.instance().finishActivityByType(BindPhoneNumActivity::class.java)
        finish()
    }

    private fun goBack(view: View) {
        finish()
    }
}
