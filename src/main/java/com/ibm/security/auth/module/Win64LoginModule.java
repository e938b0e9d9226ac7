package com.ibm.security.auth.module;

import com.ibm.security.auth.DomainIDPrincipal;
import com.ibm.security.auth.DomainPrincipal;
import com.ibm.security.auth.GroupIDPrincipal;
import com.ibm.security.auth.NumericCredential;
import com.ibm.security.auth.PrimaryGroupIDPrincipal;
import com.ibm.security.auth.UserIDPrincipal;
import com.ibm.security.auth.UsernamePrincipal;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * 
 * This LoginModule imports the Win64 identity of the user by using the
 * <code>Win64System</code> class and associates this identity with a
 * corresponding set of <code>Principals</code>:
 * 
 * <ul>
 * <li> a <code>UsernamePrincipal</code> for the user's Win64 username
 * <li> a <code>UserIDPrincipal</code> for the user's Win64 user SID
 * <li> a <code>DomainPrincipal</code> for the Win64 domainname of the user
 * <li> a <code>DomainIDPrincipal</code> for the Win64 domain SID of the user
 * <li> a <code>PrimaryGroupIDPrincipal</code> for the Win64 primary group SID 
 * of the user 
 * <li> a <code>GroupIDPrincipal</code> for each Win64 group SID of the
 * user
 * <li> a <code>NumericCredential</code> for the Win64 impersonation token 
 * represented by a numeric token
 * </ul>
 * <p>
 * This module performs "window dressing" in the sense that it is simply
 * importing identity information from Win64.  As a result, 
 * this module does not require the user to provide any authentication 
 * credentials. 
 * <p>
 * No <code> CallbackHandler </code> is, therefore,
 *  required by this module for it to function properly.
 *
 * @see java.security.Principal
 */
@Deprecated
public class Win64LoginModule implements LoginModule {

    // the subject to be authenticated
    private Subject subject;

    // the callback handler for Win64LoginModule
    private CallbackHandler callbackHandler;

    // the authentication status
    private boolean debug = false;
    private boolean debugNative = false;
    private boolean succeeded = false;
    private boolean commitSucceeded = false;

    // username, user SID, and domain information for the current user
    private UsernamePrincipal usernamePrincipal;
    private UserIDPrincipal userIDPrincipal;
    private DomainPrincipal domainPrincipal;
    private DomainIDPrincipal domainIDPrincipal;
    private PrimaryGroupIDPrincipal primaryGroupIDPrincipal;
    private LinkedList supplementaryGroups = new LinkedList();
    private NumericCredential numericCredential;

    // miscellaneous Win64 imported info for this user
    private Win64System system;

    // additional state for this LoginModule
    private Map sharedState;
    private Map options;

    /**
     * Initialize this LoginModule.
     *
     * <p> This method is called by the <code>LoginContext</code>. This method does 
     * not throw a <code>LoginException</code>.
     *
     * @param subject       the {@code Subject} to be authenticated.
     * @param callbackHandler   a {@code CallbackHandler} for communicating with the
     *          end user (prompting for usernames and
     *          passwords, for example).
     * @param sharedState   state shared with other configured LoginModules.
     * @param options   options specified in the login {@code Configuration} for this particular {@code LoginModule}.
     */
    @Override
    public void initialize(Subject subject,
                           CallbackHandler callbackHandler,
                           Map<String, ?> sharedState,
                           Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        // initialize any configured options
        debug = "true".equalsIgnoreCase((String) options.get("debug"));
        // debugNative is passed to Win64System, and it also turns on Java-side tracing, so the
        // native trace never appears without the module's own output.
        debugNative = "true".equalsIgnoreCase((String) options.get("debugNative"));
        if (debugNative) {
            debug = true;
        }
    }

