/*
 * Declares an abstract ContentProvider base that holds a Boolean flag per thread.
 */
package com.galravik.californiaradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
