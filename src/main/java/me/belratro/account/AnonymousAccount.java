/*
 * Keeps the login and password as given. The login doubles as the shown user name, and the
 * password is returned as the token.
 */
package me.belratro.account;

/**
 * An account known only by its login and password.
 */
public class AnonymousAccount implements Account {
    private final String login;
    private final String password;

    public AnonymousAccount(String login, String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public String getUserName() {
        return login;
    }

    @Override
    public String getToken() {
        return password;
    }
}
