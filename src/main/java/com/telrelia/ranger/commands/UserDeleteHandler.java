package com.telrelia.ranger.commands;

import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDeleteHandler implements CommandHandler {

    /**
     * userdelete command - remove user account
     */

    /* Command ID values */
    public static final String USERDELETE_CMD = "userdelete";
    public static final String USERID = "id";
    
    public static final String[] CMD_IDS = new String[] { USERDELETE_CMD };
    
    /* Command help message */
    private static final String[] CMD_HELP = { 
		"Delete user account.  Last 'admin' role account cannot be deleted until all other accounts are deleted."
    };
    private static final String[] CMD_SYNTAX_HELP = { 
	USERDELETE_CMD + " <user-id>"};
    private static final String[] CMD_WEB_SYNTAX_HELP = { 
	USERID + "=<user-id>"
    };

    public UserDeleteHandler() {
    }
    
    /**
     * Delete the given user account
     */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms)
        throws CommandException {
	/* Check parameters */
	String id = parms.get(USERID);
        // Only null is checked here. Whether an empty ID passes is left to testIfValidID.
        if(id == null)
            throw new CommandParameterException("Missing user ID");

        if(!RangerServer.testIfValidID(id)) {
            throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
        }

        Map<String,RangerServer.User> users = RangerServer.getUsers();
        RangerServer.User usr = users.get(id);
        if(usr != null) {
	    /* Check to see if last admin account with other accounts */
	    if(usr.getRole().equals("admin")) {
	        // All accounts are counted, including the one being deleted.
	        int nonadmin = 0, admin = 0;
	        for(RangerServer.User u : users.values()) {
	            if(u.getRole().equals("admin"))
	                admin++;
	            else
	                nonadmin++;
	        }
	        // Deletion is refused only for the sole admin while other accounts remain. For
	        // example, admin=1 and nonadmin=2 is refused, admin=2 is allowed, and admin=1 with
	        // nonadmin=0 is allowed.
	        if((admin == 1) && (nonadmin > 0))
	            throw new CommandException("Cannot delete last admin while non-admin accounts exist.");
	    }
	    RangerServer.deleteUser(usr);
        }
        else {
            // Deleting an unknown ID is an error rather than a silent no-op.
            throw new CommandParameterException("User does not exist");
        }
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
        if(tokenlist.size() < 1)
            throw new CommandParameterException("Missing user ID");
        HashMap<String, String> parms = new HashMap<String, String>();
        parms.put(USERID, tokenlist.get(0));
        // Tokens after the user ID are taken as key=value parameters. A token without '=' maps to
        // an empty value.
        for(int i = 1; i < tokenlist.size(); i++) {
            String s = tokenlist.get(i);
            int idx = s.indexOf("=");
            if(idx < 0)
                parms.put(s, "");
            else
                parms.put(s.substring(0, idx), s.substring(idx + 1));
        }
        return parms;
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
        return CMD_HELP.clone();
    }

    /**
     * Get syntax for command line usage
     * 
     * @param cmd
     *            - ID of command
     * @returns syntax help string array for command ID
     */
    public String[] getCommandSyntaxHelp(String cmd) {
        return CMD_SYNTAX_HELP.clone();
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
    	return true;
    }
    /**
     * Is config read lock needed while command runs
     */
    public boolean isConfigReadRequired() {
    	return true;
    }
}
