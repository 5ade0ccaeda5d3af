/*
 * Gives every subclass one AsyncTask.TaskManager for its background tasks and cancels all of them
 * when the activity is destroyed. Subclasses register tasks through getTaskManager.
 */
package com.evsavio.android.app;

import android.support.v4.app.FragmentActivity;

import com.evsavio.android.util.AsyncTask;

/**
 * A FragmentActivity whose background tasks are cancelled when it is destroyed, so that no task
 * reports to a destroyed activity.
 */
public class FragmentActivityWithTasks extends FragmentActivity {
	private final AsyncTask.TaskManager taskManager = new AsyncTask.TaskManager();

	protected AsyncTask.TaskManager getTaskManager() {
		return taskManager;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after the superclass has torn the activity down, cancelling every task the manager
		// holds.
		taskManager.cancelAll();
	}

	/**
	 * Hook for subclasses to release what they hold once the activity is destroyed. Public, as
	 * Context declares it so.
	 */
	public void destroy() {
	}
}
