/*
 * Holds one log entry: an action and its modified time, both kept exactly as the strings given.
 */
package com.belvivio.models;

import java.io.Serializable;

public class ConclaveLog implements Serializable {

    private String action = "";
    private String modifiedTime = "";

    public ConclaveLog(String action, String modifiedTime) {
        this.action = action;
        this.modifiedTime = modifiedTime;
    }

    public String getAction() { return this.action; }
    public String getModifiedTime() { return this.modifiedTime; }
}
