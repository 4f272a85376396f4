// Stand-in for PagingListView (com.paging.listview, not served), written from its callers.
// A plain ListView that remembers whether more items can be loaded.
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PagingListView extends ListView {
    private boolean hasMoreItems;

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }
}
