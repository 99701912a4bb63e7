/*
 * Base RecyclerView adapter that serves rows from a database Cursor. It tracks the cursor's _ID
 * column and a validity flag. Item count, item ids and binding all read through the cursor moved
 * to the requested row, and subclasses supply view creation and binding from that positioned
 * cursor. A DataSetObserver on the current cursor flips validity and refreshes the list when the
 * cursor changes or is invalidated. swapCursor moves that observer to a replacement cursor.
 */
package com.app.rcn.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A subclass of {@link RecyclerView#Adapter} that is backed by a {@link Cursor}. The
 * {@link CursorRecyclerViewAdapter} class closely mimic's Android's {@link CursorAdapter} class.
 *
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Context mContext;
    private Cursor mCursor;
    /**
     * False when there is no cursor or the cursor reported invalidation. While false, the item
     * count and ids fall back to 0 and binding throws.
     */
    private boolean mDataValid;
    private int mRowIdColumn;
    private DataSetObserver mDataSetObserver;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.mContext = context;
        this.mCursor = cursor;
        this.mDataValid = cursor != null;
        // The constructor uses getColumnIndex, which yields -1 when _ID is missing, whereas
        // swapCursor uses getColumnIndexOrThrow and fails instead.
        this.mRowIdColumn = mDataValid ? mCursor.getColumnIndex(BaseColumns._ID) : -1;

        this.mDataSetObserver = new NotifyingDataSetObserver();

        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * Returns the current {@link Cursor} or null.
     */
    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns the row's _ID value, or 0 when data is invalid or the position cannot be
        // reached.
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        } else {
            return 0;
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Ignores the argument and always enables stable ids, which relies on getItemId returning
        // row ids.
        super.setHasStableIds(true);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // The subclass overload receives the cursor already moved to this position and reads the
        // current row from it.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        onBindViewHolder(holder, mCursor);
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);

        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor. Unlike {@link #changeCursor(Cursor)}, the
     * returned old Cursor is <em>not</em> closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again returns null, so changeCursor does not close the cursor
        // still in use.
        if (newCursor == mCursor) {
            return null;
        }

        Cursor oldCursor = mCursor;
        if (oldCursor != null && mDataSetObserver != null) {
            // Detaches the observer so that later changes to the old cursor no longer refresh this
            // adapter.
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }

        mCursor = newCursor;

        if (mCursor != null) {
            // notify the observers about the new cursor
            if (mDataSetObserver != null) {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }

            mRowIdColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    /**
     * Forwards cursor notifications: onChanged marks the data valid and onInvalidated marks it
     * invalid, each followed by a full list refresh.
     */
    private class NotifyingDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }
}
