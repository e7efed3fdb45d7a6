/*
 * Signal count, state listening on a headband session, and a done action.
 */
package app.focus.attention

interface HeadbandCallbacks {
    fun getSignalCount(): Int
    fun addStateListener(headband: HeadbandSession)
    fun setOnDoneAction(action: () -> Unit)
}
