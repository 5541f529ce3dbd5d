package com.telrelia.ranger;

import com.telrelia.drivers.SessionFactory;

import org.apache.log4j.Logger;

/**
 * Command context passed to invoke method in command handler
 */
public interface CommandContext {
    /**
     * Send string to client
     * @param str - string to send
     * @throws CommandException if failure communicating with client
     */
    public void sendString(String str) throws CommandException;
    /**
     * Format object as string for client
     * @param o - object to format
     */
    public String makeString(Object o);
    /**
     * Send error to client
     * @param err - error string of standard error format (RERROR;....)
     */
    public void reportError(String err);
    /**
     * Get base connections factory
     * @return base connections factory
     */
    public SessionFactory getSessionFactory();
    /**
     * Check if user is admin user for this session
     * @return true if admin user, false if not
     */
    public boolean isAdmin();
    /**
     * Check if user has config view access for this session
     * @return true if config view access, false if not
     */
    public boolean isConfigView();
    /**
     * Get logger for command context
     */
    public Logger getLogger();
    /**
     * Get user for current session
     */
    public RangerServer.User getUser();
    /**
     * Request termination of the current session
     */
    public void requestSessionTermination();
    /**
     * Enable/disable broadcasts for this session
     */
    public void enableBroadcasts(boolean enable_broadcast);
    /**
     * Set outgoing stream content type
     */
    public void setContentType(String ctxt_type);
    /**
     * Check if we're using web syntax
     * @return true if using web syntax, false if not
     */
    public boolean useWebSyntax();
    /**
     * Get output syntax we're using
     */
    public enum OutputSyntax { TEXT, XML, JSON; };
    /**
     * Selects how appendStartObject, appendAttrib and appendEndObject shape their output; TEXT,
     * XML and JSON are the only choices, so a new syntax means adding a value here.
     */
    public OutputSyntax getFormatExt();
    /**
     * Start outgoing object (XML <> / JSON '{')
     * @param sb - string builder for output 
     * @param type - object type ('object' if null)
     * @param id - object id
     * @param first - true if first object of its list, or not in a list (no ',' needed in JSON)
     * @return string builder
     */
    public StringBuilder appendStartObject(StringBuilder sb, String type, String id, boolean first);
    /**
     * Append attribute to outgoing object (XML <> / JSON '{')
     * @param sb - string builder for output 
     * @param name - attribute name
     * @param val - value to add
     * @param first - true if first attribute (no ',' needed in JSON), false if not
     * @return string builder
     */
    public StringBuilder appendAttrib(StringBuilder sb, String name, Object val, boolean first);
    /**
     * End outgoing object (XML <> / JSON '{')
     * @param sb - string builder for output 
     * @param type - object type ('object' if null)
     * @param id - object id
     * @return string builder
     */
    public StringBuilder appendEndObject(StringBuilder sb, String type, String id);
    /**
     * Command execution was initiated, but is not yet complete
     */
    public void commandStillInProgress();
    /**
     * Normal completion of command processing
     * @param proc_err - exception (if any) that was caught during processing
     */
    public void commandCompleted(CommandException proc_err);
}
