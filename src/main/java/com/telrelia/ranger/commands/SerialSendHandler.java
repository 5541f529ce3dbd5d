/*
 * Implements "serialsend", which sends a text message through the serial port of one reader, of a
 * comma-separated list of readers, or of all readers ("*"). translateCommandLine puts the first
 * token under "id" and joins the rest with single spaces under "msg". invokeCommand checks both
 * keys. For several targets it calls itself once per reader ID and reports an error only if every
 * target failed. The send happens only when the reader implements SerialSender.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.SerialSender;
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
 * Command handler for sending message on serial port for reader
 */
public class SerialSendHandler implements CommandHandler {
	public static final String READERID = "id";
	public static final String MESSAGE = "msg";

	public static final String SERIALSEND_CMD = "serialsend";
	public static final String CMD_IDS[] = { SERIALSEND_CMD };

	private static final String CMD_HELP[] = new String[] {
		"Send message to configured serial port on reader."
	};

	private static final String CMD_SYNTAX_HELP[] = new String[] {
		"serialsend <reader-id> <msg>",
		"serialsend <reader-id>,<reader-id>,... <msg>",
		"serialsend * <msg>",
	};

	private static final String CMD_WEB_SYNTAX_HELP[] = new String[] {
		READERID + "=<reader-id>&" + MESSAGE + "=<msg>",
		READERID + "=<reader-id>,<reader-id>,...&" + MESSAGE + "=<msg>",
		READERID + "=*&" + MESSAGE + "=<msg>",
	};
	
	public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
        // Get reader ID
        String id = parms.remove(READERID);
        if (id == null)
            throw new CommandParameterException("Missing reader ID");
        // Both keys are removed from the map, which is why the loop below puts both back before
        // each recursive call.
        String msg = parms.remove(MESSAGE);
        if (msg == null)
            throw new CommandParameterException("Missing message");
        // If we have asterix or list, get pass this to each one, one at a time
        if (id.equals("*") || (id.indexOf(',') >= 0)) {
        	Set<String> ids = null;
            if(id.equals("*"))
                ids = ReaderEntityDirectory.getReaderIDs();
            else {
            	// The HashSet drops repeated IDs, so "r1,r1" sends only once to r1.
            	ids = new HashSet<String>();
            	String[] idlist = id.split(",");
            	for(String anid : idlist) {
            		ids.add(anid);
            	}
            }
            boolean is_good = false;
            CommandException last_cx = null;
            for(String rdrid : ids) {
                try {
                    parms.put(READERID, rdrid);
                    parms.put(MESSAGE, msg);
                    invokeCommand(cmd, ctx, parms);
                    is_good = true;
                } catch (CommandException cx) {
                    last_cx = cx;
                }
            }
            /* If nothing worked, and we targeted at least one reader, throw exception */
            if(!is_good && ids.size() > 0) {
                throw last_cx;
            }
            return;
        }
        if (!RangerServer.testIfValidID(id))
            throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
        Reader rdr = ReaderEntityDirectory.findReader(id);
        if(rdr == null)
            throw new CommandParameterException("Invalid reader ID");
        // A reader that does not implement SerialSender is refused. In a multi-reader call this
        // counts only as one failed target.
        if(!(rdr instanceof SerialSender))
        	throw new CommandParameterException("Serial send not supported by reader");
        ((SerialSender)rdr).sendSerialMessage(msg);
	}

	@Override
	public Map<String,String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
		if(tokenlist.size() < 1)
			throw new CommandParameterException("Missing reader ID");
		
		HashMap<String,String> parms = new HashMap<String, String>();
		parms.put(READERID, tokenlist.get(0));
		/* Append rest of strings together, separated by single spaces */
		StringBuilder sb = new StringBuilder();
		// Tokens "r1", "hello", "world" give msg "hello world". With only the reader ID, msg is
		// the empty string, so the missing-message check is never hit from the console.
		for(int i = 1; i < tokenlist.size(); i++) {
			if(i > 1) {
				sb.append(" ");
			}
			sb.append(tokenlist.get(i));
		}
		parms.put(MESSAGE, sb.toString());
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
		// Admin access is required because the command drives reader hardware.
		return true;
	}
	
	public boolean isConfigReadRequired() {
		return true;
	}
}
