/*
 * Base class that holds the current subscription's Disposable, which can be disposed either
 * through dispose or through onInactive.
 */
package tech.velvivan.rxlife

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.Disposable

abstract class RxLife(

        owner: LifecycleOwner,

        atLeastState: Lifecycle.State

) : Life(owner, atLeastState), Disposable {

    protected var disposable: Disposable? = null


    /**
     * Returns true while nothing has been subscribed yet, so a fresh instance counts as disposed.
     */
    override fun isDisposed(): Boolean = disposable.let { b ->
        if (b == null) return@let true
        else b.isDisposed()
    }


    override fun dispose() = onInactive()

    final override fun onInactive() {
        disposable?.dispose()
    }
}
