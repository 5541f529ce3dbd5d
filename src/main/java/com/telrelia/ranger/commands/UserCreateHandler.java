package com.telrelia.ranger.commands;

import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCreateHandler implements CommandHandler {

    /**
     * usercreate command - create user account
     */

    /* Command ID values */
    public static final String USERCREATE_CMD = "usercreate";
    public static final String USERID = "id";
    public static final String PASSWORD = "password";
    public static final String ROLE = "role";
    
    public static final String[] CMD_IDS = new String[] { USERCREATE_CMD };
    
    /* Command help message */
    private static final String[] CMD_HELP = { 
	"Create new user account."
    };
    private static final String[] CMD_SYNTAX_HELP = { 
	USERCREATE_CMD + " <user-id> <password> <role>"};
    private static final String[] CMD_WEB_SYNTAX_HELP = { 
	USERID + "=<user-id>&" + PASSWORD + "=<password>&" + ROLE + "=<role>"
    };

    public UserCreateHandler() {
    }
    
    /**
     * Create and save the new user account
     */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms)
        throws CommandException {
	/* Check parameters */
	String id = parms.get(USERID);
	// An empty ID is rejected as well as a missing one. The password below is only checked for
	// null, so an empty password is accepted.
	if((id == null) || (id.length() == 0))
	    throw new CommandParameterException("Missing user ID");
	
	if(!RangerServer.testIfValidID(id)) {
	    throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
	}
	
	String password = parms.get(PASSWORD);
	if(password == null)
	    throw new CommandParameterException("Missing password");
	
	String role = parms.get(ROLE);
	if(role == null)
	    throw new CommandParameterException("Missing role");
	
	if(!RangerServer.testIfValidID(role)) {
	    throw new CommandParameterException("Role must be alphanumeric");
	}
	
	Map<String,RangerServer.User> users = RangerServer.getUsers();
	// If no accounts exist, the first one must have the admin role, so the server never has users
	// without an admin.
	if((users.size() == 0) && (!role.equals("admin"))) {
	    throw new CommandException("Role for first account must be 'admin'");
	}
	// A null return means the account was created. Any other value is the error text passed back
	// to the caller.
	String errmsg = RangerServer.createUser(id, password, null, role);
	if(errmsg != null) {
	    throw new CommandException(errmsg);
	}
	// The user is looked up in the map fetched before createUser and is saved only if it appears
	// there.
	RangerServer.User usr = users.get(id);
    if(usr != null) {
        RangerServer.saveUser(usr);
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
	// The size checks run in argument order, so the error names the first missing positional
	// argument.
	if(tokenlist.size() < 1)
	    throw new CommandParameterException("Missing user ID");
	if(tokenlist.size() < 2)
	    throw new CommandParameterException("Missing password");
	if(tokenlist.size() < 3)
	    throw new CommandParameterException("Missing role");
        HashMap<String, String> parms = new HashMap<String, String>();
        parms.put(USERID, tokenlist.get(0));
        parms.put(PASSWORD, tokenlist.get(1));
        parms.put(ROLE, tokenlist.get(2));
        // Tokens after the role are taken as extra key=value parameters. A token without '='
        // becomes a key with an empty value, and a later duplicate key overwrites an earlier one.
        for(int i = 3; i < tokenlist.size(); i++) {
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
