package com.ibm.security.auth.module;

/**
 * This class imports the Win64 identity of the user that runs the process:
 * user name, user SID, domain name, domain SID, primary group SID, group SIDs
 * and an impersonation token.
 * <p>
 * The values are imported through the native methods of the
 * <code>win64</code> native library, which talks to the Win64 security API.
 *
 * @see com.ibm.security.auth.module.Win64LoginModule
 */
@Deprecated
public class Win64System {

    static {
        // Runs once when the class is loaded; without the win64 library this throws
        // UnsatisfiedLinkError and the class cannot be initialised.
        System.loadLibrary("win64");
    }

    // the imported identity, filled by the native methods
    private String username;
    private String userSID;
    private String domain;
    private String domainSID;
    private String primaryGroupID;
    /**
     * Starts as an empty array rather than null, so callers can iterate when the native side sets
     * no groups.
     */
    private String[] groupIDs = new String[0];
    /**
     * 0 means no token is held; logoff relies on that.
     */
    private long impersonationToken;

    /**
     * Import the Win64 identity of the user that runs the process.
     *
     * @param debugNative   <code>true</code> to have the native side trace
     *          what it imported.
     */
    public Win64System(boolean debugNative) {
        // The fields stay at their initial values until getCurrent sets them.
        getCurrent(debugNative);
    }

    /**
     * Create an object whose identity a subclass imports.
     */
    Win64System() {
    }

    // imports the identity of the process's user into the fields
    private native void getCurrent(boolean debug);

    // releases an impersonation token
    private native void closeToken(long token);

    /**
     * Return the Win64 user name.
     *
     * @return the user name.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Return the Win64 user SID.
     *
     * @return the user SID.
     */
    public String getUserSID() {
        return userSID;
    }

    /**
     * Return the Win64 domain name of the user.
     *
     * @return the domain name.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Return the Win64 domain SID of the user.
     *
     * @return the domain SID.
     */
    public String getDomainSID() {
        return domainSID;
    }

    /**
     * Return the Win64 primary group SID of the user.
     *
     * @return the primary group SID.
     */
    public String getPrimaryGroupID() {
        return primaryGroupID;
    }

    /**
     * Return the Win64 group SIDs of the user.
     *
     * @return the group SIDs, an empty array when there are none.
     */
    public String[] getGroupIDs() {
        // Returns the internal array itself, so a caller's changes alter this object's groups.
        return groupIDs;
    }

    /**
     * Return the Win64 impersonation token.
     *
     * @return the token, or 0 when there is none.
     */
    public long getImpersonationToken() {
        return impersonationToken;
    }

    /**
     * End the Win64 session by releasing the impersonation token.
     */
    public void logoff() {
        // The zero check makes logoff repeatable: a second call finds 0 and does nothing, so a
        // token is closed only once.
        if (impersonationToken != 0) {
            closeToken(impersonationToken);
            // Cleared after closing so getImpersonationToken reports 0 afterwards.
            impersonationToken = 0;
        }
    }
}
