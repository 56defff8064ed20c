package com.amazon.clouddrive.device.account;

/**
 * Stand-in for the device SDK: an account's e-mail and password with the device's identity.
 */
public class AccountCredentials implements Credentials {
    private final String email;
    private final String password;

    public AccountCredentials(String email, String password, String deviceType, String deviceSerial, String deviceName) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
