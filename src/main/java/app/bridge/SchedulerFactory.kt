/*
 * Serves as a six-argument function reference to WorkManager's createSchedulers, building the list
 * of background schedulers. invoke casts its arguments in the declared order, creates a
 * SystemJobScheduler, enables SystemJobService, and returns it together with a GreedyScheduler
 * whose WorkLauncherImpl runs on the same Processor and task executor.
 */
package app.bridge

import android.content.Context
import androidx.work.impl.WorkDatabase
import androidx.work.impl.background.systemjob.SystemJobService
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.impl.background.systemjob.SystemJobScheduler
import kotlin.jvm.internal.FunctionReferenceImpl
import androidx.work.impl.Processor
import androidx.work.impl.Scheduler
import androidx.work.impl.background.greedy.GreedyScheduler
import androidx.work.impl.utils.PackageManagerHelper
import androidx.work.Configuration
import androidx.work.Logger

class SchedulerFactory(arity: Int, owner: Class<*>, name: String, signature: String, flags: Int) :
    FunctionReferenceImpl(arity, owner, name, signature, flags), Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?> {

    override fun invoke(p0: Any?, p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?): Any? {
        // Arguments must arrive in the order given by the signature string below; any other order
        // fails these casts.
        val p0 = p0 as Context
        val p1 = p1 as Configuration
        val p2 = p2 as TaskExecutor
        val p3 = p3 as WorkDatabase
        val p4 = p4 as Trackers
        val p5 = p5 as Processor

        val tag = Logger.tagWithPrefix("Schedulers")
        val job = SystemJobScheduler(p0, p3, p1)

        // The service component is switched on each time the schedulers are built.
        PackageManagerHelper.setComponentEnabled(p0, SystemJobService::class.java, true)
        Logger.get().debug(tag, "Created SystemJobScheduler and enabled SystemJobService")

        // The system job scheduler comes first. The greedy scheduler shares the same Processor and
        // task executor as the WorkLauncherImpl.
        return listOf(*arrayOf<Scheduler>(job, GreedyScheduler(p0, p1, p4, p5, WorkLauncherImpl(p5, p2), p2)))
    }

    companion object {
        /**
         * One shared reference whose arity, owner, name and signature describe createSchedulers
         * for the function-reference machinery.
         */
        @JvmField
        val INSTANCE = SchedulerFactory(
            6, Class.forName("androidx.work.impl.WorkManagerImplExtKt"), "createSchedulers",
            "createSchedulers(Landroid/content/Context;Landroidx/work/Configuration;Landroidx/work/impl/utils/taskexecutor/TaskExecutor;Landroidx/work/impl/WorkDatabase;Landroidx/work/impl/constraints/trackers/Trackers;Landroidx/work/impl/Processor;)Ljava/util/List;",
            1
        )
    }
}
