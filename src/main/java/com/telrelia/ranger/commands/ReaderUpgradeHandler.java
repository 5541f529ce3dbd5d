/*
 * Requests a reader firmware upgrade, or cancels a pending request, depending on which of the two
 * command IDs invoked it. The target can be one reader ID, a comma list, or "*" for every reader
 * in the directory. Several targets are handled by re-invoking invokeCommand once per ID with the
 * same map. For a single reader, the ID syntax is checked, the reader is looked up, and
 * requestFirmwareUpgrade is called with false to request or true to cancel.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.readers.Reader;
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

public class ReaderUpgradeHandler implements CommandHandler {
	/* Defined command IDs for ReaderUpgrade command */
	public static final String READERUPGRADE_CMD = "readerupgrade";
	public static final String READERUPGRADECANCEL_CMD = "readerupgradecancel";
	
	/* Defined attribute IDs for ReaderUpgrade command */
	public static final String READERID = "id";
	
	/* Our command IDs */
	public static final String CMD_IDS[] = { READERUPGRADE_CMD, READERUPGRADECANCEL_CMD };

	private static final String[] UPGRADE_CMD_HELP =
	{"Request reader firmware upgrade."};

	private static final String[] UPGRADECANCEL_CMD_HELP =
	{"Cancel pending request for reader firmware upgrade."};

	private static final String[] UPGRADE_CMD_SYNTAX_HELP =
	{(READERUPGRADE_CMD + " <reader-id>")};

	private static final String[] UPGRADECANCEL_CMD_SYNTAX_HELP =
	{(READERUPGRADECANCEL_CMD + " <reader-id>")};

	private static final String[] CMD_WEB_SYNTAX_HELP =
	{(READERID + "=<reader-id>")};
	
	@Override
	public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
		// Read with get, so "id" stays in the map; the range loop overwrites it with each single
		// ID before recursing.
		String id = parms.get(READERID);
		if (id == null)
			throw new CommandParameterException("Missing reader ID");
		/* Handle range-based command */
		if (id.equals("*") || (id.indexOf(',') >= 0)) { /* All or list */
			String idlist[];
			Set<String> ids = null;
			if (id.equals("*")) {
				ids = ReaderEntityDirectory.getReaderIDs();
			}
			else {
				ids = new HashSet<String>();
				idlist = id.split(",");
				for (String anid : idlist) {
					ids.add(anid);
				}
			}
			// The command fails only if every ID fails, and then with the last error. An empty ID
			// set returns quietly.
			boolean is_good = false;
			CommandException last_cx = null;
			for (String rdrid : ids) {
			    try {
		           parms.put(READERID, rdrid); /* Add reader ID */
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
		/* Find reader */
		Reader rdr = ReaderEntityDirectory.findReader(id);
		if (rdr == null)
			throw new CommandParameterException("Invalid reader ID");
		// Any command other than readerupgrade takes the cancel branch.
		if (cmd.equals(READERUPGRADE_CMD)) {
			// A false result on a request becomes an error stating that no firmware is available.
			if (!rdr.requestFirmwareUpgrade(false)) {
				throw new CommandParameterException("Reader cannot be upgraded - no available firmware");
			}
		}
		else {
			// The cancel result is ignored, so a cancel never raises an error at this point.
			rdr.requestFirmwareUpgrade(true);
		}
	}

	@Override
	public Map<String, String> translateCommandLine(String cmd,
			List<String> tokenlist) throws CommandParameterException {
		if (tokenlist.size() < 1)
			throw new CommandParameterException("Missing reader ID");
		/* First token is ID */
		HashMap<String, String> parms = new HashMap<String, String>();
		// Only the first token is used; "*" or a comma list arrives as that one token, and any
		// later tokens are dropped.
		parms.put(READERID, tokenlist.get(0));
		return parms;
	}

	@Override
	public String[] getCommandIDs() {
        return CMD_IDS.clone();
	}

	@Override
	public String[] getCommandHelp(String cmd) {
		// Any command other than readerupgrade gets the cancel help text; the same holds for the
		// syntax help below.
		if (cmd.equals(READERUPGRADE_CMD))
	        return UPGRADE_CMD_HELP.clone();
		else
			return UPGRADECANCEL_CMD_HELP.clone();
	}

	@Override
	public String[] getCommandSyntaxHelp(String cmd) {
		if (cmd.equals(READERUPGRADE_CMD))
	        return UPGRADE_CMD_SYNTAX_HELP.clone();
		else
			return UPGRADECANCEL_CMD_SYNTAX_HELP.clone();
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
