package me.belratro.account;

/**
 * An account as it signs in to the app with the given id.
 */
public class CooldownAccount implements Account {
    private final Account account;
    /**
     * The app the account signs in to.
     */
    final String appId;

    public CooldownAccount(Account account, String appId) {
        this.account = account;
        this.appId = appId;
    }

    @Override
    public String getLogin() {
        return account.getLogin();
    }

    @Override
    public String getUserName() {
        return account.getUserName();
    }

    @Override
    public String getToken() {
        return account.getToken();
    }
}
