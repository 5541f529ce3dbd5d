/*
 * Deletes one location rule, each rule in a comma list, or every rule for "*". A list or wildcard
 * re-invokes invokeCommand per ID, restoring "id" in the shared map before each call because each
 * call removes it. For a single ID, the rule must exist and have a factory. It is then deleted
 * through RangerServer.deleteLocationRule, and its cleanup method runs afterwards.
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

public class RuleDeleteHandler implements CommandHandler {
	/* Defined command ID for RuleDelete command */
	public static final String RULEDELETE_CMD = "ruledelete";
	
	/* Defined attribute IDs for RuleDelete command */
	public static final String RULEID = "id";
	
	/* Our command IDs */
	public static final String CMD_IDS[] = { RULEDELETE_CMD };
	
	private static final String[] CMD_HELP =
	{"Delete existing location rule instance."};
	private static final String[] CMD_SYNTAX_HELP =
	{(RULEDELETE_CMD + " <rule-id>"),
	 (RULEDELETE_CMD + " *"),
	};
	private static final String[] CMD_WEB_SYNTAX_HELP =
	{(RULEID + "=<rule-id>"),
	 (RULEID + "=*")
	};
	
	@Override
	public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
		String id = parms.remove(RULEID);
		if (id == null)
			throw new CommandParameterException("Missing rule ID");
		/* Handle range-based delete */
		if (id.equals("*") || (id.indexOf(',') >= 0)) {
			Set<String> ids = null;
			if (id.equals("*")) {
				// The directory's IDs are copied into a new set, so the loop walks its own set
				// while each call deletes rules.
				ids = new HashSet<String>(ReaderEntityDirectory.getLocationRuleIDs());
			}
			else {
				ids = new HashSet<String>();
				String[] idlist = id.split(",");
				for (String anid : idlist) {
					ids.add(anid);
				}
			}
			// Failures per ID are kept, not thrown; the last error is raised only if every ID
			// failed. "*" therefore succeeds overall when internal rules refuse deletion, as long
			// as one deletion works.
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
		else if (!RangerServer.testIfValidID(id))
			throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
		else {
			LocationRule lr = ReaderEntityDirectory.findLocationRule(id);
			if (lr != null) {
				// A rule without a factory is treated as internal and is never deleted here.
				if (lr.getLocationRuleFactory() == null)
					throw new CommandParameterException("Internal rule ID");
				// The delete call comes first; cleanup runs only after it returns.
				RangerServer.deleteLocationRule(lr);
				/* Clean up rule instance */
				lr.cleanup();
			}
			else {
				throw new CommandParameterException("Invalid rule ID");
			}
		}
	}

	@Override
	public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
		if (tokenlist.size() < 1)
			throw new CommandParameterException("Missing rule ID");
		/* First token is ID */
		HashMap<String, String> parms = new HashMap<String, String>();
		// Only the first token is read; any later tokens are ignored.
		parms.put(RULEID, tokenlist.get(0));
		return parms;
	}

	@Override
	public String[] getCommandIDs() {
        return CMD_IDS.clone();
	}

	@Override
	public String[] getCommandHelp(String cmd) {
        return CMD_HELP.clone();
	}

	@Override
	public String[] getCommandSyntaxHelp(String cmd) {
        return CMD_SYNTAX_HELP.clone();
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
