/*
 * Implements "taglinklist", which lists the tag links of readers or of single channels inside a
 * "tag-link-list" object. Each channelid<n> value is a reader ID, a "reader.channel" pair, or a
 * channel ID the directory knows directly. The links of the matching channels are printed through
 * RangerServer.printTagLink. Optional _firstrow and _rowcnt parameters page over the combined run
 * of links, counted across all listed IDs. Output is streamed: each printed link is sent at once,
 * and the object start goes out with the first one.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.TagLink;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command handler for taglinklist command - gets list of tag links, for a reader, from
 * its channels or from a list of channels
 */
public class TagLinkListHandler implements CommandHandler {
	public static final String TAGLINKLIST_CMD = "taglinklist";
	public static final String CHANNELID_PREFIX = "channelid";
	public static final String FIRSTROW_ID = "_firstrow";
	public static final String ROWCOUNT_ID = "_rowcnt";

	public static final String CMD_IDS[] = { TAGLINKLIST_CMD };

	private static final String TAGLINKLIST_CMD_HELP[] = new String[] {
		"List all tags links for a specific reader or set of channels."
	};

	private static final String TAGLINKLIST_CMD_SYNTAX_HELP[] = new String[] {
		"taglinklist <reader-id> ...",
		"taglinklist <channel-id> ...",
	};

	private static final String CMD_WEB_SYNTAX_HELP[] = new String[] {
		CHANNELID_PREFIX + "0=<reader-id>&" + CHANNELID_PREFIX + "1=<reader-id>...",
		CHANNELID_PREFIX + "0=<channel-id>&" + CHANNELID_PREFIX + "1=<channel-id>...",
	};

	public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
	    StringBuilder sb = new StringBuilder();
	    // rowidx counts every link seen across all IDs, and only indexes in [firstrow,
	    // firstrow+rowcnt) are printed. With firstrow=10 and rowcnt=5, links 10 to 14 are printed.
	    // Testing rowidx - firstrow rather than firstrow + rowcnt keeps the default MAX_VALUE
	    // count from overflowing.
	    int firstrow = 0, rowcnt = Integer.MAX_VALUE, rowidx = 0;
	    // Check if we have first row and row count parameters
	    String p = parms.get(FIRSTROW_ID);
	    if(p != null) {
	    	try {
	    		firstrow = Integer.parseInt(p);
	    	} catch (NumberFormatException nfx) {
	    		throw new CommandParameterException("Bad row index parameter");
	    	}
	    }
	    p = parms.get(ROWCOUNT_ID);
	    if(p != null) {
	    	try {
	    		rowcnt = Integer.parseInt(p);
	    	} catch (NumberFormatException nfx) {
	    		throw new CommandParameterException("Bad row count parameter");
	    	}
	    }

	    ctx.appendStartObject(sb, "tag-link-list", null, true);  // Start tag-link-list

        // Only checks that at least channelid0 is present; the loop below reads the rest.
        String id = parms.get(CHANNELID_PREFIX + "0");	// See if first has channel
      if (id == null) {
    	  throw new CommandParameterException("Missing reader ID or reader.channel ID or reader_channel_ID");
      }

      boolean first = true;
      for(int i = 0; (id = parms.get(CHANNELID_PREFIX + i)) != null; i++) {
    	  // Splits at the period, so "r1.2" gives reader "r1" and relative channel "2". Any parts
    	  // after the second are ignored.
    	  String[] parts = id.split("\\x2E");
    	  Reader r = ReaderEntityDirectory.findReader(parts[0]);
    	  ReaderChannel rc[];	// List of channels if reader ID, else get single channel from channel ID
    	  // If the first part is not a reader, it is looked up as a channel ID and wrapped as a
    	  // one-channel list. A second part must then still match that channel's relative ID.
    	  if(r == null) {
    		  ReaderChannel r_c = ReaderEntityDirectory.findReaderChannel(parts[0]);
    		  if(r_c == null) {
    			  throw new CommandParameterException("Invalid reader or channel ID - " + parts[0]);
    		  }
    		  else {
    			  rc = new ReaderChannel[1];
    			  rc[0] = r_c;
    		  }
    	  }
    	  else {
    		  rc = r.getChannels();
    	  }
    	  boolean found = false;
    	  for(int j = 0; j < rc.length; j++) {
    		  // Without a second part every channel in rc is listed. With one, only the channel
    		  // whose relative ID equals it is listed.
    		  if((parts.length < 2) ||	// If reader ID only, or matches specific channel, do list 
    				rc[j].getRelativeChannelID().equals(parts[1])) {
    			  found = true;
				Map<String,TagLink> tls = rc[j].getTagLinks();
				for(TagLink tl : tls.values()) {
					if((rowidx >= firstrow) && ((rowidx - firstrow) < rowcnt)) {
						RangerServer.printTagLink(ctx, sb, tl, first);
						first = false;	// Second time through, its no longer the first
						// Each link is sent as soon as it is printed and the buffer is cleared, so
						// memory does not grow with the list.
						ctx.sendString(sb.toString());
						sb.setLength(0);
					}
					rowidx++;
				}
    		  }
		}
    	  // No channel matching the part after the period aborts the command. Links already sent
    	  // for earlier IDs stay sent.
    	  if(!found) {
    		  throw new CommandParameterException("Invalid channel ID - " + id);	// And flag if bad ID
    	  }
      }

      // If no link was printed, the buffer still holds the object start, so start and end go out
      // together.
      ctx.appendEndObject(sb, "tag-link-list", null);	// End tag-link-list
      ctx.sendString(sb.toString());
	}

	public Map<String,String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
	    HashMap<String,String> vals = new HashMap<String,String>();

	    for(int i = 0; i < tokenlist.size(); i++) {
	    	// Tokens become channelid0, channelid1, and so on. The paging keys are not set from
	    	// the console, so all rows are listed.
	    	vals.put(CHANNELID_PREFIX + i, tokenlist.get(i));
	    }
	    return vals;
	}
		  
	public String[] getCommandIDs() {
		return CMD_IDS.clone();
	}

	public String[] getCommandHelp(String cmd) {
		return TAGLINKLIST_CMD_HELP.clone();
	}

	public String[] getCommandSyntaxHelp(String cmd) {
		return TAGLINKLIST_CMD_SYNTAX_HELP.clone();
	}

	public String[] getCommandWebSyntaxHelp(String cmd) {
		return CMD_WEB_SYNTAX_HELP.clone();
	}

	public boolean isAdminRequired() {
		return false;
	}

	public boolean isConfigReadRequired() {
		return false;
	}
}
