/*
 * Checks that AsyncTask.TaskManager runs a delegate's invoke off the main thread and delivers its
 * result or error on the main looper. Recorder asserts the thread in every callback and logs each
 * callback into calls. runTask then idles the Robolectric main looper until a new entry appears.
 * Cancelling while invoke is still blocked must lead to no callback at all.
 */
package com.evsavio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Shared by every Recorder in a test; it is counted down when any invoke starts, so the cancel
	 * test knows the task is running.
	 */
	private final CountDownLatch invoked = new CountDownLatch(1);

	private class Recorder extends AsyncTask.Delegate<String> {
		private final String result;
		private final CountDownLatch release;

		Recorder(final boolean reportsErrors, final String result, final CountDownLatch release) {
			super(reportsErrors);
			this.result = result;
			this.release = release;
		}

		@Override
		public String invoke() throws Throwable {
			assertNotSame(Looper.getMainLooper().getThread(), Thread.currentThread());
			invoked.countDown();
			// Holds invoke until the test releases it; runTask passes a latch of 0, which never
			// blocks.
			release.await();
			if (result == null) throw new IllegalStateException("failed");
			return result;
		}

		@Override
		public void onSuccess(final String value) {
			assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
			calls.add("success " + value);
		}

		@Override
		public void onError(final Throwable error) {
			assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
			calls.add("error " + error.getMessage());
		}
	}

	private void runTask(final boolean reportsErrors, final String result) throws InterruptedException {
		final int before = calls.size();
		new AsyncTask.TaskManager().executeTask(new Recorder(reportsErrors, result, new CountDownLatch(0)));
		// Up to 100 rounds of a 5 ms sleep plus a looper idle, about half a second, stopping as
		// soon as a callback adds an entry; a run that reports nothing waits the full time.
		for (int i = 0; i < 100 && calls.size() == before; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void resultsAndReportedErrorsComeBackOnTheMainThread() throws InterruptedException {
		runTask(true, "done");
		runTask(true, null);
		runTask(false, null);
		// The third run has reportsErrors false, so its failure is expected to add nothing,
		// leaving two entries.
		assertEquals(List.of("success done", "error failed"), calls);
	}

	@Test
	public void cancelledTasksReportNothing() throws InterruptedException {
		final CountDownLatch release = new CountDownLatch(1);
		final AsyncTask.TaskManager taskManager = new AsyncTask.TaskManager();
		taskManager.executeTask(new Recorder(true, "done", release));
		assertTrue(invoked.await(5, TimeUnit.SECONDS));
		// Cancels while invoke is blocked on release, then lets it finish. The sleep and idle give
		// any late callback a chance to run before the check that none did.
		taskManager.cancelAll();
		release.countDown();
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.isEmpty());
	}
}
