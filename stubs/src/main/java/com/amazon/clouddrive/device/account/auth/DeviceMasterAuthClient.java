package com.amazon.clouddrive.device.account.auth;

import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.net.AbstractHttpClient;

import java.util.UUID;

/**
 * Plain stand-in for the sign-in service: it knows the one account of the stand-in settings.
 */
public class DeviceMasterAuthClient extends AuthClient {
    private static final DeviceMasterAuthClient instance = new DeviceMasterAuthClient();

    public static DeviceMasterAuthClient getInstance() {
        return instance;
    }

    /**
     * Unlike the sign-in service, this only compares the credentials with the StandIn.account
     * settings, the e-mail ignoring case, and returns a random key.
     */
    public AuthTokenObject linkDevice(Credentials credentials)
            throws AuthenticationFailedException, AbstractHttpClient.HttpClientException, InterruptedException {
        AccountCredentials account = (AccountCredentials) credentials;
        Configuration config = Configuration.getInstance();
        if (!account.getEmail().equalsIgnoreCase(config.getString("StandIn.account.email"))
                || !account.getPassword().equals(config.getString("StandIn.account.password"))) {
            throw new AuthenticationFailedException("Wrong e-mail or password");
        }
        return new AuthTokenObject(account.getEmail().toLowerCase(), UUID.randomUUID().toString());
    }
}
