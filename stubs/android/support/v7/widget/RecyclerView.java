// Stand-in for the support library's RecyclerView (com.android.support:recyclerview-v7), which the registry here does not
// serve: the platform's scrolling ListView showing the rows of a RecyclerView-style Adapter.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {

    public static final int NO_POSITION = -1;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // No effect: a list view sizes itself
    }

    /**
     * Only links the manager to this list: the list lays out its rows itself, whereas the real
     * RecyclerView relies on its layout manager to place them.
     */
    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    @Override
    public Adapter<?> getAdapter() {
        return (Adapter<?>) super.getAdapter();
    }

    //========================================================
    // Adapter: the list adapter over onCreateViewHolder / onBindViewHolder
    //========================================================

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Gives the position as the id, where the real RecyclerView.Adapter returns NO_ID
            // unless stable ids are set up.
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is created with its holder once and keeps that holder in its tag; when
            // the list reuses the view, the holder is taken back from the tag and bound again.
            VH holder;
            if (convertView == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            } else {
                holder = (VH) convertView.getTag();
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {

        // The list this manager was handed by setLayoutManager
        RecyclerView recyclerView;
    }
}
