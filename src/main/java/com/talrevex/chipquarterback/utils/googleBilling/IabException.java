/*
 * Checked exception carrying an IabResult; every constructor leads into the (IabResult, Exception)
 * one, which uses the result's message as the exception message and stores the result.
 */
package com.talrevex.chipquarterback.utils.googleBilling;

public class IabException extends Exception {
    IabResult result;


    public IabException(IabResult r) {
        this(r, null);
    }

    public IabResult getResult() {
        return result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
