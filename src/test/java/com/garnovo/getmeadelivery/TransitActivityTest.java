/*
 * Runs TransitActivity and the server tasks under Robolectric against a fresh DeliveryServer on a
 * free loopback port, which each test reaches by pointing server.url at it. Orders and wallets are
 * set up by running tasks directly and blocking on get(). Screen tests seed the saved preferences,
 * launch the activity and feed it a location fix. They then wait for the serial AsyncTask queue to
 * drain before reading views and the map's markers. System.out is captured into log for the whole
 * test, so any test can check that the customer's details never reach printed output.
 */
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
import android.os.SystemClock;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pbbd.DeliveryServer;

@RunWith(RobolectricTestRunner.class)
public class TransitActivityTest {

    /**
     * The customer's mobile, saved as Savedphone and used as the customer's wallet key;
     * assertNoDetailsOfMineLogged checks that it never shows up in the log.
     */
    private static final String ME = "9900000000";
    /**
     * The rider's wallet is read by running AddToWalletTask with amount 0, which leaves the
     * balance unchanged.
     */
    private static final String RIDER = "9800000001";  // Ravi, the first BIKE rider in stubs/riders.txt

    private DeliveryServer server;
    private Application app;
    /**
     * The real stdout, kept so stopServer can put it back; otherwise later tests would keep
     * printing into this test's buffer.
     */
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the one actually bound.
        server = new DeliveryServer(0);
        // ServerTask.page reads this property on every call, so every task from here on goes to
        // this test's server.
        System.setProperty("server.url", server.url());
        app = RuntimeEnvironment.getApplication();
        // Autoflush pushes each println straight into log, so a check made right after a task sees
        // everything that task printed.
        System.setOut(new PrintStream(log, true));
    }

    @After
    public void stopServer() {
        System.setOut(out);
        server.stop();
    }

    private void assertNoDetailsOfMineLogged() {
        // "eena" matches both the customer's name and e-mail address, and "1111" and "1234" are
        // the OTPs the tests use.
        for (String detail : new String[] {ME, "eena", "1111", "1234"}) {
            assertFalse(detail, log.toString().contains(detail));
        }
    }

    private static String run(AsyncTask task, Object... args) throws Exception {
        // get() blocks until doInBackground has returned, so the server has already handled the
        // request when run hands back its reply.
        return (String) task.execute(args).get();
    }

    private String placeOrder(String otp) throws Exception {
        // The reply is the new order's id as text; on a fresh server the first order gets "1".
        return run(new PutMyRiderTask(), "Meena", "MG Road", "12.97", "77.59", ME, "meena@example.com", "BIKE", "Two boxes of books", "100", otp);
    }

    private ActivityController<TransitActivity> start(String otp) {
        // commit writes synchronously, so the saved phone, e-mail, currency and OTP are in place
        // before setup() runs the activity's onCreate.
        app.getSharedPreferences("ZUXTRAGODRIVERS", Context.MODE_PRIVATE).edit()
                .putString("Savedphone", ME).putString("Savedemail", "meena@example.com")
                .putString("Savedcurrency", "INR").putString("Savedotp", otp).commit();
        // setup() takes the activity through create, start, resume and visible, with the OTP also
        // passed as the intent's "otp" extra.
        return Robolectric.buildActivity(TransitActivity.class, new Intent(app, TransitActivity.class).putExtra("otp", otp)).setup();
    }

    private TransitActivity open(String otp) {
        // Granting permission before start means the activity already has location access when it
        // comes up; the permission-flow test grants it afterwards instead.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        return start(otp).get();
    }

    // a location update a minute after the last one, handled on the main thread
    private static void move(TransitActivity activity) {
        // Running the main looper forward a minute also moves SystemClock on, so the fix stamped
        // below is newer than any earlier fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.90);
        here.setLongitude(77.60);
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands the fix to listeners registered with it, and idle()
        // then runs their queued callbacks on the main thread.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the server tasks run one after another: once this one runs, the rider task is done and its answer is posted
    private static void answered() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // await has no timeout, so a request that never finishes hangs the test here instead of
        // failing it.
        done.await();
        // Draining the main looper delivers the finished task's result to the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap follow(TransitActivity activity) throws InterruptedException {
        move(activity);
        answered();
        return map(activity);
    }

    private static GoogleMap map(TransitActivity activity) {
        // A one-element array lets the lambda hand the map out; the SupportMapFragment in stubs
        // calls back at once, so the array is filled before return.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private TransitActivity riderOnTheWay() throws Exception {
        // A BIKE order with OTP 1234 goes to the first BIKE rider, and follow then shows that
        // rider on the map.
        placeOrder("1234");
        TransitActivity activity = open("1234");
        follow(activity);
        return activity;
    }

    private static String text(TransitActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(TransitActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static MarkerOptions marker(GoogleMap map, String title) {
        // Titles are compared exactly, spaces included, and the first marker with a matching title
        // wins.
        for (MarkerOptions marker : map.markers) {
            if (marker.title.equals(title)) return marker;
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void opensWithTheWalletBalanceTheServerHolds() throws Exception {
        // Puts 250 into the customer's wallet on the server before the screen opens.
        run(new AddToWalletTask(), ME, "1234", 250, "meena@example.com");
        TransitActivity activity = open("1234");

        assertEquals(" WALLET BALANCE 250 Zux ", text(activity, R.id.txt3));
        assertEquals("Waiting For Driver Response .. ", text(activity, R.id.txt1));
        assertEquals("OTP 1234", text(activity, R.id.txtotp));
        // The OTP text is filled in but stays hidden until the order is finished.
        assertEquals(View.GONE, visibility(activity, R.id.txtotp));
        assertEquals(5, ((RatingBar) activity.findViewById(R.id.ratingBar)).getNumStars());
        assertEquals("Marker in Sydney", map(activity).markers.get(0).title);
        assertNoDetailsOfMineLogged();
    }

    @Test
    public void placesAnOrderWithTheFirstFreeRiderOfItsType() throws Exception {
        // The first BIKE rider takes 1111 and, being busy with that open order, is skipped for
        // 2222, which goes to the next BIKE rider. No free BIKE rider is left for 3333.
        assertEquals("1", placeOrder("1111"));
        assertEquals("2", placeOrder("2222"));
        assertEquals("3", placeOrder("3333"));

        DeliveryServer.Order first = server.order("1111");
        assertEquals("Ravi", first.rider[0]);
        assertEquals("Two boxes of books", first.fields.get("orderdesc"));
        // placeOrder passes no job type, yet the order arrives with DELIVERY.
        assertEquals("DELIVERY", first.fields.get("jobtype"));
        assertEquals("Anita", server.order("2222").rider[0]);
        // An order that finds no free rider keeps rider null and still gets an id.
        assertNull(server.order("3333").rider);
        assertNoDetailsOfMineLogged();
    }

    @Test
    public void followsTheRiderOnceOneHasTheOrder() throws Exception {
        placeOrder("1234");
        TransitActivity activity = open("1234");
        GoogleMap map = follow(activity);

        assertEquals("Driver Ravi Picked", text(activity, R.id.txt1));
        assertEquals("Two boxes of books", text(activity, R.id.txt2));
        for (int id : new int[] {R.id.button, R.id.button2, R.id.buttonp}) {
            assertEquals(View.VISIBLE, visibility(activity, id));
        }
        MarkerOptions rider = marker(map, "Driver Ravi");
        assertEquals(BitmapDescriptorFactory.HUE_RED, rider.hue, 0);
        // The rider's marker sits at the position the server gave, not at the customer's 12.97,
        // 77.59 or at the simulated fix.
        assertEquals(12.9716, rider.position.latitude, 1e-9);
        assertEquals(77.5946, rider.position.longitude, 1e-9);
        MarkerOptions me = marker(map, " ME  ");
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, me.hue, 0);
        // The customer's marker follows the simulated fix at 12.90.
        assertEquals(12.90, me.position.latitude, 1e-9);

        // No order has OTP 9999, so getmyrider.php answers with an empty riders list, and the
        // screen stays waiting with its buttons gone.
        TransitActivity nobody = open("9999");
        follow(nobody);
        assertEquals("Waiting For Driver Response .. ", text(nobody, R.id.txt1));
        assertEquals(View.GONE, visibility(nobody, R.id.button));
    }

    @Test
    public void followsOnceLocationIsAllowedAndStopsWhenTheScreenCloses() throws Exception {
        placeOrder("1234");
        // Starts without location permission; the grant and the result with request code 1 then
        // play the part of the user allowing it.
        ActivityController<TransitActivity> screen = start("1234");
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        screen.get().onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        GoogleMap map = follow(screen.get());
        assertEquals("Driver Ravi Picked", text(screen.get(), R.id.txt1));

        int markers = map.markers.size();
        // After destroy, another fix and answered round must add no marker, which shows the
        // activity no longer follows the rider.
        screen.destroy();
        move(screen.get());
        answered();
        assertEquals(markers, map.markers.size());
    }

    @Test
    public void waitsForTheRiderWithoutHoldingTheScreen() throws Exception {
        TransitActivity activity = open("1234");
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
        // With a backlog of 1 on loopback, the connection is queued but never accepted or
        // answered, so the rider request stalls.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("server.url", "http://127.0.0.1:" + silent.getLocalPort() + "/pbbd/");
            // Returning null makes the lambda a Callable, which may throw the IOException that
            // close declares.
            later.schedule(() -> { silent.close(); return null; }, 5, TimeUnit.SECONDS);
            move(activity);
            // move returned in under five seconds, so the main thread did not wait for the stalled
            // request.
            assertFalse("the update waited for the server", silent.isClosed());
        }
        // The try block has already closed the socket, so cancelling the scheduled close changes
        // nothing; answered then waits for the failed request to finish.
        later.shutdownNow();
        answered();
        // A failed request leaves the screen waiting.
        assertEquals("Waiting For Driver Response .. ", text(activity, R.id.txt1));
    }

    @Test
    public void cancelAndFinishAskForARatingFirst() throws Exception {
        TransitActivity activity = riderOnTheWay();

        // With the rating still at zero, both cancel and finish must only show the toast.
        for (int id : new int[] {R.id.button, R.id.buttonp}) {
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            assertEquals("Please Provide A Rating", ShadowToast.getTextOfLatestToast());
        }
        // Neither click reached the server, so the order is still open.
        assertEquals("open", server.order("1234").status);
        // The rider's balance is still 0, so no payment went out.
        assertEquals("0", run(new AddToWalletTask(), RIDER, "1234", 0, ""));
    }

    @Test
    public void cancelsTheOrderWithARating() throws Exception {
        TransitActivity activity = riderOnTheWay();

        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(4);
        activity.findViewById(R.id.button).performClick();

        // Uses orders.get(0) because server.order only finds open orders, and this one is now
        // cancelled.
        DeliveryServer.Order order = server.orders.get(0);
        assertEquals("cancelled", order.status);
        // The rating arrives as the text the client sent: "4.0" for four stars.
        assertEquals("4.0", order.rating);
        assertEquals("THIS TASK HAS BEEN CANCELLED. CREATE A NEW TASK", text(activity, R.id.txt3));
        assertFalse(app.getSharedPreferences("ZUXTRAGODRIVERS", Context.MODE_PRIVATE).contains("Savedotp"));
        // The cancelled order no longer matches its OTP, so the rider query comes back empty.
        assertEquals("{\"riders\":[]}", run(new GetMyRiderTask(), "1234"));
    }

    @Test
    public void callsTheRiderOrAsksForThePermission() throws Exception {
        TransitActivity activity = riderOnTheWay();

        activity.findViewById(R.id.button2).performClick();
        // Without CALL_PHONE the click asks for the permission, and Robolectric records both the
        // request and the permission activity it starts.
        assertArrayEquals(new String[] {CALL_PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(CALL_PHONE);
        activity.findViewById(R.id.button2).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // With the permission granted, the call goes straight to RIDER's number taken from the
        // order's rider.
        assertEquals("tel:" + RIDER, call.getDataString());
    }

    @Test
    public void paysTheRiderFromTheWallet() throws Exception {
        run(new AddToWalletTask(), ME, "1234", 500, "meena@example.com");
        TransitActivity activity = riderOnTheWay();

        ((TextView) activity.findViewById(R.id.txt4)).setText("120");
        activity.findViewById(R.id.button3).performClick();

        // 500 in the wallet, less the 120 typed in, leaves 380.
        assertEquals("PAYMENT DONE !! WALLET BALANCE 380", text(activity, R.id.txt3));
        // payfromwallet.php adds the same 120 to the rider's wallet.
        assertEquals("120", run(new AddToWalletTask(), RIDER, "1234", 0, ""));
    }

    @Test
    public void finishesTheOrderAndPaysTheRiderTheFeeLessTenPercent() throws Exception {
        TransitActivity activity = riderOnTheWay();

        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(5);
        activity.findViewById(R.id.buttonp).performClick();

        assertEquals("finished", server.orders.get(0).status);
        assertEquals(View.VISIBLE, visibility(activity, R.id.txtotp));
        assertEquals("To finish the task please share OTP with the rider", text(activity, R.id.txt3));
        // The order's fee of 100, less ten percent, gives the rider 90.
        assertEquals("90", run(new AddToWalletTask(), RIDER, "1234", 0, ""));
        // That 90 is drawn from wallet 000000000000001, which starts at 0 and ends at -90.
        assertEquals("-90", run(new AddToWalletTask(), "000000000000001", "1234", 0, ""));
    }
}
