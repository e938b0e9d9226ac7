package com.ibm.security.auth;

/**
 * A principal for the Win64 user name of a user.
 *
 * @see java.security.Principal
 */
public class UsernamePrincipal extends Win64Principal {

    /**
     * Create a <code>UsernamePrincipal</code> for the Win64 user name of a user.
     *
     * @param name      the Win64 user name of a user.
     * @param trusted   whether the name was imported from a trusted source.
     */
    public UsernamePrincipal(String name, boolean trusted) {
        // The trusted flag is not compared, so trusted and untrusted copies are equal.
        super(name, trusted);
    }
}
