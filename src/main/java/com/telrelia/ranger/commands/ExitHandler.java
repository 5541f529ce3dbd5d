/*
 * Ends the caller's session for either the "exit" or the "quit" command. The command takes no
 * parameters, so command-line translation returns an empty map and invocation only asks the
 * context to terminate the session. Each help getter hands back a copy of a static array, and
 * neither admin rights nor configuration read access is needed.
 */
package com.telrelia.ranger.commands;

import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExitHandler implements CommandHandler {

    public static final String EXIT_CMD = "exit";
    public static final String QUIT_CMD = "quit";

    /**
     * Both names map to this handler, so the shared exit help and syntax text are returned
     * whichever one was typed.
     */
    public static final String[] CMD_IDS = { EXIT_CMD, QUIT_CMD };

    private static final String[] EXIT_CMD_HELP = { "Terminate current session." };
    private static final String[] EXIT_CMD_SYNTAX_HELP = { EXIT_CMD, QUIT_CMD };
    private static final String[] EXIT_CMD_WEB_SYNTAX_HELP = { "" };

    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
        ctx.requestSessionTermination();
    }

    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        return new HashMap<String, String>();
    }

    public String[] getCommandIDs() {
        // Returning a clone means a caller that edits the result leaves CMD_IDS unchanged.
        return CMD_IDS.clone();
    }

    public String[] getCommandHelp(String cmd) {
        return EXIT_CMD_HELP.clone();
    }

    public String[] getCommandSyntaxHelp(String cmd) {
        return EXIT_CMD_SYNTAX_HELP.clone();
    }

    public String[] getCommandWebSyntaxHelp(String cmd) {
        return EXIT_CMD_WEB_SYNTAX_HELP.clone();
    }

    public boolean isAdminRequired() {
        return false;
    }

    public boolean isConfigReadRequired()
    {
        return false;
    }
}