    /**
     * Authenticate the user by importing their Win64 identity.
     *
     * <p>This method imports the Win64 identity information into the
     * <code>Win64System</code> and builds the relevant Win64 username,
     * Win64 user SID, Win64 domainname, Win64 group SID, and Win64
     * impersonation numeric token information for the
     * <code>Subject</code>.
     * 
     * @return <code>true</code> if the authentication succeeded.
     * @throws LoginException if this <code>Win64LoginModule</code> is unable to
     * perform the authentication.
     */
    @Override
    public boolean login() throws LoginException {

        String[] supplementaryGroupIDs = null;
        boolean trusted = true;

        // initialize any state for this login attempt
        succeeded = false;

        // access Win64 to import the account information of the user
        system = new Win64System(debugNative);

        if (system == null) {
            if (debug) {
                System.out.println("\t\t[Win64LoginModule] Failed in Win64 login");
            }
            throw new FailedLoginException("Failed in attempt to import the underlying Win64 system identity information");
        }

        // a user name is required
        if (system.getUsername() == null) {
            // The username is the only value this module requires. Every other principal and the
            // credential are optional and are skipped when their value is null or, for the token,
            // zero.
            throw new FailedLoginException("Failed in attempt to import the underlying Win64 system identity information");
        }

        // create the UsernamePrincipal using the imported 
        // Win64 username information
        usernamePrincipal = new UsernamePrincipal(system.getUsername(), trusted);
        if (debug) {
            System.out.println("\t\t[Win64LoginModule] succeeded importing info: ");
            System.out.println("\t\t\tuser name = " + usernamePrincipal.getName());
        }

        // create the UserIDPrincipal using the imported 
        // Win64 user SID information
        if (system.getUserSID() != null) {
            userIDPrincipal = new UserIDPrincipal(system.getUserSID(), trusted);
            if (debug) {
                System.out.println("\t\t\tuser SID = " + userIDPrincipal.getName());
            }
        }

        // create the DomainPrincipal using the imported 
        // Win64 domain information
        if (system.getDomain() != null) {
            domainPrincipal = new DomainPrincipal(system.getDomain(), trusted);
            if (debug) {
                System.out.println("\t\t\tuser domain = " + domainPrincipal.getName());
            }
        }

        // create the DomainIDPrincipal using the imported 
        // Win64 domain SID information
        if (system.getDomainSID() != null) {
            domainIDPrincipal = new DomainIDPrincipal(system.getDomainSID(), trusted);
            if (debug) {
                System.out.println("\t\t\tuser domain SID = " + domainIDPrincipal.getName());
            }
        }

        // create the PrimaryGroupIDPrincipal using the imported 
        // Win64 primary group SID
        if (system.getPrimaryGroupID() != null) {
            primaryGroupIDPrincipal = new PrimaryGroupIDPrincipal(system.getPrimaryGroupID(), trusted);
            if (debug) {
                System.out.println("\t\t\tuser primary group = " + primaryGroupIDPrincipal.getName());
            }
        }

        // create GroupIDPrincipal(s) using the imported 
        // Win64 group SIDs
        if (system.getGroupIDs() != null && system.getGroupIDs().length > 0) {
            // The group array is read only when it is non-empty. Otherwise supplementaryGroupIDs
            // stays null and the loop below runs zero times.
            supplementaryGroupIDs = system.getGroupIDs();
        }
        // The null test in the loop condition covers the case where no groups were imported.
        for (int i=0; supplementaryGroupIDs != null && i<supplementaryGroupIDs.length; i++) {
            GroupIDPrincipal supplementaryGroupIDPrincipal = 
                                new GroupIDPrincipal(supplementaryGroupIDs[i], trusted);
            // skip the group if it is the primary group, so that the
            // same group is not added a second time
            if(primaryGroupIDPrincipal == null || !supplementaryGroupIDPrincipal.getName().equals
				(primaryGroupIDPrincipal.getName())) {
                supplementaryGroups.add(supplementaryGroupIDPrincipal);
            } 
            // The group is logged even when it was skipped as the primary group, so the debug
            // output lists every imported SID.
            if (debug) {
                System.out.println("\t\t\tuser group = " + supplementaryGroupIDPrincipal.getName());
            }
        }

        // create the NumericCredential using the imported
        // Win64 impersonation token
        if (system.getImpersonationToken() != 0) {
            // The credential keeps a reference to the system object that produced the token, and
            // logout() later ends that same session through logoff().
            numericCredential = new NumericCredential(system.getImpersonationToken(), system);
            if (debug) {
                System.out.println("\t\t\tnumeric credential = " + numericCredential.getToken());
            }
        }

        // we successfully imported the Win64 identity information
        // required by the Win64LoginModule
        //
        succeeded = true;
        return succeeded;
    }

