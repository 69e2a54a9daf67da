/*
 * Wraps a type code and three untyped arguments in a Runnable that casts them back by code when
 * run. Type 1 passes a Retrofit call's response to its callback, or a cancellation failure if the
 * call was canceled by then; type 2 passes a stored throwable to the callback as a failure; type 4
 * applies a fragment operation's final state to its view while the operation still awaits
 * container changes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import android.view.View
import androidx.fragment.app.SpecialEffectsController.Operation
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs one of several deferred actions; [type] selects which one,
 * and [first], [second] and [third] carry its arguments.
 */
class SwitchRunnable : Runnable {
    @JvmField
    val type: Int

    @JvmField
    val second: Any?

    @JvmField
    val first: Any?

    @JvmField
    val third: Any?

    constructor(future: ListenableFuture<Any?>, result: SettableFuture<Any?>, transform: AsyncFunction<Any?, Any?>) {
        type = 6
        // The source future goes in second and the result future in first, the reverse of the
        // parameter order.
        second = future
        first = result
        third = transform
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (type) {
            1 -> {
                val call = first as Call<Any?>
                // Checked at run time, so a call canceled after its response arrived still reports
                // failure.
                val canceled = call.isCanceled()
                val callback = second as Callback<Any?>
                if (canceled) {
                    callback.onFailure(call, IOException("Canceled"))
                } else {
                    callback.onResponse(call, third as Response<Any?>)
                }
            }
            2 -> {
                val call = first as Call<Any?>
                (second as Callback<Any?>).onFailure(call, third as Throwable)
            }
            4 -> {
                val awaitingContainerChanges = first as MutableList<Any?>
                val operation = second as Operation
                // Removing before applying means a later run for the same operation finds it gone
                // and does nothing.
                if (awaitingContainerChanges.contains(operation)) {
                    awaitingContainerChanges.remove(operation)
                    val view = operation.fragment.view
                    val finalState = operation.finalState
                    finalState.applyState(view)
                }
            }
            else -> {
                // Reached for any type outside 0 to 28, including negative values.
                // Types 0, 3 and 5 to 28 have no branch of their own and end here too.
            }
        }
    }

    constructor(first: Any?, second: Any?, third: Any?, type: Int) {
        this.type = type
        this.first = first
        this.second = second
        this.third = third
    }
}
