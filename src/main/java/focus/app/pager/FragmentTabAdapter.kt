package focus.app.pager

import android.annotation.SuppressLint
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter

/**
 * Implementation of [androidx.viewpager.widget.PagerAdapter] that
 * represents each page as a [androidx.fragment.app.Fragment] that is persistently
 * kept in the fragment manager as long as the user can return to the page.
 *
 * When using FragmentPagerAdapter the host ViewPager must have a
 * valid ID set.
 */
class FragmentTabAdapter(
  val fm: FragmentManager,
  val titles: List<CharSequence>,
  val actions: (Int) -> Fragment
) : PagerAdapter() {
  private val logTag = "FragmentPagerAdapter"
  private var debug = false
  private var currentTransaction: FragmentTransaction? = null
  private var currentPrimaryItem: Fragment? = null

  /**
   * Return the number of views available.
   */
  override fun getCount(): Int = titles.size

  /**
   * Pages are added into container.id and tagged with it, so a pager without an id is rejected
   * before any transaction starts.
   */
  override fun startUpdate(container: ViewGroup) {
    if (container.id == View.NO_ID) {
      throw IllegalStateException("ViewPager with adapter $this requires a view id")
    }
  }

  @SuppressLint("CommitTransaction")
  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    // One transaction collects every attach, add and detach between startUpdate and finishUpdate;
    // whichever call comes first opens it.
    if (currentTransaction == null) {
      currentTransaction = fm.beginTransaction()
    }
    val itemId = toItemId(position)

    // Do we already have this fragment?
    val name = buildTag(container.id, itemId)
    // A fragment detached earlier by destroyItem is still in the manager under this tag, so it is
    // reattached with its state instead of being rebuilt.
    var fragment: Fragment? = fm.findFragmentByTag(name)
    if (fragment != null) {
      if (debug) Log.v(logTag, "Attaching item #$itemId: f=$fragment")
      currentTransaction!!.attach(fragment)
    } else {
      fragment = createItem(position)
      if (debug) Log.v(logTag, "Adding item #$itemId: f=$fragment")
      currentTransaction!!.add(container.id, fragment, buildTag(container.id, itemId))
    }
    // Pages start hidden from the options menu and user-visible hint; setPrimaryItem turns both on
    // for the page in front.
    if (fragment !== currentPrimaryItem) {
      fragment?.setMenuVisibility(false)
      fragment?.userVisibleHint = false
    }

    return fragment!!
  }

  override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    if (currentTransaction == null) {
      currentTransaction = fm.beginTransaction()
    }
    if (debug) Log.v(logTag, "Detaching item #${toItemId(position)}: f=${`object`} v=${(`object` as Fragment).view}")
    // Detach, not remove, keeps the fragment and its tag in the manager so instantiateItem can
    // find it again.
    currentTransaction!!.detach(`object` as Fragment)
  }

  override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
    val fragment = `object` as Fragment
    // Only acts when the primary page changes; the previous page loses menu visibility and the
    // hint before the new one gains them.
    if (fragment !== currentPrimaryItem) {
      currentPrimaryItem?.setMenuVisibility(false)
      currentPrimaryItem?.userVisibleHint = false
      fragment.setMenuVisibility(true)
      fragment.userVisibleHint = true
      currentPrimaryItem = fragment
    }
  }

  override fun finishUpdate(container: ViewGroup) {
    if (currentTransaction != null) {
      // Commits synchronously, so added fragments are in place when this returns, and does not
      // throw if the host has already saved its state.
      currentTransaction?.commitNowAllowingStateLoss()
      currentTransaction = null
    }
  }

  override fun isViewFromObject(view: View, `object`: Any): Boolean = (`object` as Fragment).view === view

  override fun saveState(): Parcelable? = null

  override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
  }

  /**
   * Return the ID of the item representing the supplied position. The default implementation
   * returns the same value as the specified position.
   *
   * @param position Position within this adapter
   * @return Unique identifier for the item at position
   */
  fun toItemId(position: Int) = position.toLong()

  private fun createItem(position: Int) = actions.invoke(position)

  /**
   * Lookup and add must build the same tag. Example: container id 7, position 2 gives
   * "android:switcher:7:2".
   */
  private fun buildTag(containerId: Int, itemId: Long) = "android:switcher:$containerId:$itemId"

  /**
   * Returns the fragment already held by the manager, or else a new one from actions that is not
   * added to the manager.
   */
  fun resolveItem(container: ViewGroup, position: Int) : Fragment {
    val itemId = toItemId(position)
    val name = buildTag(container.id, itemId)
    val fragment = fm.findFragmentByTag(name)
    return fragment ?: createItem(position)
  }

  override fun getPageTitle(position: Int): CharSequence? {
    return titles[position]
  }
}
