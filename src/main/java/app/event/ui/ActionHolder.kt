/*
 * Declares one method through which an implementer receives a no-argument callback.
 */
package app.event.ui

interface ActionHolder {

    fun setAction(action: () -> Unit)
}
