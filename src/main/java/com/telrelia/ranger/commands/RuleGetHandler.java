/*
 * Implements the "ruleget" command, which reports a location rule's attribute values.
 * translateCommandLine turns console tokens into the same keys a web request supplies: the rule ID
 * under "id" and attribute IDs under "attribid0", "attribid1", and so on. invokeCommand reads that
 * map and looks up the rule. It then sends back one "rule" object holding either the requested
 * attributes or, when none are named, all of them. Only config read access is required, not admin.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command handler for getting location rule settings
 */
public class RuleGetHandler implements CommandHandler {
	public static final String RULEID = "id";
	public static final String RULEPARMID_PREFIX = "attribid";
	
	public static final String RULEGET_CMD = "ruleget";
	public static final String CMD_IDS[] = { RULEGET_CMD };

	private static final String CMD_HELP[] = new String[] {
		"Get rule setting value or values."
	};

	private static final String CMD_SYNTAX_HELP[] = new String[] {
		"ruleget <rule-id>",
		"ruleget <rule-id> <attrib-id> ...",
	};

	private static final String CMD_WEB_SYNTAX_HELP[] = new String[] {
		RULEID + "=<rule-id>",
		RULEID + "=<rule-id>&" + RULEPARMID_PREFIX + "0=<attrib-id>&" + RULEPARMID_PREFIX + "1=<attrib-id>&...",
	};

    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
        String id = parms.remove(RULEID);
        if (id == null)
            throw new CommandParameterException("Missing rule ID");
        else if (!RangerServer.testIfValidID(id))
            throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");

        StringBuilder sb = new StringBuilder();
        
        // The ID has already passed the server's syntax check, so an unknown rule and a malformed
        // ID give different errors.
        LocationRule rule = ReaderEntityDirectory.findLocationRule(id);
        if(rule == null)
            throw new CommandParameterException("Invalid rule ID");
        // Rules without a factory are refused with an "Internal rule ID" error, so they cannot be
        // read through this command.
        if(rule.getLocationRuleFactory() == null)
        	throw new CommandParameterException("Internal rule ID");

        ctx.appendStartObject(sb, "rule", id, true);  // Start rule
        // Get attributes from rule
        Map<String,Object> attr = rule.getLocationRuleAttributes();
        
        // Attribute IDs are read from consecutive keys starting at attribid0. The scan stops at
        // the first missing index, so attribid0 and attribid2 without attribid1 reads only
        // attribid0.
        String pid = parms.get(RULEPARMID_PREFIX + "0");
        // first is passed to appendAttrib as true only for the first attribute written.
        boolean first = true;
        if(pid != null) {	// If specific rule attribute IDs
        	for(int i = 0; pid != null; i++) {
        		// An empty ID is skipped without ending the scan. An ID the rule does not hold is
        		// still written, with the null that attr.get returns.
        		if(pid.length() != 0) {
        			Object v = attr.get(pid);
        			ctx.appendAttrib(sb, pid, v, first);
        			first = false;
        		}
        		pid = parms.get(RULEPARMID_PREFIX + (i+1));
        	}
        }
        else {	// Else, get them all
        	// Attributes come out in the iteration order of the map the rule returns.
        	for(Map.Entry<String,Object> ent : attr.entrySet()) {
        		ctx.appendAttrib(sb, ent.getKey(), ent.getValue(), first);
        		first = false;
        	}
        }
        ctx.appendEndObject(sb, "rule", id);  // End rule
        // And send the response
        ctx.sendString(sb.toString());
    }

	@Override
	public Map<String,String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
		if(tokenlist.size() < 1)
			throw new CommandParameterException("Missing rule ID");
		
		HashMap<String,String> parms = new HashMap<String, String>();
		parms.put(RULEID, tokenlist.get(0));
		// Remaining tokens are attribute IDs
		for(int i = 1; i < tokenlist.size(); i++) {
			String s = tokenlist.get(i);
			// Token i becomes attribid(i-1), e.g. "ruleget r1 a b" gives id=r1, attribid0=a,
			// attribid1=b.
			parms.put(RULEPARMID_PREFIX + (i-1), s);
		}
		
	    return parms;
	}
	
	public String[] getCommandIDs() {
		// A copy is returned so callers cannot change the shared static array.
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
		return false;
	}
	
	public boolean isConfigReadRequired() {
		return true;
	}
}
