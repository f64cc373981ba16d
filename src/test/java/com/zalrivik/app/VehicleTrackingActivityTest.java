/*
 * Robolectric test of the fleet screen against LocalServers. It signs a user up, places the
 * device, opens the screen to an empty list and adds a vehicle through AddVehicleActivity. It then
 * checks that the stored vehicle took the device's position, and that returning to the fleet
 * screen lists the vehicle, updates the counters and marks it on the map.
 */
package com.zalrivik.app;

import static com.zalrivik.app.CompanyListActivityTest.texts;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.deviceAt;
import static com.zalrivik.app.LocalServers.map;
import static com.zalrivik.app.LocalServers.open;
import static com.zalrivik.app.LocalServers.text;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.Marker;
import com.zalrivik.app.models.VehiclesResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VehicleTrackingActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    @Test
    public void aVehicleAddedAtTheDevicesPlaceIsListedCountedAndMarkedOnReturn() throws Exception {
        LocalServers.signUp("Vic Driver");
        // AddVehicleActivity has no position fields, so the stored lat and lng can only come from
        // this device position.
        deviceAt(-9.45, 147.2);

        ActivityController<VehicleTrackingActivity> c = Robolectric.buildActivity(VehicleTrackingActivity.class).setup();
        VehicleTrackingActivity fleet = c.get();
        LinearLayout rows = fleet.findViewById(R.id.layoutVehicleList);
        waitFor(() -> texts(rows).startsWith("No vehicles added yet."));

        fleet.findViewById(R.id.btnAddVehicle).performClick();
        AddVehicleActivity add = open(fleet, AddVehicleActivity.class);
        ((EditText) add.findViewById(R.id.etModel)).setText("Hilux");
        ((EditText) add.findViewById(R.id.etPlateNumber)).setText("BCD 123");
        ((EditText) add.findViewById(R.id.etDriverName)).setText("Tom");
        add.findViewById(R.id.btnSaveVehicle).performClick();
        // Waits for the add screen to close before reading the toast and the server's vehicle
        // list.
        waitFor(add::isFinishing);
        assertEquals("Vehicle added successfully!", ShadowToast.getTextOfLatestToast());
        VehiclesResponse.VehicleItem held = call(api().getVehicles()).vehicles.get(0);
        // The location name is the coordinates to three decimals: -9.45 gives -9.450 and 147.2
        // gives 147.200.
        assertEquals("Hilux -9.45 147.2 -9.450, 147.200", held.model + " " + held.lat + " " + held.lng + " " + held.location_name);

        // Pausing and resuming stands for coming back from the add screen. The list is only
        // expected to show the vehicle after the resume.
        c.pause().resume();
        waitFor(() -> rows.getChildCount() == 1 && texts(rows).startsWith("🚗"));
        assertEquals("🚗 BCD 123 - Hilux Driver: Tom 🔵 0 km/h 📍 -9.450, 147.200 🔋 100%", texts(rows));
        // The counts are one vehicle, none moving, one stopped and no alerts. At 0 km/h the
        // vehicle counts as stopped.
        assertEquals("1 0 1 0", text(fleet, R.id.tvTotalVehicles) + " " + text(fleet, R.id.tvMoving) + " "
                + text(fleet, R.id.tvStopped) + " " + text(fleet, R.id.tvAlerts));
        Marker marker = map(fleet).getMarkers().get(0);
        assertEquals("BCD 123", marker.getTitle());
        assertEquals(-9.45, marker.getPosition().latitude, 1e-9);
    }
}
