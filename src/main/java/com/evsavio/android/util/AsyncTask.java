/*
 * Runs a delegate's invoke on a cached thread pool shared by all tasks, then posts onSuccess or
 * onError to the main looper through a Handler. Each posted callback reads the cancelled flag only
 * when the main thread runs it, so a cancel that lands after invoke returns but before delivery
 * still drops the callback. TaskManager records every task it starts, and cancelAll cancels them
 * with interruption and forgets them. A task's execute runs before cancel can be called on it,
 * because cancel uses the Future that execute stores.
 */
package com.evsavio.android.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a delegate's invoke off the main thread, then its onSuccess or onError on the main thread,
 * unless the task was cancelled first.
 */
public class AsyncTask<T> {
	/**
	 * The cached pool makes threads on demand and reuses idle ones, so tasks from every instance
	 * run side by side instead of queuing behind each other.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private final Delegate<T> delegate;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by cancel on the calling thread and read inside the main-thread runnable; volatile makes
	 * that write visible to the main thread.
	 */
	private volatile boolean cancelled;
	private Future<?> future;

	AsyncTask(final Delegate<T> delegate) {
		this.delegate = delegate;
	}

	void execute() {
		future = executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final T result = delegate.invoke();
					post(new Runnable() {
						@Override
						public void run() {
							delegate.onSuccess(result);
						}
					});
				} catch (final Throwable error) {
					if (!delegate.reportsErrors) {
						// The delegate catches what it expects itself, so this error is only logged.
						Log.e("AsyncTask", "Unreported task error", error);
						return;
					}
					post(new Runnable() {
						@Override
						public void run() {
							delegate.onError(error);
						}
					});
				}
			}
		});
	}

	private void post(final Runnable callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The check happens at delivery, not at post time, so a callback already queued on
				// the main looper is still suppressed by a later cancel.
				if (!cancelled) callback.run();
			}
		});
	}

	public boolean cancel(final boolean mayInterruptIfRunning) {
		cancelled = true;
		// Cancelling the Future returns false once invoke has finished, but the flag set above
		// still stops a queued onSuccess or onError from running.
		return future.cancel(mayInterruptIfRunning);
	}

	public static abstract class Delegate<T> {
		private final boolean reportsErrors;

		/**
		 * @param reportsErrors whether an error thrown by invoke goes to onError; a delegate that
		 * catches its own errors passes false, and anything that still escapes is only logged.
		 */
		public Delegate(final boolean reportsErrors) {
			this.reportsErrors = reportsErrors;
		}

		public abstract T invoke() throws Throwable;

		public abstract void onSuccess(T result);

		/**
		 * The default does nothing, so a delegate that reports errors but does not override this
		 * drops them without logging.
		 */
		public void onError(final Throwable error) {
		}
	}

	/**
	 * Starts delegates as tasks and cancels those still running when it is cancelled itself.
	 */
	public static class TaskManager {
		private final List<AsyncTask<?>> tasks = new ArrayList<AsyncTask<?>>();

		public <T> AsyncTask<T> executeTask(final Delegate<T> delegate) {
			final AsyncTask<T> task = new AsyncTask<T>(delegate);
			tasks.add(task);
			task.execute();
			return task;
		}

		public void cancelAll() {
			for (final AsyncTask<?> task : tasks) task.cancel(true);
			// Cleared tasks are no longer tracked, so a later cancelAll only reaches tasks started
			// after this call.
			tasks.clear();
		}
	}
}
