/*
 * Common contract for request handlers: process takes the request parameters and returns the
 * response body, and ErrorRequest supplies the fixed messages for bad requests.
 */
package com.amazon.adrive.client.worker;

import java.util.Map;

public interface ServletWorker {
    public enum ErrorRequest {
        UN_SUPPORTED_REQUEST("Un-supported request."),
        UN_FORMATTED_REQUEST("The request is not formatted.");

        private ErrorRequest(String err) {
            errMsg = err;
        }

        final String errMsg;
        @Override
        public String toString() {
            return errMsg;
        }
    };
    String process(final Map<String, String> params);
}
