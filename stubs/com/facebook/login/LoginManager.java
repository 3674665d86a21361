// Stand-in for the Facebook Login SDK's LoginManager (served as facebook-login, but its sign-in service cannot run
// here): no Facebook session is ever opened, so logging out has nothing to end.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
