/*
 * Sends its arguments, in order, as from, to, otp, amount and extra to payfromwallet.php.
 */
package com.garnovo.getmeadelivery;

public class PayFromWalletTask extends ServerTask{

    @Override
    protected Object doInBackground(Object[] objects) {
        return post("payfromwallet.php", objects, "from", "to", "otp", "amount", "extra");
    }
}
