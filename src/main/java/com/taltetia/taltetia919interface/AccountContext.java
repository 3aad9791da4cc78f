/*
 * Holds an account and user identifier plus a growable list of location uuid and name pairs,
 * counted by lastlocation. LocationLoggingPoints appends, the getters read by index or search by
 * name, and resetLocationNumber empties the list by count alone.
 */
package com.taltetia.taltetia919interface;

import java.io.Serializable;
import java.util.Arrays;

public class AccountContext implements Serializable {
    private static final long serialVersionUID = 0L;

    public static AccountContext AccountContextInstance;

    private String accountUUID;
    private String userUUID;
    private int lastlocation = 0;
    /**
     * Row 0 holds uuids and row 1 the matching names; one column index ties a pair together.
     */
    private String[][] location = new String[2][50];

    static {
        AccountContextInstance = new AccountContext();
    }

    public AccountContext() {
        this.accountUUID = "";
        this.userUUID = "";
    }

    public AccountContext(String accountUUID, String userUUID) {
        this.accountUUID = accountUUID;
        this.userUUID = userUUID;
    }

    public void LocationLoggingPoints(String uuid, String Name) {
        // Doubles both rows once full, so the 51st entry turns 50 slots into 100.
        if (lastlocation == location[0].length) {
            location[0] = Arrays.copyOf(location[0], lastlocation * 2);
            location[1] = Arrays.copyOf(location[1], lastlocation * 2);
        }
        this.location[0][lastlocation] = uuid;
        this.location[1][lastlocation] = Name;
        lastlocation++;
    }

    public int getLocationNumber() {
        return lastlocation;
    }

    public void resetLocationNumber() { lastlocation = 0; }

    /**
     * Returns lastlocation when no name matches, e.g. 3 with three entries stored.
     */
    public int getLocationOfName(String LocName) {
        int i;
        for (i = 0; i < lastlocation; i++) {
            if(location[1][i] == LocName || (LocName != null && LocName.equals(location[1][i]))) {
                return i;
            }
        }
        return i;
    }

    public String getLocationUuid(int i) {
        return location[0][i];
    }

    public String getLocationName(int i) {
        return location[1][i];
    }

    public String getAccountUUID() { return this.accountUUID; }
    
    public String getUserUUID() { return this.userUUID; }
}
