/*
 * Serializable wrapper around uri text, which must not be null; the constructor throws
 * NullPointerException for null.
 */
package com.obdaro.mlndata.content.uri;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A content address, compared by its text (and its class).
 */
public class MlnUri implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uri;

    public MlnUri(String uri) {
        this.uri = Preconditions.checkNotNull(uri, "uri");
    }

    @Override
    public String toString() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so MlnJumpUri x and MlnUri x differ even though their
        // hashCodes are equal.
        return o != null && o.getClass() == getClass() && uri.equals(((MlnUri) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
