package com.obnonor.server.session.events;

import com.obnonor.server.session.InitialSessionConfig;
import com.obnonor.server.session.ServerSession;

import javax.servlet.http.HttpServletRequest;

public interface ServerSessionListener2 extends ServerSessionListener {
    
    /**
     * Called when a ServerSession is created.
     *
     * @param session the newly created session
     * @param config the current session config
     * @param req the current request
     */
    public void onSessionCreation(ServerSession session, InitialSessionConfig config, HttpServletRequest req);
}
