package com.ibm.security.auth.module;

import com.ibm.security.auth.DomainIDPrincipal;
import com.ibm.security.auth.DomainPrincipal;
import com.ibm.security.auth.GroupIDPrincipal;
import com.ibm.security.auth.NumericCredential;
import com.ibm.security.auth.PrimaryGroupIDPrincipal;
import com.ibm.security.auth.UserIDPrincipal;
import com.ibm.security.auth.UsernamePrincipal;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This <code>Win64ActiveLoginModule</code> <i>imports</i> the Win64 identity
 * of the user by using the <code>Win64ActiveSystem</code> class instead of the
 * <code>Win64System</code> class (which is the approach used by
 * the <code>Win64LoginModule</code>).
 * <p>
 * <p>This LoginModule imports the Win64 identity of the user
 * and associates this identity with a corresponding set of 
 * <code>Principals</code>:
 * <ul>
 * <li> a <code>UsernamePrincipal</code> for the user's Win64 username
 * <li> a <code>UserIDPrincipal</code> for the user's Win64 user SID
 * <li> a <code>DomainPrincipal</code> for the Win64 domainname of the user
 * <li> a <code>DomainIDPrincipal</code> for the Win64 domain SID of the user
 * <li> a <code>PrimaryGroupIDPrincipal</code> for the Win64 primary group SID 
 * of the user
 * <li> a <code>GroupIDPrincipal</code> for each further Win64 group SID of the
 * user
 * <li> a <code>NumericCredential</code> for the Win64 impersonation token 
 * represented by a numeric token
 * </ul>
 * <p>
 * <p>Additionally, a custom <code>CallbackHandler</code> can be provided, which is 
 * used to obtain "Win64 login" credentials from the user, and this
 * Win64 login info is then passed to the <code>Win64ActiveSystem</code> class 
 * in order to be imported in the <code>login()</code> method.
 * If a <code>CallbackHandler</code> instance is not provided, then
 * the <code>Win64ActiveSystem</code> will simply import the Win64 identity information
 * of the current user.
 *
 * @see javax.security.auth.callback.CallbackHandler
 * @see com.ibm.security.auth.module.Win64ActiveSystem
 */
@Deprecated
public class Win64ActiveLoginModule implements LoginModule {

    // the subject to be authenticated
    private Subject subject;

    // the callback handler for Win64ActiveLoginModule
    private CallbackHandler callbackHandler;

    // the authentication status
    private boolean debug = false;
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
    private Win64ActiveSystem system;

    // additional state for this LoginModule
    private Map sharedState;
    private Map options;

