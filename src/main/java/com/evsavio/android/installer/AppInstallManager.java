/*
 * Stores app install requests in a local SQLite table and lets callers create, query, update and
 * delete them. Every database call goes through SQLiteConnectionHelper.execute with a
 * StatementBlock, whose withDatabase method receives the open SQLiteDatabase; the helper is built
 * from InstallDatabaseHelper, which creates the schema on first open. A row counts as pending
 * while complete is 0, and createOrUpdateInstall reuses a pending row for the same package instead
 * of adding another. Times written here are seconds since the epoch, and -1 marks a processed or
 * attempted time that has not been set.
 */
package com.evsavio.android.installer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evsavio.android.sqlite.SQLiteConnectionHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * This class manages the persistence and retrieval of app installs.
 *
 */
public class AppInstallManager {

    /**
     * Database interface classes                                                                                                                                 
     **/

    private static class InstallDatabaseHelper extends SQLiteOpenHelper {
	/** Database schema version                                                                                                                                        
	 **/
	private static final int DB_VERSION = 1;
	
	/** Database name                                                                                                                                                 
	 **/
	private static final String DB_NAME = AppInstallManager.class.getName() + ".db";

	/**
	 * The database file name comes from the enclosing class's fully qualified name, so every
	 * instance of the manager opens the same file.
	 */
	private InstallDatabaseHelper(Context context) {
	    super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    // The table must be created before its two indexes, since each index statement names the
	    // table.
	    db.execSQL(installTableCreateDDL());
	    db.execSQL(installTableCreatePackageIndexDDL());
	    db.execSQL(installTableCreateCompleteIndexDDL());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // With DB_VERSION at 1 this is the only upgrade path; raising the version without changing
	    // this makes opening an existing older database throw.
	    throw new UnsupportedOperationException(
		"Cannot upgrade from version [" + oldVersion + "] to version [" + newVersion + "]"
	    );
	}

	/** DDL statement generators
	 **/

	public static String installTableCreateDDL() {
	    // Every column except _id is not null, so inserts must supply all of them;
	    // createOrUpdateInstall fills in the url and the two -1 times for that reason.
	    return "create table " + InstallTable.NAME + " (" +
		InstallTable.Columns._ID + " integer primary key autoincrement, " +
		InstallTable.Columns.PACKAGE + " text not null, " +
		InstallTable.Columns.COMPLETE + " integer not null, " +
		InstallTable.Columns.LAST_REQUESTED_TIME + " integer not null, " +
		InstallTable.Columns.LAST_PROCESSED_TIME + " integer not null, " +
		InstallTable.Columns.LAST_ATTEMPTED_TIME + " integer not null, " +
		InstallTable.Columns.ACCOUNT + " text not null, " +
		InstallTable.Columns.AUTH_TOKEN + " text not null, " +
		InstallTable.Columns.REDEMPTION_URL + " text not null" +
	    ")";
	}

	public static String installTableCreatePackageIndexDDL() {
	    // Supports the package-plus-pending lookups in createOrUpdateInstall and
	    // findPendingInstallForPackage.
	    return "create index " + InstallTable.NAME + "__IDX__" + InstallTable.Columns.PACKAGE +
		" on " + InstallTable.NAME + "(" + InstallTable.Columns.PACKAGE + ")";
	}

	public static String installTableCreateCompleteIndexDDL() {
	    // Leading with complete lets queries filtered on complete = 0 use this index;
	    // deleteExpiredInstalls filters on complete and then last_requested_time, which are the
	    // first two keys.
	    return "create index " + InstallTable.NAME + "__IDX__" + InstallTable.Columns.COMPLETE +
		"__" + InstallTable.Columns.LAST_REQUESTED_TIME + "__" + InstallTable.Columns.LAST_PROCESSED_TIME +
		" on " + InstallTable.NAME + "(" +
		InstallTable.Columns.COMPLETE + "," +
		InstallTable.Columns.LAST_REQUESTED_TIME + "," +
		InstallTable.Columns.LAST_PROCESSED_TIME + 
	    ")";
	}
    }

    public static class InstallTable {
	public static final String NAME = "install";

