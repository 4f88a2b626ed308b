/*
 * Success flag that starts as false; setSuccess also accepts null.
 */
package com.quarivik.aldarex.mobile.struct;

public class RequestResponse {

    private Boolean success = false;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
