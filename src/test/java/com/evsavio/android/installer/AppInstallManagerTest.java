/*
 * Exercises AppInstallManager on a Robolectric application: each test files install requests
 * through the request helper, then reads rows back by id through findInstalls. The assertions fix
 * the expected behaviour. A pending request for a package is updated in place rather than
 * duplicated. A change of account resets its times. Only pending rows are found by package or
 * expired. Package and account are both required.
 */
package com.evsavio.android.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import com.evsavio.android.installer.AppInstallManager.InstallTable.Columns;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInstallManagerTest {
	/**
	 * Rebuilt by openDatabase before every test; the emptiness checks at the ends of two tests
	 * rely on each test starting with no rows.
	 */
	private AppInstallManager manager;

	@Before
	public void openDatabase() {
		manager = new AppInstallManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * Gives every request a token derived from its account. It returns whatever
	 * createOrUpdateInstall returns, which the tests expect to be the new row id, or -1 when a
	 * pending row for the package was updated instead.
	 */
	private long request(final String packageName, final String account) {
		final ContentValues values = new ContentValues();
		values.put(Columns.PACKAGE, packageName);
		values.put(Columns.ACCOUNT, account);
		values.put(Columns.AUTH_TOKEN, "token-of-" + account);
		return manager.createOrUpdateInstall(values);
	}

	private ContentValues row(final long rowId) {
		// Selects by _ID with a bound argument, and requires exactly one match, so a missing or
		// duplicated id fails here rather than in a later assertion.
		final List<ContentValues> rows = manager.findInstalls(null, Columns._ID + " = ?", new String[]{Long.toString(rowId)}, null, null);
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	@Test
	public void installRequestsAreKeptUpdatedAndDeleted() {
		final long rowId = request("com.example.game", "ann@example.com");
		assertEquals(rowId, manager.findPendingInstallForPackage("com.example.game"));
		manager.setAuthToken(rowId, "fresh-token");
		manager.setLastProcessedTime(rowId, 100);
		manager.setLastAttemptedTime(rowId, 200);
		ContentValues row = row(rowId);
		assertEquals("fresh-token", row.getAsString(Columns.AUTH_TOKEN));
		assertEquals(100L, (long) row.getAsLong(Columns.LAST_PROCESSED_TIME));
		assertEquals(200L, (long) row.getAsLong(Columns.LAST_ATTEMPTED_TIME));
		// A new request is expected to start with an empty redemption URL rather than null, and
		// with COMPLETE at 0.
		assertEquals("", row.getAsString(Columns.REDEMPTION_URL));
		assertEquals(0, (short) row.getAsShort(Columns.COMPLETE));

		manager.setComplete(rowId);
		assertEquals(1, (short) row(rowId).getAsShort(Columns.COMPLETE));
		// A completed row no longer counts as pending, so the lookup by package gives -1 even
		// though the row still exists.
		assertEquals(-1, manager.findPendingInstallForPackage("com.example.game"));
		assertTrue(manager.deleteInstall(rowId));
		// Deleting the same id a second time is expected to report false, because nothing is left
		// to remove.
		assertFalse(manager.deleteInstall(rowId));
		assertTrue(manager.findInstalls(null, null, null, null, null).isEmpty());
	}

	@Test
	public void aPendingRequestIsUpdatedAndAnotherAccountResetsItsTimes() {
		final long rowId = request("com.example.game", "ann@example.com");
		manager.setLastProcessedTime(rowId, 100);
		manager.setLastAttemptedTime(rowId, 200);
		// The same package and account while the row is pending give -1, and the row keeps its
		// times, so processed stays 100.
		assertEquals(-1, request("com.example.game", "ann@example.com"));
		assertEquals(100L, (long) row(rowId).getAsLong(Columns.LAST_PROCESSED_TIME));

		// Another account for the same pending package still updates that row, again giving -1.
		// Its processed and attempted times go back to -1.
		assertEquals(-1, request("com.example.game", "bob@example.com"));
		final ContentValues row = row(rowId);
		assertEquals("bob@example.com", row.getAsString(Columns.ACCOUNT));
		assertEquals(-1L, (long) row.getAsLong(Columns.LAST_PROCESSED_TIME));
		assertEquals(-1L, (long) row.getAsLong(Columns.LAST_ATTEMPTED_TIME));

		manager.setComplete(rowId);
		// Once the first row is complete, the same request makes a new row with a larger id and
		// leaves the completed row untouched.
		final long nextRowId = request("com.example.game", "bob@example.com");
		assertTrue(nextRowId > rowId);
		assertEquals(1, (short) row(rowId).getAsShort(Columns.COMPLETE));
	}

	@Test
	public void pendingRequestsAreFoundByPackage() {
		final long gameRowId = request("com.example.game", "ann@example.com");
		final long chatRowId = request("com.example.chat", "ann@example.com");
		assertEquals(gameRowId, manager.findPendingInstallForPackage("com.example.game"));
		assertEquals(chatRowId, manager.findPendingInstallForPackage("com.example.chat"));
		assertEquals(-1, manager.findPendingInstallForPackage("com.example.other"));
	}

	@Test
	public void requestsNeedPackageAndAccount() {
		// Each pass drops one required column, and each pass expects a NullPointerException. The
		// check after the loop expects that neither failed attempt left a row behind.
		for (final String missing : new String[]{Columns.PACKAGE, Columns.ACCOUNT}) {
			final ContentValues values = new ContentValues();
			values.put(Columns.PACKAGE, "com.example.game");
			values.put(Columns.ACCOUNT, "ann@example.com");
			values.remove(missing);
			try {
				manager.createOrUpdateInstall(values);
				fail("no " + missing);
			} catch (final NullPointerException expected) {
			}
		}
		assertTrue(manager.findInstalls(null, null, null, null, null).isEmpty());
	}

	@Test
	public void onlyPendingRequestsOlderThanTheCutoffExpire() {
		final long pendingRowId = request("com.example.game", "ann@example.com");
		final long completeRowId = request("com.example.chat", "ann@example.com");
		manager.setComplete(completeRowId);
		// A cutoff of 3600 is expected to remove nothing from rows just made, while -10 removes
		// only the pending row. The completed row is then the only one left, and the pending id
		// can no longer be deleted.
		assertEquals(0, manager.deleteExpiredInstalls(3600));
		assertEquals(1, manager.deleteExpiredInstalls(-10));
		assertEquals(completeRowId, (long) manager.findInstalls(null, null, null, null, null).get(0).getAsLong(Columns._ID));
		assertFalse(manager.deleteInstall(pendingRowId));
	}
}
