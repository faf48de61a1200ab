/*
 * Sends its single argument as otp to getmyrider.php.
 */
package com.garnovo.getmeadelivery;

public class GetMyRiderTask extends ServerTask{

    @Override
    protected Object doInBackground(Object[] objects) {
        return post("getmyrider.php", objects, "otp");
    }
}
