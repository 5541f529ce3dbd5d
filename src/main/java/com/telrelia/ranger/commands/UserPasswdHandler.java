package com.telrelia.ranger.commands;

import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPasswdHandler implements CommandHandler {

    /**
     * passwd command - update user account password
     */

    /* Command ID values */
    public static final String PASSWD_CMD = "passwd";
    public static final String USERID = "id";
    public static final String PASSWORD = "password";
    
    public static final String[] CMD_IDS = new String[] { PASSWD_CMD };
    
    /* Command help message */
    private static final String[] CMD_HELP = { 
	"Update password for user account."
    };
    private static final String[] CMD_SYNTAX_HELP = { 
	PASSWD_CMD + " <user-id> <new-password>"};
    private static final String[] CMD_WEB_SYNTAX_HELP = { 
	USERID + "=<user-id>&" + PASSWORD + "=<new-password>"
    };

    public UserPasswdHandler() {
    }
    
    /**
     * Set and save the new password for the user account
     */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms)
        throws CommandException {
	/* Check parameters */
	String id = parms.get(USERID);
	if(id == null)
	    throw new CommandParameterException("Missing user ID");
	
	if(!RangerServer.testIfValidID(id)) {
	    throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
	}
	
	String password = parms.get(PASSWORD);
	if(password == null)
	    throw new CommandParameterException("Missing new password");

	RangerServer.User user = ctx.getUser();
	/* If non-admin account, with user they are connected as not matching ID, fail */
	if((user != null) && (!user.getID().equals(id)) && (!ctx.isAdmin())) {
	    throw new CommandParameterException("Non-admin accounts may only update their own password");
	}

	RangerServer.User usr = RangerServer.getUsers().get(id);
	if(usr == null) {
	    throw new CommandParameterException("Invalid user ID");
	}
	
	// Only the hash of the new password is stored, and the account is then saved.
	usr.setPasswdHash(RangerServer.User.toHashString(password));
        RangerServer.saveUser(usr);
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
	if(tokenlist.size() < 2)
	    throw new CommandParameterException("Missing new password");
        HashMap<String, String> parms = new HashMap<String, String>();
        parms.put(USERID, tokenlist.get(0));
        parms.put(PASSWORD, tokenlist.get(1));
        // Tokens after the new password are taken as key=value parameters. A token without '='
        // maps to an empty value.
        for(int i = 2; i < tokenlist.size(); i++) {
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
    	return false;
    }
    /**
     * Is config read lock needed while command runs
     */
    public boolean isConfigReadRequired() {
    	return false;
    }
}
