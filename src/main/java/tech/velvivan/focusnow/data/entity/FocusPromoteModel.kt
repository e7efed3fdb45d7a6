/*
 * Converts a PromoteRecord into a UnitCourse by copying each field of the record's course, except
 * status, which comes from the record itself.
 */
package tech.velvivan.focusnow.data.entity

fun PromoteRecord.toCourse(
): UnitCourse = UnitCourse(
    id = course.id,
    gradeId = course.gradeId,
    gradeName = course.gradeName,
    unitId = course.unitId,
    unitName = course.unitName,
    courseName = course.courseName,
    subjectId = course.subjectId,
    subjectName = course.subjectName,
    textbookCategoryId = course.textbookCategoryId,
    textbookCategoryName = course.textbookCategoryName,
    textbookId = course.textbookId,
    textbookName = course.textbookName,
    video = course.video,
    coursePlanId = course.coursePlanId,
    questionNumber = course.questionNumber,
    status = status
)
