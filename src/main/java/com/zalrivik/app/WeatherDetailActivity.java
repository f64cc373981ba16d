/*
 * Shows current conditions and a daily forecast for a latitude and longitude passed in the intent.
 * fetchFullWeather sends two independent requests; each successful body is run through its
 * mapFromOpenMeteo method and then rendered by displayCurrent or displayForecast. The display
 * methods read the mapped fields and load condition icons from image URLs built from each item's
 * icon code. Nothing is retried, and a panel whose request fails stays unfilled.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalrivik.app.models.ForecastResponse;
import com.zalrivik.app.models.WeatherResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WeatherDetailActivity extends BaseActivity {

    private TextView tvTemp, tvDesc, tvLocation, tvFeels, tvWind, tvHumidity, tvPressure;
    private ImageView ivIcon;
    private LinearLayout layoutForecast;
    private double lat, lng;
    private String locationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_detail);
        applyStatusBarStyle(true);

        // Missing extras default to 0, so the requests then ask for coordinates 0, 0; a missing
        // location name stays null and is passed on as such.
        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);
        locationName = getIntent().getStringExtra("location");

        tvTemp = findViewById(R.id.tvDetailTemp);
        tvDesc = findViewById(R.id.tvDetailDesc);
        tvLocation = findViewById(R.id.tvDetailLocation);
        tvFeels = findViewById(R.id.tvDetailFeels);
        tvWind = findViewById(R.id.tvDetailWind);
        tvHumidity = findViewById(R.id.tvDetailHumidity);
        tvPressure = findViewById(R.id.tvDetailPressure);
        ivIcon = findViewById(R.id.ivDetailIcon);
        layoutForecast = findViewById(R.id.layoutDetailForecast);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        fetchFullWeather();
    }

    private void fetchFullWeather() {
        // Both requests use the same coordinates; the forecast asks for daily maximum, minimum and
        // weather code with timezone "auto".
        WeatherApiService weatherApi = WeatherApiClient.getInstance().create(WeatherApiService.class);

        // Fetch current weather
        String currentParams = "temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m,surface_pressure";
        // The two requests run in parallel and either may render first. Failures are ignored
        // silently and leave the layout's initial values. A reply after the screen is destroyed is
        // dropped, since Glide refuses a destroyed activity.
        weatherApi.getCurrentWeather(lat, lng, currentParams).enqueue(new Callback<WeatherResponse>() {
            @Override
            public void onResponse(Call<WeatherResponse> call, Response<WeatherResponse> response) {
                if (response.isSuccessful() && response.body() != null && !isDestroyed()) {
                    WeatherResponse weather = response.body();
                    weather.mapFromOpenMeteo(locationName);
                    displayCurrent(weather);
                }
            }
            @Override public void onFailure(Call<WeatherResponse> call, Throwable t) {}
        });

        // Fetch daily forecast
        weatherApi.getForecast(lat, lng, "temperature_2m_max,temperature_2m_min,weather_code", "auto")
            .enqueue(new Callback<ForecastResponse>() {
            @Override
            public void onResponse(Call<ForecastResponse> call, Response<ForecastResponse> response) {
                if (response.isSuccessful() && response.body() != null && !isDestroyed()) {
                    ForecastResponse forecast = response.body();
                    forecast.mapFromOpenMeteo();
                    displayForecast(forecast);
                }
            }
            @Override public void onFailure(Call<ForecastResponse> call, Throwable t) {}
        });
    }

    private void displayCurrent(WeatherResponse weather) {
        // Without the main block nothing is updated, including the description and icon.
        if (weather == null || weather.main == null) return;
        // Values are rounded half up to whole numbers, so 27.5 shows as "28°C".
        tvTemp.setText(Math.round(weather.main.temp) + "°C");
        // Falls back to "Current Location" when the mapped name is null.
        tvLocation.setText(weather.name != null ? weather.name : "Current Location");

        tvFeels.setText(Math.round(weather.feelsLike) + "°");
        tvWind.setText(Math.round(weather.windSpeed) + " km/h");
        tvHumidity.setText(weather.main.humidity + "%");
        tvPressure.setText(Math.round(weather.pressure) + " hPa");

        // Description and icon come only from the first weather entry. Its description gets an
        // uppercase first letter, so "light rain" shows as "Light rain"; a null or empty one shows
        // "Clear Sky".
        if (weather.weather != null && !weather.weather.isEmpty() && weather.weather.get(0) != null) {
            String desc = weather.weather.get(0).description;
            if (desc != null && desc.length() > 0) {
                tvDesc.setText(desc.substring(0, 1).toUpperCase() + desc.substring(1));
            } else {
                tvDesc.setText("Clear Sky");
            }
            // The large icon URL is the icon code plus the @2x suffix.
            String iconUrl = "https://openweathermap.org/img/wn/" + weather.weather.get(0).icon + "@2x.png";
            Glide.with(this).load(iconUrl).into(ivIcon);
        }
    }

    private void displayForecast(ForecastResponse forecast) {
        // A null list returns before clearing, so rows from an earlier render stay; otherwise old
        // rows are removed and rebuilt.
        if (forecast == null || forecast.list == null) return;
        layoutForecast.removeAllViews();
        for (ForecastResponse.ForecastItem item : forecast.list) {
            // Items without a main block are skipped, so the row count can be lower than the list
            // size.
            if (item == null || item.main == null) continue;
            View row = getLayoutInflater().inflate(R.layout.item_forecast_row, layoutForecast, false);

            TextView tvDay = row.findViewById(R.id.tvForecastDay);
            ImageView ivRowIcon = row.findViewById(R.id.ivForecastIcon);
            TextView tvRowDesc = row.findViewById(R.id.tvForecastDesc);
            TextView tvRowTemp = row.findViewById(R.id.tvForecastTemp);

            try {
                // Each timestamp is parsed in the "yyyy-MM-dd HH:mm:ss" pattern and shown as the
                // full English weekday name, such as Monday; a missing or differently shaped value
                // falls to the catch and shows "Day".
                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date date = inFormat.parse(item.dtTxt);
                SimpleDateFormat outFormat = new SimpleDateFormat("EEEE", Locale.US);
                tvDay.setText(outFormat.format(date));
            } catch (Exception e) {
                tvDay.setText("Day");
            }

            // Shows maximum then minimum, each rounded, so 31.4 and 23.5 become "31° / 24°".
            tvRowTemp.setText(Math.round(item.main.tempMax) + "° / " + Math.round(item.main.tempMin) + "°");

            if (item.weather != null && !item.weather.isEmpty() && item.weather.get(0) != null) {
                // Unlike the current panel, the row description is shown as received, without
                // capitalising, and the icon uses the smaller size without the @2x suffix.
                tvRowDesc.setText(item.weather.get(0).description);

                String iconUrl = "https://openweathermap.org/img/wn/" + item.weather.get(0).icon + ".png";
                Glide.with(this).load(iconUrl).into(ivRowIcon);
            }

            layoutForecast.addView(row);
        }
    }
}
