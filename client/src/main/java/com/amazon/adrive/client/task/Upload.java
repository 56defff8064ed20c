/*
 * Declares no members, so implementing it only marks a type.
 */
package com.amazon.adrive.client.task;

public interface Upload {

}
