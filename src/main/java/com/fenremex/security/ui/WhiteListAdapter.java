/*
 * Backs a ListView of whitelist entries held in a fixed array, showing each entry's icon, a
 * display name, its full path and a checkbox. Checkbox changes are written straight into the
 * entry's selected flag in that same array, so the caller reads the user's choices from the array
 * it passed in. Rows are reused through convertView, and backgrounds alternate the same way as in
 * the threat list.
 */
package com.fenremex.security.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mydata.msecurity.R;
import com.fenremex.security.util.Utils;

public class WhiteListAdapter extends BaseAdapter {

    /**
     * One whitelisted item. packageName is null for plain files, and then the display name comes
     * from the path.
     */
    public static class WhiteListEntry {
        public Drawable icon;
        public String path;
        public String packageName;
        public boolean selected;

        public WhiteListEntry(Drawable icon, String path, String packageName, boolean selected) {
            this.icon = icon;
            this.path = path;
            this.packageName = packageName;
            this.selected = selected;
        }
    }

    private WhiteListEntry[] items;
    private Context context;

    public WhiteListAdapter(Context context, WhiteListEntry[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which works because the array never changes size inside
        // this adapter.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RelativeLayout layout;

        // A new row is inflated only when no recycled view is offered. A recycled view is cast to
        // RelativeLayout, so it must come from this same layout.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            layout = (RelativeLayout) inflater.inflate(R.layout.white_list_entry_layout, parent, false);
        } else {
            layout = (RelativeLayout) convertView;
        }

        // The parity is of the 1-based row number, so position 1 (row 2) gets bg_gray and position
        // 0 gets bg_main.
        if ((position + 1) % 2 == 0) {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_gray));
        } else {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_main));
        }

        WhiteListEntry item = (WhiteListEntry) getItem(position);
        Drawable icon = item.icon;
        String path = item.path;
        String packageName = item.packageName;
        boolean selected = item.selected;

        ImageView fileIcon = (ImageView) layout.findViewById(R.id.imgFileIconWhiteList);
        TextView baseFileName = (TextView) layout.findViewById(R.id.txtFileBaseNameWhiteList);
        TextView fileName = (TextView) layout.findViewById(R.id.txtFileNameWhiteList);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.chkSelectWhiteListEntry);

        fileIcon.setImageDrawable(icon);

        // Apps show their installed label. Files show the last path segment, for example
        // "/sdcard/a/b.txt" gives "b.txt".
        if (packageName != null) {
            baseFileName.setText(Utils.getAppLabel(context, packageName));
        } else {
            baseFileName.setText(Utils.getFileName(path));
        }

        fileName.setText(path);

        // The old listener is removed before setChecked. Otherwise restoring the state of a
        // recycled row would write into the entry that row showed before.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position captured at this bind ties the checkbox to the entry now shown.
                items[position].selected = isChecked;
            }
        });

        return layout;
    }
}
