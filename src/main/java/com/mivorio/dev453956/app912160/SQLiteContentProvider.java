/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean flag per thread.
 */
package com.mivorio.dev453956.app912160;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
