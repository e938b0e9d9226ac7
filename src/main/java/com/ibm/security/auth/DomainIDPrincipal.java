package com.ibm.security.auth;

/**
 * A principal for the Win64 domain SID of a user.
 *
 * @see java.security.Principal
 */
public class DomainIDPrincipal extends Win64Principal {

    /**
     * Create a <code>DomainIDPrincipal</code> for the Win64 domain SID of a user.
     *
     * @param name      the Win64 domain SID of a user.
     * @param trusted   whether the name was imported from a trusted source.
     */
    public DomainIDPrincipal(String name, boolean trusted) {
        // Equality compares class and name, so this never equals a DomainPrincipal holding the
        // same string.
        super(name, trusted);
    }
}
