package com.ibm.security.auth;

import java.security.Principal;
import java.util.Objects;

/**
 * The base of the Win64 principals: a name imported from Win64 and whether
 * it was imported from a trusted source.
 * <p>
 * Two principals are equal when they are of the same class and have the
 * same name, so that a <code>Subject</code> holds each of them only once.
 *
 * @see java.security.Principal
 */
abstract class Win64Principal implements Principal {

    // the imported name, such as a user name or a SID
    private final String name;

    // whether the name was imported from a trusted source
    private final boolean trusted;

    /**
     * Create a principal with the given name.
     *
     * @param name      the imported name.
     * @param trusted   whether the name was imported from a trusted source.
     */
    Win64Principal(String name, boolean trusted) {
        // The name may be null; equals and hashCode go through Objects, so a null name hashes to
        // 0.
        this.name = name;
        this.trusted = trusted;
    }

    /**
     * Return the imported name of this principal.
     *
     * @return the name of this principal.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Compare this principal with another object.
     *
     * @param o the object to compare with.
     * @return <code>true</code> if <code>o</code> is a principal of the same
     * class with the same name.
     */
    @Override
    public boolean equals(Object o) {
        // Comparing getClass rather than using instanceof keeps kinds apart: a user SID and a
        // group SID with the same string never collapse. The trusted flag is ignored.
        return o != null && o.getClass() == getClass()
                && Objects.equals(name, ((Win64Principal) o).name);
    }

    /**
     * Return a hash code for this principal.
     *
     * @return a hash code of the name.
     */
    @Override
    public int hashCode() {
        // Hashes the name only, matching equals; same-named principals of different classes share
        // a hash but stay unequal.
        return Objects.hashCode(name);
    }

    /**
     * Return a string naming the class and the name of this principal.
     *
     * @return a string representation of this principal.
     */
    @Override
    public String toString() {
        // For example, a UsernamePrincipal named "nobody" gives "UsernamePrincipal: nobody".
        return getClass().getSimpleName() + ": " + name;
    }
}
