/*
 * Tests the SDK's account commands end to end through the SdkTestBase helpers. run sends a command
 * and await takes its notification, whose error code sits at index 1 and whose map payload sits at
 * index 2. call returns a successful notification's payload, error returns just the error code,
 * and login, newAccount and loggedIn set up accounts. The tests cover the account lifecycle and
 * its failure codes: plan change, cancel and repurchase, login by email, token or mobile id,
 * credentials and logout, the adblock flag, and how the account is stored per API domain.
 */
package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.model.ProductInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Each test starts from an account it makes itself, so no test depends on another's state.
 */
public class AccountTest extends SdkTestBase {

    @Test
    public void accountLifecycle() {
        String email = newAccount("monthly");
        Map<String, Object> account = login(email, PASSWORD);
        // A password login is stored in token form: email reads "$$token$$" while clid keeps the
        // real email.
        assertEquals("$$token$$", account.get("email"));
        assertEquals(false, account.get("free"));
        assertEquals("Premium Monthly", account.get("name"));
        assertEquals("Ann", account.get("first_name"));
        assertEquals(email, account.get("clid"));

        // The type, credential and expiry commands return the same values the login reported.
        Map<String, Object> type = call(OVS_CMD_GET_ACCOUNT_TYPE, OVS_NOTIFY_GET_ACCOUNT_TYPE);
        assertEquals("Premium Monthly", type.get("account_type"));
        Map<String, Object> credential = call(OVS_CMD_GET_ACCOUNT_CREDENTIAL, OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL);
        assertEquals(account.get("username"), credential.get("username"));
        assertEquals(account.get("password"), credential.get("password"));
        Map<String, Object> exp = call(OVS_CMD_GET_ACCOUNT_EXP_DATE, OVS_NOTIFY_GET_ACCOUNT_EXP_DATE);
        assertEquals(account.get("nextduedate"), exp.get("exp_date"));

        // The third plan in the product list is expected to be "yearly".
        List<ProductInfo> plans = call(OVS_CMD_GET_PRODUCTS, OVS_NOTIFY_GET_PRODUCTS);
        assertEquals("yearly", plans.get(2).pid);

        // A plan change shows up on the next login as the new plan name.
        call(OVS_CMD_CHANGE_PLAN, OVS_NOTIFY_CHANGE_PLAN, "type", "yearly");
        assertEquals("Premium Yearly", login(email, PASSWORD).get("name"));
        // An unknown product fails with OVS_ERR_WEB_API, and the server's message is in the
        // payload.
        run(OVS_CMD_CHANGE_PLAN, "type", "nope");
        Object[] failed = await(OVS_NOTIFY_CHANGE_PLAN);
        assertEquals(OVS_ERR_WEB_API, failed[1]);
        assertEquals("Unknown product nope", ((Map<?, ?>) failed[2]).get("message"));

        // After cancelling, login answers OVS_ERR_NO_ACTIVE_PLAN instead of failing outright.
        call(OVS_CMD_CANCEL_PLAN, OVS_NOTIFY_CANCEL_PLAN, "type", "");
        assertEquals(OVS_ERR_NO_ACTIVE_PLAN, error(OVS_CMD_LOGIN, OVS_NOTIFY_LOGIN, "username", email, "password", PASSWORD));
        // without a plan the account is still kept, so a new product can be bought with its token
        call(OVS_CMD_NEW_PRODUCT, OVS_NOTIFY_NEW_PRODUCT, "type", "monthly");
        assertEquals("Premium Monthly", login(email, PASSWORD).get("name"));

        // Closing the client removes the account, so login then fails with OVS_ERR_LOGIN_FAILED.
        call(OVS_CMD_CLOSE_CLIENT, OVS_NOTIFY_CLOSE_CLIENT);
        assertEquals(OVS_ERR_LOGIN_FAILED, error(OVS_CMD_LOGIN, OVS_NOTIFY_LOGIN, "username", email, "password", PASSWORD));
    }

    @Test
    public void addClientFailuresCarryTheServerMessage() {
        String email = newAccount("monthly");
        // Adding an already registered email fails with OVS_ERR_FAILED_ADD_CLIENT, and the server
        // text is under "err".
        run(OVS_CMD_ADD_CLIENT, "email", email, "password", "x", "type", "monthly", "countrycode", "US");
        Object[] n = await(OVS_NOTIFY_ADD_CLIENT);
        assertEquals(OVS_ERR_FAILED_ADD_CLIENT, n[1]);
        assertEquals("Email already registered", ((Map<?, ?>) n[2]).get("err"));

        // A wrong API key and an empty one give different server messages, each passed through
        // under "err".
        call(OVS_CMD_SET_API_KEY, OVS_NOTIFY_SET_API_KEY, "api_key", "wrong");
        run(OVS_CMD_ADD_CLIENT, "email", "other@example.com", "password", "x", "type", "monthly", "countrycode", "US");
        assertEquals("Invalid API key", ((Map<?, ?>) await(OVS_NOTIFY_ADD_CLIENT)[2]).get("err"));
        call(OVS_CMD_SET_API_KEY, OVS_NOTIFY_SET_API_KEY, "api_key", "");
        run(OVS_CMD_ADD_CLIENT, "email", "other@example.com", "password", "x", "type", "monthly", "countrycode", "US");
        assertEquals("No API key provided", ((Map<?, ?>) await(OVS_NOTIFY_ADD_CLIENT)[2]).get("err"));
    }

