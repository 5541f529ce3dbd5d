package com.telrelia.ranger.commands;

import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process and invoke commands for enabling and disabling status broadcast messages
 */
public class MsgOnOffHandler implements CommandHandler {
    /**
     * Our command names
     */
    static public final String MSGON_CMD = "msgon";
    static public final String MSGOFF_CMD = "msgoff";
    /**
     * Our IDs
     */
    static public final String[] CMD_IDS = { MSGON_CMD, MSGOFF_CMD };
    /**
     * Help for commands
     */
    private static final String[] MSGON_CMD_HELP = {
        "Enable status broadcast messages." };
    private static final String[] MSGOFF_CMD_HELP = {
        "Disable status broadcast messages." };
    /**
     * Syntax for commands
     */
    private static final String[] MSGON_CMD_SYNTAX_HELP = {
            "msgon"
    };
    private static final String[] MSGOFF_CMD_SYNTAX_HELP = {
            "msgoff"
    };
    /**
     * Web syntax for commands
     */
    private static final String[] CMD_WEB_SYNTAX_HELP = {
        ""        
    };
    /**
     * Constructor
     */
    public MsgOnOffHandler() {
    }
    /**
     * Invoke command
     */
    @Override
    public void invokeCommand(String cmd, CommandContext ctx, Map<String,String> parms) throws CommandException {
        // Any command other than msgon, including msgoff, turns broadcasts off for this context
        // only.
        ctx.enableBroadcasts(cmd.equals(MSGON_CMD));
    }
    /**
     * Translate command line
     */
    @Override
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        // Neither command takes arguments, so tokens are ignored.
        return new HashMap<String,String>();
    }

    /**
     * Return command IDs
     */
    @Override
    public String[] getCommandIDs() {
        return CMD_IDS.clone();
    }

    /**
     * Return help for given command ID
     */
    @Override
    public String[] getCommandHelp(String cmd) {
        // Any ID other than msgon gets the msgoff help.
        if (cmd.equals(MSGON_CMD))
            return MSGON_CMD_HELP.clone();
        else
            return MSGOFF_CMD_HELP.clone();
    }

    /**
     * Return syntax help for given command ID
     */
    @Override
    public String[] getCommandSyntaxHelp(String cmd) {
        // Any ID other than msgon gets the msgoff syntax.
        if (cmd.equals(MSGON_CMD))
            return MSGON_CMD_SYNTAX_HELP.clone();
        else
            return MSGOFF_CMD_SYNTAX_HELP.clone();
    }

    /**
     * Return syntax web help for given command ID
     */
    @Override
    public String[] getCommandWebSyntaxHelp(String cmd) {
        return CMD_WEB_SYNTAX_HELP.clone();
    }

    /**
     * Admin flag
     */
    @Override
    public boolean isAdminRequired() {
        return false;
    }
    /**
     * Stable configuration needed flag
     */
    @Override
    public boolean isConfigReadRequired() {
        return false;
    }
}
