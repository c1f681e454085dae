/*
 * Feeds a drop-down of saved accounts. The Filter builds the list of entries whose account name
 * starts with the typed text, ignoring case, and swaps it into the list the adapter shows.
 * getView, getItem, getAccount and getPassword all read that shown list, so their positions refer
 * to the filtered rows.
 */
package com.zz.sdk2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zz.sdk2.entity.AccountEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Saved accounts for the account field's drop-down: one row per account name, filtered by the
 * typed prefix (case ignored).
 */
public class AccountAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final List<AccountEntry> all;
    private List<AccountEntry> shown;
    private Filter filter;

    public AccountAdapter(Context context, List<AccountEntry> accounts) {
        this.context = context;
        // The adapter filters its own copy of the list it is given.
        this.all = new ArrayList<AccountEntry>(accounts);
        // Before any filtering every account is shown.
        this.shown = all;
    }

    /**
     * Position counts in the filtered list, so it matches the row the user picked.
     */
    public String getAccount(int position) {
        return shown.get(position).account;
    }

    public String getPassword(int position) {
        return shown.get(position).password;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public AccountEntry getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when given and otherwise inflates the platform's one-line drop-down
        // row.
        TextView tv = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        tv.setText(getAccount(position));
        return tv;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<AccountEntry> list = new ArrayList<AccountEntry>();
                    // A null constraint becomes an empty prefix, which every named account
                    // matches. Locale.US keeps the case folding the same on every device.
                    String prefix = constraint == null ? "" : constraint.toString().toLowerCase(Locale.US);
                    for (AccountEntry e : all) {
                        // Accounts with a null name never appear. Example: prefix "ab" keeps
                        // "AbCd" and drops "xab".
                        if (e.account != null && e.account.toLowerCase(Locale.US).startsWith(prefix)) {
                            list.add(e);
                        }
                    }
                    FilterResults r = new FilterResults();
                    r.values = list;
                    r.count = list.size();
                    return r;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread after performFiltering, so the shown list only changes
                    // there.
                    shown = (List<AccountEntry>) results.values;
                    // An empty result invalidates the data so the drop-down closes instead of
                    // showing nothing.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // The text placed in the field when a row is chosen is the account name.
                    return ((AccountEntry) resultValue).account;
                }
            };
        }
        return filter;
    }
}
