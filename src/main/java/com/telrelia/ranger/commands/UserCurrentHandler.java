package com.telrelia.ranger.commands;

import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCurrentHandler implements CommandHandler {

    /**
     * whoami command - view information for current 'logged in' user
     */

    /* Command ID values */
    public static final String USERCURRENT_CMD = "whoami";
    
    public static final String[] CMD_IDS = new String[] { USERCURRENT_CMD };
    
    /* Command help message */
    private static final String[] USERCURRENT_CMD_HELP = { 
	"Show info on current user."
    };
    private static final String[] USERCURRENT_CMD_SYNTAX_HELP = { 
	USERCURRENT_CMD};
    private static final String[] CMD_WEB_SYNTAX_HELP = { 
	""
    };

    public UserCurrentHandler() {
    }
    
    /**
     * Report the current user
     */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms)
        throws CommandException {
	// The context may have no associated user.
	RangerServer.User user = ctx.getUser();
	StringBuilder sb = new StringBuilder();
	
	/* Create response document */
	ctx.appendStartObject(sb, "user-list", null, true);
    // With no current user, the reply is an empty user-list rather than an error.
    if(user != null) {
	    ctx.appendStartObject(sb, "user", user.getID(), true);
    	ctx.appendAttrib(sb, "role", user.getRole(), true);
    	ctx.appendEndObject(sb, "user", user.getID());
    }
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
        // No arguments are used, and any tokens given are ignored.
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
        return USERCURRENT_CMD_HELP.clone();
    }

    /**
     * Get syntax for command line usage
     * 
     * @param cmd
     *            - ID of command
     * @returns syntax help string array for command ID
     */
    public String[] getCommandSyntaxHelp(String cmd) {
        return USERCURRENT_CMD_SYNTAX_HELP.clone();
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
    	return false;
    }
}
