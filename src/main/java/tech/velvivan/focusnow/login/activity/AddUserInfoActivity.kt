/*
 * Fills three spinners and a nickname field, then sends their values as a UserInfoReqBody through
 * LoginViewModel. The birth year, grade and gender are read back by spinner position, so the order
 * of the lists decides the values the server gets. On success it opens MainActivity and finishes
 * this screen and any SignInActivity.
 */
package tech.velvivan.focusnow.login.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import app.date.getDefaultBirthDate
import app.di.InitHelper
import app.login.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.focus_activity_add_user_info_layout.*
import org.koin.android.ext.android.inject
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.data.entity.UserInfoReqBody
import tech.velvivan.focusnow.main.MainActivity

/**
 * Completes the profile after registering or signing in: nickname, birth year, grade (1-based
 * position in grade_list) and gender (position in gender). Then the home screen opens.
 */
class AddUserInfoActivity : BaseActivity() {

    private val loginViewModel: LoginViewModel by inject()
    private val initHelper: InitHelper by inject()

    private val birthYears: List<Int> by lazy {
        // A default year Y gives Y-12..Y+10, which is 23 entries with Y at index 12.
        val defaultYear = getDefaultBirthDate()[0]
        (defaultYear - 12..defaultYear + 10).toList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_activity_add_user_info_layout)
        nav_bar.setCenterContent(getString(R.string.complete_user_info))
        sp_birth_year.fill(birthYears.map { it.toString() })
        // Selects the default year, which sits at index 12 of the range built around it.
        sp_birth_year.setSelection(birthYears.indexOf(getDefaultBirthDate()[0]))
        sp_grade.fill(resources.getStringArray(R.array.grade_list).toList())
        sp_gender.fill(resources.getStringArray(R.array.gender).toList())
        tv_submit.setOnClickListener { submit() }
    }

    private fun Spinner.fill(items: List<String>) {
        adapter = ArrayAdapter(this@AddUserInfoActivity, android.R.layout.simple_spinner_dropdown_item, items)
    }

    private fun submit() {
        val nickname = et_nickname.text.toString().trim()
        if (nickname.isEmpty()) {
            Toast.makeText(this, R.string.nickname_input_hint, Toast.LENGTH_SHORT).show()
            return
        }
        showLoading()
        val body = UserInfoReqBody(
            nickname = nickname,
            birthYear = birthYears[sp_birth_year.selectedItemPosition],
            birthMonth = 0,
            birthDay = 0,
            grade = sp_grade.selectedItemPosition + 1,
            gender = sp_gender.selectedItemPosition
        )
        loginViewModel.modifyUserInfo(body, initHelper, {
            hideLoading()
            startActivity(Intent(this, MainActivity::class.java))
            // Also closes the sign-in screen, so that Back from the home screen does not return to
            // it.
            FocusApp.instance().finishActivityByType(SignInActivity::class.java)
            finish()
        }, ::hideLoading)
    }
}