	/**
	 * BaseColumns supplies the _ID constant used as the autoincrement primary key.
	 */
	public static class Columns implements BaseColumns {
	    public static final String PACKAGE = "package";
	
	    public static final String COMPLETE = "complete";

	    public static final String LAST_REQUESTED_TIME = "last_requested_time";

	    public static final String LAST_PROCESSED_TIME = "last_processed_time";

	    public static final String LAST_ATTEMPTED_TIME = "last_attempted_time";

            public static final String ACCOUNT = "account";

            public static final String AUTH_TOKEN = "auth_token";

	    public static final String REDEMPTION_URL = "redemption_url";
	}

	/** Return all column values as the appropriate Java type
	 **/
	public static ContentValues readRow(Cursor cursor) {
	    // Chooses a typed getter by column name, so a row holding complete 0, _id 7 and package
	    // "p" comes back as a Short, a Long and a String.
	    ContentValues values = new ContentValues();
	    
	    // Only the columns in the cursor's projection are read, so a query for a subset yields
	    // ContentValues holding just those keys.
	    final int numColumns = cursor.getColumnCount();
	    for (int i = 0; i < numColumns; i += 1) {
		final String column = cursor.getColumnName(i);
		
		if (
		    column.equals(Columns._ID)
		    || 
		    column.equals(Columns.LAST_REQUESTED_TIME)
		    ||
		    column.equals(Columns.LAST_PROCESSED_TIME)
		    ||
		    column.equals(Columns.LAST_ATTEMPTED_TIME)
		) {
		    values.put(column, cursor.getLong(i));
		} else if (
		    column.equals(Columns.COMPLETE)
		) {
		    // Complete only ever holds 0 or 1 as written by this class, so a short is enough.
		    values.put(column, cursor.getShort(i));
		} else if (
		    column.equals(Columns.PACKAGE)
		    ||
		    column.equals(Columns.ACCOUNT)
		    ||
		    column.equals(Columns.AUTH_TOKEN)
		    ||
		    column.equals(Columns.REDEMPTION_URL)
		) {
		    values.put(column, cursor.getString(i));
		} else {
		    // unknown column, so its type cannot be determined
		    throw new SQLException("Unrecognized column [" + column + "]");
		}
	    }

	    return values;
	}
    }

    /**
     * Database access
     **/
    
    /** DB connection helper                                                                                                                                
     **/
    private final SQLiteConnectionHelper connectionHelper;
    
    /**
     * Constructors
     */

    AppInstallManager(Context context) {
	// The connection helper owns the open helper for this manager's lifetime; all methods below
	// share it.
	connectionHelper = new SQLiteConnectionHelper(new InstallDatabaseHelper(context));
    }

    /** 
     * @returns The ID of the inserted row, or -1 if an existing pending row for the package was updated.
     * @throws SQLException If an error occurs
     **/
    
