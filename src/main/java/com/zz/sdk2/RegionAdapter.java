package com.zz.sdk2;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per region id, in the given order. Each id is a typed array of 5 items: 0 name,
 * 1 country, 2 dial code, 3 flag drawable, 4 phone regex; a row shows the name, dial code and flag.
 */
public class RegionAdapter extends BaseAdapter {
    private final Context context;
    private final String[] names;
    private final String[] codes;
    private final int[] flags;

    public RegionAdapter(Context context, int[] ids) {
        this.context = context;
        names = new String[ids.length];
        codes = new String[ids.length];
        flags = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TypedArray ta = context.getResources().obtainTypedArray(ids[i]);
            names[i] = ta.getString(0);
            codes[i] = ta.getString(2);
            flags[i] = ta.getResourceId(3, -1);
            ta.recycle();
        }
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Rows are not recycled: an empty text keeps the layout's own text, as in RegionActivity. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(context, R.layout.com_zzsdk2_dialog_region_code_item, null);
        if (!TextUtils.isEmpty(names[position])) {
            ((TextView) view.findViewById(R.id.jar_dialog_region_item_name)).setText(names[position]);
        }
        if (!TextUtils.isEmpty(codes[position])) {
            ((TextView) view.findViewById(R.id.jar_dialog_region_item_code)).setText(codes[position]);
        }
        if (flags[position] != -1) {
            view.findViewById(R.id.jar_dialog_region_item_flag).setBackgroundResource(flags[position]);
        }
        return view;
    }
}
