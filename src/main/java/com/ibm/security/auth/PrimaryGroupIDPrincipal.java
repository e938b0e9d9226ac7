package com.ibm.security.auth;

/**
 * A principal for the Win64 primary group SID of a user.
 *
 * @see java.security.Principal
 */
public class PrimaryGroupIDPrincipal extends Win64Principal {

    /**
     * Create a <code>PrimaryGroupIDPrincipal</code> for the Win64 primary group SID of a user.
     *
     * @param name      the Win64 primary group SID of a user.
     * @param trusted   whether the name was imported from a trusted source.
     */
    public PrimaryGroupIDPrincipal(String name, boolean trusted) {
        // Its class differs from GroupIDPrincipal, so one SID held as both types gives two
        // distinct principals.
        super(name, trusted);
    }
}
