/*
 * Contract for a type that exposes one Android View as a read-only property.
 */
package app.di

import android.view.View

interface ViewProvider {
  val view: View
}
