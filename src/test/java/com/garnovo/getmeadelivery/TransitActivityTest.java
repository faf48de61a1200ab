package com.garnovo.getmeadelivery;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pbbd.DeliveryServer;

@RunWith(RobolectricTestRunner.class)
public class TransitActivityTest {

    private static final String ME = "9900000000";
    private static final String RIDER = "9800000001";  // Ravi, the first BIKE rider in stubs/riders.txt

    private DeliveryServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = new DeliveryServer(0);
        System.setProperty("server.url", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String run(AsyncTask task, Object... args) throws Exception {
        return (String) task.execute(args).get();
    }

    private String placeOrder(String otp, String vtype) throws Exception {
        return run(new PutMyRiderTask(), "Meena", "MG Road", "12.97", "77.59", ME, "meena@example.com", vtype, "Two boxes of books", "100", otp);
    }

    private TransitActivity open(String otp) {
        app.getSharedPreferences("ZUXTRAGODRIVERS", Context.MODE_PRIVATE).edit()
                .putString("Savedphone", ME).putString("Savedemail", "meena@example.com")
                .putString("Savedcurrency", "INR").putString("Savedotp", otp).commit();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(TransitActivity.class, new Intent(app, TransitActivity.class).putExtra("otp", otp)).setup().get();
    }

    private static GoogleMap follow(TransitActivity activity) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.90);
        here.setLongitude(77.60);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static String text(TransitActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(TransitActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static MarkerOptions marker(GoogleMap map, String title) {
        for (MarkerOptions marker : map.markers) {
            if (marker.title.equals(title)) return marker;
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void opensWithTheWalletBalanceTheServerHolds() throws Exception {
        run(new AddToWalletTask(), ME, "1234", 250, "meena@example.com");
        TransitActivity activity = open("1234");

        assertEquals(" WALLET BALANCE 250 Zux ", text(activity, R.id.txt3));
        assertEquals("Waiting For Driver Response .. ", text(activity, R.id.txt1));
        assertEquals("OTP 1234", text(activity, R.id.txtotp));
        assertEquals(View.GONE, visibility(activity, R.id.txtotp));
        assertEquals(5, ((RatingBar) activity.findViewById(R.id.ratingBar)).getNumStars());
        assertEquals("Marker in Sydney", follow(activity).markers.get(0).title);
    }
}
