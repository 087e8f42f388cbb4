/*
 * Shows detected threats in a RecyclerView, one row per ThreatItem, with an icon, the threat name,
 * an app label or package name, and alternating background colours. The adapter keeps the list
 * reference the caller passed in, so later changes to that list appear only after the caller
 * notifies the adapter. Each RecyclerView callback forwards to a public helper:
 * createThreatHolder, bindThreat or recycleHolder. Tapping a row passes its position to the
 * hosting ResultActivity, so the adapter's context must be that activity.
 */
package com.fenremex.security.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mydata.msecurity.R;
import com.fenremex.security.ResultActivity;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class ThreatAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<ThreatItem> threats;

    /**
     * Holds the three views of one row, found once when the row is inflated so that binding
     * doesn't search the layout again.
     */
    public static class ThreatViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView threatName;
        public TextView fileName;

        public ThreatViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.imgFileIconResult);
            threatName = (TextView) itemView.findViewById(R.id.txtThreatNameResult);
            fileName = (TextView) itemView.findViewById(R.id.txtFileNameResult);
        }
    }

    /**
     * One detected threat. Equality looks only at packageName, so two items with the same package
     * are equal even if their path or threat name differ.
     */
    public static class ThreatItem implements Serializable {
        public String threatName;
        public String packageName;
        public String path;

        public ThreatItem(String threatName, String packageName, String path) {
            this.threatName = threatName;
            this.packageName = packageName;
            this.path = path;
        }

        @Override
        public boolean equals(Object obj) {
            ThreatItem item = (ThreatItem)obj;

            return packageName.equals(item.packageName);
        }
    }

    public ThreatAdapter(Context context, ArrayList<ThreatItem> threats) {
        this.context = context;
        this.threats = threats;
    }

    @Override
    public int getItemCount() {
        return threats.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createThreatHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ThreatViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThreat((ThreatViewHolder)holder, position);
    }

    public void recycleHolder(ThreatViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public void bindThreat(ThreatViewHolder holder, final int position) {
        // Built from the item's package and path so that Utils.getFileIcon can pick either the
        // installed app's icon or an icon based on the file extension.
        AppInfo appInfo = new AppInfo(threats.get(position).packageName, threats.get(position).path);
        holder.icon.setImageDrawable(Utils.getFileIcon(context, appInfo));
        holder.threatName.setText(threats.get(position).threatName);

        // With a path, the row shows what getAppLabel returns for that path, which is null when no
        // installed package matches it. Without a path, the row shows the package name.
        if (threats.get(position).path != null) {
            String appName = Utils.getAppLabel(context, threats.get(position).path);
            holder.fileName.setText(appName);
        } else {
            holder.fileName.setText(threats.get(position).packageName);
        }

        // Colours alternate by 1-based row number: position 0 is row 1 (odd) and gets bg_main, and
        // position 1 is row 2 and gets bg_gray.
        if ((position + 1) % 2 == 0) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_gray));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_main));
        }

        // Each bind sets a new listener that replaces the recycled view's old one and captures the
        // position current at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ResultActivity)context).showThreatActions(position);
            }
        });
    }

    public ThreatViewHolder createThreatHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, and passing parent
        // still lets the row's layout params apply.
        View itemView = LayoutInflater.from(context).inflate(R.layout.threat_list_layout, parent, false);
        return new ThreatViewHolder(itemView);
    }
}
