package com.telrelia.ranger.commands;

import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagPrintHandler implements CommandHandler {

    /**
     * tagprint command - provide details of one or more specific tag
     */

    /* Command ID values */
    public static final String TAGPRINT_CMD = "tagprint";
    
    public static final String TAGID_PREFIX = "tagid";
    
    public static final String[] CMD_IDS = new String[] { TAGPRINT_CMD };
    
    /* Command help message */
    private static final String[] TAGPRINT_CMD_HELP = { 
	"Print details of one or more specific tags."
    };
    private static final String[] TAGPRINT_CMD_SYNTAX_HELP = { 
	TAGPRINT_CMD + " <tag-id> ..."};
    private static final String[] CMD_WEB_SYNTAX_HELP = { 
	TAGID_PREFIX + "0=<tag-id>&" + TAGID_PREFIX + "1=<tag-id>&..."
    };

    public TagPrintHandler() {
    }
    
    /**
     * Print the requested tags
     */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms)
        throws CommandException {
        StringBuilder sb = new StringBuilder();

	/* Check parameters */
	String id;
	
	// tagid0 must be present; a command with no tag IDs is rejected before any output is started.
	id = parms.get(TAGID_PREFIX + "0");
	if(id == null)
	    throw new CommandParameterException("No Tag GUIDs");
	
	/* Build response document */
	ctx.appendStartObject(sb, "tag-list", null, true);
	boolean first = true;
	// Keys are read as tagid0, tagid1, ... and the loop stops at the first missing index. For
	// example, tagid0 and tagid2 with no tagid1 prints only tagid0.
	for(int i = 0; (id = parms.get(TAGID_PREFIX + i)) != null; i++) {
	    Tag t = TagGroup.findTagInAnyGroup(id);
	    // An unknown ID aborts the command after the list header and any earlier tags have already
	    // been sent.
	    if(t == null)
		throw new CommandParameterException("Invalid tag GUID - " + id);
	    // The first flag tells printTag whether this is the leading element of the list, so
	    // separators are placed only between entries.
	    RangerServer.printTag(ctx, sb, t, first);
	    first = false;
            // Each tag is sent as soon as it is built and the buffer is cleared, so the buffer
            // never holds more than one tag.
            ctx.sendString(sb.toString());
	    sb.setLength(0);
	}
	ctx.appendEndObject(sb, "tag-list", null);
        ctx.sendString(sb.toString());        
    }
    /**
     * Translate command line into parameter map. Throws exception if invalid
     * parameters. 
     * 
     * @param cmd - command ID
     * @param tokenlist - tokenized command line
     * @returns map of command parameters
     * @throws CommandParameterException if translation cannot be done
     */
    public Map<String, String> translateCommandLine(String cmd,
            List<String> tokenlist) throws CommandParameterException {
        HashMap<String, String> vals = new HashMap<String, String>();
	for(int i = 0; i < tokenlist.size(); i++) {
	    // Positional tokens map to tagid0, tagid1, ... in order, which is the same key scheme
	    // invokeCommand walks.
	    vals.put(TAGID_PREFIX + i, tokenlist.get(i));
	}
        return vals;
    }

    /**
     * Get command IDs supported (can be more than one ID if alias).
     * 
     * @returns Command ID(s) for command.
     */
    public String[] getCommandIDs() {
        // A clone is returned so callers cannot change the shared static array.
        return CMD_IDS.clone();
    }

    /**
     * Get descriptive help for command
     * 
     * @param cmd
     *            - ID of command
     * @returns descriptive help string array for command ID
     */
    public String[] getCommandHelp(String cmd) {
        return TAGPRINT_CMD_HELP.clone();
    }

    /**
     * Get syntax for command line usage
     * 
     * @param cmd
     *            - ID of command
     * @returns syntax help string array for command ID
     */
    public String[] getCommandSyntaxHelp(String cmd) {
        return TAGPRINT_CMD_SYNTAX_HELP.clone();
    }

    /**
     * Get syntax for web interface usage
     * 
     * @param cmd
     *            - ID of command
     * @returns web syntax help string array for command ID
     */
    public String[] getCommandWebSyntaxHelp(String cmd) {
        return CMD_WEB_SYNTAX_HELP.clone();
    }
    /**
     * Is admin role access required?
     */
    public boolean isAdminRequired() {
    	return false;
    }
    /**
     * Is config read lock needed while command runs
     */
    public boolean isConfigReadRequired() {
    	return false;
    }
}