    /**
     * Complete the authentication process by adding the relevant Win64-based Principal information to the current Subject.
     *
     * This method is called if the {@code LoginContext's} overall authentication succeeded 
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL {@code LoginModules} succeeded).
     *
     * <p>If this {@code LoginModule's} own
     * authentication attempt succeeded (checked by retrieving the private state
     * saved by the {@code login} method), then this method associates
     * the relevant <code>Principals</code> with the <code>Subject</code> located
     * in the <code>LoginModule</code>.
     *
     * <p>
     * @return {@code true} if this {@code LoginModule's} own login and commit attempts
     *		succeeded, or {@code false} otherwise.
     * @exception LoginException if the commit fails.
     */
    @Override
    public boolean commit() throws LoginException {
        // nothing to commit unless our own login succeeded
        if (succeeded == false) {
            if (debug) {
                System.out.println("\t\t[Win64LoginModule]: did not add any Principals to Subject because own authentication failed.");
            }
            return false;
        }

        // security check to make sure that the Win64LoginModule 
        // is actually allowed to set Principals and Credentials on the Subject
        if (subject.isReadOnly()) {
            // The check comes before any add, so a read-only Subject is left exactly as it was.
            throw new LoginException("Subject is ReadOnly");
        }

        // associate the Principals with the authenticated Subject 
        // if they don't already exist on the Subject
        Set principals = subject.getPrincipals();
        // No null check is needed here, because login() throws unless the username principal was
        // created.
        if (!principals.contains(usernamePrincipal)) {
            principals.add(usernamePrincipal);
        }
        if (userIDPrincipal != null && !principals.contains(userIDPrincipal)) {
            principals.add(userIDPrincipal);
        }
        if (domainPrincipal != null && !principals.contains(domainPrincipal)) {
            principals.add(domainPrincipal);
        }
        if (domainIDPrincipal != null && !principals.contains(domainIDPrincipal)) {
            principals.add(domainIDPrincipal);
        }
        if (primaryGroupIDPrincipal != null && !principals.contains(primaryGroupIDPrincipal)) {
            principals.add(primaryGroupIDPrincipal);
        }
        // Supplementary groups never include the primary group SID when one exists, so the Subject
        // does not hold it twice.
        for (int i=0; i<supplementaryGroups.size(); i++) {
            if (!principals.contains(supplementaryGroups.get(i))) {
                principals.add(supplementaryGroups.get(i));
            }
        }

        // associate the NumericCredential with the authenticated Subject 
        // if it doesn't already exist on the Subject
        if (numericCredential != null && !subject.getPublicCredentials().contains(numericCredential)) {
            subject.getPublicCredentials().add(numericCredential);
        }

        // we successfully committed the Win64-based Principals to the authenticated Subject
        commitSucceeded = true;
        return true;
    }

