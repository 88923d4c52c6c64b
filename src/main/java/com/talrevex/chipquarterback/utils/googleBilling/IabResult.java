/*
 * Holds one billing response code with a readable message. Code 0 counts as success, and the
 * message always carries IabHelper's description of the code.
 */
package com.talrevex.chipquarterback.utils.googleBilling;

public class IabResult {
    int responseCode;
    String message;

    public IabResult(int response, String message) {
        this.responseCode = response;
        // A null or blank message is replaced by the code's description alone. Otherwise the
        // description is appended in parentheses after it.
        if(message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }

    }

    public boolean isSuccess() {
        return this.responseCode == 0;
    }

    public boolean isFailure() {
        return !this.isSuccess();
    }

    public String getMessage() {
        return this.message;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    @Override
    public String toString() {
        return "IabResult: " + this.getMessage();
    }
}
