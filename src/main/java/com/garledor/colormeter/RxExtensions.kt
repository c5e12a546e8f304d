package com.garledor.colormeter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Works on scheduler and delivers on the main thread.
 */
fun <T> Single<T>.async(scheduler: Scheduler = Schedulers.io()): Single<T> =
    subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())

/**
 * Drops the result, success or error, when owner is destroyed by the time it arrives. The
 * lifecycle is the one owner has now: a fragment shown again gets a new one, and the results of
 * its earlier showing stay dropped.
 */
fun <T : Any> Single<T>.bindLifeCycle(owner: LifecycleOwner): Single<T> {
    val lifecycle = owner.lifecycle
    return Single.create { emitter ->
        fun alive() = lifecycle.currentState != Lifecycle.State.DESTROYED
        emitter.setDisposable(this@bindLifeCycle.subscribe({ if (alive()) emitter.onSuccess(it) }, { if (alive()) emitter.tryOnError(it) }))
    }
}
