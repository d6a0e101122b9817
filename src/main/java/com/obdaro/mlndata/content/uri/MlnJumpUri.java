/*
 * Being a distinct subclass, it never equals a plain MlnUri with the same text.
 */
package com.obdaro.mlndata.content.uri;

/**
 * A uri that jumps straight to a section.
 */
public class MlnJumpUri extends MlnUri {

    private static final long serialVersionUID = 1L;

    public MlnJumpUri(String uri) {
        super(uri);
    }
}
