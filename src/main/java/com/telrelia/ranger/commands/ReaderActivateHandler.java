/*
 * Activates or deactivates readers for the readeractivate and readerdeactivate commands. The id
 * parameter may name one reader, be '*' for every reader, or be a comma-separated list. The
 * multi-reader forms call invokeCommand again once per ID, with the id entry replaced. For a
 * single reader the handler validates the ID, looks the reader up, asks the directory whether the
 * state change is allowed, then updates the reader and saves it.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process and invoke commands for readers
 */
public class ReaderActivateHandler implements CommandHandler {
    /**
     * Our command names
     */
    static public final String READERACTIVATE_CMD = "readeractivate";
    static public final String READERDEACTIVATE_CMD = "readerdeactivate";
    /**
     * Parameter names
     */
    static public final String READERID = "id";
    /**
     * Command names
     */
    static public final String[] CMD_IDS = { READERACTIVATE_CMD, READERDEACTIVATE_CMD };
    /**
     * Help for command
     */
    private static final String[] ACTIVATE_CMD_HELP = {
        "Activates a reader." };
    /**
     * Help for command
     */
    private static final String[] DEACTIVATE_CMD_HELP = {
        "Deactivates a reader." };
    /**
     * Syntax for commands
     */
    private static final String[] ACTIVATE_CMD_SYNTAX_HELP = {
        "readeractivate <reader-id>"
    };
    private static final String[] DEACTIVATE_CMD_SYNTAX_HELP = {
        "readerdeactivate <reader-id>",
    };
    /**
     * Web syntax for commands
     */
    private static final String[] CMD_WEB_SYNTAX_HELP = {
        "id=<reader-id>"
    };
    /**
     * Constructor
     */
    public ReaderActivateHandler() {
    }
    /**
     * Invoke command
     */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String,String> parms) throws CommandException {
        boolean activate = false;
        String id = parms.get(READERID);
        if (id == null) {
            throw new CommandParameterException("Missing reader ID");
        }
        // A '*' or any comma switches to the fan-out path; for example "r1,r2" becomes two
        // recursive calls, one with id=r1 and one with id=r2.
        if (id.equals("*") || (id.indexOf(',') >= 0)) {
            Set<String> ids = null;
            if (id.equals("*")) {
                ids = ReaderEntityDirectory.getReaderIDs(); /* Get all IDs */
            }
            else {
                ids = new HashSet<String>();
                String[] idlist = id.split(",");
                for (String anid : idlist) {
                    ids.add(anid);
                }
            }
            boolean is_good = false;
            CommandException last_cx = null;
            for (String rdrid : ids) {
                try {
                    // Each recursive call overwrites the id entry in the caller's parms map, so
                    // after the loop that entry holds the last ID tried.
                    parms.put(READERID, rdrid);
                    invokeCommand(cmd, ctx, parms);
                    is_good = true;
                } catch (CommandException cx) {
                    last_cx = cx;
                }
            }
            // The batch counts as a success if any one reader succeeds, and the last error is
            // rethrown only when all fail. For example, with r1 already active and r2 inactive, r2
            // is activated and nothing is reported. An empty set does nothing and throws nothing.
            if ((!is_good) && (ids.size() > 0)) {
                throw last_cx;
            }
        }        
        else {
            if (!RangerServer.testIfValidID(id)) {
                throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
            }
            // findReader returning null means no reader has this ID, which is reported as a
            // parameter error.
            Reader rdr = ReaderEntityDirectory.findReader(id); /* Find reader */
            if (rdr == null) {
                throw new CommandParameterException("Invalid reader ID");
            }
            if (cmd.equals(READERACTIVATE_CMD)) {
                activate = true;
            }
            // Only a real change of state reaches the directory; asking for the state the reader
            // already has is reported as an error.
            if (rdr.getReaderEnabled() != activate) {
                // The directory must accept the change before the flag is set and the reader is
                // saved; if it refuses, the reader is left unchanged and the license message is
                // returned.
                if (ReaderEntityDirectory.activateReader(activate)) {
                    rdr.setReaderEnabled(activate);
                    RangerServer.saveReader(rdr);
                }
                else {
                    throw new CommandParameterException("Reader cannot activate - license count exceeded");
                }
            }
            else if (activate) {
                throw new CommandParameterException("Reader already active");
            }
            else {
                throw new CommandParameterException("Reader already inactive");
            }
        }
    }
    /**
     * Translate command line
     */
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        // Only the first token is used, and any further tokens are ignored.
        if (tokenlist.size() < 1) {
           throw new CommandParameterException("Missing reader ID");
        }
        HashMap<String, String> parms = new HashMap<String,String>();
        parms.put(READERID, tokenlist.get(0));
        return parms;
    }

    /**
     * Return command IDs
     */
    public String[] getCommandIDs() {
        return CMD_IDS.clone();
    }

    /**
     * Return help for given command ID
     */
    public String[] getCommandHelp(String cmd) {
        if (cmd.equals(READERACTIVATE_CMD))
            return ACTIVATE_CMD_HELP.clone();
        else
            return DEACTIVATE_CMD_HELP.clone();
    }

    /**
     * Return syntax help for given command ID
     */
    public String[] getCommandSyntaxHelp(String cmd) {
        if (cmd.equals(READERACTIVATE_CMD))
            return ACTIVATE_CMD_SYNTAX_HELP.clone();
        else
            return DEACTIVATE_CMD_SYNTAX_HELP.clone();
    }

    /**
     * Return syntax web help for given command ID
     */
    public String[] getCommandWebSyntaxHelp(String cmd) {
        return CMD_WEB_SYNTAX_HELP.clone();
    }

    /**
     * Admin flag
     */
    public boolean isAdminRequired() {
        return true;
    }
    /**
     * Stable configuration needed flag
     */
    public boolean isConfigReadRequired() {
        return true;
    }
}
