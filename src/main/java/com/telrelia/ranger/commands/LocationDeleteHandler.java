/*
 * Deletes a location, a comma list of locations, or every location with "*", for the locdelete and
 * loctreedelete commands. For a single location, it first records the children, then removes and
 * cleans up the location. After that it either saves each direct child (locdelete) or deletes and
 * cleans up every descendant (loctreedelete). For a request with several IDs, invokeCommand reruns
 * once per ID on the same parameter map, restoring the ID key before each call. Such a request
 * fails only when every ID fails.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.locationrules.Location;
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

public class LocationDeleteHandler implements CommandHandler {

    public static final String LOCDELETE_CMD = "locdelete";
    public static final String LOCTREEDELETE_CMD = "loctreedelete";
    public static final String LOCID = "id";
    public static final String[] CMD_IDS = { LOCDELETE_CMD, LOCTREEDELETE_CMD };
        
    private static final String[] LOCDELETE_CMD_HELP = { "Delete existing location instance." };
    private static final String[] LOCTREEDELETE_CMD_HELP = { "Delete existing location instance, and all its children." };
    private static final String[] LOCDELETE_CMD_SYNTAX_HELP = { LOCDELETE_CMD + " <loc-id>", LOCDELETE_CMD + " *" };
    private static final String[] LOCTREEDELETE_CMD_SYNTAX_HELP = { LOCTREEDELETE_CMD + " <loc-id>" };
    private static final String[] CMD_WEB_SYNTAX_HELP = { LOCID + "=<loc-id>", LOCID + "=*"  };

    /* Handle command */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
        // Set only by loctreedelete. It chooses both which children are gathered and what is done
        // with them.
        boolean recurse = false;
        String id = parms.remove(LOCID);    /* Get location ID */
        if(id == null)
            throw new CommandParameterException("Missing location ID");
        if(cmd.equals(LOCTREEDELETE_CMD)) {
            recurse = true;
        }
        /* If wildcard or comma-separated list, loop on stuff */
        if(id.equals("*") || (id.indexOf(',') >= 0)) {
            Set<String> ids = null;
            if(id.equals("*")) {
                ids = new HashSet<String>(ReaderEntityDirectory.getLocationIDs());
                // For "*" the command becomes locdelete, so each location is removed by itself
                // rather than with its subtree. A comma list keeps the original command.
                cmd = LOCDELETE_CMD;
            }
            else {
                ids = new HashSet<String>();
                String[] idlist = id.split(",");
                for(String anid: idlist) {
                    ids.add(anid);
                }
            }
            /* Loop on locations */
            boolean is_good = false;
            CommandException last_cx = null;
            for(String locid : ids) {
                try {
                    parms.put(LOCID, locid);
                    invokeCommand(cmd, ctx, parms);
                    is_good = true;
                } catch (CommandException cx) {
                    last_cx = cx;
                }
            }
            // The last failure is thrown only when no ID succeeded. An empty set, as with "*" when
            // no locations exist, returns quietly.
            if(!is_good && (ids.size() > 0))
                throw last_cx;
            else
                return;
        }

        if(!RangerServer.testIfValidID(id))
            throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
        Location loc = ReaderEntityDirectory.findLocation(id);
        if(loc == null)
            throw new CommandParameterException("Invalid location ID");
        /* Process children - make sure they lose parentage */
        List<Location> clist;
        // Children are gathered before the location is deleted and cleaned up, and the loop below
        // works from this list.
        if(!recurse) {
            clist = loc.getChildren();
        }
        else {
            clist = loc.getChildrenRecursive();
        }
        RangerServer.deleteLocation(loc);
        loc.cleanup();
        for(Location child : clist) {
            if(!recurse) {
                // Direct children are kept and saved again after their parent is gone. Deeper
                // descendants are not touched.
                RangerServer.saveLocation(child);
            }
            else {
                /* Delete every descendant */
                RangerServer.deleteLocation(child);
                child.cleanup();
            }
        }
    }
    
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        if(tokenlist.size() < 1)
            throw new CommandParameterException("Missing location ID");
        HashMap<String,String> parms = new HashMap<String,String>();
        // Only the first token is used; any extra tokens are ignored.
        parms.put(LOCID, tokenlist.get(0));
        return parms;
    }
    
    public String[] getCommandIDs() {
        return CMD_IDS.clone();
    }
    
    public String[] getCommandHelp(String cmd) {
        // Any name other than locdelete gets the tree-delete help; syntax help below does the
        // same.
        if(cmd.equals(LOCDELETE_CMD))
            return LOCDELETE_CMD_HELP.clone();
        else
            return LOCTREEDELETE_CMD_HELP.clone();
    }

    public String[] getCommandSyntaxHelp(String cmd) {
        if(cmd.equals(LOCDELETE_CMD)) 
            return LOCDELETE_CMD_SYNTAX_HELP.clone();
        else
            return LOCTREEDELETE_CMD_SYNTAX_HELP.clone();
    }

    public String[] getCommandWebSyntaxHelp(String cmd) {
        return CMD_WEB_SYNTAX_HELP.clone();
    }

    public boolean isAdminRequired() {
        return true;
    }

    public boolean isConfigReadRequired() {
        return true;
    }

}
