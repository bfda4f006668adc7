package com.obtevan.myandroidauto

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

/** Background work: [run] takes a block off the main thread; [onMain] hands its outcome back. */
object Io {
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "io").apply { isDaemon = true } }

    fun <T> run(block: () -> T): CompletableFuture<T> = CompletableFuture.supplyAsync(block, pool)
}

/** Calls [done] once on the main thread with (result, null), or (null, error) when the task failed. */
fun <T> CompletableFuture<T>.onMain(context: Context, done: (T?, Throwable?) -> Unit) {
    val main = Handler(context.mainLooper ?: Looper.getMainLooper())
    whenComplete { result, error ->
        main.post { if (error == null) done(result, null) else done(null, error.cause ?: error) }
    }
}
