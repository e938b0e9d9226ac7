package com.ibm.security.auth;

/**
 * A principal for the Win64 user SID of a user.
 *
 * @see java.security.Principal
 */
public class UserIDPrincipal extends Win64Principal {

    /**
     * Create a <code>UserIDPrincipal</code> for the Win64 user SID of a user.
     *
     * @param name      the Win64 user SID of a user.
     * @param trusted   whether the name was imported from a trusted source.
     */
    public UserIDPrincipal(String name, boolean trusted) {
        // The name is stored as given; no SID format is checked.
        super(name, trusted);
    }
}
