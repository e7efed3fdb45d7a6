/*
 * Lets callers subscribe to Completable, Maybe, Observable, Single and Publisher sources through
 * the rxlife wrappers, with a LifecycleOwner and a minimum Lifecycle.State that defaults to
 * STARTED. Each function builds the matching wrapper, turns the optional Kotlin callbacks into
 * RxJava Consumer and Action objects, calls observe, and returns the wrapper itself as the
 * Disposable. bindLifecycle and bindToLifecycle are shortcuts over the Observable form that use
 * the default state.
 */
package app.rxlife

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import org.reactivestreams.Publisher
import org.reactivestreams.Subscription
import tech.velvivan.rxlife.CompletableLife
import tech.velvivan.rxlife.FlowableLife
import tech.velvivan.rxlife.MaybeLife
import tech.velvivan.rxlife.ObservableLife
import tech.velvivan.rxlife.SingleLife

fun Completable.subscribe(
    owner: LifecycleOwner,
    atLeastState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null
): Disposable {
    val life = CompletableLife(this, owner, atLeastState)
    // A null onError falls back to Functions.ON_ERROR_MISSING, which in RxJava passes the error to
    // RxJavaPlugins.onError wrapped in OnErrorNotImplementedException. A null onComplete becomes a
    // no-op action.
    life.observe(
        onError?.let { error -> Consumer<Throwable> { error(it) } } ?: Functions.ON_ERROR_MISSING,
        onComplete?.let { complete -> Action { complete() } } ?: Functions.EMPTY_ACTION
    )
    // The value returned is the wrapper itself, not a separate handle.
    return life
}

fun <T : Any> Maybe<T>.subscribe(
    owner: LifecycleOwner,
    atLeastState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
    onSuccess: (T) -> Unit
): Disposable {
    val life = MaybeLife(this, owner, atLeastState)
    // A Maybe ends either with a success value or with completion and no value, so both callbacks
    // are wired.
    life.observe(
        Consumer<T> { onSuccess(it) },
        onError?.let { error -> Consumer<Throwable> { error(it) } } ?: Functions.ON_ERROR_MISSING,
        onComplete?.let { complete -> Action { complete() } } ?: Functions.EMPTY_ACTION
    )
    return life
}

fun <T : Any> Observable<T>.subscribe(
    owner: LifecycleOwner,
    atLeastState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
    onSubscribe: ((Disposable) -> Unit)? = null,
    onNext: (T) -> Unit
): Disposable {
    val life = ObservableLife(this, owner, atLeastState)
    life.observe(
        Consumer<T> { onNext(it) },
        onError?.let { error -> Consumer<Throwable> { error(it) } } ?: Functions.ON_ERROR_MISSING,
        onComplete?.let { complete -> Action { complete() } } ?: Functions.EMPTY_ACTION,
        onSubscribe?.let { Consumer<Disposable> { disposable -> it(disposable) } } ?: Functions.emptyConsumer<Disposable>()
    )
    return life
}

fun <T : Any> Single<T>.subscribe(
    owner: LifecycleOwner,
    atLeastState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    onSuccess: (T) -> Unit
): Disposable {
    val life = SingleLife(this, owner, atLeastState)
    // A Single has no completion signal, so only the success and error callbacks are passed.
    life.observe(
        Consumer<T> { onSuccess(it) },
        onError?.let { error -> Consumer<Throwable> { error(it) } } ?: Functions.ON_ERROR_MISSING
    )
    return life
}

fun <T : Any> Publisher<T>.subscribe(
    owner: LifecycleOwner,
    atLeastState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
    onSubscribe: ((Subscription) -> Unit)? = null,
    onNext: (T) -> Unit
): Disposable {
    // Any Reactive Streams Publisher, Flowable included, goes through FlowableLife, and
    // onSubscribe here receives the Subscription.
    val life = FlowableLife(this, owner, atLeastState)
    life.observe(
        Consumer<T> { onNext(it) },
        onError?.let { error -> Consumer<Throwable> { error(it) } } ?: Functions.ON_ERROR_MISSING,
        onComplete?.let { complete -> Action { complete() } } ?: Functions.EMPTY_ACTION,
        onSubscribe?.let { Consumer<Subscription> { subscription -> it(subscription) } } ?: Functions.emptyConsumer<Subscription>()
    )
    return life
}

/** The lifecycle-bound Observable subscription under the names the screens call. */
fun <T : Any> Observable<T>.bindLifecycle(
    owner: LifecycleOwner,
    onError: ((Throwable) -> Unit)? = null,
    onNext: (T) -> Unit
): Disposable = subscribe(owner, onError = onError, onNext = onNext)

/**
 * With no onError, any error from the source reaches the ON_ERROR_MISSING fallback in the
 * Observable subscribe.
 */
fun <T : Any> Observable<T>.bindToLifecycle(owner: LifecycleOwner, onNext: (T) -> Unit): Disposable =
    subscribe(owner, onNext = onNext)
