// Stand-in for PagingListView (com.paging.listview, not served), written from its callers.
// A plain ListView that remembers whether more items can be loaded.
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PagingListView extends ListView {
    private boolean hasMoreItems;

    public PagingListView(Context context) {
        super(context);
    }

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }

    public boolean hasMoreItems() {
        return hasMoreItems;
    }
}
