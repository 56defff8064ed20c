package com.amazon.clouddrive.device.net;

/**
 * Stand-in for the device SDK: the failure of a call that could not reach the service.
 */
public abstract class AbstractHttpClient {

    public static class HttpClientException extends Exception {
        private static final long serialVersionUID = 1L;

        public HttpClientException(Throwable cause) {
            super(cause);
        }
    }
}
