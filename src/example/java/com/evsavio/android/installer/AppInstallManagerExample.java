/*
 * Creates install rows through AppInstallManager and prints the whole table after each call, so
 * the effect of every call can be read off the output. The rows come back as ContentValues from
 * findInstalls.
 */
package com.evsavio.android.installer;

import android.content.ContentValues;

import com.evsavio.android.installer.AppInstallManager.InstallTable.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Keeps a few install requests in the database and prints the rows after each call.
 * Run: mvn -q test -Dtest=AppInstallManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppInstallManagerExample {
	private AppInstallManager manager;

	@Test
	public void run() {
		manager = new AppInstallManager(RuntimeEnvironment.getApplication());
		// The returned row ids are kept and reused by the later calls that act on a single row.
		final long gameRowId = manager.createOrUpdateInstall(request("com.example.game", "ann@example.com"));
		print("createOrUpdateInstall(com.example.game, ann) = " + gameRowId);
		final long chatRowId = manager.createOrUpdateInstall(request("com.example.chat", "ann@example.com"));
		print("createOrUpdateInstall(com.example.chat, ann) = " + chatRowId);
		manager.setLastProcessedTime(gameRowId, 1700000000);
		manager.setLastAttemptedTime(gameRowId, 1700000060);
		print("setLastProcessedTime and setLastAttemptedTime(" + gameRowId + ")");
		// Same package as the first call but with a different account, to show how an existing
		// package's row is treated.
		print("createOrUpdateInstall(com.example.game, bob) = " + manager.createOrUpdateInstall(request("com.example.game", "bob@example.com")));
		manager.setAuthToken(gameRowId, "bob-fresh-token");
		print("setAuthToken(" + gameRowId + ")");
		print("findPendingInstallForPackage(com.example.chat) = " + manager.findPendingInstallForPackage("com.example.chat"));
		manager.setComplete(chatRowId);
		print("setComplete(" + chatRowId + ")");
		// The result of each delete call is printed with the call, before the table that follows
		// it.
		print("deleteExpiredInstalls(-1) = " + manager.deleteExpiredInstalls(-1));
		print("deleteInstall(" + chatRowId + ") = " + manager.deleteInstall(chatRowId));
	}

	/**
	 * Builds the values of one request: package, account and an auth token derived from the
	 * account.
	 */
	private static ContentValues request(final String packageName, final String account) {
		final ContentValues values = new ContentValues();
		values.put(Columns.PACKAGE, packageName);
		values.put(Columns.ACCOUNT, account);
		values.put(Columns.AUTH_TOKEN, account.substring(0, 3) + "-token");
		return values;
	}

	private void print(final String call) {
		System.out.println(call);
		// Lists every row indented under the call, with _ID passed as the fourth argument and null
		// for the rest.
		for (final ContentValues row : manager.findInstalls(null, null, null, Columns._ID, null)) {
			System.out.println("    " + row);
		}
	}
}