    /**
     * Initialize this LoginModule.
     *
     * <p> This method is called by the <code>LoginContext</code>  after this <code>LoginModule</code> has been instantiated.
     * The purpose of this method is to initialize this <code>LoginModule</code> with the relevant state information, such as the <code>Subject</code> 
     * up for authentication, along with any <code>CallbackHandler</code> and relevant configuration information.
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
    }

    /**
     * Authenticate the user by importing their Win64 identity, and if a <code>CallbackHandler</code> is supplied, then the 
     * <code>CallbackHandler</code> is also used to prompt the user for Win64 login credentials, and it's these info values
     * that are passed to the <code>Win64ActiveSystem</code> which imports the Win64 user's identity
     * information.
     *
     * <p>This method imports the Win64 identity information into the
     * <code>Win64ActiveSystem</code> and builds the relevant Win64 username,
     * Win64 user SID, Win64 domainname, Win64 group SID, and Win64
     * impersonation numeric token information for the
     * <code>Subject</code>.
     *
     * @return <code>true</code> if the authentication succeeded.
     * @throws LoginException if this <code>Win64ActiveLoginModule</code> is unable to
     * perform the authentication.
     */
    @Override
    public boolean login() throws LoginException {

        String username = null;
        char[] password = null;
        String[] supplementaryGroupIDs = null;
        boolean trusted = true;

        // initialize any state for this login attempt
        succeeded = false;

        // without a callback handler, the identity information
        // of the current user is imported directly from Win64
        system = null;
        // With no handler, the identity of the current process user is imported and nothing is
        // prompted for. With a handler, the prompted username and password decide whose identity
        // is imported.
        if (callbackHandler == null) {

            // access Win64 to import the account information of the user
            system = new Win64ActiveSystem();

            if (system == null) {
                if (debug) {
                    System.out.println("\t\t[Win64ActiveLoginModule] Failed in Win64 login");
                }
                throw new FailedLoginException("Failed in attempt to import the underlying Win64 system identity information");
            }
            // user has provided login credentials 
        } else {

            // prompt the user for a username and password
            Callback[] callbacks = new Callback[2];
            // The order matters: index 0 must hold the NameCallback and index 1 the
            // PasswordCallback, because the casts below read them by position.
            callbacks[0] = new NameCallback("Win64 username: ");
            // false means the handler should not echo the password as it is typed.
            callbacks[1] = new PasswordCallback("Win64 password: ", false);

            try {
                callbackHandler.handle(callbacks);
                username = ((NameCallback) callbacks[0]).getName();
                // The handler owns the array it returns, so the password is copied into a local
                // array before clearPassword() wipes the callback's copy. The copy is what reaches
                // Win64ActiveSystem.
                char[] tmpPassword = ((PasswordCallback) callbacks[1]).getPassword();
                password = new char[tmpPassword.length];
                // The copy has exactly the returned length. A handler that leaves the password
                // unset would make tmpPassword null, and the length read above would then throw a
                // NullPointerException rather than a LoginException.
                System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
                ((PasswordCallback) callbacks[1]).clearPassword();

                // access Win64 to import the account information of the user
                system = new Win64ActiveSystem(username, password);

                if (system == null) {
                    if (debug) {
                        System.out.println("\t\t[Win64ActiveLoginModule] Failed in Win64 login");
                    }
                    throw new FailedLoginException("Failed in Win64 login");
                }
            } catch (IOException ioe) {
                // IOException and UnsupportedCallbackException are both rethrown as
                // LoginException, so the LoginContext sees a single exception type. succeeded
                // stays false in either case.
                throw new LoginException(ioe.toString());
            } catch (UnsupportedCallbackException uce) {
                throw new LoginException("Error: " + uce.getCallback().toString() +
                        " not available to garner authentication " +
                        "information from the user");
            }
        }

        if (debug) {
            System.out.println("\t\t[Win64LoginModule]: succeeded importing info: ");
            System.out.println("\t\t\tuser       = " + system.getUsername());
            System.out.println("\t\t\tuser id    = " + system.getUserSID());
            System.out.println("\t\t\tdomain     = " + system.getDomain());
            System.out.println("\t\t\tdomain id  = " + system.getDomainSID());
            System.out.println("\t\t\tgroup id   = " + system.getPrimaryGroupID());
            // supplementaryGroupIDs is filled here only when debug is on. A null getGroupIDs()
            // result prints no group.
            supplementaryGroupIDs = system.getGroupIDs();
            for(int i=0;supplementaryGroupIDs != null && i<supplementaryGroupIDs.length;i++) {
	        System.out.println("\t\t\tsupp gid = " + supplementaryGroupIDs[i]);
            }
            System.out.println("\t\t\tnumeric credential = " + system.getImpersonationToken());
        }

        // create the UsernamePrincipal using the imported 
        // Win64 username information
        usernamePrincipal = new UsernamePrincipal(system.getUsername(), trusted);

        // create the UserIDPrincipal using the imported 
        // Win64 user SID information
        userIDPrincipal = new UserIDPrincipal(system.getUserSID(), trusted);

        // create the DomainPrincipal using the imported 
        // Win64 domain information
        domainPrincipal = new DomainPrincipal(system.getDomain(), trusted);

        // create the DomainIDPrincipal using the imported 
        // Win64 domain SID information
        if(!system.getDomainSID().equals("")) {
          // domainIDPrincipal stays null when the imported domain SID is empty. commit() and
          // logout() therefore treat it as optional, unlike the username principal.
          domainIDPrincipal = new DomainIDPrincipal(system.getDomainSID(), trusted);
        } else {
          domainIDPrincipal = null;
        }
        
        // create the PrimaryGroupIDPrincipal using the imported
        // Win64 primary group ID information
        primaryGroupIDPrincipal = new PrimaryGroupIDPrincipal(system.getPrimaryGroupID(), trusted);

        // create the supplementary GroupIDPrincipal using each imported
        // Win64 group ID, dropping those of an earlier login
        supplementaryGroups = new LinkedList();
        if(system.getGroupIDs() != null && system.getGroupIDs().length > 0) {
            // This assignment happens only for a non-empty array. Otherwise the variable keeps
            // whatever the debug block stored, which is either null or the same array, so both
            // paths give the same principals.
            supplementaryGroupIDs = system.getGroupIDs();
        }
        // The null test sits inside the loop condition, so a missing group list simply adds no
        // GroupIDPrincipal.
        for (int i=0; supplementaryGroupIDs != null && i<supplementaryGroupIDs.length; i++) {
	    GroupIDPrincipal supplementaryGroupIDPrincipal = 
                                new GroupIDPrincipal(supplementaryGroupIDs[i], trusted);
	    // skip the group if it is the primary group, so that the
	    // same group is not added a second time
	    if(!supplementaryGroupIDPrincipal.getName().equals
			    							(primaryGroupIDPrincipal.getName())) {
	        // A supplementary SID equal to the primary group SID is dropped, so the Subject never
	        // holds one SID as both a PrimaryGroupIDPrincipal and a GroupIDPrincipal. Here
	        // primaryGroupIDPrincipal is always set, so it is not null-checked.
	        supplementaryGroups.add(supplementaryGroupIDPrincipal);
	    }
        }

        // create the NumericCredential using the imported
        // Win64 impersonation token
        numericCredential = new NumericCredential(system.getImpersonationToken(), system);

        // 
        // we successfully imported the Win64 identity information
        // required by the Win64ActiveLoginModule
        //
        succeeded = true;
        // login() returns only true or throws; it never returns false.
        return succeeded;
    }

