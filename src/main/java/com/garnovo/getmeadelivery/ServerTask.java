/*
 * Task subclasses call post from doInBackground with a page and its key names, and the i-th key is
 * paired with the i-th argument given to execute. The pairs are sent as a URL-encoded form over
 * one HttpURLConnection.
 */
package com.garnovo.getmeadelivery;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

// Posts a task's arguments to its page on the app's server and returns the first line of the reply, "0" on an error.
public abstract class ServerTask extends AsyncTask{

    // The setting server.url points the tasks at the server.
    static URL page(String name) throws MalformedURLException {
        // The name is appended as is, so a base set in server.url must end with a slash.
        return new URL(System.getProperty("server.url", "https://delivery-api.example/pbbd/") + name);
    }

    protected String post(String name, Object[] objects, String... keys) {
        try {
            String data = "";
            for (int i = 0; i < keys.length; i++) {
                // Keys mobile and amount with arguments "99" and 250 give "mobile=99&amount=250".
                // Fewer arguments than keys throws here, and the task returns "0".
                data += (i == 0 ? "" : "&") + URLEncoder.encode(keys[i], "UTF-8") + "=" + URLEncoder.encode(String.valueOf(objects[i]), "UTF-8");
            }

            HttpURLConnection con = (HttpURLConnection) page(name).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            System.out.println("connecting to " + name);

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(data);
            wr.close();

            // getInputStream throws on an HTTP error status, so a 404 also gives "0".
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line = reader.readLine();
            reader.close();
            System.out.println("SHOW " + name + " QUERY -" + line);
            return line == null ? "" : line;
        } catch (Exception e) {
            System.out.println(" ERROR " + name + " " + e);
        }
        return "0";
    }
}