    public long createOrUpdateInstall(ContentValues values) throws SQLException {
	// check and extract key fields
	final String packageName = values.getAsString(InstallTable.Columns.PACKAGE);
	// Both key fields are checked before any database work, so a missing value fails without
	// touching the table. The caller's ContentValues is changed in place by the puts and removes
	// that follow.
	if (packageName == null) throw new NullPointerException("Value for column [" + InstallTable.Columns.PACKAGE + "] cannot be null");
	final String account = values.getAsString(InstallTable.Columns.ACCOUNT);
	if (account == null) throw new NullPointerException("Value for column [" + InstallTable.Columns.ACCOUNT + "] cannot be null");

	// fill in default for url
	if (values.getAsString(InstallTable.Columns.REDEMPTION_URL) == null) values.put(InstallTable.Columns.REDEMPTION_URL, "");

	// Each call marks the request pending and stamps the request time in seconds, even when an
	// existing row is reused.
	values.put(InstallTable.Columns.COMPLETE, 0);

	values.put(InstallTable.Columns.LAST_REQUESTED_TIME, System.currentTimeMillis() / 1000);

	// Dropping these keys means an update leaves the row's stored processed and attempted times as
	// they were, unless the account check below puts -1 back.
	values.remove(InstallTable.Columns.LAST_PROCESSED_TIME);
	values.remove(InstallTable.Columns.LAST_ATTEMPTED_TIME);

	return connectionHelper.execute(
	    new SQLiteConnectionHelper.StatementBlock<Long>() {
		@Override
		public Long withDatabase(SQLiteDatabase db) {
		    return upsert(db);
		}
		public Long upsert(SQLiteDatabase db) {
		    // The lookup and the insert or update share one transaction, so they commit together.
		    db.beginTransaction();
		    try {
			// find row if already exists
			long rowId = -1;
			String existingRowAccount = null;
			final Cursor cursor = db.query(
			    InstallTable.NAME,
			    new String[]{InstallTable.Columns._ID, InstallTable.Columns.ACCOUNT},
			    InstallTable.Columns.PACKAGE + " = ? and " + InstallTable.Columns.COMPLETE + " = 0",
			    new String[]{packageName}, null, null, null
			);
			try {
			    // If several pending rows for the package exist, only the first one the query
			    // returns is updated.
			    if (cursor.moveToFirst()) { // returns false if no rows selected
				rowId = cursor.getLong(0);
				existingRowAccount = cursor.getString(1);
			    }
			} finally {
			    cursor.close();
			}
			
			// if not found, insert
			if (rowId == -1) {
			    // A new row has not been processed or attempted yet, and the not null columns need
			    // a value, so -1 is written.
			    values.put(InstallTable.Columns.LAST_PROCESSED_TIME, -1L);
			    values.put(InstallTable.Columns.LAST_ATTEMPTED_TIME, -1L);
			    final long insertedId = db.insertOrThrow(InstallTable.NAME, null, values);
			    db.setTransactionSuccessful();
			    return insertedId;
			}

			// else update

			// if existing row's account is different than the new account,
			// then reset the last processed and last attempted times
			if (!existingRowAccount.equals(account)) {
			    values.put(InstallTable.Columns.LAST_PROCESSED_TIME, -1L);
			    values.put(InstallTable.Columns.LAST_ATTEMPTED_TIME, -1L);
			}

			// Writes the package, account, token, url, complete = 0 and the new request time onto
			// the row found above.
			db.update(
			    InstallTable.NAME,
			    values,
			    InstallTable.Columns._ID + " = ?",
			    new String[]{Long.toString(rowId)}
			);

			db.setTransactionSuccessful();
			// An update returns -1 instead of the row id; callers needing the id can look it up
			// with findPendingInstallForPackage.
			return -1L;
		    } finally {
			// If setTransactionSuccessful was not reached because of an exception, ending the
			// transaction rolls back the insert or update.
			db.endTransaction();
		    }
		}
	    }
	).longValue();
    }

    /** 
     * @returns The ID of the pending item, -1 if none exists.
     **/
    public long findPendingInstallForPackage(final String packageName) {
	return connectionHelper.execute(
	    new SQLiteConnectionHelper.StatementBlock<Long>() {
		@Override
		public Long withDatabase(SQLiteDatabase db) {
		    return firstPendingId(db);
		}
		public Long firstPendingId(SQLiteDatabase db) {
		    // The limit of "1" stops the query at the first pending row for the package.
		    final Cursor cursor = db.query(
			InstallTable.NAME,
			new String[]{InstallTable.Columns._ID},
			InstallTable.Columns.PACKAGE + " = ? and " + InstallTable.Columns.COMPLETE + " = 0",
			new String[]{packageName}, null, null, null,
			"1"
		    );
		    try {
			// An empty result gives -1; ids from the autoincrement key start at 1, so -1 cannot
			// clash with a real row.
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		    } finally {
			cursor.close();
		    }
		}
	    }
	).longValue();
    }

