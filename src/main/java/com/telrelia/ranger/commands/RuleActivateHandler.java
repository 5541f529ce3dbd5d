/*
 * Enables or disables location rules: "ruleactivate" turns a rule on, and any other command ID
 * handled here turns it off. The target can be one rule ID, a comma list, or "*" for every rule in
 * the directory. A list or wildcard re-invokes invokeCommand once per ID, with that ID stored
 * under "id". The single-ID path checks syntax, looks up the rule, refuses rules with no factory,
 * and saves through RangerServer.saveLocationRule only when the state actually changes.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleActivateHandler implements CommandHandler {
	/* Defined command IDs for RuleActivate command */
	public static final String RULEACTIVATE_CMD = "ruleactivate";
	public static final String RULEDEACTIVATE_CMD = "ruledeactivate";
	
	/* Defined attribute IDs for RuleActivate command */
	public static final String RULEID = "id";
	
	/* Our command IDs */
	public static final String CMD_IDS[] = { RULEACTIVATE_CMD, RULEDEACTIVATE_CMD };

	private static final String[] ACTIVATE_CMD_HELP =
	{"Activates a location rule instance."};

	private static final String[] DEACTIVATE_CMD_HELP =
	{"Deactivates a location rule instance."};

	private static final String[] ACTIVATE_CMD_SYNTAX_HELP =
	{(RULEACTIVATE_CMD + " <rule-id>")};

	private static final String[] DEACTIVATE_CMD_SYNTAX_HELP =
	{(RULEDEACTIVATE_CMD + " <rule-id>")};

	private static final String[] CMD_WEB_SYNTAX_HELP =
	{(RULEID + "=<rule-id>")};
	
	@Override
	public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
		// Read with get, so "id" stays in the map; each recursive call in the loop below
		// overwrites it with the next ID.
		String id = parms.get(RULEID);
		if (id == null)
			throw new CommandParameterException("Missing rule ID");
		/* Handle range-based command */
		if (id.equals("*") || (id.indexOf(',') >= 0)) { /* All or list */
			String idlist[];
			Set<String> ids = null;
			if (id.equals("*")) {
				ids = ReaderEntityDirectory.getLocationRuleIDs();
			}
			else {
				ids = new HashSet<String>();
				idlist = id.split(",");
				for (String anid : idlist) {
					ids.add(anid);
				}
			}
			// Per-ID failures are kept rather than thrown. The command fails only if every ID
			// failed, and then with the last error; an empty set returns quietly.
			boolean is_good = false;
			CommandException last_cx = null;
			for (String ruleid : ids) {
			    try {
		           parms.put(RULEID, ruleid); /* Add rule ID */
		           this.invokeCommand(cmd, ctx, parms);
		           is_good = true;
			    } catch (CommandException cx) {
			    	last_cx = cx;
			    }
			}
			if (!is_good && (ids.size() > 0))
				throw last_cx;
			return;
		}
		else {
			boolean activate = false;
			// Any command other than ruleactivate deactivates.
			if (cmd.equals(RULEACTIVATE_CMD))
				activate = true;
			/* Test ID syntax */
			if (!RangerServer.testIfValidID(id))
				throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
			/* Find rule, get factory (if any) */
			LocationRule rule = ReaderEntityDirectory.findLocationRule(id);
			if (rule == null)
				throw new CommandParameterException("Invalid rule ID");
			// A rule with no factory is treated as internal and cannot be switched.
			if (rule.getLocationRuleFactory() == null)
				throw new CommandParameterException("Internal rule ID");
			// True only when the current state differs from the requested one, so switching a rule
			// to the state it already has writes nothing.
			if (rule.getRuleEnabled() == !activate) {
				rule.setRuleEnabled(activate);
				RangerServer.saveLocationRule(rule);
			}
		}
	}

	@Override
	public Map<String, String> translateCommandLine(String cmd,
			List<String> tokenlist) throws CommandParameterException {
		if (tokenlist.size() < 1)
			throw new CommandParameterException("Missing rule ID");
		/* First token is ID */
		HashMap<String, String> parms = new HashMap<String, String>();
		// Only the first token is kept; "*" or a comma list arrives as that one token.
		parms.put(RULEID, tokenlist.get(0));
		return parms;
	}

	@Override
	public String[] getCommandIDs() {
        return CMD_IDS.clone();
	}

	@Override
	public String[] getCommandHelp(String cmd) {
		// Any command other than ruleactivate gets the deactivate help text; the syntax help below
		// follows the same rule.
		if (cmd.equals(RULEACTIVATE_CMD))
	        return ACTIVATE_CMD_HELP.clone();
		else
			return DEACTIVATE_CMD_HELP.clone();
	}

	@Override
	public String[] getCommandSyntaxHelp(String cmd) {
		if (cmd.equals(RULEACTIVATE_CMD))
	        return ACTIVATE_CMD_SYNTAX_HELP.clone();
		else
			return DEACTIVATE_CMD_SYNTAX_HELP.clone();
	}

	@Override
	public String[] getCommandWebSyntaxHelp(String cmd) {
        return CMD_WEB_SYNTAX_HELP.clone();
	}

	@Override
	public boolean isAdminRequired() {
		return true;
	}

	@Override
	public boolean isConfigReadRequired() {
		return true;
	}
}
