/*
 * Abstract ContentProvider base that keeps a Boolean flag separately for each thread.
 */
package com.mivorio.dev641680.app742068;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
