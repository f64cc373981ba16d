/*
 * Lets the user pick one company from a server-fetched list for the company stats widget. onCreate
 * reads the widget id from the launching intent, binds a RecyclerView to companyList through
 * CompanyAdapter and starts loadCompanies. The async callback either fills that same list and
 * refreshes the adapter, or closes the screen when the result is empty, unsuccessful or a network
 * error. Tapping a row calls selectCompany, which stores the company id and name in the shared
 * preferences that CompanyStatsWidgetProvider reads, asks the widget to redraw when a valid widget
 * id was given, and closes.
 */
package com.zalrivik.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrivik.app.models.MyCompaniesResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanyPickerActivity extends AppCompatActivity {
    /**
     * Holds INVALID_APPWIDGET_ID when the intent has no widget id; the choice is then still saved,
     * but no widget redraw is broadcast.
     */
    private int widgetId;
    /**
     * The adapter keeps this same list object, so it is changed in place with clear and addAll;
     * assigning a new list would leave the adapter showing the old rows.
     */
    private final List<MyCompaniesResponse.MyCompanyItem> companyList = new ArrayList<>();
    private CompanyAdapter adapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_picker);

        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);

        // If the layout lacks the RecyclerView, adapter stays null and the later
        // notifyDataSetChanged is skipped.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new CompanyAdapter(companyList);
            recyclerView.setAdapter(adapter);
        }

        loadCompanies();
    }

    private void loadCompanies() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        
        ApiService apiService = ApiClient.getInstance().create(ApiService.class);
        apiService.getMyCompanies().enqueue(new Callback<MyCompaniesResponse>() {
            @Override
            public void onResponse(@NonNull Call<MyCompaniesResponse> call, @NonNull Response<MyCompaniesResponse> response) {
                // The reply can arrive after the screen has closed; the check avoids touching its
                // views or calling finish again.
                if (isFinishing() || isDestroyed()) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);

                // A null companies field counts as a failure and shows "Failed to load", not "No
                // companies found".
                if (response.isSuccessful() && response.body() != null && response.body().companies != null) {
                    companyList.clear();
                    companyList.addAll(response.body().companies);
                    if (adapter != null) adapter.notifyDataSetChanged();
                    
                    // With an empty list nothing is saved, and the screen closes right after the
                    // rows are cleared.
                    if (companyList.isEmpty()) {
                        Toast.makeText(CompanyPickerActivity.this, "No companies found", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(CompanyPickerActivity.this, "Failed to load", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(@NonNull Call<MyCompaniesResponse> call, @NonNull Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Toast.makeText(CompanyPickerActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void selectCompany(MyCompaniesResponse.MyCompanyItem company) {
        // The file name and both keys must match those read in
        // CompanyStatsWidgetProvider.updateAppWidget. apply writes to disk in the background but
        // updates the in-memory values at once, so the widget update broadcast below already sees
        // the new company.
        SharedPreferences prefs = getSharedPreferences("png_safe_prefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("selected_company_id", company.company_id)
                .putString("selected_company_name", company.name)
                .apply();

        // AppWidgetProvider turns this ACTION_APPWIDGET_UPDATE broadcast with an id array into
        // onUpdate for that id, which reruns updateAppWidget with the saved company.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent intent = new Intent(this, CompanyStatsWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
            sendBroadcast(intent);
        }

        Toast.makeText(this, "Selected: " + company.name, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Inner, non-static class so that row clicks can call the activity's selectCompany.
     */
    private class CompanyAdapter extends RecyclerView.Adapter<CompanyAdapter.ViewHolder> {
        private final List<MyCompaniesResponse.MyCompanyItem> list;
        CompanyAdapter(List<MyCompaniesResponse.MyCompanyItem> list) { this.list = list; }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            MyCompaniesResponse.MyCompanyItem item = list.get(position);
            holder.textView.setText(item.name);
            // The listener is reset on every bind because holders are recycled; it captures the
            // item at this position, not the holder.
            holder.itemView.setOnClickListener(v -> selectCompany(item));
        }

        @Override
        public int getItemCount() { return list.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            ViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(android.R.id.text1);
                // The color is set once when the holder is created, so recycled rows keep it.
                if (textView != null) textView.setTextColor(android.graphics.Color.BLACK);
            }
        }
    }
}
