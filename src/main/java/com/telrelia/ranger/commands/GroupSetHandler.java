/*
 * Updates the settings of one tag group, or of several groups named by a comma list or "*". It
 * then hands the changed group to each reader that holds it and saves the group.
 * translateCommandLine turns console tokens into the same map that web requests supply: the group
 * ID plus attribute names mapped to new values. invokeCommand consumes that map. For a request
 * with several IDs, invokeCommand runs once per ID on the same map and puts the ID back in before
 * each call. Each new value is converted to the type of the attribute's current value.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupSetHandler implements CommandHandler {
    /**
     * Parameter key for the target group ID. invokeCommand removes it, so the rest of the map
     * holds only the attributes to set.
     */
    public static final String GROUPID = "id";

    public static final String GROUPSET_CMD = "groupset";
    public static final String[] CMD_IDS = { GROUPSET_CMD };
    
    private static final String[] CMD_HELP = { "Update one or more settings of an existing group." };
    private static final String[] CMD_SYNTAX_HELP = {
        GROUPSET_CMD  + " <group-id> <attrib-id>=<new-value> ...",
        GROUPSET_CMD + " <group-id>,<group-id>,... <attrib-id>=<new-value> ...",
        GROUPSET_CMD + " * <attrib-id>=<new-value> ..."
    };
    private static final String[] CMD_WEB_SYNTAX_HELP = {
        GROUPID + "=<group-id>&<attrib-id>=<new-value>&...",
        GROUPID + "=<group-id>,<group-id>,...&<attrib-id>=<new-value>&...",
        GROUPID + "=*&<attrib-id>=<new-value>&..."
    };

    /* Handle command */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
        boolean update = false;
        String id = parms.remove(GROUPID);    /* Get group ID */
        if(id == null)
            throw new CommandParameterException("Missing group ID");
        /* If wildcard or comma-separated list, loop on stuff */
        if(id.equals("*") || (id.indexOf(',') >= 0)) {
            // A comma list loses its duplicates here, so "a,a" updates a only once, and the set is
            // iterated in no fixed order. A "*" inside a list, as in "*,b", reaches the recursive
            // call as an ID of its own and expands to every group.
            Set<String> ids = null;
            if(id.equals("*"))
                ids = new HashSet<String>(ReaderEntityDirectory.getTagGroupIDs());
            else {
                ids = new HashSet<String>();
                String[] idlist = id.split(",");
                for(String anid: idlist) {
                    ids.add(anid);
                }
            }
            /* Loop on tag groups */
            boolean is_good = false;
            CommandException last_cx = null;
            // Each recursive call removes GROUPID again, which leaves parms holding only
            // attributes before the next put.
            for(String grpid : ids) {
                try {
                    parms.put(GROUPID, grpid);
                    invokeCommand(cmd, ctx, parms);
                    is_good = true;
                } catch (CommandException cx) {
                    last_cx = cx;
                }
            }
            // One success is enough. With IDs a and b where only a fails, the call returns
            // normally and a's error is dropped. The size check stops an empty set, such as "*"
            // when no groups exist, from throwing a null exception; the call just returns.
            if(!is_good && (ids.size() > 0))
                throw last_cx;
            else
                return;
        }
        if(!RangerServer.testIfValidID(id))
            throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
        TagGroup grp = ReaderEntityDirectory.findTagGroup(id);
        if(grp == null)
            throw new CommandParameterException("Invalid group ID");
        if(parms.size() == 0)
            throw new CommandParameterException("Missing attribute id=value");
        if(grp.isSubGroup())
            throw new CommandParameterException("Cannot set on subgroup");
        /* Retrieve attributes */
        Map<String,Object> attr = new HashMap<String,Object>(grp.getTagGroupAttributes());
        /* Get distinct attributes */
        String[] distinctids = grp.getTagType().getTagGroupDistinctAttributes();
        /* Loop through attributes to be set */
        for(Map.Entry<String, String> ent : parms.entrySet()) {
            String attrid = ent.getKey();
            String aval = ent.getValue();
            /* Make sure not distinct */
            for(String distinctid : distinctids) {
                // Attributes that the tag type lists as distinct are rejected as read-only, even
                // though they are present in the map.
                if(distinctid.equals(attrid))
                    throw new CommandParameterException("Bad attribute ID - " + attrid + " - read-only attribute");
            }
            // The current value decides both whether the name is known and how the text is parsed.
            // A name missing from the group, or mapped to null, is rejected. Edits land in the
            // copy taken above, and the group only receives that copy after every entry passes, so
            // one bad value leaves the group unchanged.
            Object v = attr.get(attrid);
            if(v == null)
                throw new CommandParameterException("Bad attribute ID - " + attrid);
            else if(v instanceof Integer) {
                try {
                    Integer ival = Integer.parseInt(aval);
                    attr.put(attrid, ival);
                    update = true;
                } catch (NumberFormatException nfx) {
                    throw new CommandParameterException("Bad integer attribute value - " + aval);
                }
            }
            else if(v instanceof List<?>) {
                // Comma-separated text becomes a string list with empty pieces dropped: "a,,b"
                // gives [a, b], and "" gives an empty list.
                List<String> nval = new ArrayList<String>();
                String[] l = aval.split(",");
                for(String s : l) {
                    if(s.length() > 0) nval.add(s);
                }
                attr.put(attrid, nval);
                update = true;
            }
            else {
                // An attribute of any other type is replaced by the raw string.
                attr.put(attrid, aval);
                update = true;
            }
        }
        /* If updated, push attributes and refresh readers using this group */
        if(update) {
            /* Push update */
            grp.setTagGroupAttributes(attr);
            /* Update all readers */
            for(Reader r : ReaderEntityDirectory.getReaders()) {
                TagGroup[] tg = r.getReaderTagGroups();
                for(int i = 0; i < tg.length; i++) {
                    // Readers are matched by object identity. Passing a holder's own array back to
                    // setReaderTagGroups makes that reader take in the changed group. A
                    // BadParameterException from one reader is ignored, so the other readers and
                    // the save still run.
                    if(tg[i] == grp) {
                        try {
                            r.setReaderTagGroups(tg);
                        } catch (BadParameterException bpx) {
                        }
                    }
                }
            }
            RangerServer.saveTagGroup(grp);
        }
    }
    
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        if(tokenlist.size() < 1)
            throw new CommandParameterException("Missing group ID");
        HashMap<String,String> parms = new HashMap<String,String>();
        parms.put(GROUPID, tokenlist.get(0));
        /* Load parameters */
        for(int i = 1; i < tokenlist.size(); i++) {
            String s = tokenlist.get(i);
            // Each token after the ID is split at its first '=', so "name=a=b" sets name to "a=b".
            // A token without '=' gets an empty value, and a repeated name keeps its last value.
            int idx = s.indexOf("=");
            if(idx < 0)
                parms.put(s, "");
            else
                parms.put(s.substring(0, idx), s.substring(idx+1));
        }
        return parms;
    }
    
    public String[] getCommandIDs() {
        // Returning clones keeps callers from altering the shared static arrays; the help getters
        // below do the same.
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
