/*
 * Weather tile that fetches a forecast for the event's configured coordinates and shows current
 * conditions plus three day columns of min/max temperatures. onLoad requests the data and stores
 * it in model. displayWeather redraws every view from model and the saved unit setting. The
 * overflow icon's unit dialog saves a new unit and calls displayWeather again. displayWeather
 * writes nothing until a response with all its parts has arrived, so the tile is first filled by
 * onLoad followed by a successful callback. setupWeatherTypeView chooses which icon panel is
 * visible in each slot.
 */
package nl.jalnedex.mmt.ui.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.api.service.GeneralServiceApi;
import nl.jalnedex.mmt.EventAppConfigManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.WeatherInformationModel;
import nl.sybelix.common.converters.WeatherConverter;
import nl.sybelix.common.util.DateUtil;

/**
 * A card showing detailed weather details
 */
public class OverviewWeatherCard extends FrameLayout implements LoadTile {

    public final static String TAG = OverviewWeatherCard.class.getSimpleName();
    /**
     * Pattern EEE gives the abbreviated weekday name in the default locale; it is static, so every
     * instance of the card shares it.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("EEE");
    /**
     * Unit suffix built in displayWeather: a space, the degree sign (U+00B0) and the short unit
     * string. It is rebuilt on every draw, so a unit change takes effect on the next redraw.
     */
    private String degree;
    /**
     * Read from settings when the unit dialog opens and on every draw.
     */
    private boolean tempIsCelsius;
    /**
     * Latest successful weather response; it stays null until the first onSuccess, and while it is
     * null displayWeather returns early.
     */
    private WeatherInformationModel model;
    /**
     * Icon font loaded once in init; setupWeatherTypeView applies it to the TextViews in the icon
     * panels.
     */
    private Typeface weatherFont;
    /**
     * Set in init, so the unit dialog works before onLoad has run.
     */
    private MmtApplication mApp;

    public OverviewWeatherCard(Context context) {
        super(context);
        init();
    }

