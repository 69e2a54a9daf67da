/*
 * Runs submitted tasks one at a time. execute wraps each Runnable in a MultiTaskRunnable, queues
 * it under lock, and calls scheduleNext only when nothing is active. scheduleNext moves the queue
 * head into active and hands it to the wrapped executor. The deque and the active field are the
 * shared state, and the kind picked by the constructor decides which branch each method runs.
 */
package app.concurrent

import app.dispatch.MultiTaskRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/** Runs submitted tasks one after another on the wrapped executor. */
class SerialExecutor : Executor {
    /**
     * Monitor held by every execute branch and by scheduleNext for kinds 1 and 2; it is created
     * per instance.
     */
    val lock: Any
    val tasks: ArrayDeque<Any>
    val executor: Executor
    /**
     * Null means idle: execute starts draining only then, and scheduleNext sets it back to null
     * once the deque is empty.
     */
    var active: Runnable? = null

    /** 0: ExecutorService variant, 1: plain Executor variant, 2: scheduler variant. */
    val kind: Int

    /**
     * Overloads are chosen by the argument's static type, so an ExecutorService typed as a plain
     * Executor gets kind 1.
     */
    constructor(executor: Executor) {
        kind = 1
        this.executor = executor
        tasks = ArrayDeque()
        lock = Any()
    }

    constructor(executor: ExecutorService) {
        kind = 0
        this.executor = executor
        tasks = ArrayDeque()
        lock = Any()
    }

    /**
     * A ScheduledExecutorService also matches the ExecutorService overload, but this more specific
     * one wins, giving kind 2.
     */
    constructor(executor: ScheduledExecutorService) {
        kind = 2
        lock = Any()
        tasks = ArrayDeque()
        this.executor = executor
    }

    @JvmName(name = "scheduleNext")
    fun scheduleNext(): Unit {
        when (kind) {
            0 -> {
                // ExecutorService variant polls without taking the lock
                val next = tasks.poll() as Runnable?
                active = next
                if (next != null) {
                    executor.execute(next)
                }
            }
            1 -> {
                // Monitors are reentrant, so calling this from execute, which already holds the
                // same lock, does not deadlock.
                synchronized(this.lock) {
                    val next = tasks.poll() as Runnable?
                    active = next
                    if (next != null) {
                        // This runs while the lock is held, so an executor that runs tasks inline
                        // runs them under the lock too.
                        executor.execute(next)
                    }
                }
            }
            else -> {
                synchronized(this.lock) {
                    val next = tasks.poll() as Runnable?
                    active = next
                    if (next != null) {
                        executor.execute(next)
                    }
                }
            }
        }
        return
    }

    override fun execute(task: Runnable): Unit {
        when (kind) {
            0 -> {
                synchronized(this.lock) {
                    this.tasks.add(MultiTaskRunnable(20, this, task))
                    // Compares by identity, so any active task, even one that has finished, blocks
                    // a new start until active is reset.
                    if (this.active === null) {
                        scheduleNext()
                    }
                }
                return
            }
            1 -> {
                synchronized(this.lock) {
                    // On an unbounded ArrayDeque, offer behaves like add for non-null elements;
                    // this branch passes the wrapper's arguments in a different order.
                    this.tasks.offer(MultiTaskRunnable(1, task, this))
                    if (this.active === null) {
                        scheduleNext()
                    }
                }
                return
            }
            else -> {
                synchronized(this.lock) {
                    this.tasks.add(MultiTaskRunnable(20, this, task))
                    if (this.active === null) {
                        scheduleNext()
                    }
                }
                return
            }
        }
    }
}
