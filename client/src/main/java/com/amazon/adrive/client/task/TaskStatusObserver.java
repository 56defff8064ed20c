/*
 * Adds no members to java.util.Observer and only gives that type its own name.
 */
package com.amazon.adrive.client.task;

import java.util.Observer;

public interface TaskStatusObserver extends Observer {

}
