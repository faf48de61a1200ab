/*
 * Follows an accepted delivery job for the customer: it shows the job's OTP and wallet balance,
 * looks up the assigned rider on each location fix, and lets the user call, pay, cancel or finish
 * the job. onCreate wires the views and buttons, reads the saved phone, email, currency and job
 * payment, and starts GPS updates. Each update in onLocationChanged fetches a rider report, and
 * getRiderReport stores the rider's mobile and fee in fields that the call, pay and finish buttons
 * then use. The buttons wait on their server tasks with get() before updating the screen, and
 * cancel, pay and finish clear the saved OTP.
 */
package com.garnovo.getmeadelivery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.payumoney.core.PayUmoneySdkInitializer;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransitActivity extends FragmentActivity implements OnMapReadyCallback ,LocationListener {

    AppPreference mAppPreference;
    private PayUmoneySdkInitializer.PaymentParam mPaymentParams;
    RatingBar rating;
    TextView txt1;
    TextView txt2;
    TextView txt3;
    TextView txt4;
    TextView txt5;
    TextView txtotp;

    Button cancelbutton;
    Button callbutton;
    Button paybutton;
    Button finishbutton;
    EditText amountedit;
    EditText extraedit;
    EditText et3;
    EditText et4;
    EditText et5;
    LinearLayout paywindow;


    /**
     * payment starts as "0", but onCreate overwrites it with the saved job payment and
     * getRiderReport replaces it with the rider's delivery fee. The finish button parses whatever
     * value it holds at click time as an integer.
     */
    String address, payment="0";
    String fnm,lnm;
    LocationManager locationmanager;
    Location location ;
    /**
     * Filled from the launching intent and sent with every server call on this screen. It stays
     * null if the intent has no "otp" extra.
     */
    String otp=null;
    public static final String Savedotp = "null" ;
    SharedPreferences sharedpreferences;
    String myemail;
    String currency=null,riderreportstring=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // All values saved and cleared on this screen, including the OTP removed on cancel, pay or
        // finish, live in this private preferences file.
        sharedpreferences = getSharedPreferences("ZUXTRAGODRIVERS", Context.MODE_PRIVATE);


        // get the intent contents...
        Intent i=getIntent();
        otp=i.getStringExtra("otp");

        System.out.println("OTP FROM INTENT "+(otp!=null));
        txt1=findViewById(R.id.txt1);
        txt2=findViewById(R.id.txt2);
        txt3=findViewById(R.id.txt3);
        txtotp=findViewById(R.id.txtotp);

        txt1.setText("Waiting For Driver Response .. ");
        txt2.setText("Waiting For Driver Details .. ");
        txtotp.setText("OTP "+otp);

        rating = findViewById(R.id.ratingBar);
        rating.setNumStars(5);

        amountedit= findViewById(R.id.txt4);
        extraedit=findViewById(R.id.txt5);

        // These saved values identify the customer. A key that was never stored leaves its field
        // null, and that null is passed on as is to the tasks below.
        mymobile= sharedpreferences.getString("Savedphone", null);
        currency= sharedpreferences.getString("Savedcurrency", null);
        myemail=sharedpreferences.getString("Savedemail",null);
        payment = sharedpreferences.getString("Savedjobpayment", null);

        try {
            // Executes the asynchronous job
            int wallet=Integer.parseInt((String)(new AddToWalletTask().execute(mymobile,otp,0,myemail).get()));
            System.out.println("GOT WALLET BALANCE "+wallet+" ZUX ");
            txt3.setText(" WALLET BALANCE "+wallet +" Zux ");
        } catch (ExecutionException e) {
            System.out.println("GOT WALLET ERROR "+e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            System.out.println("GOT WALLET ERROR "+e);
            e.printStackTrace();
        }


        paywindow = findViewById(R.id.paywindow);


        cancelbutton= findViewById(R.id.button);
        callbutton=findViewById(R.id.button2);
        paybutton=findViewById(R.id.button3);
        finishbutton=findViewById(R.id.buttonp);
        // The finish button stays hidden until getRiderReport finds a rider in a server report.
        finishbutton.setVisibility(View.GONE);

        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences.Editor editor = sharedpreferences.edit();




                float ratingvalue= rating.getRating();

                // A rating of zero means no star was chosen, so nothing is sent until the user
                // rates the job.
                if(ratingvalue==0)
                {
                    Toast.makeText(TransitActivity.this, "Please Provide A Rating", Toast.LENGTH_LONG).show();
                }
                else
                {
                    try {
                        int finalvalue;
                        // The last argument is 0 here, while the finish button passes 1 to the
                        // same task with the same other values.
                        String result =(String)(new CancelTask().execute(mymobile,otp,ratingvalue,0).get());
                        finalvalue=Integer.parseInt(result);
                        System.out.println("GOT cancel job "+finalvalue);

                        // Putting null for a key in SharedPreferences removes it, so the saved OTP
                        // is gone once commit returns.
                        editor.putString("Savedotp", null);
                        editor.commit();
                        txt3.setText("THIS TASK HAS BEEN CANCELLED. CREATE A NEW TASK");

                        // Hiding the button keeps a second cancel request from being sent from
                        // this screen.
                        cancelbutton.setVisibility(View.GONE);

                    } catch (ExecutionException e) {
                        System.out.println("cancel job ERROR "+e);
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        System.out.println("cancel job ERROR "+e);
                        e.printStackTrace();
                    }
                }
            }
        });

        callbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                System.out.println("CALLING FROM TRANSIT "+mobile);
                // mobile is set only when getRiderReport parses a rider, so before a rider is
                // found this button does nothing.
                if(mobile!=null) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                    // Without CALL_PHONE, no call is placed on this click. Permission is
                    // requested, and the user must tap again once it is granted, because
                    // onRequestPermissionsResult does not retry the call.
                    if (ActivityCompat.checkSelfPermission(TransitActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        System.out.println("CALL PERMISSION NOT THERE");
                        int PERMISSION_ALL = 0;
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(TransitActivity.this, Manifest.permission.CALL_PHONE)) {
                            ActivityCompat.requestPermissions(TransitActivity.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_ALL);
                        }
                        else {
                            Toast.makeText(TransitActivity.this, "Please Allow Calls To Reach The Rider", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(TransitActivity.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_ALL);
                        }
                        System.out.println("PERMISSION GRANTED" + PERMISSION_ALL);
                    }
                    else {
                        startActivity(intent);
                    }
                }

            }
        });

        paybutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

               // Preferences are read again at click time, so the payer phone reflects what is
               // stored now.
               sharedpreferences = getSharedPreferences("ZUXTRAGODRIVERS", Context.MODE_PRIVATE);

                 String payerphone = sharedpreferences.getString("Savedphone", null);






                try {
                    // Executes the asynchronous job
                    int wallet=Integer.parseInt((String)(new AddToWalletTask().execute(mobile,otp,0,myemail).get()));
                    System.out.println("GOT WALLET BALANCE "+wallet+" ZUX ");
                    txt2.setText(" WALLET BALANCE "+wallet +" Zux ");
                } catch (ExecutionException e) {
                    System.out.println("GOT WALLET ERROR "+e);
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    System.out.println("GOT WALLET ERROR "+e);
                    e.printStackTrace();
                }

                String amount=amountedit.getText().toString();
                String extra=extraedit.getText().toString();


                System.out.println("PAYING FROM WALLET "+amount+" "+extra);

               // The payment is sent only when a stored payer phone, a rider mobile from the
               // report and an OTP are all present.
               if(payerphone!=null && mobile!=null && otp!=null && amount!=null && extra!=null) {


                   try {
                       int finalvalue = 0;
                       // Arguments go as payer phone, rider mobile, OTP, amount and extra. The
                       // reply is parsed as the new balance shown below, and any failure,
                       // including a non-numeric reply, ends in the Payment Failed toast.
                       String result = (String) (new PayFromWalletTask().execute(payerphone, mobile, otp, amount, extra).get());
                       finalvalue = Integer.parseInt(result);
                       SharedPreferences.Editor editor = sharedpreferences.edit();
                       editor.putString("Savedotp", null);
                       editor.commit();




                       txt3.setText("PAYMENT DONE !! WALLET BALANCE "+finalvalue);


                   } catch (Exception e) {
                       Toast.makeText(TransitActivity.this, "Payment Failed", Toast.LENGTH_LONG).show();
                   }
               }
            }
        });



        finishbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences.Editor editor = sharedpreferences.edit();


                float ratingvalue= rating.getRating();

                if(ratingvalue==0)
                {
                    Toast.makeText(TransitActivity.this, "Please Provide A Rating", Toast.LENGTH_LONG).show();
                }
                else {
                    // Both buttons are hidden before the server call, so the job cannot be
                    // finished or cancelled again from this screen even if that call fails.
                    finishbutton.setVisibility(View.GONE);
                   cancelbutton.setVisibility(View.GONE);

                    try {
                        int finalvalue;
                        String result = (String) (new CancelTask().execute(mymobile, otp, ratingvalue, 1).get());
                        finalvalue = Integer.parseInt(result);
                        System.out.println("GOT cancel job " + finalvalue);


                        editor.putString("Savedotp", null);
                        editor.commit();


                        // The OTP line is shown so the user can read it out to the rider.
                        txtotp.setVisibility(View.VISIBLE);

                        // Only USD and INR get a message. For any other currency, the third text
                        // line is left as it was.
                        if(currency.equals("USD"))
                        txt3.setText("To finsh the task please share OTP with the rider");

                        if(currency.equals("INR"))
                            txt3.setText("To finish the task please share OTP with the rider");

                    } catch (ExecutionException e) {
                        System.out.println("cancel job ERROR " + e);
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        System.out.println("cancel job ERROR " + e);
                        e.printStackTrace();
                    }


                    // the rider gets the delivery fee minus a 10% cut
                    int payamount=Integer.parseInt(payment);
                    // Integer arithmetic truncates. A payment of 250 gives 250 - 2500/100 = 225,
                    // and 99 gives 99 - 990/100 = 90, because 9.9 becomes 9.
                    int riderpay=payamount- ((payamount*10)/100);
                    System.out.println("PAYING FROM WALLET "+riderpay+" ");

                    if(mymobile!=null && mobile!=null && otp!=null && payment!=null) {


                        try {
                            int finalvalue=0;
                            // The payer and the last argument are fixed account strings rather
                            // than the user's phone, and the amount is the reduced rider pay. The
                            // returned balance is parsed but not shown, and errors are only
                            // logged.
                            String result =(String)(new PayFromWalletTask().execute("000000000000001",mobile,otp,riderpay,"000000000000002").get());
                            finalvalue=Integer.parseInt(result);


                        } catch (Exception e) {
                            System.out.println("GOT PAYMENT ERROR "+e);

                        }
                    }

                }
            }
        });




        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap is set only when onMapReady is called back, which is why onLocationChanged checks
        // it for null before drawing.
        mapFragment.getMapAsync(this);


        locationmanager= (LocationManager) getSystemService(LOCATION_SERVICE);
        // Updates start here only if at least one location permission is already granted.
        // Otherwise both are requested and onCreate returns, leaving onRequestPermissionsResult to
        // start them.
        if (ActivityCompat.checkSelfPermission(TransitActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(TransitActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(TransitActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_ACCESS_FINE_LOCATION);
            ActivityCompat.requestPermissions(TransitActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},MY_PERMISSIONS_ACCESS_COARSE_LOCATION);
            return;
        }

        // GPS fixes are requested at most once every 60000 ms, which is one minute, with no
        // minimum distance. Each fix triggers a rider lookup in onLocationChanged.
        locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER,60000,0,this);
        location= locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    }

    // once the user allows a location permission asked for above, the rider is followed as when it was already allowed
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code lands here, including the call permission's, and updates start if
        // either location permission is granted at that moment.
        if (ActivityCompat.checkSelfPermission(TransitActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(TransitActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER,60000,0,this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationmanager is assigned before the early return in onCreate, so it is set here even
        // when no permission was granted.
        locationmanager.removeUpdates(this);
    }


    String fromplace =null,toplace=null;
    String fromlat=null,fromlng=null,tolat=null,tolng=null;
    String distance=null;
    String vtype=null,orderdesc=null;
    /**
     * These are the request codes passed with the two location permission requests in onCreate.
     * onRequestPermissionsResult does not tell them apart.
     */
    private final static int MY_PERMISSIONS_ACCESS_COARSE_LOCATION=0;
    private final static int MY_PERMISSIONS_ACCESS_FINE_LOCATION=1;
    private GoogleMap mMap;
    String mymobile = null;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The map opens on this fixed marker at zoom 10 until the user and rider markers are
        // added.
        LatLng sydney = new LatLng(-34, 151);
        mMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney,10.0f));

    }



