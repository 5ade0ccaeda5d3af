/*
 * Hands the helper's writable database to a caller-supplied block and returns the block's result.
 */
package com.evsavio.android.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Runs statement blocks on the open helper's database and hands back what each block returns.
 */
public class SQLiteConnectionHelper {
	public interface StatementBlock<T> {
		T withDatabase(SQLiteDatabase db);
	}

	private final SQLiteOpenHelper openHelper;

	public SQLiteConnectionHelper(final SQLiteOpenHelper openHelper) {
		this.openHelper = openHelper;
	}

	public <T> T execute(final StatementBlock<T> block) {
		// getWritableDatabase opens the database on each call, creating or upgrading it first if
		// needed.
		return block.withDatabase(openHelper.getWritableDatabase());
	}
}
