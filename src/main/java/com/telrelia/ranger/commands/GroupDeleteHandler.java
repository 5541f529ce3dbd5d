/*
 * Deletes a tag group named by ID, by a comma-separated list of IDs, or by "*" for every group. A
 * list or "*" is turned into a set of single IDs, and each one is passed back through
 * invokeCommand. A single ID is validated and must name an existing group that isn't a subgroup.
 * The group is then removed from the tag group array of each reader that holds it, and each
 * changed reader is saved. Only after that is the group deleted from the server and cleaned up.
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

public class GroupDeleteHandler implements CommandHandler {

    public static final String GROUPID = "id";

    public static final String GROUPDELETE_CMD = "groupdelete";

    public static final String[] CMD_IDS = { GROUPDELETE_CMD };

    private static final String[] CMD_HELP = { "Delete existing tag group." };
    private static final String[] CMD_SYNTAX_HELP = { GROUPDELETE_CMD + " <group-id>", GROUPDELETE_CMD + " *" };
    private static final String[] CMD_WEB_SYNTAX_HELP = { GROUPID + "=<group-id>", GROUPID + "=*" };

    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
    	String id = parms.get(GROUPID);
    	if (id == null) {
    		throw new CommandParameterException("Missing group ID");
    	}
    	// The set removes duplicates, so "a,b,a" deletes a and b once each. The input "," splits
    	// to an empty array, which leaves the set empty, and the command then returns without
    	// error.
    	if(id.equals("*") || (id.indexOf(',') >= 0)) {	/* Group list or all? */
    	    Set<String> ids = null;
    	    if(id.equals("*")) {
    	        ids = new HashSet<String>(ReaderEntityDirectory.getTagGroupIDs());
    	    }
    	    else {
    	        ids = new HashSet<String>();
    	        String[] idlist = id.split(",");
    	        for(String anid : idlist) {
    	            ids.add(anid);
    	        }
    	    }
        	boolean is_good = false;
        	CommandException last_cx = null;
        	for(String grpid : ids) {
        		try {
        			// The caller's parms map is changed on each pass and still holds the last ID
        			// afterwards. Each ID has no comma and isn't "*", so the nested call always
        			// takes the single-ID branch and recursion goes only one level deep.
        			parms.put(GROUPID, grpid);
        			this.invokeCommand(cmd, ctx, parms);
        			is_good = true;	/* Made it this far - so accept */
        		} catch (CommandException cx) {
        			last_cx = cx;
        		}
        	}
        	// The command succeeds if at least one group was deleted. Only when every ID fails is
        	// the last exception rethrown, so the errors for the other IDs are lost.
        	if(!is_good && (ids.size() > 0)) {	/* If none made it, treat as an error */
        		throw last_cx;
        	}
    	}
    	else {
			if (!RangerServer.testIfValidID(id)) {
				throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
			}
	    	TagGroup grp = ReaderEntityDirectory.findTagGroup(id);
	    	if (grp == null) {
	    		throw new CommandParameterException("Invalid group ID");
	    	}
	    	if (grp.isSubGroup()) {
	    		throw new CommandParameterException("Cannot delete subgroup");
	    	}
	    	/* See which readers reference it, and drop it from them */
	    	for (Reader r : ReaderEntityDirectory.getReaders()) {	/* Loop through readers */
	    		// Groups are matched by reference, not by ID. For example, removing index 1 from a
	    		// 3-element array copies tg[0] to newtg[0] and tg[2] to newtg[1].
	    		TagGroup[] tg = r.getReaderTagGroups();
	    		for (int i = 0; i < tg.length; i++) {
	    			if (tg[i] == grp) {
	    				TagGroup[] newtg = new TagGroup[tg.length - 1];
	    				if (i > 0) System.arraycopy(tg, 0, newtg, 0, i);
	    				if (i < (tg.length - 1)) System.arraycopy(tg, i+1, newtg, i, tg.length-i-1);
	                    try {
	                        r.setReaderTagGroups(newtg);
	                        RangerServer.saveReader(r);    /* Save new equipment details */
	                    } catch (BadParameterException bpx) {
	                        throw new CommandParameterException(bpx.getMessage());
	                    }
	    				tg = newtg;
	    			}
	    		}
	    	}
	    	/* Remove group from list */
			RangerServer.deleteTagGroup(grp);
			// Cleanup runs only after the group has been taken off the server's list.
			grp.cleanup();
    	}
    }

    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        // Only the first token is used; any further tokens are ignored.
        if (tokenlist.size() < 1) {
            throw new CommandParameterException("Missing group ID");
        }
        HashMap<String, String> parms = new HashMap<String, String>();
        parms.put(GROUPID, tokenlist.get(0));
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
