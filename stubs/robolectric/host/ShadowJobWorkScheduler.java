// Stand-in for the device's job scheduler running the work that a JobIntentService enqueues
// (Robolectric's own JobScheduler only records it): each enqueued work item creates its service and
// runs onHandleWork on that service's background thread, one item after another, as on a device.
package host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final Map<String, ExecutorService> threads = new HashMap<>();
    private static final AtomicInteger enqueued = new AtomicInteger();
    private static Object app;
    private static AtomicInteger running;
    private static volatile Throwable failure;

    /**
     * Lets the enqueued work finish and the main looper run what it posted, until neither has
     * anything left (at most a minute). Call it on the main thread. What the work threw is thrown
     * here.
     */
    public static void runAll() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            int seen = enqueued.get();
            boolean done = running().get() == 0;
            ShadowLooper.idleMainLooper();
            if (done && seen == enqueued.get()) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException(running().get() + " enqueued work items still running");
            }
            Thread.sleep(10);
        }
        Throwable t = failure;
        failure = null;
        if (t != null) {
            throw new IllegalStateException("enqueued work failed", t);
        }
    }

    /**
     * The count of the current app's work: work of an earlier test's app that never started (its
     * looper was not run) is not counted.
     */
    private static AtomicInteger running() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running = new AtomicInteger();
            failure = null;
        }
        return running;
    }

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        if (result == JobScheduler.RESULT_SUCCESS) {
            try {
                Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                AtomicInteger running = running();
                enqueued.incrementAndGet();
                running.incrementAndGet();
                // As on a device, the service is created later on the main thread, after the caller's
                // message, and in the order of enqueue (ServiceController.create would run the main
                // looper's later messages first).
                new Handler(Looper.getMainLooper()).post(() -> {
                    Service service = Robolectric.buildService(type).get();
                    service.onCreate();
                    threads.computeIfAbsent(type.getName(), name -> Executors.newSingleThreadExecutor(r -> {
                        Thread thread = new Thread(r, name);
                        thread.setDaemon(true);
                        return thread;
                    })).execute(() -> {
                        try {
                            onHandleWork.invoke(service, work.getIntent());
                        } catch (Throwable t) {
                            failure = t instanceof InvocationTargetException ? t.getCause() : t;
                            failure.printStackTrace();
                        } finally {
                            new Handler(Looper.getMainLooper()).post(service::onDestroy);
                            running.decrementAndGet();
                        }
                    });
                });
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }
}
