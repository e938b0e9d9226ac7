import com.sun.security.auth.callback.TextCallbackHandler;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Plays the caller's part: logs in with an entry of the JAAS configuration, prints the Subject and logs out.
 * <p>
 * Usage: <code>LoginExample &lt;entry&gt; [prompt]</code>; with <code>prompt</code> a
 * <code>TextCallbackHandler</code> asks for a user name and password.
 */
public class LoginExample {

    public static void main(String[] args) {
        try {
            // Any second argument other than "prompt" is ignored, and this constructor is given no
            // handler of its own; args[0] must be present, or the array access throws before any
            // login.
            LoginContext context = args.length > 1 && args[1].equals("prompt")
                    ? new LoginContext(args[0], new TextCallbackHandler())
                    : new LoginContext(args[0]);
            context.login();
            System.out.println(context.getSubject());
            context.logout();
            System.out.println("Logged out.");
        } catch (LoginException e) {
            System.out.println(e.getMessage());
            // Exit status 1 marks a failed login; only the message is printed.
            System.exit(1);
        }
    }
}
