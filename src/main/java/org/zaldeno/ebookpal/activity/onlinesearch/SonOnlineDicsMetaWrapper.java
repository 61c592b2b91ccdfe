/*
 * A Serializable holder for an array of OnlineDicMeta entries plus an updated value. The array is
 * null until setOnlineDicMetas is called, and updated starts at 0.
 */
package org.zaldeno.ebookpal.activity.onlinesearch;

import java.io.Serializable;

public class SonOnlineDicsMetaWrapper implements Serializable {
    OnlineDicMeta[] onlineDicMetas;
    Long updated = 0L;

    public OnlineDicMeta[] getOnlineDicMetas() {
        return onlineDicMetas;
    }

    public Long getUpdated() {
        return updated;
    }

    public void setOnlineDicMetas(OnlineDicMeta[] onlineDicMetas) {
        this.onlineDicMetas = onlineDicMetas;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }
}