    @Test
    public void loginFailures() {
        String email = newAccount("monthly");
        // Login fails the same way for a wrong password, a bad long token and a bad short token.
        assertEquals(OVS_ERR_LOGIN_FAILED, error(OVS_CMD_LOGIN, OVS_NOTIFY_LOGIN, "username", email, "password", "wrong"));
        assertEquals(OVS_ERR_LOGIN_FAILED, error(OVS_CMD_LOGIN, OVS_NOTIFY_LOGIN, "username", "$$token$$", "password", "bad"));
        assertEquals(OVS_ERR_LOGIN_FAILED, error(OVS_CMD_LOGIN, OVS_NOTIFY_LOGIN, "username", "$$short_token$$", "password", "bad"));
        // After these failed logins a command that needs a session also answers
        // OVS_ERR_LOGIN_FAILED.
        assertEquals(OVS_ERR_LOGIN_FAILED, error(OVS_CMD_GET_ACCOUNT_TYPE, OVS_NOTIFY_GET_ACCOUNT_TYPE));
        // Leaving out the password answers OVS_ERR_MISSING_PARAMS, not a login failure.
        assertEquals(OVS_ERR_MISSING_PARAMS, error(OVS_CMD_LOGIN, OVS_NOTIFY_LOGIN, "username", email));

        // an account with no plan is kept but answers NO_ACTIVE_PLAN, and counts as free
        String noPlan = newAccount("none");
        assertEquals(OVS_ERR_NO_ACTIVE_PLAN, error(OVS_CMD_LOGIN, OVS_NOTIFY_LOGIN, "username", noPlan, "password", PASSWORD));
        // Even with OVS_ERR_NO_ACTIVE_PLAN the session counts as logged in.
        assertTrue(SDKCore.instance.isLoggedIn());
        assertTrue(SDKCore.instance.getAccountDetails().isFree());
    }

    @Test
    public void tokenLogins() throws Exception {
        String email = newAccount("yearly");
        Map<String, Object> first = login(email, PASSWORD);
        // The long token returned by a password login is used below as the password of a token
        // login.
        String longToken = (String) first.get("long_token");

        Map<String, Object> byToken = login("$$token$$", longToken);
        assertEquals("Premium Yearly", byToken.get("name"));
        assertEquals(longToken, byToken.get("long_token"));

        HashMap<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", PASSWORD);
        // A short token is fetched straight from the REST API, then used for a "$$short_token$$"
        // login.
        String shortToken = ApiClient.getApiInteface().refreshToken(form, "").execute().body().shortToken;
        Map<String, Object> byShort = login("$$short_token$$", shortToken);
        // a short-token login is kept in long-token form, so the session can log in again
        assertEquals("$$token$$", byShort.get("email"));
        String kept = (String) byShort.get("account_password");
        // The stored password and the long token are the same value, and that value logs in as a
        // "$$token$$" login below.
        assertEquals(kept, byShort.get("long_token"));
        assertEquals("Premium Yearly", login("$$token$$", kept).get("name"));
    }

    @Test
    public void mobileLogin() {
        String id = "$RCAnonymousID:0123abcd";
        // A mobile id logs in with an empty password; before any purchase it answers
        // OVS_ERR_NO_ACTIVE_PLAN.
        assertEquals(OVS_ERR_NO_ACTIVE_PLAN, error(OVS_CMD_LOGIN, OVS_NOTIFY_LOGIN, "username", id, "password", ""));
        call(OVS_CMD_NEW_PRODUCT, OVS_NOTIFY_NEW_PRODUCT, "type", "monthly");
        Map<String, Object> account = login(id, "");
        // Unlike an email login, email and clid both keep the mobile id itself.
        assertEquals(id, account.get("email"));
        assertEquals(id, account.get("clid"));
        assertEquals(false, account.get("free"));
    }

    @Test
    public void freePlanLogsInAsFree() {
        // An account on the "free" plan logs in with free set to true.
        assertEquals(true, login(newAccount("free"), PASSWORD).get("free"));
    }

