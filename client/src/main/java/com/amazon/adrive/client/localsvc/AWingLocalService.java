/*
 * Starts the local client. It sets up logging and the system look and feel, loads the stage
 * setting and registers the shared services in the singleton container. It then runs login and
 * first-run setup on a background thread while the main thread starts the Jetty server.
 * Registration comes first because both the thread and the server start fetch their objects from
 * the container.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.LoginForm;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.JAboutFrame;
import com.amazon.adrive.client.gui.JDragDropFrame;
import com.amazon.adrive.client.gui.JErrorsFrame;
import com.amazon.adrive.client.gui.JTourFrame;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.injection.Singleton;
import com.amazon.adrive.client.injection.SingletonContainer;
import com.amazon.adrive.client.localfolder.LocalFolderManagerImpl;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.persistence.TransactionRecorderFactory;
import com.amazon.adrive.client.worker.ControlWorker;
import com.amazon.adrive.client.worker.FileTransferWorker;
import com.amazon.adrive.client.worker.PostmanWorker;
import com.amazon.adrive.client.worker.QueryWorker;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.config.PropertyConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AWingLocalService
{
    public static void main(String[] args)
    {
        // Called before the logger on the next line is created.
        OS.configurePlatformLogger();

        final Logger logger = LoggerFactory.getLogger(AWingLocalService.class);

        // A look-and-feel failure is only logged and startup carries on; an unsupported look and
        // feel counts as a warning, the other failures as errors.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
        } catch (InstantiationException e) {
            logger.error("InstantiationException", e);
        } catch (IllegalAccessException e) {
            logger.error("IllegalAccessException", e);
        } catch (UnsupportedLookAndFeelException e) {
            logger.warn("UnsupportedLookAndFeelException", e);
        }

        PropertyConfiguration.initialize();
        final Configuration config  = Configuration.getInstance();

        Properties props = new Properties();
        // All shared objects are registered here, before anything below fetches them from the
        // container.
        final SingletonContainer singletonContainer = initializeSingletons();

        // Default stage; the property file may override it
        config.setMode("prod");
        // A missing resource gives null rather than an exception, so both paths log the same
        // warning and keep the "prod" default. The stream is closed after loading.
        try (InputStream propStream = AWingLocalService.class.getResourceAsStream(AmznCDConstants.AWING_PROPERTIES)) {
            if (propStream != null) {
                props.load(propStream);
            } else {
                logger.warn("Property file is missing");
            }
        } catch (IOException e) {
            logger.warn("Property file is missing", e);
        }

        // The property file can override the "prod" default. For example, productStage=beta sets
        // the mode to "beta", while a missing key or a missing file leaves "prod".
        String prodStage = props.getProperty("productStage");
        if(prodStage != null) {
            config.setMode(prodStage);
        }
        logger.info("System is set to stage: {}", config.getMode());

        final AuthorizationManager authorizationManager = (AuthorizationManager)singletonContainer.get(Singleton.AUTHORIZATIONMANAGER);

        // Login runs on its own thread, so starting the server below does not wait for it.
        new Thread()
        {
            @Override
            public void run()
            {
            	try {
            		authorizationManager.logIn();

            		// Only shows the tour for the first time running
                    singletonContainer.register(Singleton.JTOURFRAME, JTourFrame.getInstance());

                    // The flag defaults to true when it is absent, so a user with no stored
                    // preference gets the first-run steps.
                    Preferences prefs = Preferences.userNodeForPackage(AWingLocalService.class);
            		if(prefs.getBoolean(AmznCDConstants.FIRST_TIME, true)) {

						((JTourFrame)singletonContainer.get(Singleton.JTOURFRAME)).start();

						// mkdir creates only the last directory of the path, so its parent must
						// already exist.
						File defaultDownloadDir = new File(LocalFolderManagerImpl.getInstance().getDefaultSaveToFolder());
						if(!defaultDownloadDir.exists()) {
							try {
								defaultDownloadDir.mkdir();
							} catch(SecurityException e) {
								logger.error("Cannot create default downloads directory.", e);
							}
						}

						// The flag is cleared only inside the first-run branch, so later runs skip
						// the tour; flush writes it to the backing store now.
						prefs.putBoolean(AmznCDConstants.FIRST_TIME, false);
						try {
							prefs.flush();
						} catch (BackingStoreException e) {
							logger.error("Cannot save the first_time_run flag", e);
						}
					}

            	} catch (LoginForm.LoginCancelledException e) {
            		logger.warn("User cancelled login", e);
            	}

                // This runs whether login succeeded or was cancelled; the window was registered in
                // initializeSingletons, and the assert is checked only when assertions are
                // enabled.
                JDragDropFrame dragDrop = (JDragDropFrame)singletonContainer.get(Singleton.DRAGANDDROPFRAME);
                assert dragDrop != null: "DragDrop window should not be null";
                dragDrop.display(true);
            }
        }.start();

        try
        {
        	// Any exception from fetching or starting the server ends the process with exit status
        	// 1.
        	JettyServer jettyServer = (JettyServer)singletonContainer.get(Singleton.JETTYSERVER);
            assert jettyServer != null: "Jetty Server should not be null";
        	jettyServer.start();
        }
        catch (Exception e)
        {
        	logger.error("Exception is found when server starts", e);
            System.exit(1);
        }
    }

    /**
     * Registers the shared services and workers in dependency order and wires them together. The
     * file transfer manager is registered and then fetched back, so the workers, the listener list
     * and the setters all use that one registered instance.
     */
    private static SingletonContainer initializeSingletons()
    {
        SingletonContainer singletonContainer = SingletonContainer.getInstance();
        singletonContainer.register(Singleton.URLLAUNCHER, new UrlLauncher());

        JettyServer jettyServer = JettyServer.getInstance();
        singletonContainer.register(Singleton.JETTYSERVER, jettyServer);

        AuthorizationManager authorizationManager = AuthorizationManager.getInstance();
        singletonContainer.register(Singleton.AUTHORIZATIONMANAGER, authorizationManager);

        singletonContainer.register(Singleton.FILETRANSFERMANAGER, FileTransferManagerImpl.getInstance());

        singletonContainer.register(Singleton.TRANSACTIONRECORDERFACTORY, TransactionRecorderFactory.getInstance());

        FileTransferManager fileTransferManager = (FileTransferManager)singletonContainer.get(Singleton.FILETRANSFERMANAGER);

        FileTransferWorker fileTransferWorker = new FileTransferWorker(fileTransferManager);
        singletonContainer.register(Singleton.FILETRANSFERWORKER, fileTransferWorker);

        singletonContainer.register(Singleton.QUERYWORKER, QueryWorker.getInstance());

        singletonContainer.register(Singleton.CONTROLWORKER, new ControlWorker(fileTransferManager));

        singletonContainer.register(Singleton.POSTMANWORKER, PostmanWorker.getInstance());

        // Both the server's service dispatcher and the file transfer manager receive login and
        // logout events from the authorization manager.
        authorizationManager.addAuthorizationEventListener(jettyServer.getServiceDispatcher());
        authorizationManager.addAuthorizationEventListener(fileTransferManager);

        // The postman is the PostmanWorker registered above, so that registration has to come
        // before this line.
        fileTransferManager.setPostman((Postman)singletonContainer.get(Singleton.POSTMANWORKER));
        fileTransferManager.setTransactionRecorderFactory(TransactionRecorderFactory.getInstance());

        singletonContainer.register(Singleton.JABOUTFRAME, JAboutFrame.getInstance());
        singletonContainer.register(Singleton.JEERRORFRAME, JErrorsFrame.getInstance());
        // Unlike the frames above, the drag-and-drop window is a new instance rather than a
        // getInstance result.
        singletonContainer.register(Singleton.DRAGANDDROPFRAME, new JDragDropFrame());


        return singletonContainer;
    }
}
