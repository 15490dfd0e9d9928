/*
 * Offers two dial buttons, one for emergency services and one for the organisation, and reports
 * each press to a remote endpoint with the alarm type and the last known GPS position. onCreate
 * starts GPS tracking, reads a first location if permission is already held or requests it
 * otherwise, and wires both buttons to startPhoneCallAndPerformApiCall. That method first queues
 * the report through PerformApiCall and then opens the dialer, so the request runs in the
 * background while the user is in the dialer. mLocation is shared state, written in onCreate,
 * after a granted permission result and again on every button press.
 */
package nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.sybelix.common.api.ApiCallback;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class ContactActivity extends BaseActivity {
    /**
     * Alarm codes sent as ContactModel.alarm and also used to choose the number to dial: 1 for
     * emergency, 2 for organisation.
     */
    public static final int TYPE_EMERGENCY = 1;
    public static final int TYPE_ORGANISATION = 2;

    private Button btnContactOrganisatie;
    private Button btnContactEmergencyServices;

    /**
     * Last known GPS fix; while it is null no report is posted, though dialing still happens.
     */
    private Location mLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utrecht_marathon_contact_page);
        mApp.startGpsTracking(this);

        //CHECK GPS LOCATION
        if (PermissionsManager.hasGPSPermissions(this)) {
            // getLastKnownLocation can return null when the provider has no fix yet;
            // PerformApiCall reads the location again on each press.
            mLocation = mApp.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else {
            // Request permission.
            PermissionsManager.requestGPSPermissions(this);
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("Calamiteiten nummer");
        }

        btnContactOrganisatie = findViewById(R.id.activity_utrecht_marathon_contact_organisatie);
        btnContactEmergencyServices = findViewById(R.id.activity_utrecht_marathon_contact_emergency_services);

        btnContactOrganisatie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhoneCallAndPerformApiCall(TYPE_ORGANISATION);
            }
        });

        btnContactEmergencyServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhoneCallAndPerformApiCall(TYPE_EMERGENCY);
            }
        });
    }

    /**
     * The report is queued before the dialer starts, so the dial does not wait on the network.
     * ACTION_DIAL only fills in the number and leaves placing the call to the user.
     */
    private void startPhoneCallAndPerformApiCall(int type) {
        PerformApiCall(type);

        if (type == TYPE_EMERGENCY) {
            //112
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"));
            startActivity(intent);
        } else {
            //Organisation
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+31201234567"));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results of the GPS permission request are handled here. Other codes only reach super.
        if (requestCode == PermissionsManager.REQUEST_GPS_PERMISSIONS) {
            Log.i("Permissions", "Returned to activity");
            // Received permission result for GPS permissions
            boolean fineCheck = false;
            boolean coarseCheck = false;

            // Walks both arrays by the same index, relying on Android delivering grantResults in
            // the same order and length as permissions.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];


                if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        fineCheck = true;
                    }
                }

                if (permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        coarseCheck = true;
                    }
                }

            }
            // Both fine and coarse location must be granted; if either is denied or missing from
            // the result, mLocation keeps its previous value.
            if (fineCheck && coarseCheck) {
                mLocation = mApp.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen; the event is still passed to super afterwards.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Retrofit service definition; because the path starts with "/", Retrofit resolves it against
     * the host root of the base URL rather than appending it to any path in that URL.
     */
    public interface APIInterface {
        @POST("/v1.0/anonymous")
        Call<Object> postCallDetails(@Body ContactModel contactModel);
    }

    /**
     * Builds a new Retrofit client on every press from the base URL string resource, with Gson
     * conversion. The location is re-read here so the report carries the latest fix; when it is
     * null the method returns without sending anything.
     */
    private void PerformApiCall(int type) {
        //Base url
        final String baseUrl = getString(R.string.contact_api_base_url);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();


        mLocation = mApp.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);

        ContactModel contactModel = new ContactModel();
        contactModel.alarm = type;
        if (mLocation != null) {
            contactModel.latitude = mLocation.getLatitude();
            contactModel.longitude = mLocation.getLongitude();

            // Results only reach the log: a success body is logged via toString, and a failure is
            // logged with its stack trace. Nothing is shown to the user.
            ApiCallback<Object> callback = new ApiCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    if (result != null) {
                        Log.i("ContactActivity", result.toString());
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    if (error != null) {
                        Log.e("ContactActivity", error.toString(), error);
                    }
                }
            };

            APIInterface apiInterface = retrofit.create(APIInterface.class);

            Call<Object> call = apiInterface.postCallDetails(contactModel);
            call.enqueue(callback);
        }
    }

}