    @Test
    public void logoutAndCredentials() {
        Map<String, Object> account = loggedIn();
        // Credentials set here replace the ones the login reported.
        call(OVS_CMD_SET_VPN_CREDENTIALS, OVS_NOTIFY_SET_VPN_CREDENTIALS, "user", "u2", "password", "p2");
        Map<String, Object> credential = call(OVS_CMD_GET_ACCOUNT_CREDENTIAL, OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL);
        assertEquals("u2", credential.get("username"));
        assertEquals("p2", credential.get("password"));
        assertEquals(account.get("name"), SDKCore.instance.getAccountType());

        call(OVS_CMD_LOGOUT, OVS_NOTIFY_LOGOUT);
        // After logout the credential commands answer OVS_ERR_LOGIN_FAILED, while the adblock
        // command answers OVS_ERR_WEB_API.
        assertEquals(OVS_ERR_LOGIN_FAILED, error(OVS_CMD_GET_ACCOUNT_CREDENTIAL, OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL));
        assertEquals(OVS_ERR_LOGIN_FAILED, error(OVS_CMD_SET_VPN_CREDENTIALS, OVS_NOTIFY_SET_VPN_CREDENTIALS, "user", "u", "password", "p"));
        assertEquals(OVS_ERR_WEB_API, error(OVS_CMD_GET_ADBLOCK, OVS_NOTIFY_GET_ADBLOCK));
    }

    @Test
    public void resetPasswordIsNotSupported() {
        run(OVS_CMD_RESET_PASSWORD, "email", "a@example.com");
        Object[] n = await(OVS_NOTIFY_RESET_PASSWORD);
        assertEquals(OVS_ERR_WEB_API, n[1]);
        assertEquals("Not supported", ((Map<?, ?>) n[2]).get("err"));
    }

    @Test
    public void adblockFlag() {
        loggedIn();
        // The flag starts at "0". Only "0" or "1" is accepted, and other text fails with the
        // server message.
        assertEquals("0", ((Map<?, ?>) call(OVS_CMD_GET_ADBLOCK, OVS_NOTIFY_GET_ADBLOCK)).get("adblock"));
        call(OVS_CMD_SET_ADBLOCK, OVS_NOTIFY_SET_ADBLOCK, "adblock", "1");
        assertEquals("1", ((Map<?, ?>) call(OVS_CMD_GET_ADBLOCK, OVS_NOTIFY_GET_ADBLOCK)).get("adblock"));
        run(OVS_CMD_SET_ADBLOCK, "adblock", "yes");
        assertEquals("set must be 0 or 1", ((Map<?, ?>) await(OVS_NOTIFY_SET_ADBLOCK)[2]).get("message"));
    }

    @Test
    public void accountIsStoredEncodedPerDomain() {
        Map<String, Object> account = loggedIn();
        String suffix = api.domain();
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(app);
        // The account is stored under ACCOUNT_DETAILS plus "_" plus the domain, and the long token
        // does not appear in the stored text.
        String cipher = prefs.getString(Constants.ACCOUNT_DETAILS + "_" + suffix, null);
        assertNotNull(cipher);
        assertFalse(cipher.contains((String) account.get("long_token")));
        AccountDetails stored = Preferences.getAccountDetails(app, suffix);
        assertEquals(account.get("long_token"), stored.getLongToken());
        assertEquals(account.get("password"), stored.getPassword());

        // another domain has its own (empty) slot; coming back loads the stored account again
        call(OVS_CMD_SET_API_DOMAIN, OVS_NOTIFY_SET_API_DOMAIN, "api_domain", "api.example.com");
        // The base URL is built from the domain with an https scheme and a trailing slash.
        assertEquals("https://api.example.com/", ApiClient.BASE_URL);
        // The new domain has no stored account, so account commands fail until the old domain is
        // set back.
        assertEquals(OVS_ERR_LOGIN_FAILED, error(OVS_CMD_GET_ACCOUNT_TYPE, OVS_NOTIFY_GET_ACCOUNT_TYPE));
        call(OVS_CMD_SET_API_DOMAIN, OVS_NOTIFY_SET_API_DOMAIN, "api_domain", suffix);
        assertEquals(account.get("name"), ((Map<?, ?>) call(OVS_CMD_GET_ACCOUNT_TYPE, OVS_NOTIFY_GET_ACCOUNT_TYPE)).get("account_type"));

        // a key that does not match the cipher reads as no account
        prefs.edit().putString(Constants.ACCOUNT_DETAILS + "_" + suffix + "_KEY", SimpleCoder.generate()).commit();
        assertNull(Preferences.getAccountDetails(app, suffix));
    }
}
