/*
 * Implements "tagcount", which totals the tag counts of the named tag groups, or of every tag
 * group when none is named. The total is sent as a single "count" attribute inside a "tag-count"
 * object. Group IDs arrive as groupid0, groupid1, and so on, from either a web request or
 * translateCommandLine.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Command handler for get total tag counts.
 */
public class TagCountHandler implements CommandHandler {
	public static final String TAGCOUNT_CMD = "tagcount";
	public static final String GROUPID_PREFIX = "groupid";

	public static final String CMD_IDS[] = { TAGCOUNT_CMD };

	private static final String TAGCOUNT_CMD_HELP[] = new String[] {
		"Get count of all tags, or tags in one or more specific tag groups."
	};

	private static final String TAGCOUNT_CMD_SYNTAX_HELP[] = new String[] {
		"tagcount",
		"tagcount <group-id> ...",
	};
	
	private static final String CMD_WEB_SYNTAX_HELP[] = new String[] {
		"",
		GROUPID_PREFIX + "0=<group-id>&" + GROUPID_PREFIX + "1=<group-id>&...",
	};
	
	public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
		int count = 0;
		StringBuilder sb = new StringBuilder();
    	ctx.appendStartObject(sb, "tag-count", null, true);  // Start tag-count

        // The set drops repeats, so a group named twice is counted once.
        Set<String> grps = new TreeSet<String>();	// Set into sorted search

        String grp;
        // The scan stops at the first missing index, so groupid0 and groupid2 without groupid1
        // reads only groupid0.
        for(int i = 0; (grp = parms.get(GROUPID_PREFIX + i)) != null; i++) {
        	grps.add(grp);	// Insert group ID into list
        }
        // With no groups named, the directory's full set of group IDs is used.
        if(grps.size() == 0) {	// If nothing, count everybody
        	grps = ReaderEntityDirectory.getTagGroupIDs();
        }
	    // For each specified group ID
	    for(String key :grps) {
	    	 TagGroup tg = ReaderEntityDirectory.findTagGroup(key);
	   	  // Any unknown group aborts the whole command. The object start is only in the local
	   	  // buffer, so nothing has been sent yet.
	   	  if(tg == null)
	   		  throw new CommandParameterException("Invalid tag group ID");
	   	 // For example, groups holding 3 and 5 tags give a count of 8.
	   	 count += tg.getTagCount();	// Add in number of tags in group
	   }
		ctx.appendAttrib(sb, "count", count, true);		
		ctx.appendEndObject(sb, "tag-count", null);	// End tag
	    ctx.sendString(sb.toString());
	}

	public Map<String,String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
		HashMap<String,String> vals = new HashMap<String,String>();
		
		for(int i = 0; i < tokenlist.size(); i++) {
			// Tokens become groupid0, groupid1, and so on, in order. With no tokens the map is
			// empty and all groups are counted.
			vals.put(GROUPID_PREFIX + i, tokenlist.get(i));
		}

		return vals;
	}

	public String[] getCommandIDs() {
		return CMD_IDS.clone();
	}

	public String[] getCommandHelp(String cmd) {
		return TAGCOUNT_CMD_HELP.clone();
	}

	public String[] getCommandSyntaxHelp(String cmd) {
		return TAGCOUNT_CMD_SYNTAX_HELP.clone();
	}

	public String[] getCommandWebSyntaxHelp(String cmd) {
		return CMD_WEB_SYNTAX_HELP.clone();
	}

	public boolean isAdminRequired() {
		return false;
	}

	public boolean isConfigReadRequired() {
		// No config read access is needed, since only live tag counts are read.
		return false;
	}
}