    public OverviewWeatherCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverviewWeatherCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor: inflates the tile layout into this FrameLayout, wires the
     * overflow icon to the unit dialog and loads the icon font.
     */
    private void init() {
        Log.d(TAG, "init()");
        mApp = MmtApplication.getApp();
        // Inflate template
        View.inflate(getContext(), R.layout.tile_weather, this);
        ImageView overflowIcon = this.findViewById(R.id.tile_weather_overflow_icon);
        overflowIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items = {
                        getResources().getString(R.string.celsius),
                        getResources().getString(R.string.fahrenheit)
                };
                // Refresh the flag so the dialog preselects the saved unit.
                if (mApp != null)
                    tempIsCelsius = mApp.getSettings().tempUnitIsCelsius();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getResources().getString(R.string.event_home_tile_weather_select_temperature_unit));
                // Item indexes follow the items array, 0 for Celsius and 1 for Fahrenheit, so the
                // saved setting preselects 0 when Celsius and 1 otherwise.
                builder.setSingleChoiceItems(items, !tempIsCelsius ? 1 : 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                mApp.getSettings().tempUnitIsCelsius(true);
                                break; // Celsius
                            case 1:
                                mApp.getSettings().tempUnitIsCelsius(false);
                                break; // Fahrenheit
                        }
                        // The choice is saved before this call because displayWeather re-reads the
                        // setting and so draws with the new unit. If no forecast has arrived yet,
                        // it returns early and only the setting changes.
                        displayWeather();
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        weatherFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/iconvault_forecastfont.ttf");
    }

    /**
     * Compares the code against each Weather enum value in turn and returns the matching localized
     * label. A code with no match returns null, which leaves the extra-info TextView empty.
     */
    public String getWeatherTypeText(int weatherType) {
        return weatherType == WeatherInformationModel.Weather.SUNNY.value ? getResources().getString(R.string.event_home_tile_weather_sunny) :
                weatherType == WeatherInformationModel.Weather.SLIGHTLY_OVERCAST.value ? getResources().getString(R.string.event_home_tile_weather_slightly_overcast) :
                        weatherType == WeatherInformationModel.Weather.CLOUDED.value ? getResources().getString(R.string.event_home_tile_weather_clouded) :
                                weatherType == WeatherInformationModel.Weather.RAINY.value ? getResources().getString(R.string.event_home_tile_weather_rainy) :
                                        weatherType == WeatherInformationModel.Weather.THUNDER.value ? getResources().getString(R.string.event_home_tile_weather_thunder) :
                                                weatherType == WeatherInformationModel.Weather.SNOW.value ? getResources().getString(R.string.event_home_tile_weather_snow) :
                                                        weatherType == WeatherInformationModel.Weather.HAIL.value ? getResources().getString(R.string.event_home_tile_weather_hail) :
                                                                weatherType == WeatherInformationModel.Weather.FOG.value ? getResources().getString(R.string.event_home_tile_weather_fog) :
                                                                        weatherType == WeatherInformationModel.Weather.WINDY.value ? getResources().getString(R.string.event_home_tile_weather_windy) : null;
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // Replaces the application reference taken in init with the one from the hosting
        // fragment's activity.
        mApp = (MmtApplication) fragment.getActivity().getApplication();
        double lat = EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Latitude;
        double lon = EventAppConfigManager.getInstance(fragment.getContext()).getEventConfigurationModel().Configuration.Longitude;
        // The location comes from the event configuration, not from the device. On failure nothing
        // is done, so the tile keeps what it showed before or stays unfilled.
        GeneralServiceApi.GetWeersinformatie(lat, lon, new ApiCallback<WeatherInformationModel>() {
            @Override
            public void onSuccess(WeatherInformationModel weatherInformationModel) {
                // Model is replaced and the tile redrawn only when the view still has a context
                // and the response body is non-null.
                if (getContext() != null && weatherInformationModel != null) {
                    model = weatherInformationModel;
                    displayWeather();
                }
            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

    /**
     * Redraws the whole tile from model in the currently saved unit. It can be called repeatedly,
     * because every view is looked up and set again on each call.
     */
    private void displayWeather() {
        tempIsCelsius = mApp.getSettings().tempUnitIsCelsius();
        degree = tempIsCelsius ? " " + Character.toString((char) 0x00B0) + getContext().getString(R.string.celsius_short) :
                " " + Character.toString((char) 0x00B0) + getContext().getString(R.string.fahrenheit_short);

        final TextView locationName = this.findViewById(R.id.weather_location_name);
        final TextView currentTemp = this.findViewById(R.id.weather_temperature);
        final LinearLayout weatherTypesLayout = this.findViewById(R.id.weather_type_today);
        final LinearLayout weatherTypeLayoutDay1 = this.findViewById(R.id.weather_type_day1);
        final LinearLayout weatherTypeLayoutDay2 = this.findViewById(R.id.weather_type_day2);
        final LinearLayout weatherTypeLayoutDay3 = this.findViewById(R.id.weather_type_day3);
        final TextView weatherExtraInfo = this.findViewById(R.id.weather_extra);
        final TextView day1 = this.findViewById(R.id.weather_day1);
        final TextView day2 = this.findViewById(R.id.weather_day2);
        final TextView day3 = this.findViewById(R.id.weather_day3);
        final TextView day1_max = this.findViewById(R.id.weather_day1_max);
        final TextView day1_min = this.findViewById(R.id.weather_day1_min);
        final TextView day2_max = this.findViewById(R.id.weather_day2_max);
        final TextView day2_min = this.findViewById(R.id.weather_day2_min);
        final TextView day3_max = this.findViewById(R.id.weather_day3_max);
        final TextView day3_min = this.findViewById(R.id.weather_day3_min);
        // The views are looked up before this check, but nothing is written unless every part of
        // the response used below is present, so a partial response leaves the old values in
        // place.
        if (model == null || model.Vandaag == null || model.Nu == null || model.Morgen == null || model.Overmorgen == null || model.Neerslag == null)
            return;

        // The large today slot gets 60 dip icons and the three day columns 20 dip. The first
        // column shows the type of the current conditions.
        setupWeatherTypeView(weatherTypesLayout, model.Nu.WeerType, 60);
        setupWeatherTypeView(weatherTypeLayoutDay1, model.Nu.WeerType, 20);
        setupWeatherTypeView(weatherTypeLayoutDay2, model.Morgen.WeerType, 20);
        setupWeatherTypeView(weatherTypeLayoutDay3, model.Overmorgen.WeerType, 20);

        locationName.setText(EventAppConfigManager.getInstance(getContext()).getEventConfigurationModel().Configuration.City);
        // Celsius shows the stored value as it is. Fahrenheit first truncates it with intValue, so
        // 21.7 is converted as 21.
        currentTemp.setText(tempIsCelsius ? model.Nu.Temperatuur + degree : WeatherConverter.CelciusToFahrenheit(model.Nu.Temperatuur.intValue()) + degree);
        weatherExtraInfo.setText(getWeatherTypeText(model.Nu.WeerType.intValue()));
        // Column labels are today's weekday and the weekdays one and two days later, e.g. Mon,
        // Tue, Wed in an English locale.
        final Date date = new Date();
        day1.setText(sdf.format(date));
        day2.setText(sdf.format(DateUtil.addDaysToDate(date, 1)));
        day3.setText(sdf.format(DateUtil.addDaysToDate(date, 2)));

        day1_max.setText(tempIsCelsius ? model.Vandaag.TemperatuurMax + degree : WeatherConverter.CelciusToFahrenheit(model.Vandaag.TemperatuurMax.intValue()) + degree);
        day1_min.setText(tempIsCelsius ? model.Vandaag.TemperatuurMin + degree : WeatherConverter.CelciusToFahrenheit(model.Vandaag.TemperatuurMin.intValue()) + degree);
        day2_max.setText(tempIsCelsius ? model.Morgen.TemperatuurMax + degree : WeatherConverter.CelciusToFahrenheit(model.Morgen.TemperatuurMax.intValue()) + degree);
        day2_min.setText(tempIsCelsius ? model.Morgen.TemperatuurMin + degree : WeatherConverter.CelciusToFahrenheit(model.Morgen.TemperatuurMin.intValue()) + degree);
        day3_max.setText(tempIsCelsius ? model.Overmorgen.TemperatuurMax + degree : WeatherConverter.CelciusToFahrenheit(model.Overmorgen.TemperatuurMax.intValue()) + degree);
        day3_min.setText(tempIsCelsius ? model.Overmorgen.TemperatuurMin + degree : WeatherConverter.CelciusToFahrenheit(model.Overmorgen.TemperatuurMin.intValue()) + degree);
    }

    /**
     * Works in two passes over the slot's children. First, every TextView inside each
     * RelativeLayout child gets the icon font and the given size in dip. Then every direct child
     * is hidden and only the panel whose id name is pnlWeerType followed by the code is shown.
     */
    private void setupWeatherTypeView(LinearLayout weatherTypesLayout, int weatherType, int textSize) {
        for (int i = 0; i < weatherTypesLayout.getChildCount(); i++) {
            if (weatherTypesLayout.getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout panel = (RelativeLayout) weatherTypesLayout.getChildAt(i);
                for (int j = 0; j < panel.getChildCount(); j++) {
                    if (panel.getChildAt(j) instanceof TextView) {
                        ((TextView) panel.getChildAt(j)).setTypeface(weatherFont);
                        ((TextView) panel.getChildAt(j)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    }
                }
            }
        }

        // Get view by the weather type id
        int id = getContext().getResources().getIdentifier("pnlWeerType" + weatherType, "id", getContext().getPackageName());
        // For code 4 the lookup is the id named pnlWeerType4. If the layout has no such panel,
        // view is null and all panels stay hidden.
        View view = weatherTypesLayout.findViewById(id);
        // Every child is hidden here, not only the RelativeLayouts, so the previous selection is
        // cleared before the new one is shown.
        for (int i = 0; i < weatherTypesLayout.getChildCount(); i++) {
            weatherTypesLayout.getChildAt(i).setVisibility(View.GONE);
        }

        if (view != null)
            view.setVisibility(View.VISIBLE);
    }
}
