/*
 * Reports the outcome of a consumer start, as a success flag plus a state code and a description.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

public class ConsumerBootResult implements Serializable {

    private static final long serialVersionUID = -3258964614782114181L;

    private boolean bootSuccess;

    private String bootState;

    private String bootStateDesc;

    /**
     * The no-arg form leaves bootSuccess false and both strings null.
     */
    public ConsumerBootResult() {
    }

    /**
     * The three values are stored as given, with no check that the flag agrees with the state
     * code.
     */
    public ConsumerBootResult(boolean bootSuccess, String bootState, String bootStateDesc) {
        this.bootSuccess = bootSuccess;
        this.bootState = bootState;
        this.bootStateDesc = bootStateDesc;
    }

    public boolean isBootSuccess() {
        return bootSuccess;
    }

    public void setBootSuccess(boolean bootSuccess) {
        this.bootSuccess = bootSuccess;
    }

    public String getBootState() {
        return bootState;
    }

    public void setBootState(String bootState) {
        this.bootState = bootState;
    }

    public String getBootStateDesc() {
        return bootStateDesc;
    }

    public void setBootStateDesc(String bootStateDesc) {
        this.bootStateDesc = bootStateDesc;
    }
}
