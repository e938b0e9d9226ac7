/*
 * Runs each login module through a LoginContext built on a one-entry configuration, then checks
 * the Subject that the context fills. Each test starts with an empty Subject because JUnit creates
 * a new instance for each test method. The expected names for the current user come from
 * UnixSystem, and the account logon gets its name and password from the handler that answer
 * builds. After logout the Subject must hold no principals and no public credentials, and a
 * refused login must leave it empty.
 */
package com.ibm.security.auth.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.auth.GroupIDPrincipal;
import com.ibm.security.auth.NumericCredential;
import com.ibm.security.auth.PrimaryGroupIDPrincipal;
import com.ibm.security.auth.UserIDPrincipal;
import com.ibm.security.auth.UsernamePrincipal;
import com.sun.security.auth.module.UnixSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Test;

/**
 * Runs both login modules through <code>LoginContext</code> against the native stand-in, with
 * <code>WIN64_SHADOW</code> naming the test file that holds the account <code>nobody</code>.
 */
public class LoginModulesTest {

    private static final UnixSystem UNIX = new UnixSystem();

    private final Subject subject = new Subject();

    /**
     * The configuration ignores the entry name it is asked for and always returns one REQUIRED
     * entry for the given module with no options, so the module class alone decides the login.
     */
    private LoginContext context(Class<?> module, CallbackHandler handler) throws LoginException {
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(module.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of())};
            }
        };
        // The shared subject is passed in so that the assertions read the same Subject that the
        // module fills and empties.
        return new LoginContext("test", subject, handler, config);
    }

    /**
     * The handler assumes the module asks for exactly a NameCallback first and a PasswordCallback
     * second; any other order fails with a ClassCastException.
     */
    private static CallbackHandler answer(String name, String password) {
        return callbacks -> {
            ((NameCallback) callbacks[0]).setName(name);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        };
    }

    /**
     * Takes the first NumericCredential; with none it throws NoSuchElementException, so call it
     * only after a successful login.
     */
    private long token() {
        return subject.getPublicCredentials(NumericCredential.class).iterator().next().getToken();
    }

    /**
     * Principals are equal by class and name only, so the trusted flag given here does not affect
     * contains.
     */
    private void assertCurrentUser() {
        assertTrue(subject.getPrincipals().contains(new UsernamePrincipal(UNIX.getUsername(), true)));
        assertTrue(subject.getPrincipals().contains(new UserIDPrincipal("S-1-22-1-" + UNIX.getUid(), true)));
    }

    @Test
    public void win64LoginModuleImportsCurrentUserAndLogoutClosesToken() throws LoginException {
        LoginContext context = context(Win64LoginModule.class, null);
        context.login();
        assertCurrentUser();
        // The test reads the token as a descriptor number of this process, so token 7 is checked
        // as /proc/self/fd/7; it must exist after login and be gone after logout.
        Path handle = Path.of("/proc/self/fd/" + token());
        assertTrue(Files.exists(handle));

        context.logout();
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPublicCredentials().isEmpty());
        assertFalse(Files.exists(handle));
        context.logout(); // a second logout completes too
    }

    @Test
    public void activeModuleWithoutHandlerImportsCurrentUser() throws LoginException {
        context(Win64ActiveLoginModule.class, null).login();
        assertCurrentUser();
        // Exactly one credential is expected, which also makes token() unambiguous.
        assertEquals(1, subject.getPublicCredentials(NumericCredential.class).size());
    }

    @Test
    public void activeModuleLogsOnWithNameAndPassword() throws LoginException {
        LoginContext context = context(Win64ActiveLoginModule.class, answer("nobody", "nobody-secret"));
        context.login();
        assertTrue(subject.getPrincipals().contains(new UsernamePrincipal("nobody", true)));
        assertTrue(subject.getPrincipals().contains(new UserIDPrincipal("S-1-22-1-65534", true)));
        assertTrue(subject.getPrincipals().contains(new PrimaryGroupIDPrincipal("S-1-22-2-65534", true)));
        // the primary group is not added a second time as a GroupIDPrincipal
        assertFalse(subject.getPrincipals().contains(new GroupIDPrincipal("S-1-22-2-65534", true)));
        assertTrue(token() != 0);

        context.logout();
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPublicCredentials().isEmpty());
        context.logout(); // a second logout completes too
    }

    @Test
    public void activeModuleRefusesWrongPassword() {
        try {
            // With the only entry REQUIRED, a refused password makes login throw a LoginException.
            context(Win64ActiveLoginModule.class, answer("nobody", "wrong")).login();
            fail("login with a wrong password succeeded");
        } catch (LoginException expected) {
            assertTrue(subject.getPrincipals().isEmpty());
            assertTrue(subject.getPublicCredentials().isEmpty());
        }
    }
}