    /**
     * Arguments pass straight to SQLiteDatabase.query; null columns selects every column. Each
     * returned column must be one readRow recognizes, otherwise it throws SQLException.
     */
    public List<ContentValues> findInstalls(final String[] columns, final String selection, final String[] selectionArgs, final String orderBy, final String limit) {
	final List<ContentValues> installs = new LinkedList<ContentValues>();
	connectionHelper.execute(
	    new SQLiteConnectionHelper.StatementBlock<Void>() {
		@Override
		public Void withDatabase(SQLiteDatabase db) {
		    return readInstalls(db);
		}
		public Void readInstalls(SQLiteDatabase db) {
		    final Cursor cursor = db.query(InstallTable.NAME, columns, selection, selectionArgs, null, null, orderBy, limit);
		    try {
			while (cursor.moveToNext()) {
			    installs.add(InstallTable.readRow(cursor));
			}
		    } finally {
			cursor.close();
		    }
		    return null;
		}
	    }
	);
	return installs;
    }

    /**
     * Returns the number of rows changed, as reported by SQLiteDatabase.update.
     */
    int updateInstalls(final ContentValues values, final String selection, final String[] selectionArgs) {
	return connectionHelper.execute(
	    new SQLiteConnectionHelper.StatementBlock<Integer>() {
		@Override
		public Integer withDatabase(SQLiteDatabase db) {
		    return updateRows(db);
		}
		public Integer updateRows(SQLiteDatabase db) {
		    return db.update(InstallTable.NAME, values, selection, selectionArgs);
		}
	    }
	).intValue();
    }

    /**
     * Writes the given auth token value to the given pending item.
     * The given auth token value will not be validated in any way.
     **/
    public void setAuthToken(final long rowId, String authToken) {
        final ContentValues values = new ContentValues();
        values.put(InstallTable.Columns.AUTH_TOKEN, authToken);
        
        // An id with no row matches nothing, and the resulting count of 0 is not passed back to
        // the caller.
        updateInstalls(values, InstallTable.Columns._ID + " = ?", new String[]{Long.toString(rowId)});
    }
    
    /**
     * The value is stored as given, so the caller chooses its unit; other times written in this
     * class are in seconds.
     */
    public void setLastProcessedTime(final long rowId, long processedTime) {
	final ContentValues values = new ContentValues();
	values.put(InstallTable.Columns.LAST_PROCESSED_TIME, processedTime);
	updateInstalls(values, InstallTable.Columns._ID + " = ?", new String[]{Long.toString(rowId)});
    }

    public void setLastAttemptedTime(final long rowId, long attemptedTime) {
	final ContentValues values = new ContentValues();
	values.put(InstallTable.Columns.LAST_ATTEMPTED_TIME, attemptedTime);
	updateInstalls(values, InstallTable.Columns._ID + " = ?", new String[]{Long.toString(rowId)});
    }
    
    public void setComplete(final long rowId) {
	final ContentValues values = new ContentValues();
	// A completed row no longer matches the pending queries above and is not removed by
	// deleteExpiredInstalls.
	values.put(InstallTable.Columns.COMPLETE, 1);
	updateInstalls(values, InstallTable.Columns._ID + " = ?", new String[]{Long.toString(rowId)});
    }

    /** 
     * @returns true if install row is deleted, false if not
     **/
    public boolean deleteInstall(final long rowId) {
	return connectionHelper.execute(
	    new SQLiteConnectionHelper.StatementBlock<Boolean>() {
		@Override
		public Boolean withDatabase(SQLiteDatabase db) {
		    return deleteById(db);
		}
		public Boolean deleteById(SQLiteDatabase db) {
		    // Delete returns the number of rows removed, so any count above zero means the id
		    // existed.
		    return db.delete(InstallTable.NAME, InstallTable.Columns._ID + " = ?", new String[]{Long.toString(rowId)}) > 0;
		}
	    }
	).booleanValue();
    }

    public int deleteExpiredInstalls(final long secondsAgo) {
	return connectionHelper.execute(
	    new SQLiteConnectionHelper.StatementBlock<Integer>() {
		@Override
		public Integer withDatabase(SQLiteDatabase db) {
		    return deleteExpired(db);
		}
		public Integer deleteExpired(SQLiteDatabase db) {
		    return db.delete(
			InstallTable.NAME, 
			InstallTable.Columns.COMPLETE + " = 0 and " + InstallTable.Columns.LAST_REQUESTED_TIME + " < ?", 
			new String[]{Long.toString(System.currentTimeMillis() / 1000 - secondsAgo)}
		    );
		}
	    }
	).intValue();
    }
}
