/*
 * Lets the user pick a region from a list inside a non-cancelable dialog and returns the choice to
 * the caller. onCreate builds the dialog, then fills its ListView from two resource arrays of
 * typed-array ids: each "common" entry becomes a header row under a label row, and the "other" ids
 * go to RegionAdapter after a second label row. The item listener maps the clicked position back
 * to one of the two id arrays and reads that entry's five values. It saves them through
 * AccountSaver and finishes with RESULT_OK and the values as extras. Back, the return button or a
 * malformed entry finish without RESULT_OK.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zz.sdk2.util.AccountSaver;
import com.zz.sdk2.util.ToastUtil;

public class RegionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in showRegionDialog from onCreate and dismissed in onDestroy; every view of this
     * screen lives in it, so views are looked up through the dialog rather than the activity.
     */
    private Dialog dialog;
    private ListView listView;

    /**
     * Builds one row for a common region. Empty text leaves the layout's default text in place,
     * and a flag of -1, the fallback when slot 3 is not a resource reference, leaves the flag
     * view's background unchanged.
     */
    View createItemView(String region, String country, int flag) {
        View view = View.inflate(this, R.layout.com_zzsdk2_dialog_region_code_item, null);
        if (!TextUtils.isEmpty(region)) {
            ((TextView) view.findViewById(R.id.jar_dialog_region_item_name)).setText(region);
        }

        if (!TextUtils.isEmpty(country)) {
            ((TextView) view.findViewById(R.id.jar_dialog_region_item_code)).setText(country);
        }

        if (flag != -1) {
            view.findViewById(R.id.jar_dialog_region_item_flag).setBackgroundResource(flag);
        }

        return view;
    }

    /**
     * Builds a gray section label row; AbsListView layout params are the kind a ListView expects
     * for its rows, and the padding converts 10 and 5 dp to pixels through ToastUtil.dip2px.
     */
    private View createHeaderView(String title) {
        TextView view = new TextView(this);
        if (!TextUtils.isEmpty(title)) {
            view.setText(title);
        }
        view.setTextColor(Color.parseColor("#8e8e93"));
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        view.setPadding(ToastUtil.dip2px(this, 10),
                ToastUtil.dip2px(this, 5), ToastUtil.dip2px(this, 10), ToastUtil.dip2px(this, 5));
        return view;
    }

    private void showRegionDialog() {
        dialog = new Dialog(this);
        // The no-title feature is requested before the content view is set, since window features
        // can't be requested once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        dialog.show();
        dialog.setContentView(R.layout.com_zzsdk2_dialog_region_code);
        // Clearing this flag lets the dialog's window take the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Not cancelable, so Back doesn't dismiss the dialog by itself; the key listener finishes
        // the activity instead, leaving the default RESULT_CANCELED.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                }
                // Returning false still passes the key on to the dialog's own handling.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while either inherited check reports true.
        if (isDialogShowing() || isBusy()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.jar_dialog_region_fl_return) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRegionDialog();

        dialog.findViewById(R.id.jar_dialog_region_fl_return).setOnClickListener(this);

        listView = (ListView) dialog.findViewById(R.id.jar_dialog_region_lv);

        // Added with isSelectable false, so this label takes list position 0 but can't be clicked.
        listView.addHeaderView(
                createHeaderView(getResources().getString(R.string.jar_common_use)),
                null,
                false);

        final TypedArray commonTa = getResources().obtainTypedArray(R.array.com_zz_sdk_region_common);
        final TypedArray otherTa = getResources().obtainTypedArray(R.array.com_zz_sdk_region_other);

        int commonLength = commonTa.length();
        // Only the nested resource ids are kept; each outer TypedArray is recycled as soon as it
        // has been read.
        final int[] commonIds = new int[commonLength];
        for (int i = 0; i < commonLength; i++) {
            commonIds[i] = commonTa.getResourceId(i, 0);
        }
        commonTa.recycle();

        int otherLength = otherTa.length();
        final int[] otherIds = new int[otherLength];
        for (int i = 0; i < otherLength; i++) {
            otherIds[i] = otherTa.getResourceId(i, 0);
        }
        otherTa.recycle();

        // Each common entry with exactly five values becomes one selectable header row, filling
        // positions 1 to commonIds.length when every entry qualifies; entries of any other length
        // add no row.
        for (int id : commonIds) {
            TypedArray ta = getResources().obtainTypedArray(id);
            if (ta.length() == 5) {
                listView.addHeaderView(createItemView(ta.getString(0), ta.getString(2), ta.getResourceId(3, -1)));
            }
            ta.recycle();
        }

        // The second label is added only when there are other regions and, like the first, is not
        // clickable.
        if (otherIds.length > 0) {
            listView.addHeaderView(
                    createHeaderView(getResources().getString(R.string.jar_other)),
                    null,
                    false);
        }

        listView.setAdapter(new RegionAdapter(this, otherIds));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final int itemId;
                // Positions count every header. With three common ids, position 0 is the label, 1
                // to 3 are the common rows and 4 is the second label, so position 5 maps to
                // otherIds[5 - 3 - 2] = otherIds[0], while position 2 maps to commonIds[1].
                if (position > commonIds.length) {
                    itemId = otherIds[position - commonIds.length - 2];
                } else {
                    itemId = commonIds[position - 1];
                }

                final TypedArray ta = getResources().obtainTypedArray(itemId);
                if (ta.length() == 5) {
                    // Slot 3 is the flag resource, slot 2 goes out as "region", slot 1 as
                    // "country" and slot 4 as "phoneMatcher"; each extra is set only when present,
                    // so the caller must cope with absent keys.
                    int flag = ta.getResourceId(3, -1);
                    String region = ta.getString(2);
                    String country = ta.getString(1);
                    String phoneMatcher = ta.getString(4);
                    Intent intent = new Intent();
                    if (flag != -1) {
                        intent.putExtra("flag", flag);
                    }
                    if (!TextUtils.isEmpty(region)) {
                        intent.putExtra("region", region);
                    }
                    if(!TextUtils.isEmpty(country)){
                        intent.putExtra("country", country);
                    }
                    if(!TextUtils.isEmpty(phoneMatcher)){
                        intent.putExtra("phoneMatcher", phoneMatcher);
                    }
                    //记录手机所选择的地区
                    AccountSaver.saveRegion(RegionActivity.this,
                            country, flag, region, phoneMatcher, "","", "");
                    setResult(RESULT_OK, intent);
                } else {
                    // On a malformed entry no result is set, so the finish below still reports
                    // RESULT_CANCELED.
                    showToast("region array error!!!" + position);
                }
                ta.recycle();
                // Every click closes the screen, whether or not a region was returned.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity.
        dialog.dismiss();
    }
}
