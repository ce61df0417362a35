package stubserver;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the app's background work finish under Robolectric (paused looper): runs the main
 * looper's tasks (advancing its clock a little each round) while AsyncTasks run, until both have
 * been quiet for a while or the time limit passes.
 */
public final class Attese {

	private Attese() {
	}

	/** Returns false if the work was still going on after maxMs. */
	public static boolean finisci(long maxMs) throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long fine = System.currentTimeMillis() + maxMs;
		int quiete = 0;
		while (System.currentTimeMillis() < fine) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			boolean ferma = shadowOf(Looper.getMainLooper()).isIdle() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			quiete = ferma ? quiete + 1 : 0;
			if (quiete >= 10) {
				return true;
			}
			Thread.sleep(30);
		}
		return false;
	}
}