    /**
     * Complete the authentication process by adding the relevant Win64-based Principal information to the current Subject.
     *
     * This method is called if the {@code LoginContext's} overall authentication succeeded 
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL {@code LoginModules} succeeded).
     *
     * If this {@code LoginModule's} own authentication attempt
     * succeeded (checked by retrieving the private state saved by the
     * {@code login} method), then this method associates the relevant
     * <code>Principals</code> with the <code>Subject</code> located in the
     * <code>LoginModule</code>.
     *
     * <p>
     * @return {@code true} if this {@code LoginModule's} own login and commit attempts succeeded, or false otherwise.
     * @exception LoginException if the commit fails.
     */
    @Override
    public boolean commit() throws LoginException {
        // nothing to commit unless our own login succeeded
        if (succeeded == false) {
            if (debug) {
                System.out.println("\t\t[Win64ActiveLoginModule]: did not add any Principals to Subject because own authentication failed.");
            }
            return false;
        }

        // security check to make sure that the Win64ActiveLoginModule 
        // is actually allowed to set Principals and Credentials on the Subject
        if (subject.isReadOnly()) {
            // A read-only Subject throws here, before any principal is added, so commit() never
            // leaves the Subject half-populated.
            throw new LoginException("Subject is ReadOnly");
        }

        // associate the Principals with the authenticated Subject 
        // if they don't already exist on the Subject
        Set principals = subject.getPrincipals();
        // The username principal is added without a null check. This relies on login() having
        // always created it once succeeded is true.
        if (!principals.contains(usernamePrincipal)) {
            principals.add(usernamePrincipal);
            if (debug) {
                System.out.println("\t\t[Win64ActiveLoginModule]: added UsernamePrincipal");
            }
        }
        if (userIDPrincipal != null && !principals.contains(userIDPrincipal)) {
            principals.add(userIDPrincipal);
            if (debug) {
                System.out.println("\t\t[Win64ActiveLoginModule]: added UserIDPrincipal");
            }
        }
        if (domainPrincipal != null && !principals.contains(domainPrincipal)) {
            principals.add(domainPrincipal);
            if (debug) {
                System.out.println("\t\t[Win64ActiveLoginModule]: added DomainPrincipal");
            }
        }
        if (domainIDPrincipal != null && !principals.contains(domainIDPrincipal)) {
            principals.add(domainIDPrincipal);
            if (debug) {
                System.out.println("\t\t[Win64ActiveLoginModule]: added DomainIDPrincipal");
            }
        }
        if (primaryGroupIDPrincipal != null && !principals.contains(primaryGroupIDPrincipal)) {
            principals.add(primaryGroupIDPrincipal);
            if (debug) {
                System.out.println("\t\t[Win64ActiveLoginModule]: added PrimaryGroupIDPrincipal");
            }
        }
        // Principals already on the Subject are left in place, but the debug line is printed for
        // every entry either way.
        for (int i=0; i<supplementaryGroups.size(); i++) {
            if (!principals.contains(supplementaryGroups.get(i))) {
                principals.add(supplementaryGroups.get(i));
            }
            if (debug) {
                System.out.println("\t\t[Win64ActiveLoginModule]: added GroupIDPrincipal");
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
    * @exception LoginException if the abort fails.
    *
    * @return false in all cases, since the saved login state is cleared.
    */
    @Override
    public boolean abort() throws LoginException {
        if (debug) {
            System.out.println("\t\t[Win64ActiveLoginModule]: aborted authentication attempt");
        }
        // Three cases are handled. If login failed, there is nothing to undo. If login succeeded
        // but commit did not, local state is dropped and the session is logged off. If commit
        // succeeded, logout() also removes the entries from the Subject.
        if (succeeded == false) {
            return false;
        } else if (succeeded == true && commitSucceeded == false) {

            // username, user SID, and numeric credential were not added to the subject
            // but still need to clean up the state of the Win64ActiveLoginModule
            //
            usernamePrincipal = null;
            userIDPrincipal = null;
            domainPrincipal = null;
            domainIDPrincipal = null;
            // A fresh list is created instead of clearing the old one, so a list still referenced
            // elsewhere is not emptied.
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

        // Every path reaches this with succeeded false, so abort() always returns false.
        return succeeded;
    }

    /**
     * Log out the current authenticated Subject by removing any relevant Principal and Credential state information.
     *
     * <p>This method disassociates the relevant Principals
     * from the <code>Subject</code> to which they were associated
     * during the <i>commit</i> phase.
     *
     * @exception LoginException if the logout fails.
     * @return true in all cases because this {@code LoginModule} should not be ignored.
     */
    @Override
    public boolean logout() throws LoginException {
        // security check to make sure that the Win64ActiveLoginModule 
        // is actually allowed to remove Principals and Credentials on the Subject
        if (subject.isReadOnly()) {
            // Nothing is removed unless the Subject is writable. A read-only Subject leaves both
            // the Subject and this module's state untouched.
            throw new LoginException("Subject is ReadOnly");
        }

        // at this point, Win64ActiveLoginModule is allowed to remove 
        // principals and credentials on the subject so do the removals
        Set principals = subject.getPrincipals();
        // The Subject's sets reject null, so a principal that login() never created, or that an
        // earlier logout already cleared, is skipped.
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

        // log out from Win64 and clean out our instance variables
        // relevant to the Win64ActiveLoginModule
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
            System.out.println("\t\t[Win64ActiveLoginModule] completed logout processing");
        }

        // logout() returns true on every path that does not throw.
        return true;
    }
}
