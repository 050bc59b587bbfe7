package com.ibm.tsm.gui.tasks;

import com.ibm.evo.app.IService;
import com.ibm.evo.util.DaemonThreadFactory;
import com.ibm.tsm.gui.tasks.servers.BaseConfigureServerTask;
import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks in the background: onTaskStart, call, onTaskFinished, then onTaskCancelled when the
 * task was cancelled. A running task is cancelled by its name. Shutdown waits for the running tasks.
 */
public class TsmTaskManager implements IService {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_CONTROL);
	private static TsmTaskManager instance;
	private static final Set<BaseConfigureServerTask> running = ConcurrentHashMap.newKeySet();
	private ExecutorService executor;

	public TsmTaskManager() {
		instance = this;
	}

	public synchronized void startup() {
		executor = Executors.newCachedThreadPool(new DaemonThreadFactory("TsmTaskManager"));
		logger.logInfo("Task manager started");
	}

	public synchronized void shutdown() {
		executor.shutdown();
		try {
			executor.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		logger.logInfo("Task manager stopped");
	}

	public static void runTask(BaseConfigureServerTask task) {
		synchronized (instance) {
			running.add(task);
			instance.executor.execute(() -> run(task));
		}
	}

	/** Cancels the running task of that name; false when there is none or it can no longer be cancelled. */
	public static boolean cancelTask(String name) {
		for (BaseConfigureServerTask task : running) {
			if (task.getName().equals(name) && task.cancel()) {
				logger.logInfo("Task %s cancelled", name);
				return true;
			}
		}
		return false;
	}

	private static void run(BaseConfigureServerTask task) {
		logger.logInfo("Task %s started", task.getName());
		task.onTaskStart();
		try {
			task.call();
		} catch (Exception e) {
			task.taskFailed(e);
		}
		task.onTaskFinished();
		if (task.isCanceled()) {
			task.onTaskCancelled();
		}
		running.remove(task);
		logger.logInfo("Task %s ended", task.getName());
	}
}
