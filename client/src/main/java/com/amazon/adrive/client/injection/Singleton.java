/*
 * Keys under which shared objects are registered in, and fetched from, SingletonContainer.
 */
package com.amazon.adrive.client.injection;

/*
 * Enums for all singletons
 */
public enum Singleton {
	AUTHORIZATIONMANAGER,
	FILETRANSFERMANAGER,
	JEERRORFRAME,
	JABOUTFRAME,
	JTOURFRAME,
	DRAGANDDROPFRAME,
	JETTYSERVER,
	SERVICEDISPATCHER,
	WORKERFACTORY,
	CONTROLWORKER,
	FILETRANSFERWORKER,
	QUERYWORKER,
	POSTMANWORKER,
	TRANSACTIONRECORDERFACTORY,
	URLLAUNCHER,
}
