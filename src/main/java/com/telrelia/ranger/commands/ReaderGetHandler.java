/*
 * Answers a reader query by writing one reader object to the context output. The object holds
 * either the attributes named by numbered parameters, or every attribute the reader's factory
 * declares plus type and status. translateCommandLine maps a command line into the same keys a web
 * request uses ("id", then "attribid0", "attribid1", ...), so invokeCommand handles both paths
 * alike. Output is built in a StringBuilder between appendStartObject and appendEndObject and sent
 * with a single sendString call.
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
import java.util.List;
import java.util.Map;

public class ReaderGetHandler implements CommandHandler {
	/* Defined attribute IDs for ReaderGET command */
	public static final String READERID = "id";
	/**
	 * Numbered keys are formed by appending an index to this prefix, so the first requested
	 * attribute is read from "attribid0".
	 */
	public static final String READERPARMID_PREFIX = "attribid";
	
	/* Defined command IDs for ReaderGET command */
	public static final String READERGET_CMD = "readerget";
	
	/* Our command IDs */
	public static final String CMD_IDS[] = { READERGET_CMD };
	
	private static final String[] CMD_HELP =
	{"Get reader setting value or values."};
	private static final String[] CMD_SYNTAX_HELP =
	{(READERGET_CMD + " <reader-id>"),
		(READERGET_CMD + " <reader-id> <attrib-id> ..."),
	};
	private static final String[] CMD_WEB_SYNTAX_HELP =
	{(READERID + "=<reader-id>"),
		(READERID + "=<reader-id>&" +
	     READERPARMID_PREFIX + "0=<attrib-id>&" +
	     READERPARMID_PREFIX + "1=<attrib-id>&...")
	};

	@Override
	public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
		String id = parms.remove(READERID);
		if (id == null)
			throw new CommandParameterException("Missing reader ID");
		else if (!RangerServer.testIfValidID(id))
			throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
		StringBuilder sb = new StringBuilder();
		// An unknown reader is rejected before anything is sent, because the builder is only
		// passed to sendString at the end.
		Reader rdr = ReaderEntityDirectory.findReader(id);
		if (rdr == null)
			throw new CommandParameterException("Invalid reader ID");
		ctx.appendStartObject(sb, "reader", id, true);
		/* Get reader attributes */
		Map<String, Object> attr = rdr.getReaderAttributes();
		/* See if we have parameters */
		String pid = parms.get(READERPARMID_PREFIX + "0"); /* Check first */
		// True only until the first attribute is appended, so appendAttrib can be told whether an
		// entry leads the object.
		boolean first = true;
		if (pid != null) {
			int i = 0;
			// Walks attribid0, attribid1, ... and stops at the first missing index, so a gap ends
			// the list. With attribid0 and attribid2 set, attribid2 is never read.
			while (pid != null) {
				// An empty name is skipped without output and without clearing first, so the next
				// nonempty name still counts as the first entry.
				if (pid.length() == 0) {
					i++;
					pid = parms.get(READERPARMID_PREFIX + i);
					continue;
				}
				/* Get attribute specified */
				Object v = null;
				if (pid.equals("type")) {
					v = rdr.getReaderFactory().getID();						
				}
				// "status" likewise is the reader's current status.
				else if (pid.equals("status")) {
					v = rdr.getReaderStatus();
				}
				else {
					// A name the attribute map lacks yields null, which is still appended rather
					// than rejected.
					v = attr.get(pid);
				}
				ctx.appendAttrib(sb, pid, v, first);
				pid = parms.get(READERPARMID_PREFIX + (i+1));
				first = false;
				i++;
			}
		}
		else { /* Add all attributes */
			// With no attribid0 given, every attribute the factory declares is returned, followed
			// by "type" and "status" last.
			String[] attrib_ids = rdr.getReaderFactory().getReaderAttributeIDs();
			for (int i = 0; i < attrib_ids.length; i++) {
				ctx.appendAttrib(sb, attrib_ids[i], attr.get(attrib_ids[i]), first);
				first = false;
			}
			/* Add type, too */
			ctx.appendAttrib(sb, "type", rdr.getReaderFactory().getID(), first);
			ctx.appendAttrib(sb, "status", rdr.getReaderStatus(), false);
		}
		ctx.appendEndObject(sb, "reader", id);		
		ctx.sendString(sb.toString());
	}

	@Override
	public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
		if (tokenlist.size() < 1)
			throw new CommandParameterException("Missing reader ID");
		/* First token is ID */
		HashMap<String, String> parms = new HashMap<String, String>();
		// "readerget r1 type status" becomes id=r1, attribid0=type, attribid1=status, since token
		// i is stored under index i-1.
		parms.put(READERID, tokenlist.get(0));
		for (int i = 1; i < tokenlist.size(); i++) {
			String s = tokenlist.get(i);
			parms.put((READERPARMID_PREFIX + (i-1)), s);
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
		// Returns false here, while the set, upgrade and rule handlers in this package return
		// true.
		return false;
	}

	@Override
	public boolean isConfigReadRequired() {
		return true;
	}
}
