/*
 * A user as a media item whose title is the first and last name joined by a space, carrying sex,
 * birthday and deactivation status.
 */
package me.ads.user;

import java.util.Date;

public class UserProfile extends MediaItem {
    private static final long serialVersionUID = 1L;

    /**
     * The account's deactivated state: "deleted", "banned", or empty.
     */
    public final String status;
    private final int sex;
    private final Date birthday;

    public UserProfile(long id, String firstName, String lastName, int sex, Date birthday, String status) {
        super(id, firstName + " " + lastName);
        this.sex = sex;
        this.birthday = birthday;
        this.status = status;
    }

    public Date getBirthday() {
        return birthday;
    }

    /**
     * 0 unknown, 1 female, 2 male.
     */
    public Integer getGender() {
        // Autoboxed from the stored int, so the result is never null.
        return sex;
    }
}
