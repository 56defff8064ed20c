/*
 * Answers every request with a fixed unsupported message, ignoring parameters.
 */
package com.amazon.adrive.client.worker;

import java.util.Map;

public class DefaultWorker implements ServletWorker {

    @Override
    public String process(Map<String, String> paras) {
        return "Unsupported http request";
    }

}
