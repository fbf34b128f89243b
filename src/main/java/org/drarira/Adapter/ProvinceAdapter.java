/*
 * Lists Area records as rows of a single name TextView, reusing recycled rows through a ViewHolder
 * kept in the view's tag.
 */
package org.drarira.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.drarira.Bean.Area;
import org.drarira.warning.R;

/**
 * 区域
 */
public class ProvinceAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds the caller's list without copying it, so changes to that list show after
     * notifyDataSetChanged.
     */
    private ArrayList<Area> mList;

    public static class ViewHolder {
        TextView name_tv;
    }

    public ProvinceAdapter(Context ctx, ArrayList<Area> mList) {
        mContext = ctx;
        mInflater = (LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Returns Area rather than Object, so callers such as item-click handlers get the area without
     * a cast.
     */
    @Override
    public Area getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when areas are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHolder holder = null;

        if (convertView != null) {
            v = convertView;
            // Reused views always carry the holder set when they were inflated below, so the cast
            // cannot meet any other tag.
            holder = (ViewHolder) v.getTag();
        } else {
            v = mInflater.inflate(R.layout.province_item, null);

            holder = new ViewHolder();
            holder.name_tv = (TextView) v.findViewById(R.id.province_name);
            v.setTag(holder);
        }
        Area area = mList.get(position);
        // Only the name is shown; the rest of the Area is left for whoever reads it back through
        // getItem.
        holder.name_tv.setText(area.getName());
        return v;
    }
}
