/*
 * Sends its arguments, in order, as mobile, otp, rating and status to canceltask.php.
 */
package com.garnovo.getmeadelivery;

public class CancelTask extends ServerTask{

    @Override
    protected Object doInBackground(Object[] objects) {
        return post("canceltask.php", objects, "mobile", "otp", "rating", "status");
    }
}
