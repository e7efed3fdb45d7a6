/*
 * Loads every course and category from the repository, regroups the courses by textbook category
 * and then by grade, and serves tab-filtered course lists and tab titles from that grouping.
 * getAllCoursesAndCategory must run first, because it fills the courses, categories and
 * selectedCategory holders that the other two methods read through requireValue. On a reload,
 * selectedCategory keeps the previously chosen category if it is still present.
 */
package app.promote.viewmodel

import androidx.lifecycle.ViewModel
import app.common2.getString as getString2
import app.domain.repository.FocusPromoteRepository
import app.observable.ValueHolder
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.Category
import tech.velvivan.focusnow.data.entity.Course

class AddCourseViewModel(private val repository: FocusPromoteRepository) : ViewModel() {
  private val disposables by lazy { CompositeDisposable() }

  val courses = ValueHolder<HashMap<Int, Map<Int, List<Course>>>>()
  val categories = ValueHolder<List<Category>>()

  val selectedCategory = ValueHolder<Category>()

  override fun onCleared() {
    super.onCleared()
    // Disposes any subscriptions added to the composite when the view model is destroyed.
    disposables.clear()
  }

  private suspend fun requestCategories(): List<Category> {
    val categories = repository.getAllCategory()
    return categories
  }

  suspend fun getAllCoursesAndCategory(): Pair<HashMap<Int, Map<Int, List<Course>>>, List<Category>> {
    val courses = coroutineScope {
      async { repository.getAllCourses() }
    }

    val categories = coroutineScope {
      async { requestCategories() }
    }

    val awaitCourses = courses.await()
    val awaitCategories = categories.await()

    val listCourse = mutableListOf<Course>()
    // Merges the six nullable subject lists of every fetched entry into one flat list; a null list
    // adds nothing.
    awaitCourses.forEach {
      it.details.juniorMath?.apply { listCourse.addAll(this) }
      it.details.juniorChemistry?.apply { listCourse.addAll(this) }
      it.details.juniorPhysics?.apply { listCourse.addAll(this) }

      it.details.seniorMath?.apply { listCourse.addAll(this) }
      it.details.seniorChemistry?.apply { listCourse.addAll(this) }
      it.details.seniorPhysics?.apply { listCourse.addAll(this) }
    }

    // textbook category id -> grade id -> courses
    val categoryCourse: HashMap<Int, Map<Int, List<Course>>> =
      hashMapOf<Int, Map<Int, List<Course>>>().apply {
        // For example, category 11 courses at grades 13 and 20 become {11: {13: [...], 20:
        // [...]}}.
        listCourse.groupBy { it.textbookCategoryId }
          .forEach { (categoryId, courses) ->
            this[categoryId] = courses.toMutableList()
              .groupBy { it.gradeId }
          }
      }

    val result = Pair(categoryCourse, awaitCategories)

    this.courses.setValue(result.first)
    this.categories.setValue(result.second)

    // With no previous selection, the category whose textbookCategoryId is 11 is chosen; otherwise
    // the category with the same id as the current selection. If nothing matches, first() is used
    // instead, and it throws when the category list is empty.
    selectedCategory.setValue(this.categories.requireValue().firstOrNull { category ->
      if (selectedCategory.getValue() == null) {
        category.textbookCategoryId == 11
      } else {
        category.textbookCategoryId == selectedCategory.requireValue().textbookCategoryId
      }
    } ?: this.categories.requireValue().first())

    return result
  }

  fun getFilteredCourses(selectedTab: Int, authorId: Int): List<Course> {
    val result = mutableListOf<Course>()
    // Any tab outside 0..5 yields an empty list.
    if (selectedTab !in 0..5) return result

    // tabs 0..2 are junior grades (13..19), tabs 3..5 senior grades (above 19)
    val gradeFilter: (gradeId: Int) -> Boolean = if (selectedTab < 3) {
      { it in 13..19 }
    } else {
      { it > 19 }
    }

    // subject id: 1 math, 2 chemistry, 3 physics
    val quotient = selectedTab % 3 + 1
    // For example, tab 4 keeps grades above 19 and subject 4 % 3 + 1 = 2. The authorId is looked
    // up as a textbook category key, and !! throws if that key is absent.
    val filtered = courses.requireValue()[authorId]!!.filterKeys(gradeFilter)
    filtered.forEach {
      result.addAll(it.value.filter { it.subjectId == quotient })
    }

    return result
  }

  fun getCourseSubjectNames(authorId: Int): HashMap<Int, String> {
    val map = hashMapOf<Int, String>()
    val courseSubjectMap = courses.requireValue()[authorId] ?: return map
    // Map keys match getFilteredCourses tabs: grades 13..19 set keys 0..2, and every other grade
    // sets keys 3..5. Each key is set only when some course has that subject.
    courseSubjectMap.forEach { data ->
      when (data.key) {
        in 13..19 -> {
          if (data.value.any { it.subjectId == 1 })
            map[0] = getString2(R.string.middle_math)
          if (data.value.any { it.subjectId == 2 })
            map[1] = getString2(R.string.middle_chemistry)
          if (data.value.any { it.subjectId == 3 })
            map[2] = getString2(R.string.middle_physics)
        }
        else -> {
          if (data.value.any { it.subjectId == 1 })
            map[3] = getString2(R.string.high_math)
          if (data.value.any { it.subjectId == 2 })
            map[4] = getString2(R.string.high_chemistry)
          if (data.value.any { it.subjectId == 3 })
            map[5] = getString2(R.string.high_physics)
        }
      }
    }

    return map
  }
}
