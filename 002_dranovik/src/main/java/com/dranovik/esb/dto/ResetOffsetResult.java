/*
 * No constructor is declared, so new instances start with resetSuccess false and a null
 * description.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

public class ResetOffsetResult implements Serializable {

    private static final long serialVersionUID = -4359679984924565114L;

    private boolean resetSuccess;

    private String resetStateDesc;

    public boolean isResetSuccess() {
        return resetSuccess;
    }

    public void setResetSuccess(boolean resetSuccess) {
        this.resetSuccess = resetSuccess;
    }

    public String getResetStateDesc() {
        return resetStateDesc;
    }

    public void setResetStateDesc(String resetStateDesc) {
        this.resetStateDesc = resetStateDesc;
    }
}
