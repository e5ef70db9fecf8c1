/*
 * Stand-in for CWAC MergeAdapter (com.commonsware.cwac.merge), which no registry here serves.
 * A small working replacement with only what EditPreferences calls: it shows the added views and
 * the rows of the added adapters one after another, in the order added.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    private final List<ListAdapter> pieces = new ArrayList<>();

    /** A change in any added adapter redraws the merged list. */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    /** Adds one row that shows the given view; it cannot be selected. */
    public void addView(final View view) {
        addAdapter(new BaseAdapter() {
            public int getCount() {
                return 1;
            }

            public Object getItem(int position) {
                return view;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        });
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    /** The piece a position falls in, with the position within it in at[0] and the first view type of the piece in at[1]. */
    private ListAdapter pieceAt(int position, int[] at) {
        int typeOffset = 0;
        for (ListAdapter piece : pieces) {
            int count = piece.getCount();
            if (position < count) {
                at[0] = position;
                at[1] = typeOffset;
                return piece;
            }
            position -= count;
            typeOffset += piece.getViewTypeCount();
        }
        throw new IndexOutOfBoundsException("No row at this position");
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = new int[2];
        return pieceAt(position, at).getItem(at[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = new int[2];
        return pieceAt(position, at).getItemId(at[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = new int[2];
        return pieceAt(position, at).getView(at[0], convertView, parent);
    }

    /** Each piece has view types of its own, so a recycled row only goes back to its own piece. */
    @Override
    public int getViewTypeCount() {
        int types = 0;
        for (ListAdapter piece : pieces) {
            types += piece.getViewTypeCount();
        }
        return Math.max(types, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = new int[2];
        int type = pieceAt(position, at).getItemViewType(at[0]);
        return type == IGNORE_ITEM_VIEW_TYPE ? type : at[1] + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = new int[2];
        return pieceAt(position, at).isEnabled(at[0]);
    }
}
