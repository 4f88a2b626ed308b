/*
 * Adds an RError payload to the inherited success flag.
 */
package com.quarivik.aldarex.mobile.struct;

public class ResponseError extends RequestResponse {

    private RError data;
    
    public RError getData() {
        return data;
    }

    public void setData(RError data) {
        this.data = data;
    }

}