   /**
    * Abort the authentication process by clearing any saved states relevant to the original login attempt.
    *
    * <p>This method is called if the <code>LoginContext's</code>
    * overall authentication failed.
    * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
    * <code>LoginModules</code> did not succeed).
    *
    * <p> If this LoginModule's own authentication attempt
    * succeeded (checked by retrieving the private state saved by the
    * <code>login</code> and <code>commit</code> methods),
    * then this method cleans up any state that was originally saved.
    * 
    * <p>
    * @return false in all cases, since the saved login state is cleared.
    * @exception LoginException if the abort fails.
    */
    @Override
    public boolean abort() throws LoginException {
        if (debug) {
            System.out.println("\t\t[Win64LoginModule]: aborted authentication attempt");
        }
        // If login failed, nothing was created, so nothing is cleared and false is returned.
        if (succeeded == false) {
            return false;
        } else if (succeeded == true && commitSucceeded == false) {

            // username, user SID, and 
            // numeric credential were not added to the subject
            // but still need to clean up the state of the Win64LoginModule
            //
            usernamePrincipal = null;
            userIDPrincipal = null;
            domainPrincipal = null;
            domainIDPrincipal = null;
            // A new list replaces the old one instead of clearing it in place.
            supplementaryGroups = new LinkedList();
            primaryGroupIDPrincipal = null;
            numericCredential = null;
            system.logoff();
            system = null;
            succeeded = false;
        } else {

            // commit succeeded, so its changes to the subject
            // are undone just like within the logout() routine
            logout();
        }

        // succeeded is false on every path by this point, matching the documented return of false.
        return succeeded;
    }

    /**
     * Log out the current authenticated Subject by removing any relevant Principal and Credential state information.
     *
     * This method disassociates the relevant Principals
     * from the <code>Subject</code> to which they were associated
     * during the <i>commit</i> phase.
     *
     * @exception LoginException if the logout fails.
     * @return true in all cases because this {@code LoginModule} should not be ignored.
     */
    @Override
    public boolean logout() throws LoginException {
        // security check to make sure that the Win64LoginModule 
        // is actually allowed to remove Principals and Credentials on the Subject
        if (subject.isReadOnly()) {
            throw new LoginException("Subject is ReadOnly");
        }

        // at this point, Win64LoginModule is allowed to remove 
        // principals and credentials on the subject so do the removals
        Set principals = subject.getPrincipals();
        // The Subject's sets reject null, so an optional principal that was not imported, or one
        // that an earlier logout already cleared, is skipped.
        if (usernamePrincipal != null && principals.contains(usernamePrincipal)) {
            principals.remove(usernamePrincipal);
        }
        if (userIDPrincipal != null && principals.contains(userIDPrincipal)) {
            principals.remove(userIDPrincipal);
        }
        if (domainPrincipal != null && principals.contains(domainPrincipal)) {
            principals.remove(domainPrincipal);
        }
        if (domainIDPrincipal != null && principals.contains(domainIDPrincipal)) {
            principals.remove(domainIDPrincipal);
        }
        if (primaryGroupIDPrincipal != null && principals.contains(primaryGroupIDPrincipal)) {
            principals.remove(primaryGroupIDPrincipal);
        }
        for (int i=0; i<supplementaryGroups.size(); i++) {
            if (principals.contains(supplementaryGroups.get(i))) {
                principals.remove(supplementaryGroups.get(i));
            }
        }

        Set publicCredentials = subject.getPublicCredentials();
        if (numericCredential != null && publicCredentials.contains(numericCredential)) {
            publicCredentials.remove(numericCredential);
        }

        // clean up state info
        succeeded = false;
        commitSucceeded = false;

        // log out from Win64 and clean out the Win64LoginModule instance variables
        if (system != null) {
            system.logoff();
        }
        usernamePrincipal = null;
        domainPrincipal = null;
        userIDPrincipal = null;
        domainIDPrincipal = null;
        supplementaryGroups = new LinkedList();
        primaryGroupIDPrincipal = null;
        numericCredential = null;
        system = null;
        if (debug) {
            System.out.println("\t\t[Win64LoginModule] completed logout processing");
        }

        // The return is always true once the Subject is writable.
        return true;
    }
}
