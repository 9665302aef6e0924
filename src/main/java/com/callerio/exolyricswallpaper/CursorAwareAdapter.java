package com.callerio.exolyricswallpaper;

import android.database.Cursor;

/** An adapter that shows the rows of a cursor. */
interface CursorAwareAdapter {
    void changeCursor(Cursor cursor);
}
