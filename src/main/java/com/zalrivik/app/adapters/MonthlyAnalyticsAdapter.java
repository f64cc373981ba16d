/*
 * Shows one row per MonthlyStat, with the month name, a completion percentage and a
 * completed/total ratio. The adapter keeps a reference to the caller's list and reads it on each
 * bind, and setStats swaps that reference and redraws all rows.
 */
package com.zalrivik.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrivik.app.R;
import com.zalrivik.app.models.MonthlyStat;

import java.util.List;

public class MonthlyAnalyticsAdapter extends RecyclerView.Adapter<MonthlyAnalyticsAdapter.ViewHolder> {

    private List<MonthlyStat> stats;

    public MonthlyAnalyticsAdapter(List<MonthlyStat> stats) {
        // Kept by reference, so changes the caller makes show after the next notify.
        this.stats = stats;
    }

    /**
     * The caller passes the same list it gave the constructor, so the list is taken as it is
     * rather than copied into itself.
     */
    public void setStats(List<MonthlyStat> stats) {
        this.stats = stats;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_monthly_stat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MonthlyStat stat = stats.get(position);
        // Integer arithmetic truncates: 2 of 3 gives 200 / 3 = 66%. A total of 0 shows 0% and
        // avoids division by zero.
        int percent = (stat.total > 0) ? (stat.completed * 100 / stat.total) : 0;
        holder.tvMonthName.setText(stat.month);
        holder.tvMonthPercent.setText(percent + "%");
        holder.tvMonthRatio.setText(stat.completed + "/" + stat.total);
    }

    @Override
    public int getItemCount() {
        return stats.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMonthName, tvMonthPercent, tvMonthRatio;

        ViewHolder(View itemView) {
            super(itemView);
            tvMonthName = itemView.findViewById(R.id.tvMonthName);
            tvMonthPercent = itemView.findViewById(R.id.tvMonthPercent);
            tvMonthRatio = itemView.findViewById(R.id.tvMonthRatio);
        }
    }
}
