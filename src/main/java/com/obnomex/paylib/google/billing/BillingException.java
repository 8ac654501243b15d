/*
 * Checked exception that carries only a message string and adds no fields or behavior of its own.
 */
package com.obnomex.paylib.google.billing;

public class BillingException extends Exception {

    public BillingException(String message)
    {
        super(message);
    }

}
