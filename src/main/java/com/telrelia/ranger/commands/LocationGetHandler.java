/*
 * Looks up one location and sends back its attributes: either those named in numbered attribid
 * parameters, or all of them. Output is built in one StringBuilder through the context's
 * start-object, attribute and end-object calls. It is sent once at the end, and the ID and
 * location checks come before the object is started, so a request that fails them sends nothing.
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
import java.util.List;
import java.util.Map;

public class LocationGetHandler implements CommandHandler {
    public static final String LOCATIONID = "id";
    /**
     * Prefix for the numbered attribute-name parameters. translateCommandLine fills attribid0,
     * attribid1, and so on from the tokens after the ID.
     */
    public static final String LOCATIONPARMID_PREFIX = "attribid";
    public static final String LOCATIONGET_CMD = "locget";
    public static final String[] CMD_IDS = { LOCATIONGET_CMD };
    
    private static final String[] CMD_HELP = { "Get location setting value or values." };
    private static final String[] CMD_SYNTAX_HELP = { LOCATIONGET_CMD + " <loc-id>", LOCATIONGET_CMD + " <loc-id> <attrib-id> ..." };
    private static final String[] CMD_WEB_SYNTAX_HELP = { LOCATIONID+"=<loc-id>", LOCATIONID+"=<loc-id>&" + LOCATIONPARMID_PREFIX + "0=<attrib-id>&" + LOCATIONPARMID_PREFIX + "1=<attrib-id>&..." };

    /* Handle command - sends location attributes as an object */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
        String id = parms.remove(LOCATIONID);    /* Get location ID */
        if(id == null)
            throw new CommandParameterException("Missing location ID");
        if(!RangerServer.testIfValidID(id))
            throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");

        StringBuilder sb = new StringBuilder();
        /* Fetch location */
        Location loc = ReaderEntityDirectory.findLocation(id);
        if(loc == null) 
            throw new CommandParameterException("Invalid location ID");
        ctx.appendStartObject(sb, "location", id, true);
        Map<String,Object> attr = loc.getAttributes();

        String pid = parms.get(LOCATIONPARMID_PREFIX + "0");
        // Passed to appendAttrib to mark the first entry written, and cleared only after an entry
        // is actually written.
        boolean first = true;

        /* If a list of parameters given, use those */
        if(pid != null) {
            // Names are read at indices 0, 1, 2 and onward until the first missing one. Empty
            // names are skipped without clearing first, so attribid0="" with attribid1="name"
            // still writes name as the first entry. An unknown name is sent with a null value
            // rather than rejected.
            for(int i = 0; pid != null; i++) {
                if(pid.length() > 0) {
                    Object v = attr.get(pid);
                    /* Send the values */
                    ctx.appendAttrib(sb, pid, v, first);
                    first = false;
                }
                pid = parms.get(LOCATIONPARMID_PREFIX + (i+1));
            }
        }
        else {  /* Else, return all */
            // With no names given, every attribute is sent in the map's iteration order.
            for(Map.Entry<String, Object> ent : attr.entrySet()) {
                String attrid = ent.getKey();
                Object attrval = ent.getValue();
                ctx.appendAttrib(sb, attrid, attrval, first);
                first = false;
            }
        }
        ctx.appendEndObject(sb, "location", id);
        ctx.sendString(sb.toString());
    }

    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        if(tokenlist.size() < 1)
            throw new CommandParameterException("Missing location ID");
        HashMap<String,String> parms = new HashMap<String,String>();
        parms.put(LOCATIONID, tokenlist.get(0));
        /* Load parameters */
        for(int i = 1; i < tokenlist.size(); i++) {
            String s = tokenlist.get(i);
            // Token i becomes attribid(i-1), so the first token after the ID is attribid0.
            parms.put(LOCATIONPARMID_PREFIX + (i-1), s);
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
        // Returns false, unlike the handlers that update or delete, which return true.
        return false;
    }

    public boolean isConfigReadRequired() {
        return true;
    }

}
