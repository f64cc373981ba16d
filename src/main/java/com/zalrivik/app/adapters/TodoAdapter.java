package com.zalrivik.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrivik.app.R;
import com.zalrivik.app.database.TodoItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TodoAdapter extends RecyclerView.Adapter<TodoAdapter.ViewHolder> {

    public interface OnTodoClickListener {
        void onTodoCheckChanged(TodoItem item);
        void onTodoDelete(TodoItem item);
    }

    private List<TodoItem> items;
    /**
     * Required and never checked for null; both row actions call it.
     */
    private final OnTodoClickListener listener;

    public TodoAdapter(List<TodoItem> items, OnTodoClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * The caller passes the same list it gave the constructor, so the list is taken as it is
     * rather than copied into itself.
     */
    public void setItems(List<TodoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_todo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TodoItem item = items.get(position);
        holder.tvTitle.setText(item.title);
        // The pattern uses a 12-hour clock with an AM/PM marker, for example "05 Mar, 02:30 PM",
        // in the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
        holder.tvTime.setText(sdf.format(new Date(item.timestamp)));
        // GONE rather than INVISIBLE, so rows that are not habits take no space for the tag.
        holder.tvHabit.setVisibility(item.isHabit ? View.VISIBLE : View.GONE);

        // The listener is removed first so that binding a row does not report a change.
        holder.cbTodo.setOnCheckedChangeListener(null);
        holder.cbTodo.setChecked(item.isCompleted);
        holder.cbTodo.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The listener reads isCompleted, so it is set before the call.
            item.isCompleted = isChecked;
            // The item captured at bind time is passed on, so a recycled holder reports the item
            // it shows now.
            listener.onTodoCheckChanged(item);
        });
        // Deletion is left to the listener, which is responsible for updating the list and
        // notifying the adapter.
        holder.btnDelete.setOnClickListener(v -> listener.onTodoDelete(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbTodo;
        TextView tvTitle, tvTime, tvHabit;
        View btnDelete;

        ViewHolder(View itemView) {
            super(itemView);
            cbTodo = itemView.findViewById(R.id.cbTodo);
            tvTitle = itemView.findViewById(R.id.tvTodoTitle);
            tvTime = itemView.findViewById(R.id.tvTodoTime);
            tvHabit = itemView.findViewById(R.id.tvIsHabitTag);
            btnDelete = itemView.findViewById(R.id.btnDeleteTodo);
        }
    }
}
