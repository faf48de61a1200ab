/*
 * Sends a new delivery order to the server as a URL-encoded form POST on a background thread and
 * hands back the server's reply. The caller passes ten values in a fixed order, and these become
 * form fields. The first line of the response becomes the task result, and any exception yields
 * the string "0" instead.
 */
package com.garnovo.getmeadelivery;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PutMyRiderTask extends AsyncTask{

    @Override
    protected Object doInBackground(Object[] objects) {

        // Arguments are read by position, so callers must pass name, pickup place, latitude,
        // longitude, mobile, email, vehicle type, description, price and OTP in that order.
        // String.valueOf turns a null argument into the text "null" rather than failing.
        String fnm=String.valueOf(objects[0]);
        String pickupplace=String.valueOf(objects[1]);
        String pickuplat=String.valueOf(objects[2]);
        String pickuplng=String.valueOf(objects[3]);
        String mobile=String.valueOf(objects[4]);
        String email=String.valueOf(objects[5]);
        String vtype=String.valueOf(objects[6]);
        String orderdesc=String.valueOf(objects[7]);
        String price=String.valueOf(objects[8]);
        String otp=String.valueOf(objects[9]);




        try {
            URL url = ServerTask.page("putriderorder.php");
            // Each key and value is URL-encoded, so an & or = inside a value cannot split the form
            // body. The field order here differs from the argument order, which does not matter to
            // a form body.
            String data = URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(fnm, "UTF-8");
            data += "&" + URLEncoder.encode("mobile", "UTF-8") + "=" + URLEncoder.encode(mobile,"UTF-8");
            data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email,"UTF-8");
            data += "&" + URLEncoder.encode("address", "UTF-8") + "=" + URLEncoder.encode(pickupplace,"UTF-8");
            data += "&" + URLEncoder.encode("lat", "UTF-8") + "=" + URLEncoder.encode(pickuplat,"UTF-8");
            data += "&" + URLEncoder.encode("lng", "UTF-8") + "=" + URLEncoder.encode(pickuplng,"UTF-8");
            data += "&" + URLEncoder.encode("vtype", "UTF-8") + "=" + URLEncoder.encode(vtype,"UTF-8");
            data += "&" + URLEncoder.encode("price", "UTF-8") + "=" + URLEncoder.encode(price,"UTF-8");
            data += "&" + URLEncoder.encode("otp", "UTF-8") + "=" + URLEncoder.encode(otp,"UTF-8");
            data += "&" + URLEncoder.encode("orderdesc", "UTF-8") + "=" + URLEncoder.encode(orderdesc,"UTF-8");

            // jobtype is fixed, so every order sent through this task is tagged as a delivery.
            data += "&" + URLEncoder.encode("jobtype", "UTF-8") + "=" + URLEncoder.encode("DELIVERY","UTF-8");



            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Set the request method to POST
            con.setRequestMethod("POST");
            System.out.println("connecting to PUT RIDER TASK  ..");

            // setDoOutput(true) is what allows getOutputStream to be used for the POST body, so it
            // has to come before that call.
            con.setDoOutput(true);
            System.out.println("data="+data.length()+" chars");

            OutputStreamWriter wr = new  OutputStreamWriter(con.getOutputStream());
            wr.write( data );
            wr.flush();
            wr.close();

            // Get the response
            System.out.println("PUT RIDER TASK DONE");
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder sb = new StringBuilder();
            // Read the first line of the server response
            String line = reader.readLine();
            reader.close();

            // Only one line is kept. If the server sends nothing, readLine returns null and the
            // result is an empty string rather than "0".
            if (line != null) {
                sb.append(line);
            }

            System.out.println("SHOW PUT RIDER TASK QUERY -"+sb.toString());
            return (sb.toString());
        }

        catch(Exception e)

        {
            System.out.println(" ERROR PUT RIDER TASK  "+e);
        }

        // Reached only after an exception was caught, so callers see "0" for any network, encoding
        // or I/O failure.
        return "0";

    }
}
