/*
 * Holds a user's account record and converts it to JSON and back with Gson, and to a string-keyed
 * map. The JSON form uses the Java field names, such as "userName" and "isFree". toMap uses
 * separate keys such as "username", "name" and "nextduedate", so a map built here cannot be fed
 * back through fromJSON. Preferences stores the toJSON output and rebuilds the object with
 * fromJSON.
 */
package com.renlalin.vpnsdk;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable, so the record can also go through Java serialization; fields are package-private
 * and outside code reads them only through the getters.
 */
public class AccountDetails implements Serializable {
    String email;
    String userName;

    String password;
    String accountPassword;
    String accountType;
    String expDate;
    String accountStatus;
    String clientId;

    String longToken;
    boolean isFree;
    boolean isDebug;
    int productId;
    long lastProductChange;

    long expired;

    String firstName;
    String lastName;
    String companyName;

    public String getLongToken() {
        return longToken;
    }

    public long getLastProductChange() {
        return lastProductChange;
    }

    public long getExpired() {
        return expired;
    }

    public String getClientId() {
        return clientId;
    }

    public String getEmail() {
        return email;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getProductId() {
        return productId;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public boolean isFree() {
        return isFree;
    }

    public boolean isDebug() {
        return isDebug;
    }
    public String getCompanyName(){ return companyName; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }

    /**
     * Arguments fill fields in parameter order; product_id, clid, last_product_change and company
     * feed productId, clientId, lastProductChange and companyName.
     */
    public AccountDetails(String email, String accountPassword, String userName, String password, String accountType, String expDate, String accountStatus, boolean isFree, boolean isDebug, long expired, int product_id, String clid, long last_product_change, String longToken, String firstName, String lastName, String company) {
        this.email = email;
        this.accountPassword = accountPassword;
        this.userName = userName;
        this.password = password;
        this.accountType = accountType;
        this.expDate = expDate;
        this.accountStatus = accountStatus;
        this.isFree = isFree;
        this.isDebug = isDebug;
        this.expired = expired;
        this.productId = product_id;
        this.clientId = clid;
        this.lastProductChange = last_product_change;
        this.longToken = longToken;

        this.firstName = firstName;
        this.lastName = lastName;
        this.companyName = company;
    }

    /**
     * Gson writes each non-null field under its Java name and omits null strings from the output.
     */
    public String toJSON() {
        return new Gson().toJson(this);
    }

    /**
     * Gson fills fields by name without calling the constructor, so missing keys leave strings
     * null, booleans false and numbers zero.
     */
    public static AccountDetails fromJSON(String input) {
        return new Gson().fromJson(input, AccountDetails.class);
    }

    /**
     * Builds a fresh HashMap whose keys differ from the field names: accountType is stored as
     * "name", expDate as "nextduedate" and expired as "expired_ts". Null fields stay as null
     * values and primitives are boxed.
     */
    public Map<String, Object> toMap(){
        Map<String,Object> result = new HashMap<>();

        result.put("email", email);
        result.put("username", userName);
        result.put("password", password);

        result.put("name", accountType);
        result.put("nextduedate", expDate);
        result.put("status", accountStatus);

        result.put("free", isFree);
        result.put("debug", isDebug);
        result.put("expired_ts", expired);
        result.put("product_id", productId);
        result.put("account_password", accountPassword);
        result.put("clid", clientId);
        result.put("last_product_change", lastProductChange);
        result.put("long_token", longToken);

        result.put("first_name", firstName);
        result.put("last_name", lastName);
        result.put("company_name", companyName);

        return result;
    }
}
