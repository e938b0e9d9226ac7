package com.ibm.security.auth;

import com.ibm.security.auth.module.Win64System;

/**
 * A public credential for a Win64 impersonation token, represented by
 * a numeric token.
 * <p>
 * The credential keeps a reference to the <code>Win64System</code> that
 * produced the token. Two credentials with the same token are equal.
 */
public class NumericCredential {

    // the numeric impersonation token
    private final long token;

    // the system object that produced the token
    private final Win64System system;

    /**
     * Create a credential for an impersonation token.
     *
     * @param token     the numeric impersonation token.
     * @param system    the <code>Win64System</code> that produced the token.
     */
    public NumericCredential(long token, Win64System system) {
        // The token 0 is accepted here like any other value.
        this.token = token;
        // The system takes no part in equals, hashCode or toString.
        this.system = system;
    }

    /**
     * Return the numeric impersonation token.
     *
     * @return the token.
     */
    public long getToken() {
        return token;
    }

    /**
     * Compare this credential with another object.
     *
     * @param o the object to compare with.
     * @return <code>true</code> if <code>o</code> is a
     * <code>NumericCredential</code> with the same token.
     */
    @Override
    public boolean equals(Object o) {
        // Only the token is compared, so credentials from different Win64System objects with the
        // same token are equal and a Subject's credential set keeps just one.
        return o instanceof NumericCredential && ((NumericCredential) o).token == token;
    }

    /**
     * Return a hash code for this credential.
     *
     * @return a hash code of the token.
     */
    @Override
    public int hashCode() {
        // Hashes the token alone, matching equals.
        return Long.hashCode(token);
    }

    /**
     * Return a string naming the class and the token of this credential.
     *
     * @return a string representation of this credential.
     */
    @Override
    public String toString() {
        // For example, token 42 gives "NumericCredential: 42".
        return "NumericCredential: " + token;
    }
}
