/*
 * Adds tag groups to readers or removes them, for the readeraddgroup and readerremovegroup
 * commands. Parameters arrive as id plus groupid0, groupid1 and so on. A groupid0 of '*' is first
 * expanded into every top-level group. An id of '*' or a comma list fans out into one recursive
 * invokeCommand per reader, each with the same group entries. For one reader the handler validates
 * each group, builds a new group array from the reader's current one, and sets and saves it only
 * if something changed.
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process and invoke commands for readers
 */
public class ReaderAddGroupHandler implements CommandHandler {
    /**
     * Our command names
     */
    static public final String READERADDGROUP_CMD = "readeraddgroup";
    static public final String READERREMOVEGROUP_CMD = "readerremovegroup";
    /**
     * Parameter names
     */
    static public final String READERID = "id";
    static public final String GROUPID_PREFIX = "groupid";
    /**
     * Command IDs
     */
    static public final String[] CMD_IDS = { READERADDGROUP_CMD, READERREMOVEGROUP_CMD };
    /**
     * Help for command
     */
    private static final String[] ADDGROUP_CMD_HELP = {
        "Configure a reader to monitor tags defined by a given tag group." };
    /**
     * Help for command
     */
    private static final String[] REMOVEGROUP_CMD_HELP = {
        "Configure a reader to stop monitoring tags defined by a given tag group." };
    /**
     * Syntax for commands
     */
    private static final String[] ADDGROUP_CMD_SYNTAX_HELP = {
        "readeraddgroup <reader-id> <group-id>", "readeraddgroup * <group-id>", "readeraddgroup <reader-id>,<reader-id>,... <group-id>"
    };
    private static final String[] REMOVEGROUP_CMD_SYNTAX_HELP = {
        "readerremovegroup <reader-id> <group-id>", "readerremovegroup * <group-id>", "readerremovegroup <reader-id>,<reader-id>,... <group-id>"
    };
    /**
     * Web syntax for commands
     */
    private static final String[] CMD_WEB_SYNTAX_HELP = {
        "id=<reader-id>&groupid0=<group-id>&groupid1=<group-id>&...",
        "id=*&groupid0=<group-id>&groupid1=<group-id>&...",
        "id=<reader-id>,<reader-id>,...&groupid0=<group-id>&groupid1=<group-id>&..."
    };
    /**
     * Constructor
     */
    public ReaderAddGroupHandler() {
    }
    /**
     * Invoke command
     */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String,String> parms) throws CommandException {
        boolean do_add = false;
        if (cmd.equals(READERADDGROUP_CMD)) {
            do_add = true;
        }
        // The id entry is taken out of parms here; the fan-out loop puts each reader's ID back
        // before each recursive call.
        String id = parms.remove(READERID);
        /* Check if groupid0 is '*' - replace with all top level groups */
        String gid0 = parms.get(GROUPID_PREFIX + "0");
        // A '*' is replaced by the IDs of every group that is not a subgroup, numbered from 0. For
        // example, groups A, A1 (a subgroup) and B give groupid0=A and groupid1=B. The recursive
        // calls then find a real ID, or no entry, in groupid0 and skip this step.
        if ((gid0 != null) && gid0.equals("*")) {
            int i=0;
            parms.remove(GROUPID_PREFIX + "0");
            for (String gid : ReaderEntityDirectory.getTagGroupIDs()) {
                TagGroup tg = ReaderEntityDirectory.findTagGroup(gid);
                if ((tg != null) && !tg.isSubGroup()) {
                    parms.put(GROUPID_PREFIX + i, gid);
                    i++;
                }
            }
        }
        if (id == null) {
            throw new CommandParameterException("Missing reader ID");
        }
        // The fan-out leaves the group entries in parms, so every reader in the set is given the
        // same group list.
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
                    parms.put(READERID, rdrid);
                    invokeCommand(cmd, ctx, parms);
                    is_good = true;
                } catch (CommandException cx) {
                    last_cx = cx;
                }
            }
            // The batch succeeds if any reader succeeds, and the last error is rethrown only when
            // all fail; an empty reader set does nothing.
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
            TagGroup[] oldset = rdr.getReaderTagGroups();
            // newset starts as the reader's own array and is only ever replaced, never written
            // into. The reader therefore keeps its groups until setReaderTagGroups, and an error
            // thrown partway through leaves it unchanged, even for groups that were already
            // processed.
            TagGroup[] newset = oldset;
            boolean changed = false;
            /* Loop through parms enumeration, parsing for groupid<n> */
            for (int i = 0; true; i++) {
                String tgid = parms.get(GROUPID_PREFIX + i);
                if (tgid == null)
                    break;
                if (!RangerServer.testIfValidID(tgid)) {
                    throw new CommandParameterException("Tag group ID can only contain alphanumeric or '$', '-', and '_' characters");
                }
                TagGroup tg = ReaderEntityDirectory.findTagGroup(tgid); /* Get group */
                if (tg == null) {
                    throw new CommandParameterException("Invalid tag group ID");
                }
                // Subgroups are rejected for both add and remove.
                if (tg.isSubGroup()) {
                    throw new CommandParameterException("Cannot add subgroup");
                }
                /* If delete, remove item from list */
                if (!do_add) {
                    // Removal copies every entry except the first match into an array one shorter;
                    // for example, [A,B,C] minus B gives [A,C]. A group that is not present is
                    // ignored without error.
                    int idx = -1;
                    for (int j = 0; j < newset.length; j++) {
                        if (newset[j].getID().equals(tgid)) {
                            idx = j;
                            break;
                        }
                    }
                    if (idx >= 0) {
                        oldset = newset;
                        newset = new TagGroup[oldset.length-1];
                        int k = 0;
                        for (int j = 0; j < oldset.length; j++) {
                            if (j != idx) {
                                newset[k] = oldset[j];
                                k++;
                            }
                        }
                        changed = true;
                    }
                }
                else {
                    /* See if in list */
                    boolean is_dup = false;
                    // A group that is already present is ignored. The limit is checked only when a
                    // new group would be appended: with a maximum of 2 and [A,B], adding C throws
                    // but adding A does not.
                    for (int j = 0; j < newset.length; j++) {
                        if (newset[j].getID().equals(tgid)) {
                            is_dup = true;
                        }
                    }
                    if (!is_dup) {
                        if (newset.length >= rdr.getReaderMaxTagGroupCount()) {
                            throw new CommandParameterException("Max tag groups for reader");                            
                        }
                        oldset = newset;
                        newset = new TagGroup[oldset.length+1];
                        // The new group is appended after the existing ones, so the earlier order
                        // is kept.
                        System.arraycopy(oldset, 0, newset, 0, oldset.length);
                        newset[oldset.length] = tg;
                        changed = true;
                    }
                }
            }
            /* Save copy if needed */
            if (changed) {
                // A BadParameterException from setting or saving the groups is rethrown as a
                // CommandException with the same message.
                try {
                    rdr.setReaderTagGroups(newset);
                    RangerServer.saveReader(rdr);
                } catch (BadParameterException bpx) {
                    throw new CommandException(bpx.getMessage());
                }
            }
        }
    }
    /**
     * Translate command line
     */
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        // At least a reader ID and one group ID are required; for example, "r1 A B" gives id=r1,
        // groupid0=A and groupid1=B.
        if (tokenlist.size() < 1) {
           throw new CommandParameterException("Missing reader ID");
        }
        if (tokenlist.size() < 2) {
           throw new CommandParameterException("Missing tag group ID");
        }
        HashMap<String, String> parms = new HashMap<String,String>();
        parms.put(READERID, tokenlist.get(0));
        for (int i = 1; i < tokenlist.size(); i++) {
            parms.put(GROUPID_PREFIX + (i-1), tokenlist.get(i));
        }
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
        if (cmd.equals(READERADDGROUP_CMD))
            return ADDGROUP_CMD_HELP.clone();
        else
            return REMOVEGROUP_CMD_HELP.clone();
    }

    /**
     * Return syntax help for given command ID
     */
    public String[] getCommandSyntaxHelp(String cmd) {
        if (cmd.equals(READERADDGROUP_CMD))
            return ADDGROUP_CMD_SYNTAX_HELP.clone();
        else
            return REMOVEGROUP_CMD_SYNTAX_HELP.clone();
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
        // Both group commands report that they need admin rights and a read configuration, like
        // the other reader commands here.
        return true;
    }
    /**
     * Stable configuration needed flag
     */
    public boolean isConfigReadRequired() {
        return true;
    }
}
