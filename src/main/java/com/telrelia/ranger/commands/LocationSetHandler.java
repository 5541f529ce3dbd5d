/*
 * Changes one location's attributes, and through the special parent key its place in the location
 * tree, then saves it. Attribute edits are made on a copy of the attribute map, which is pushed
 * with setAttibutes only after every entry is handled. A parent change, by contrast, is applied to
 * the location as soon as it is seen. translateCommandLine turns console tokens into the map that
 * invokeCommand reads: the ID plus attribute names mapped to values.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.locationrules.Location;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationSetHandler implements CommandHandler {
    public static final String LOCSET_CMD = "locset";
    public static final String LOCID = "id";
    /**
     * Parameter name handled as a parent change rather than as an ordinary attribute.
     */
    public static final String PARENTLOCID = "parent";
    public static final String[] CMD_IDS = { LOCSET_CMD };
    
    private static final String[] CMD_HELP = { "Update one or more settings of an existing location instance." };
    private static final String[] CMD_SYNTAX_HELP = { LOCSET_CMD  + " <loc-id> <attrib-id>=<new-value> ..." };
    private static final String[] CMD_WEB_SYNTAX_HELP = { LOCID + "=<loc-id>&<attrib-id>=<new-value>&..." };

    /* Handle command */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
        boolean update = false;
        String id = parms.remove(LOCID);    /* Get location ID */
        if(id == null)
            throw new CommandParameterException("Missing location ID");
        if(!RangerServer.testIfValidID(id))
            throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");

        // Checked before the lookup, so a request carrying only an ID fails with this message even
        // when the location does not exist.
        if(parms.size() == 0)
            throw new CommandParameterException("Missing attribute id=value");
        /* Fetch location */
        Location loc = ReaderEntityDirectory.findLocation(id);
        if(loc == null) 
            throw new CommandParameterException("Invalid location ID");
        /* Retrieve attributes */
        Map<String,Object> attr = new HashMap<String,Object>(loc.getAttributes());
        /* Loop through attributes to be set */
        for(Map.Entry<String, String> ent : parms.entrySet()) {
            String attrid = ent.getKey();
            String aval = ent.getValue();
            /* Check for special cases */
            if(attrid.equals(PARENTLOCID)) { /* Set parent */
                Location par = null;
                // An empty value or the text "null" leaves par null, and that null is passed to
                // setParent. Any other value must name an existing location.
                if((aval.length() > 0) && !aval.equals("null")) {
                    par = ReaderEntityDirectory.findLocation(aval);
                    if(par == null)
                        throw new CommandParameterException("Parent does not exist");
                }
                try {
                    loc.setParent(par);
                } catch (BadParameterException bpx) {
                    // A rejection from setParent is reported with its own message. Attribute edits
                    // already made to the copy are then never pushed.
                    throw new CommandParameterException(bpx.getMessage());
                }
            }
            else if(aval.equals("null")) {
                // The value "null" deletes the attribute, so that literal text cannot be stored.
                // Any other value, including "", is stored as a string.
                attr.remove(attrid);
            }
            else
                attr.put(attrid, aval);
            // Every handled entry counts as a change, a parent change included.
            update = true;
        }
        /* If updated, push attributes and save location */
        if(update) {
            /* Push update */
            loc.setAttibutes(attr);
            // Runs once per request, after setAttibutes, however many attributes changed.
            RangerServer.saveLocation(loc);
        }
    }
    
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        if(tokenlist.size() < 1)
            throw new CommandParameterException("Missing location ID");
        HashMap<String,String> parms = new HashMap<String,String>();
        parms.put(LOCID, tokenlist.get(0));
        /* Load parameters */
        for(int i = 1; i < tokenlist.size(); i++) {
            String s = tokenlist.get(i);
            // Each token is split at its first '=': "note=a=b" sets note to "a=b", "note" alone
            // sets it to "", and "parent=" passes null as the new parent.
            int idx = s.indexOf("=");
            if(idx < 0)
                parms.put(s, "");
            else
                parms.put(s.substring(0, idx), s.substring(idx+1));
        }
        return parms;
    }
    
    public String[] getCommandIDs() {
        return CMD_IDS.clone();
    }
    
    public String[] getCommandHelp(String cmd) {
        return CMD_HELP.clone();
    }

    public String[] getCommandSyntaxHelp(String cmd) {
        return CMD_SYNTAX_HELP.clone();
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
