package com.ibm.security.auth.module;

import javax.security.auth.login.FailedLoginException;

/**
 * This class imports the Win64 identity of the user that runs the process,
 * as <code>Win64System</code> does, or logs on to a Win64 account with a
 * user name and password and imports the identity of that account.
 *
 * @see com.ibm.security.auth.module.Win64ActiveLoginModule
 */
@Deprecated
public class Win64ActiveSystem extends Win64System {

    /**
     * Import the Win64 identity of the user that runs the process.
     */
    public Win64ActiveSystem() {
        // Passes false so the native side traces nothing while importing the current identity.
        super(false);
    }

    /**
     * Log on to a Win64 account and import its identity.
     *
     * @param username  the name of the account.
     * @param password  the password of the account.
     * @throws FailedLoginException if the logon fails.
     */
    public Win64ActiveSystem(String username, char[] password) throws FailedLoginException {
        // The superclass constructor used here imports nothing; logon alone fills the fields, and
        // on failure no object is returned.
        if (!logon(username, password)) {
            // The message names the user but never the password.
            throw new FailedLoginException("Failed in Win64 logon of " + username);
        }
    }

    // logs on and imports the account's identity into the fields; false if the logon fails
    private native boolean logon(String username, char[] password);
}
