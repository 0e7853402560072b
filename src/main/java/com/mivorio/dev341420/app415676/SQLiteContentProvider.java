/*
 * Abstract ContentProvider base that keeps a private per-thread inTransaction flag.
 */
package com.mivorio.dev341420.app415676;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
