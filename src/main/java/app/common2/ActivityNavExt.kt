/*
 * Looks up the fragment in container id, casts it to NavHostFragment and returns its
 * NavController; the cast throws if that container holds no fragment or another type.
 */
package app.common2

import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController

fun FragmentActivity.findNavController(id: Int): NavController {
    val findFragmentById =
        this.supportFragmentManager.findFragmentById(id) as NavHostFragment
    return findFragmentById.findNavController()
}
