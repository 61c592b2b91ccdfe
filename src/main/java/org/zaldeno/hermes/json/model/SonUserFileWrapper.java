/*
 * Holds a serializable response made of an error code and a list of SonUserFile entries; both
 * fields stay null until their setters run.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

public class SonUserFileWrapper implements Serializable {

    private Integer errorCode;
    private List<SonUserFile> strips;

    public Integer getErrorCode() {
        return errorCode;
    }

    public List<SonUserFile> getStrips() {
        return strips;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setStrips(List<SonUserFile> strips) {
        this.strips = strips;
    }
}
