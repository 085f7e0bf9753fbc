/*
 * Shows the DFU statistics JSON array as a RecyclerView list with one row per entry. Each row
 * shows the entry's address, a status line whose text and color come from its Protocol status
 * code, an optional reason line, and a button labelled with the row's 1-based number. Rows read
 * the array held by the adapter at bind time. The row count is the array's length.
 */
package com.example.wblegacydfu.UI.BlePresenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.wblegacydfu.Common.Protocol;
import com.example.wblegacydfu.R;
import com.example.wblegacydfu.UI.BleConnection.DeviceDfuStatus;

import org.json.JSONArray;
import org.json.JSONException;

public class StatisticsAdapter extends RecyclerView.Adapter<StatisticsAdapter.ViewHolder> {
    /**
     * The array reference given to the constructor, read directly on each bind and count.
     */
    private JSONArray mDevices;
    private MainActivity mainActivity;
    private String TAG = getClass().getSimpleName();

    StatisticsAdapter(MainActivity mainActivity, JSONArray mDevices) {
        this.mainActivity = mainActivity;
        this.mDevices = mDevices;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItemView = layoutInflater.inflate(R.layout.raw, parent, false);

        return new ViewHolder(listItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Used when reading fails. A null address shows the "mac not" string. If the address read
        // throws, the status read is skipped too, so status stays 0.
        String mac = null;
        int status = 0;
        try {
            mac = mDevices.getJSONObject(position).getString(DeviceDfuStatus.ADDRESS);
            status = mDevices.getJSONObject(position).getInt(DeviceDfuStatus.STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.tvMac.setText(mainActivity.getString(R.string.mac_) + " " + (mac != null ? mac : mainActivity.getString(R.string.mac_not)));

        // A code matching no case leaves the status, reason and button styling as the inflated
        // layout or an earlier bind of this recycled holder left them.
        switch (status) {
            // The three ignored cases share the orange status, visible reason and orange button,
            // and differ only in the reason string.
            case Protocol.MODEL_ERROR:
                holder.tvStatus.setText(mainActivity.getString(R.string.status_) + " " + mainActivity.getString(R.string.ignored));
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.tvReason.setVisibility(View.VISIBLE);
                holder.tvReason.setText(mainActivity.getString(R.string.reason_) + " " + mainActivity.getString(R.string.model_not_match));
                holder.tvReason.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_orange));
                break;
            case Protocol.VERSION_ERROR:
                holder.tvStatus.setText(mainActivity.getString(R.string.status_) + " " + mainActivity.getString(R.string.ignored));
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.tvReason.setVisibility(View.VISIBLE);
                holder.tvReason.setText(mainActivity.getString(R.string.reason_) + " " + mainActivity.getString(R.string.device_already_updated));
                holder.tvReason.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_orange));

                break;
            case Protocol.VERSION_SAME:
                holder.tvStatus.setText(mainActivity.getString(R.string.status_) + " " + mainActivity.getString(R.string.ignored));
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.tvReason.setVisibility(View.VISIBLE);
                holder.tvReason.setText(mainActivity.getString(R.string.reason_) + " " + mainActivity.getString(R.string.firmware_same));
                holder.tvReason.setTextColor(mainActivity.getResources().getColor(R.color.orange));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_orange));
                break;
            case Protocol.SUCCESS:
                holder.tvStatus.setText(mainActivity.getString(R.string.status_) + " " + mainActivity.getString(R.string.passed));
                // GONE removes the reason line from the layout, so a passed row takes no space for
                // it. It also clears a reason a recycled holder may still show.
                holder.tvReason.setVisibility(View.GONE);
                holder.tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.green));
                holder.btnCounter.setBackground(mainActivity.getDrawable(R.drawable.button_green));
                break;

        }

        // The number follows list position, not any stored field: position 0 shows "1".
        holder.btnCounter.setText(String.valueOf(position + 1));
    }

    @Override
    public int getItemCount() {
        return mDevices.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default type, so every row uses the single raw layout.
        return super.getItemViewType(position);
    }

    /**
     * Holds the four views looked up once from the raw layout, so binding does not search the tree
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMac, tvStatus, tvReason;
        Button btnCounter;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMac = itemView.findViewById(R.id.tvMac);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvReason = itemView.findViewById(R.id.tvReason);
            btnCounter = itemView.findViewById(R.id.btnCounter);
        }
    }
}
