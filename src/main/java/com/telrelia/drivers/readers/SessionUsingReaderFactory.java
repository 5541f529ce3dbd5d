package com.telrelia.drivers.readers;

import com.telrelia.drivers.SessionFactory;

/**
 * A reader factory whose readers need a session factory injected before use.
 */
public interface SessionUsingReaderFactory extends ReaderFactory {
    /**
     * Set session factory reference
     */
    public void setSessionFactory(SessionFactory factory);
    /**
     * Get session factory reference
     */
    public SessionFactory getSessionFactory();
}
