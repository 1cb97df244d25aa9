// Stand-in for the com.mellarix.eventbus library (not served here): delivers posted events to the
// @Subscriber methods of registered objects whose parameter type and tag match.
package com.mellarix.eventbus

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

enum class ThreadMode { MAIN, POST, ASYNC }

/** Marks a method of one parameter that receives the events of that type posted with tag. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscriber(val tag: String = EventBus.DEFAULT_TAG, val mode: ThreadMode = ThreadMode.MAIN)

object EventBus {
    const val DEFAULT_TAG = "default_tag"

    private class Subscription(val target: Any, val method: Method, val tag: String, val mode: ThreadMode)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val async = Executors.newCachedThreadPool()

    fun register(target: Any) {
        if (subscriptions.any { it.target === target }) return
        var type: Class<*>? = target.javaClass
        while (type != null && type != Any::class.java) {
            for (method in type.declaredMethods) {
                val annotation = method.getAnnotation(Subscriber::class.java) ?: continue
                if (method.parameterTypes.size != 1) continue
                method.isAccessible = true
                subscriptions.add(Subscription(target, method, annotation.tag, annotation.mode))
            }
            type = type.superclass
        }
    }

    fun unRegister(target: Any) {
        subscriptions.removeAll { it.target === target }
    }

    fun post(event: Any) = post(event, DEFAULT_TAG)

    fun post(event: Any, tag: String) {
        for (s in subscriptions) {
            if (s.tag != tag || !s.method.parameterTypes[0].isInstance(event)) continue
            val deliver = Runnable { if (subscriptions.contains(s)) s.method.invoke(s.target, event) }
            when (s.mode) {
                ThreadMode.POST -> deliver.run()
                ThreadMode.ASYNC -> async.execute(deliver)
                ThreadMode.MAIN ->
                    if (Looper.myLooper() == Looper.getMainLooper()) deliver.run() else mainHandler.post(deliver)
            }
        }
    }
}
