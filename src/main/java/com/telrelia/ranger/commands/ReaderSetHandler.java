/*
 * Applies attribute, tag-group and enabled-state changes to one reader, or to each reader in a
 * comma list or "*", and persists each change through RangerServer.saveReader. A list or wildcard
 * is handled by re-invoking invokeCommand once per ID with the same parameter map. For a single
 * reader, every value is parsed and checked against a copy of its current attributes before
 * anything is applied. Attributes, groups and the enabled flag are then applied in that order,
 * each followed by its own save. translateCommandLine turns "name=value" tokens into the same map
 * a web request supplies.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.readers.ListDouble;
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

public class ReaderSetHandler implements CommandHandler {
	/* Defined attribute IDs for ReaderSET command */
	public static final String READERID = "id";
	
	/* Defined command IDs for ReaderSET cmd */

	public static final String READERSET_CMD = "readerset";

	/* Our command IDs */
	public static final String CMD_IDS[] = { READERSET_CMD };

	private static final String[] CMD_HELP =
	{"Update one or more settings of an existing reader."};

	private static final String[] CMD_SYNTAX_HELP =
	{(READERSET_CMD + " <reader-id> <attrib-id>=<new-value> ..."),
	 (READERSET_CMD + " <reader-id>,<reader-id>,... <attrib-id>=<new-value> ..."),
	 (READERSET_CMD + " * <attrib-id>=<new-value> ..."),
	};

	private static final String[] CMD_WEB_SYNTAX_HELP =
	{(READERID + "=<reader-id>&<attrib-id>=<new-value>&..."),
	 (READERID + "=<reader-id>,<reader-id>,...&<attrib-id>=<new-value>&..."),
	 (READERID + "=*&<attrib-id>=<new-value>&..."),
	};
	
	@Override
	public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms)
			throws CommandException {
		boolean update = false;
		boolean do_act = false;
		boolean actval = false;
		boolean do_grps = false;
		// Stays null unless a "groups" parameter is given; do_grps guards its only use.
		TagGroup grpval[] = null;
		// Removed so that, on the single-reader path, parms holds only setting pairs; the
		// empty-map check below relies on this.
		String id = parms.remove(READERID);
		if (id == null)
			throw new CommandParameterException("Missing reader ID");
		/* Handle range-based set */
		if (id.equals("*") || (id.indexOf(',') >= 0)) { /* Wildcard or list */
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
			// Per-ID failures are collected rather than thrown. The command fails only if every ID
			// failed, and then with the last error: for "a,b" where a fails and b succeeds, no
			// error is reported. An empty ID set returns without error.
			boolean is_good = false;
			CommandException last_cx = null;
			for (String rdrid : ids) {
			    try {
		           // Each recursive call removes "id" again, so it must be put back before every
		           // call.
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
		else if (parms.size() == 0)
			throw new CommandParameterException("Missing attribute id=value");

		/* Find reader and get current attributes */
		Reader rdr = ReaderEntityDirectory.findReader(id);
		if (rdr == null)
			throw new CommandParameterException("Invalid reader ID");
		// Edits go to this copy; the reader sees them only through setReaderAttributes, after
		// every value has parsed.
		Map<String, Object> attr = new HashMap<String, Object>(rdr.getReaderAttributes());
		for (Map.Entry<String,String> ent : parms.entrySet()) {
			String attrid = ent.getKey();
			String aval = ent.getValue(); 
			if (attrid.equals("enabled")) {
				do_act = true;
				// Only "true" in any letter case enables; any other value, including an empty one,
				// means disable.
				actval = aval.equalsIgnoreCase("true");
			}
			else if (attrid.equals("groups")) {
				do_grps = true;
				// An empty value yields an empty group array. Otherwise each comma-separated ID
				// must name a known group, or the command fails before any change is applied.
				if (aval.length() > 0) {
					String vset[] = aval.split(",");
					grpval = new TagGroup[vset.length];
					int i = 0;
					for (String v : vset) {
						grpval[i] = ReaderEntityDirectory.findTagGroup(v);
						if (grpval[i] == null)
							throw new CommandParameterException("Invalid group ID - " + v);
						i++;
					}
				}
				else {
					grpval = new TagGroup[0];
				}
			}
			else {
				// The runtime type of the current value decides how the new text is parsed. An ID
				// with no current value, or a null one, is rejected.
				Object v = attr.get(attrid);
				if (v == null)
					throw new CommandParameterException("Bad attribute ID - " + attrid);
				else if (v instanceof Integer) {
					try {
						Integer ival = Integer.parseInt(aval);
						attr.put(attrid,  ival);
						update = true;				
					} catch (NumberFormatException nfx) {
						throw new CommandParameterException("Bad integer attribute value - " + aval);						
					}
				}
				else if (v instanceof Double) {
					try {
						Double dval = Double.parseDouble(aval);
						attr.put(attrid,  dval);
						update = true;
					} catch (NumberFormatException nfx) {
						throw new CommandParameterException("Bad double attribute value - " + aval);
					}
				}
				else if (v instanceof Boolean) {
					// Boolean.valueOf gives true only for "true" ignoring case, so any other text
					// is stored as false.
					Boolean bval = Boolean.valueOf(aval);
					attr.put(attrid,  bval);
					update = true;
				}
				else if (v instanceof ListDouble) {
					// Outer brackets are optional. "[1.5, 2]" becomes "1.5, 2", which splits into
					// "1.5" and " 2"; parseDouble ignores the surrounding spaces, giving 1.5 and
					// 2.0. An empty value still yields one empty token and fails.
					int idx = aval.indexOf('[');
					if (idx >= 0) {
						aval = aval.substring(idx + 1).trim();
					}
					idx = aval.lastIndexOf(']');
					if (idx >= 0) {
						aval = aval.substring(0, idx).trim();
					}
					ListDouble nval = new ListDouble();
					String[] tokens = aval.split(",");
					for (String item : tokens) {
						try {
							nval.add(Double.parseDouble(item));
						} catch (NumberFormatException nfx) {
							throw new CommandParameterException("Bad format for double list");
						}
					}
					attr.put(attrid,  nval);
					update = true;
				}
				else {
					// Any other attribute type is stored as the raw string.
					attr.put(attrid,  aval);
					update = true;
				}
			}
		}
		/* If we have changes, then attempt update */
		if (update) {
			try {
				rdr.setReaderAttributes(attr);
				/* Post changes to database */
				RangerServer.saveReader(rdr);
			} catch (BadParameterException bpx) {
				// A rejection from the reader is rethrown as a parameter error with the same
				// message.
				throw new CommandParameterException(bpx.getMessage());
			}
		}
		/* Handle tagging group changes */
		if (do_grps) {
			try {
				rdr.setReaderTagGroups(grpval);
				/* Post changes to database */
				RangerServer.saveReader(rdr);				
			} catch (BadParameterException bpx) {
				throw new CommandParameterException(bpx.getMessage());
			}
		}
		/* Handle activation change */
		if (do_act && (rdr.getReaderEnabled() != actval)) {
			if (!ReaderEntityDirectory.activateReader(actval)) {
				throw new CommandParameterException("Reader cannot activate - license count exceeded");
			}
			rdr.setReaderEnabled(actval);
			/* Post changes to database */
			RangerServer.saveReader(rdr);				
		}
	}

	@Override
	public Map<String, String> translateCommandLine(String cmd,
			List<String> tokenlist) throws CommandParameterException {
		if (tokenlist.size() < 1)
			throw new CommandParameterException("Missing reader ID");
		/* First token is ID, rest must be attributes */
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put(READERID, tokenlist.get(0));
		for (int i = 1; i < tokenlist.size(); i++) {
			String s = tokenlist.get(i);
			// Splits at the first '=', so "name=a=b" sets name to "a=b". A token with no '=' maps
			// to an empty value, and a repeated name keeps its last value.
			int idx = s.indexOf("=");
			if (idx < 0) {
				parms.put(s, "");
			}
			else {
				parms.put(s.substring(0, idx), s.substring(idx + 1));
			}
		}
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
