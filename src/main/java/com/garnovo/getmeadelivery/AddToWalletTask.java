/*
 * Sends its arguments, in order, as mobile, otp, amount and email to addtowallet.php.
 */
package com.garnovo.getmeadelivery;

public class AddToWalletTask extends ServerTask{

    @Override
    protected Object doInBackground(Object[] objects) {
        return post("addtowallet.php", objects, "mobile", "otp", "amount", "email");
    }
}