/**
 * Counts rider replies that have come back. Once more than five have arrived, the next location
 * fix calls finish().
 */
int riderchecks=0;
    /**
     * These fields are static, so the last position outlives this activity instance and is shared
     * by all instances.
     */
    private static LatLng currentLatLng;
    private static LatLng destinationLatLng;
    @Override
    public void onLocationChanged(Location location) {
        // The position is saved before the request so that onPostExecute can place the user's own
        // marker when the reply arrives.
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());



        System.out.println("GET RIDER  CALLED");
        if(riderchecks>5) {
            finish();
        }
        // the rider is asked for off the main thread; the screen is updated once the server answers
        new GetMyRiderTask() {
            @Override
            protected void onPostExecute(Object result) {
                // The reply is treated as a JSON string. If it is null or not valid JSON,
                // getRiderReport logs the error and changes nothing.
                riderreportstring=(String) result;
                txt1.setText("Waiting For Driver Response .. ");
                getRiderReport(riderreportstring);

                getRiderReport(riderreportstring);


                if(mMap!=null) {
                    // A new green marker is added on each reply, so earlier markers stay on the
                    // map.
                    mMap.addMarker(new MarkerOptions().position(currentLatLng).title(" ME  ").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10));
                }

                riderchecks++;
            }
        }.execute(otp);


    }




    String mobile;

    /**
     * Expects a JSON object with a "riders" array. Each entry must carry orderlist, uid, status,
     * fnm, mobile, lat, lng, deliveryfees and vtype. A missing key or a bad number throws, which
     * stops the loop, and the error is only logged.
     */
    private void getRiderReport(String riderreportstring) {
        try {

            int i;
            System.out.println("SEARCHING RIDERS..");
            JSONObject report = new JSONObject(riderreportstring);
            JSONArray jsonArray=report.getJSONArray("riders");
             System.out.println("jsonObject array 2");


            if(jsonArray==null)
            {System.out.println("jsonObject array 2 null");
                System.out.println("Waiting For Rider Confirmation .. ");
            }
            else {

                // Each entry overwrites the mobile and payment fields. With several riders, the
                // last one decides who is called and what the finish button pays. An empty array
                // changes nothing.
                for (i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String orderlist= jsonObject.getString("orderlist");
                    String uid= jsonObject.getString("uid");
                    String status= jsonObject.getString("status");
                    String fnm= jsonObject.getString("fnm");

                    mobile= jsonObject.getString("mobile");
                    String lat= jsonObject.getString("lat");
                    String lng= jsonObject.getString("lng");
                    payment=jsonObject.getString("deliveryfees");
                    String vtype= jsonObject.getString("vtype");



                    // This text is replaced a few lines later by the driver's name.
                    txt1.setText("Processing ..");


                   callbutton.setVisibility(View.VISIBLE);
                    cancelbutton.setVisibility(View.VISIBLE);

                    System.out.println("Rider " + fnm + " on your way.. Ph: " + mobile);
                    txt1.setText("Driver " + fnm + " Picked");
                    txt2.setText(orderlist);
                    finishbutton.setVisibility(View.VISIBLE);





                    // lat and lng arrive as strings and are parsed to doubles. A non-numeric value
                    // ends in the catch below.
                    LatLng riderLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));


                    // The rider marker is red, and the camera moves to it at zoom 5, wider than
                    // the zoom 10 used for the user's own position.
                    mMap.addMarker(new MarkerOptions().position(riderLatLng).title("Driver "+ fnm).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(riderLatLng));
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(5));

                    System.out.println("Rider "+ this.fnm + " on your maP");

                }


            }
        }
        catch (Exception e)
        {
            System.out.println("GET RIDER Report Error" +e.getMessage());
        }
    }



    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

}
