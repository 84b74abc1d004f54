package com.netease.stat;

/**
 * Account identity attached to uploaded statistics records.
 */
public class UserAccount {

    String account;
    String userId;
    int accountType;

    /**
     * @param account     the account name
     * @param userId      the userId
     * @param accountType the account type
     */
    public UserAccount(String account, String userId, int accountType) {
        this.account = account;
        this.userId = userId;
        this.accountType = accountType;
    }

    /**
     * Get account
     *
     * @return account
     */
    public String getAccount() {
        return account;
    }

    /**
     * Get userId
     *
     * @return userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Get accountType
     *
     * @return accountType
     */
    public int getAccountType() {
        return accountType;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Equality compares only the concatenated account and userId strings. accountType is
        // ignored, and a null field joins as "null".
        if (o != null && o instanceof UserAccount) {
            UserAccount acc = (UserAccount) o;
            return (account + userId).equals(acc.account + acc.userId);
        }
        return super.equals(o);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Built from the same string as equals, so equal accounts hash alike. Change both
        // together.
        return (account + userId).hashCode();
    }

}
