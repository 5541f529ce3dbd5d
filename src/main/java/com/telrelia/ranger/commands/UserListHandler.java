package com.telrelia.ranger.commands;

import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class UserListHandler implements CommandHandler {

    /**
     * userlist command - view list of user accounts
     */

    /* Command ID values */
    public static final String USERLIST_CMD = "userlist";
    
    public static final String[] CMD_IDS = new String[] { USERLIST_CMD };
    
    /* Command help message */
    private static final String[] USERLIST_CMD_HELP = { 
	"List all users and their settings."
    };
    private static final String[] USERLIST_CMD_SYNTAX_HELP = { 
	USERLIST_CMD};
    private static final String[] CMD_WEB_SYNTAX_HELP = { 
	""
    };

    public UserListHandler() {
    }
    
    /**
     * List all user accounts, sorted by ID
     */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms)
        throws CommandException {
	/* Load user map */
	Map<String,RangerServer.User> users = RangerServer.getUsers();
	// Keys are copied into a TreeSet, so users are listed in natural String order by ID.
	Set<String> keys = new TreeSet<String>(users.keySet());
	StringBuilder sb = new StringBuilder();
	/* Create response document */
	ctx.appendStartObject(sb, "user-list", null, true);
	boolean first = true;
	for(String key : keys) {
	    RangerServer.User usr = users.get(key);
	    // Only the first user entry is written with first=true, so separators fall between
	    // entries.
	    ctx.appendStartObject(sb, "user", key, first);
	    ctx.appendAttrib(sb, "role", usr.getRole(), true);
	    ctx.appendEndObject(sb, "user", key);
	    // Each user is sent as it is built and the buffer is then cleared.
	    ctx.sendString(sb.toString());
	    sb.setLength(0);
	    first = false;
	}
	// The closing tag is still sent when there are no users, giving an empty user-list.
	ctx.appendEndObject(sb, "user-list", null);
	ctx.sendString(sb.toString());
    }
    /**
     * Translate command line into parameter map. Throws exception if invalid
     * parameters. 
     * 
     * @param cmd - command ID
     * @param tokenlist - tokenized command line
     * @returns map of command parameters
     * @throws CommandParameterException if translation cannot be done
     */
    public Map<String, String> translateCommandLine(String cmd,
            List<String> tokenlist) throws CommandParameterException {
        return new HashMap<String, String>();
    }

    /**
     * Get command IDs supported (can be more than one ID if alias).
     * 
     * @returns Command ID(s) for command.
     */
    public String[] getCommandIDs() {
        return CMD_IDS.clone();
    }

    /**
     * Get descriptive help for command
     * 
     * @param cmd
     *            - ID of command
     * @returns descriptive help string array for command ID
     */
    public String[] getCommandHelp(String cmd) {
        return USERLIST_CMD_HELP.clone();
    }

    /**
     * Get syntax for command line usage
     * 
     * @param cmd
     *            - ID of command
     * @returns syntax help string array for command ID
     */
    public String[] getCommandSyntaxHelp(String cmd) {
        return USERLIST_CMD_SYNTAX_HELP.clone();
    }

    /**
     * Get syntax for web interface usage
     * 
     * @param cmd
     *            - ID of command
     * @returns web syntax help string array for command ID
     */
    public String[] getCommandWebSyntaxHelp(String cmd) {
        return CMD_WEB_SYNTAX_HELP.clone();
    }
    /**
     * Is admin role access required?
     */
    public boolean isAdminRequired() {
    	return false;
    }
    /**
     * Is config read lock needed while command runs
     */
    public boolean isConfigReadRequired() {
    	return true;
    }
}
