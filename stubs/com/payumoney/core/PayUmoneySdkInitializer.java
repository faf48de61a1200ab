/* Stand-in for the PayUmoney payment SDK: TransitActivity only names PaymentParam as a field's type. */
package com.payumoney.core;

public class PayUmoneySdkInitializer {

    public static class PaymentParam {
    }
}
