/*
 * Error code and text pair, each null until set, that ResponseError carries as its data.
 */
package com.quarivik.aldarex.mobile.struct;

public class RError {

    private Integer errorCode;
    private String errorText;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
