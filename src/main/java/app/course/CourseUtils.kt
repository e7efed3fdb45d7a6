/*
 * Sets a course's background or icon drawable on an ImageView and converts a CourseInfo into a
 * Lecture. Each image setter chooses one of twelve drawables from three tests: whether gradeId is
 * at most 19, whether gradeId is even or odd, and whether subjectId is 1, 2 or 3. Any other
 * subjectId matches no branch, so the ImageView keeps whatever image it already showed.
 */
package app.course

import android.widget.ImageView
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Course
import tech.velvivan.focusnow.data.entity.CourseInfo
import tech.velvivan.focusnow.data.entity.Lecture

fun setCourseBackground(course: Course, iv_bg: ImageView) {
    course.let {
        // gradeId 20 with subjectId 2 goes to the else branch, is even and gets bg_course_che_22;
        // gradeId 19 with subjectId 1 stays here, is odd and gets bg_course_math_11.
        if (it.gradeId <= 19) {
            // Negative gradeIds also land here; in Kotlin -3 % 2 is -1, so they take the odd
            // branch.
            if (it.gradeId % 2 == 0) {
                when (it.subjectId) {
                    1 -> iv_bg.setImageResource(R.drawable.bg_course_math_12)
                    2 -> iv_bg.setImageResource(R.drawable.bg_course_che_12)
                    3 -> iv_bg.setImageResource(R.drawable.bg_course_phy_12)
                }
            } else {
                when (it.subjectId) {
                    1 -> iv_bg.setImageResource(R.drawable.bg_course_math_11)
                    2 -> iv_bg.setImageResource(R.drawable.bg_course_che_11)
                    3 -> iv_bg.setImageResource(R.drawable.bg_course_phy_11)
                }
            }
        } else {
            // Even gradeIds above 19 get the _22 drawables and odd ones the _21 drawables,
            // mirroring the _12 and _11 split above.
            if (it.gradeId % 2 == 0) {
                when (it.subjectId) {
                    1 -> iv_bg.setImageResource(R.drawable.bg_course_math_22)
                    2 -> iv_bg.setImageResource(R.drawable.bg_course_che_22)
                    3 -> iv_bg.setImageResource(R.drawable.bg_course_phy_22)
                }
            } else {
                when (it.subjectId) {
                    1 -> iv_bg.setImageResource(R.drawable.bg_course_math_21)
                    2 -> iv_bg.setImageResource(R.drawable.bg_course_che_21)
                    3 -> iv_bg.setImageResource(R.drawable.bg_course_phy_21)
                }
            }
        }
    }
}

fun setCourseIcon(course: Course, iv_bg: ImageView) {
    course.let {
        // Uses the same tests as setCourseBackground: even gradeIds get the _b icons and odd ones
        // the _a icons, with junior names at 19 or below and senior names above.
        if (it.gradeId <= 19) {
            if (course.gradeId % 2 == 0) {
                when (it.subjectId) {
                    1 -> iv_bg.setImageResource(R.drawable.focus_ic_course_junior_math_b)
                    2 -> iv_bg.setImageResource(R.drawable.focus_ic_course_junior_chemistry_b)
                    3 -> iv_bg.setImageResource(R.drawable.focus_ic_course_junior_physical_b)
                }
            } else {
                when (it.subjectId) {
                    1 -> iv_bg.setImageResource(R.drawable.focus_ic_course_junior_math_a)
                    2 -> iv_bg.setImageResource(R.drawable.focus_ic_course_junior_chemistry_a)
                    3 -> iv_bg.setImageResource(R.drawable.focus_ic_course_junior_physical_a)
                }
            }
        } else {
            if (course.gradeId % 2 == 0) {
                when (it.subjectId) {
                    1 -> iv_bg.setImageResource(R.drawable.focus_ic_course_senior_math_b)
                    2 -> iv_bg.setImageResource(R.drawable.focus_ic_course_senior_chemistry_b)
                    3 -> iv_bg.setImageResource(R.drawable.focus_ic_course_senior_physical_b)
                }
            } else {
                when (it.subjectId) {
                    1 -> iv_bg.setImageResource(R.drawable.focus_ic_course_senior_math_a)
                    2 -> iv_bg.setImageResource(R.drawable.focus_ic_course_senior_chemistry_a)
                    3 -> iv_bg.setImageResource(R.drawable.focus_ic_course_senior_physical_a)
                }
            }
        }
    }
}

/**
 * A null speakerAvatar or video becomes an empty string, the fields CourseInfo does not supply are
 * fixed to empty strings or false, and videoDuration fills both videoTime and videoDuration.
 */
fun CourseInfo.toLecture() = Lecture(
    banner =  this.banner,
    speakerAvatar =  this.speakerAvatar  ?: "",
    speakerAvatarIntro =  "",
    video = this.video ?: "",
    sharePic = this.sharePic,
    videoTime = this.videoDuration,
    id =  this.id,
    title =  this.title,
    speakerName =  this.speakerName,
    speakerTitle =  this.speakerTitle,
    speakerAvatarLike =  "",
    tages =  this.tages,
    speakerIntro =  this.speakerIntro,
    intro =  this.intro,
    videoDuration =  this.videoDuration,
    isLiked =  false,
    likeNum =  "",
)
