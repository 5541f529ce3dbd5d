/*
 * Deletes readers for the readerdelete command, taking one id that names a single reader, is '*'
 * for all readers, or is a comma-separated list. The multi-reader forms call invokeCommand again
 * once per ID. A single reader is validated and looked up. If enabled, it is deactivated through
 * the directory; it is then deleted through RangerServer, and finally its cleanup is run.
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
public class ReaderDeleteHandler implements CommandHandler {
    /**
     * Parameter names
     */
    static public final String READERID = "id";
    /**
     * Command names
     */
    static public final String READERDELETE_CMD = "readerdelete";

    static public final String[] CMD_IDS = { READERDELETE_CMD };
    /**
     * Help for command
     */
    private static final String[] CMD_HELP = {
        "Delete existing reader instance." };
    /**
     * Syntax for command
     */
    private static final String[] CMD_SYNTAX_HELP = {
        "readerdelete <reader-id>" , "readerdelete *"
    };
    /**
     * Web syntax for command
     */
    private static final String[] CMD_WEB_SYNTAX_HELP = {
        "id=<reader-id>",
        "id=*"
    };
    /**
     * Constructor
     */
    public ReaderDeleteHandler() {
    }
    /**
     * Invoke command
     */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String,String> parms) throws CommandException {
        String id = parms.get(READERID);
        if (id == null) {
            throw new CommandParameterException("Missing reader ID");
        }
        // A '*' or any comma switches to the fan-out path, which sets id to each reader in turn
        // and calls this method again.
        if (id.equals("*") || (id.indexOf(',') >= 0)) {
            Set<String> ids = null;
            if (id.equals("*")) {
                // The IDs are copied into a new set, so the loop walks its own copy, unaffected by
                // the deletions that the recursive calls make.
                ids = new HashSet<String>(ReaderEntityDirectory.getReaderIDs()); /* Get all IDs */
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
                    parms.put(READERID, rdrid);
                    invokeCommand(cmd, ctx, parms);
                    is_good = true;
                } catch (CommandException cx) {
                    last_cx = cx;
                }
            }
            // A batch succeeds if any reader is deleted. For example, in "r1,bad" the unknown ID
            // is dropped without a report, and the last error is rethrown only when every deletion
            // fails.
            if ((!is_good) && (ids.size() > 0)) {
                throw last_cx;
            }
        }        
        else {
            if (!RangerServer.testIfValidID(id)) {
                throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
            }
            Reader rdr = ReaderEntityDirectory.findReader(id); /* Find reader */
            if (rdr == null) {
                throw new CommandParameterException("Invalid reader ID");
            }
            /* If active, deactivate before deleting */
            if (rdr.getReaderEnabled()) {
                // An enabled reader is first released through activateReader(false) and marked
                // disabled, so the delete call always receives an inactive reader.
                ReaderEntityDirectory.activateReader(false);
                rdr.setReaderEnabled(false);
            }
            RangerServer.deleteReader(rdr);
            // cleanup runs on the reader object only after RangerServer has deleted the reader.
            rdr.cleanup();
        }
    }
    /**
     * Translate command line
     */
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        // Only the first token is read; '*' and comma lists pass through unchanged for
        // invokeCommand to expand.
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
        return CMD_HELP.clone();
    }

    /**
     * Return syntax help for given command ID
     */
    public String[] getCommandSyntaxHelp(String cmd) {
        return CMD_SYNTAX_HELP.clone();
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
