package me.belratro.account;

/**
 * An account of the site: the login it signs in with, the name it shows, and the secret that
 * signs it in.
 */
public interface Account {
    String getLogin();

    String getUserName();

    String getToken();
}
