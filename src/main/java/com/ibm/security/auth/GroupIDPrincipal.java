package com.ibm.security.auth;

/**
 * A principal for a Win64 group SID of a user.
 *
 * @see java.security.Principal
 */
public class GroupIDPrincipal extends Win64Principal {

    /**
     * Create a <code>GroupIDPrincipal</code> for a Win64 group SID of a user.
     *
     * @param name      a Win64 group SID of a user.
     * @param trusted   whether the name was imported from a trusted source.
     */
    public GroupIDPrincipal(String name, boolean trusted) {
        // A Subject keeps one of these per distinct SID, because equal SIDs make equal principals.
        super(name, trusted);
    }
}
