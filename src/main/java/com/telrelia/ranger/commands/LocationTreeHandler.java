/*
 * Prints the location hierarchy for the loctree command. invokeCommand starts recurseTreePrint at
 * the root, and each call collects one level of locations sorted by ID. For each location it
 * streams the start and the attributes through the command context, recurses into the children,
 * then closes the entry, so parents always print before their children. Text output is an indented
 * flat list, while the other formats nest each level inside a location-list object.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.locationrules.Location;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process and invoke commands for locations
 */
public class LocationTreeHandler implements CommandHandler {
    /**
     * Our command names
     */
    static public final String LOCTREE_CMD = "loctree";
    /**
     * Our IDs
     */
    static public final String[] CMD_IDS = { LOCTREE_CMD };
    /**
     * Help for command
     */
    private static final String[] LOCTREE_CMD_HELP = {
        "Show tree of all locations and their settings, including those inherited from their parents." };
    /**
     * Syntax for command
     */
    private static final String[] LOCTREE_CMD_SYNTAX_HELP = {
        "loctree",
    };
    /**
     * Web syntax for commands
     */
    private static final String[] LOCTREE_CMD_WEB_SYNTAX_HELP = {
        ""        
    };
    /**
     * Constructor
     */
    public LocationTreeHandler() {
    }
    /**
     * Invoke command
     */
    @Override
    public void invokeCommand(String cmd, CommandContext ctx, Map<String,String> parms) throws CommandException {
        // A null parent with depth 0 selects the top-level locations; loctree takes no parameters,
        // so cmd and parms are not read.
        recurseTreePrint(ctx, null, 0);
    }
    // Recurse tree printing
    private void recurseTreePrint(CommandContext ctx, Location parent, int depth) throws CommandException {
        // The TreeMap keys on location ID, so siblings print in ascending ID order whatever order
        // the directory or the parent returns them in.
        TreeMap<String,Location> locmap = new TreeMap<String,Location>();
        boolean is_text = (ctx.getFormatExt() == CommandContext.OutputSyntax.TEXT);
        boolean is_json = (ctx.getFormatExt() == CommandContext.OutputSyntax.JSON);

        Collection<Location> locs;
        // Get list of those to print
        if (parent == null) {
            locs = ReaderEntityDirectory.getLocations();
        }
        else {
            locs = parent.getChildren();
        }
        // And loop through them
        for (Location loc : locs) {
            // If top level, ignore sub-locations
            if ((parent == null) && (loc.getParent() != null)) {
                // The directory lists every location, so at the root only locations with no parent
                // are kept; deeper levels get theirs from the parent's children.
                continue;
            }
            locmap.put(loc.getID(),loc);
        }
        // Loop through and output them (with recursion for children)
        StringBuilder sb = new StringBuilder();
        // Text has no list wrapper, but the other formats open a location-list at every level, so
        // a leaf still produces an empty list.
        if (!is_text) {
            ctx.appendStartObject(sb, "location-list", null, true);
        }
        boolean first = true;
        for (Location loc : locmap.values()) {
            if (is_text) {
                // Text indent is two spaces per level, so depth 2 gives four spaces.
                for (int i = 0; i < depth; i++) {
                    sb.append("  ");
                }
            }
            // Output location
            ctx.appendStartObject(sb,  "location", loc.getID(), first);
            Map<String,Object> v = loc.getFullAttributes();
            boolean firstattrib = true;
            for (Map.Entry<String,Object> ent : v.entrySet()) {
                ctx.appendAttrib(sb,  ent.getKey(), ent.getValue(), firstattrib);
                firstattrib = false;
            }
            if (is_json) {
                // JSON closes the attribute object here and opens a children key, whose value is
                // the list that the recursive call sends.
                sb.append(" },\n \"children\" : ");
            }
            if (is_text) {
                // In text the entry closes at once, because the children follow as separate
                // indented lines rather than nested inside it.
                ctx.appendEndObject(sb, "location", loc.getID());
            }
            // The buffer must be sent and cleared before recursing, because the recursive call
            // sends its own output; otherwise this location would appear after its children.
            ctx.sendString(sb.toString());
            sb.setLength(0);
            recurseTreePrint(ctx, loc, depth+1);
            // After the children, JSON ends the location with a brace and the other non-text
            // formats emit the end object; this text goes out with the next sibling or with the
            // list end.
            if (!is_text) {
                if (is_json) {
                    sb.append("\n}");
                }
                else {
                    ctx.appendEndObject(sb, "location", loc.getID());
                }
            }
            first = false;
        }
        if (!is_text) {
            ctx.appendEndObject(sb,  "location-list", null);
        }
        // Sends whatever remains, which is the list end for non-text formats and an empty string
        // in text.
        ctx.sendString(sb.toString());
    }
    /**
     * Translate command line
     */
    @Override
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        // loctree takes no arguments, so any token list maps to an empty parameter map.
        return new HashMap<String,String>();
    }

    /**
     * Return command IDs
     */
    @Override
    public String[] getCommandIDs() {
        // Returns a copy, so callers cannot change the shared static array; the help getters below
        // do the same.
        return CMD_IDS.clone();
    }

    /**
     * Return help for given command ID
     */
    @Override
    public String[] getCommandHelp(String cmd) {
        return LOCTREE_CMD_HELP.clone();
    }

    /**
     * Return syntax help for given command ID
     */
    @Override
    public String[] getCommandSyntaxHelp(String cmd) {
        return LOCTREE_CMD_SYNTAX_HELP.clone();
    }

    /**
     * Return syntax web help for given command ID
     */
    @Override
    public String[] getCommandWebSyntaxHelp(String cmd) {
        return LOCTREE_CMD_WEB_SYNTAX_HELP.clone();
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
