/*
 * Adapts a list of region resource ids into drop-down rows. The constructor reads each id's typed
 * array once into parallel name, dial-code and flag arrays. Each row is built by
 * RegionActivity.createItemView from those arrays.
 */
package com.zz.sdk2;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * One row per region id, in the given order. Each id is a typed array of 5 items: 0 name,
 * 1 country, 2 dial code, 3 flag drawable, 4 phone regex; a row shows the name, dial code and flag.
 */
public class RegionAdapter extends BaseAdapter {
    private final RegionActivity activity;
    private final String[] names;
    private final String[] codes;
    private final int[] flags;

    public RegionAdapter(RegionActivity activity, int[] ids) {
        this.activity = activity;
        names = new String[ids.length];
        codes = new String[ids.length];
        flags = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Only items 0, 2 and 3 are read; the country and phone regex items are left alone.
            TypedArray ta = activity.getResources().obtainTypedArray(ids[i]);
            names[i] = ta.getString(0);
            codes[i] = ta.getString(2);
            // -1 when item 3 holds no resource, and createItemView receives it as it is.
            flags[i] = ta.getResourceId(3, -1);
            // Every obtained TypedArray must be recycled after reading.
            ta.recycle();
        }
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the region's name, not its id or dial code.
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Rows are not recycled; each is built as RegionActivity builds its common rows. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return activity.createItemView(names[position], codes[position], flags[position]);
    }
}
