package com.amazon.clouddrive.device.account.auth;

/**
 * Stand-in for the device SDK: the sign-in service's token and failure.
 */
public abstract class AuthClient {

    /** The device token names the account; the key belongs to this device. */
    public static class AuthTokenObject {
        public final String mDeviceToken;
        public final String mPrivateKey;

        public AuthTokenObject(String deviceToken, String privateKey) {
            mDeviceToken = deviceToken;
            mPrivateKey = privateKey;
        }
    }

    public static class AuthenticationFailedException extends Exception {
        private static final long serialVersionUID = 1L;

        public AuthenticationFailedException(String message) {
            super(message);
        }
    }
}
