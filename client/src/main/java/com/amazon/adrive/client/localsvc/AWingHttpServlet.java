/*
 * Holds, for each servlet instance, a token container that gets the operating-system user name
 * when the servlet is built and the root object id while a user is logged in. As an authorization
 * listener, it adds the browser token after login and drops it after logout; the two before-hooks
 * do nothing.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationEvent;
import com.amazon.adrive.client.auth.AuthorizationEventListener;
import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.gui.platforms.OS;

import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base servlet for the local services. It keeps a token container holding the
 * native user name and, while logged in, the browser token (the root object
 * id).
 */
public abstract class AWingHttpServlet extends HttpServlet implements AuthorizationEventListener
{
    private static final Logger logger = LoggerFactory.getLogger(AWingHttpServlet.class);

    /**
     * Subclasses read the tokens from here; the browser entry is present only between a login and
     * the next logout.
     */
    protected final TokenContainer tokenContainer = new TokenContainerImpl();


    public AWingHttpServlet()
    {
        this.tokenContainer.addToken(TokenContainer.NATIVE, OS.getCurrentUserName());
    }

    @Override
    public void beforeLogin(AuthorizationEvent loginEvent)
    {
    }

    @Override
    public void afterLogin(AuthorizationEvent loginEvent)
    {
        String rootObjectId = AuthorizationManager.getInstance().getRootObjectId();
        // The root object id may still be null right after login, so it is asked for up to four
        // times in all (once plus three retries), with no pause between calls; if it is still
        // null, no browser token is added.
        int tries = 3;
        while (null == rootObjectId && tries > 0)
        {
            rootObjectId = AuthorizationManager.getInstance().getRootObjectId();
            tries--;
        }
        if (null != rootObjectId)
        {
            this.tokenContainer.addToken(TokenContainer.BROWSER, rootObjectId);
            logger.debug("The objectId -{}- has been added into tokenContainer.", rootObjectId);
        }
    }

    @Override
    public void beforeLogout(AuthorizationEvent loginEvent)
    {
    }

    @Override
    public void afterLogout(AuthorizationEvent loginEvent)
    {
        this.tokenContainer.removeToken(TokenContainer.BROWSER);
    }
}
