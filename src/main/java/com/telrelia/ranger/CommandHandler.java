package com.telrelia.ranger;

import java.util.List;
import java.util.Map;

/**
 * Command handler interface - implemented by server extensions
 */
public interface CommandHandler {
    /**
     * Invoke command with provided arguments (after parsing by translateCommandLine)
     * @param custom_cmdid - custom command ID
     * @param ctx - command context
     * @param args - command arguments
     */
    public void invokeCommand(String custom_cmdid,                          // Custom command ID
    		    		        CommandContext ctx, Map<String, String> args) throws CommandException;     // Command args
    /**
     * Called to translate command line into custom command ID and arguments for 'args' map,
     * or throws command parameter exception if parsing error occurs.
     * @param cmd - command ID
     * @param params - command parameters to be processed by handler
     * @return map of command ID and parameters
     * @throws CommandParameterException 
     */
    public Map<String, String> translateCommandLine(String cmd, List<String> params) throws CommandParameterException;
    /**
     * Get list of command IDs handled by this handler
     * @return array of supported command IDs
     */
    public String[] getCommandIDs();
    /**
     * Get help text for given command
     * @param cmd - command ID
     * @return help text for command, or null if unrecognized command
     */
    public String[] getCommandHelp(String cmd);
    /**
     * Get sample syntax text - in non-web form - for given command
     * @param cmd - command ID
     * @return syntax sample, in text form
     */
    public String[] getCommandSyntaxHelp(String cmd);
    /**
     * Get sample syntax text - in web form as JSON POST data - for given command
     * @param cmd - command id
     * @return syntax sample, in JSON text form (null if not web-enabled)
     */
    public String[] getCommandWebSyntaxHelp(String cmd);
    /**
     * Check to see if admin user is required for the handled commands
     * @return true if admin user required, false if read-only user sufficient
     */
    public boolean isAdminRequired();
    /**
     * Check to see if config read permission is required for the handled commands
     */
    public boolean isConfigReadRequired();
}
