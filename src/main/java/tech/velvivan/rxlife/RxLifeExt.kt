/*
 * Each function hands its callbacks to app.rxlife's subscribe by position, together with the owner
 * and the minimum lifecycle state, which defaults to STARTED. The Observable and Flowable forms
 * pass onError, onComplete, a null slot and then onNext, so reordering these arguments would
 * change which lambda receives values.
 */
package tech.velvivan.rxlife

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.rxlife.subscribe
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Lifecycle-bound subscriptions under the names the screens call; each one hands on to
 * app.rxlife.subscribe, so the subscription ends with the owner's lifecycle.
 */
fun <T : Any> Observable<T>.subscribeObservable(
    owner: LifecycleOwner,
    atLeastState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
    onNext: (T) -> Unit
): Disposable = subscribe(owner, atLeastState, onError, onComplete, null, onNext)

/**
 * The same as the Observable form, but it resolves to subscribe's Flowable overload.
 */
fun <T : Any> Flowable<T>.subscribeObservable(
    owner: LifecycleOwner,
    atLeastState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
    onNext: (T) -> Unit
): Disposable = subscribe(owner, atLeastState, onError, onComplete, null, onNext)

/**
 * Shorthand with the STARTED default and no error or completion handler.
 */
fun <T : Any> Observable<T>.bindObservable(owner: LifecycleOwner, onNext: (T) -> Unit): Disposable =
    subscribeObservable(owner, onNext = onNext)

/**
 * A Single goes through the four-argument overload, which takes only an error handler and a
 * success handler.
 */
fun <T : Any> Single<T>.subscribeSingle(
    owner: LifecycleOwner,
    atLeastState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    onSuccess: (T) -> Unit
): Disposable = subscribe(owner, atLeastState, onError, onSuccess)

/** For an Observable, every value reaches onSuccess. */
fun <T : Any> Observable<T>.subscribeSingle(
    owner: LifecycleOwner,
    atLeastState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    onSuccess: (T) -> Unit
): Disposable = subscribe(owner, atLeastState, onError, null, null, onSuccess)
