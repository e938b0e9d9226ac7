package com.ibm.security.auth;

/**
 * A principal for the Win64 domain name of a user.
 *
 * @see java.security.Principal
 */
public class DomainPrincipal extends Win64Principal {

    /**
     * Create a <code>DomainPrincipal</code> for the Win64 domain name of a user.
     *
     * @param name      the Win64 domain name of a user.
     * @param trusted   whether the name was imported from a trusted source.
     */
    public DomainPrincipal(String name, boolean trusted) {
        // Never equal to a DomainIDPrincipal or UsernamePrincipal with the same name, since
        // equality also compares class.
        super(name, trusted);
    }
}
