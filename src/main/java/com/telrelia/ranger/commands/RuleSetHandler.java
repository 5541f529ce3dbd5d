/*
 * Implements "ruleset", which changes attributes on one rule, on a comma-separated list of rules,
 * or on every rule ("*"). translateCommandLine splits each "attrib=value" token into a map entry
 * beside the rule ID under "id". For several targets, invokeCommand calls itself once per ID with
 * that same map. For a single ID, it parses each value by the type of the rule's current value,
 * applies the whole set through setLocationRuleAttributes and saves the rule. The "enabled" key is
 * handled apart and changes the rule's enabled state with its own save. Admin access is required.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.readers.ListListDouble;
import com.telrelia.drivers.readers.ReaderEntity;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command handler for updating one or more location rule settings
 */
public class RuleSetHandler implements CommandHandler {
	public static final String RULESET_CMD = "ruleset";
	public static final String RULEID = "id";

	public static final String CMD_IDS[] = { RULESET_CMD };
	
	private static final String CMD_HELP[] = new String[] {
		"Update one or more settings of an existing location rule."
	};

	private static final String CMD_SYNTAX_HELP[] = new String[] {
		"ruleset <rule-id> <attrib-id>=<new-value> ...",
		"ruleset <rule-id>,<rule-id>,... <attrib-id>=<new-value> ...",
		"ruleset * <attrib-id>=<new-value> ...",
	};

	private static final String CMD_WEB_SYNTAX_HELP[] = new String[] {
		RULEID + "=<rule-id>&<attrib-id>=<new-value>&...",
		RULEID + "=<rule-id>,<rule-id>,...&<attrib-id>=<new-value>&...",
		RULEID + "=*&<attrib-id>=<new-value>&...",
	};
    
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
        // update records that some attribute other than enabled was parsed, do_act that enabled
        // was given, and actval the requested enabled value.
        boolean update = false;
        boolean do_act = false;
        boolean actval = false;
        // Get rule ID
        String id = parms.remove(RULEID);
        if (id == null)
            throw new CommandParameterException("Missing rule ID");
        // If we have asterix or list, get pass this to each one, one at a time
        if (id.equals("*") || (id.indexOf(',') >= 0)) {
        	Set<String> ids = null;
            if(id.equals("*"))
                ids = ReaderEntityDirectory.getLocationRuleIDs();
            else {
            	// The HashSet drops repeated IDs, so "r1,r1" updates r1 once.
            	ids = new HashSet<String>();
            	String[] idlist = id.split(",");
            	for(String anid : idlist) {
            		ids.add(anid);
            	}
            }
            boolean is_good = false;
            CommandException last_cx = null;
            for(String ruleid : ids) {
                try {
                    parms.put(RULEID, ruleid);
                    invokeCommand(cmd, ctx, parms);
                    is_good = true;
                } catch (CommandException cx) {
                    last_cx = cx;
                }
            }
            /* If nothing worked, and we targeted at least one rule, throw exception */
            if(!is_good && ids.size() > 0) {
                throw last_cx;
            }
            return;
        }
        if (!RangerServer.testIfValidID(id))
            throw new CommandParameterException("ID can only contain alphanumeric or '$', '-', and '_' characters");
        // This runs after the ID was removed, so an empty map means no attribute pairs were given
        // at all.
        if (parms.size() == 0)
            throw new CommandParameterException("Missing attribute id=value");

        LocationRule rule = ReaderEntityDirectory.findLocationRule(id);
        if(rule == null)
            throw new CommandParameterException("Invalid rule ID");
        if(rule.getLocationRuleFactory() == null)
        	throw new CommandParameterException("Internal rule ID");

        // A copy of the attributes is edited, so any bad value throws before
        // setLocationRuleAttributes runs and the rule sees no partial change.
        Map<String,Object> attr = new HashMap<String,Object>(rule.getLocationRuleAttributes());
        for (Map.Entry<String,String> ent : parms.entrySet()) {
            String attrid = ent.getKey();
            String aval = ent.getValue();
            /* Handle enabled/disabled specially */
            if(attrid.equals("enabled")) {
            	// Any value other than "true", ignoring case, means disable, e.g. "enabled=yes"
            	// gives false.
            	actval = aval.equalsIgnoreCase("true");
            	do_act = true;
            	continue;
            }
            // The type of the current value decides how the new string is parsed. An attribute the
            // rule does not already hold with a non-null value is rejected.
            Object v = attr.get(attrid);
            if (v == null)
                throw new CommandParameterException("Bad attribute ID - " + attrid);

            if (v instanceof Integer) {
                try {
                    Integer ival = Integer.parseInt(aval);
                    attr.put(attrid, ival);
                    update = true;
                }
                catch (NumberFormatException nfx) {
                    throw new CommandParameterException("Bad integer attribute value - " + aval);
                }
            }
            else if (v instanceof Double) {
                try {
                    Double dval = Double.parseDouble(aval);
                    attr.put(attrid, dval);
                    update = true;
                }
                catch (NumberFormatException nfx) {
                    throw new CommandParameterException("Bad double attribute value - " + aval);
                }
            }
            else if (v instanceof Set) {    // Handle set of reader entities
                // Each comma-separated entity ID is looked up and unknown ones are dropped. If
                // only "a" is known, "a,zz" yields a set of one.
                Set<ReaderEntity> nval = new HashSet<ReaderEntity>();
                String[] l = aval.split(",");
                for(String s : l) {
                    ReaderEntity re = ReaderEntityDirectory.findEntity(s);
                    if(re != null)
                        nval.add(re);
                }
                attr.put(attrid, nval);
                update = true;
            }
            else if (v instanceof ListListDouble) { // Handle list of list of double
                // Parses bracketed lists split on commas. "[1,2],[3]" splits into "[1", "2]" and
                // "[3]". "[1" opens an inner list with 1.0, "2]" adds 2.0 and closes it, and "[3]"
                // opens, adds 3.0 and closes, giving [[1.0,2.0],[3.0]].
                ListListDouble nval = new ListListDouble();
                List<Double> sval = null;
                String[] l = aval.split(",");
                for(String s : l) {
                    if(s.length() == 0)
                        continue;
                    int sindx = s.indexOf('[');
                    if(sindx >= 0) {
                        // An opening bracket while a list is still open is rejected.
                        if(sval != null)
                            throw new CommandParameterException("Bad attribute value - " + aval);
                        sval = new ArrayList<Double>();
                        s = s.substring(sindx+1);
                    }
                    sindx = s.indexOf(']');
                    boolean endit = false;
                    if(sindx >= 0) {
                        s = s.substring(0, sindx);
                        endit = true;
                    }
                    // A number outside any open list, such as "5" or "[1],2", is rejected.
                    if(sval == null)
                        throw new CommandParameterException("Bad attribute value - " + aval);
                    try {
                        sval.add(Double.valueOf(s));
                    } catch (NumberFormatException nfx) {
                        throw new CommandParameterException("Bad attribute value - " + aval);
                    }
                    if(endit) {
                        nval.add(sval);
                        sval = null;
                    }
                }
                attr.put(attrid, nval);
                update = true;
            }
            else if (v instanceof List) {   // Handle list of string
                // The value is split on commas and the pieces are kept as given, so "a,,b" stores
                // "a", "" and "b".
                List<String> nval = new ArrayList<String>();
                String[] l = aval.split(",");
                for(String s : l)
                    nval.add(s);
                attr.put(attrid, nval);
                update = true;
            }
            else {
                /* Just set string value */
                attr.put(attrid, aval);
                update = true;
            }
        }
        // The rule is set and saved only if some value other than enabled was given. A
        // BadParameterException from either call is reported as a parameter error carrying its
        // message.
        if (update) {
            try {
                rule.setLocationRuleAttributes(attr);
                // Persist change
                RangerServer.saveLocationRule(rule);
            } catch (BadParameterException bpx) {
                throw new CommandParameterException(bpx.getMessage());
            }
        }
        // Enabled is changed and saved only when it differs from the request, so asking for the
        // current state writes nothing.
        if(do_act && (rule.getRuleEnabled() == !actval)) {
        	rule.setRuleEnabled(actval);
            // Persist change
            RangerServer.saveLocationRule(rule);
        }
    }

	@Override
	public Map<String,String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
		if(tokenlist.size() < 1)
			throw new CommandParameterException("Missing rule ID");
		
		HashMap<String,String> parms = new HashMap<String, String>();
		parms.put(RULEID, tokenlist.get(0));

		for(int i = 1; i < tokenlist.size(); i++) {
			String s = tokenlist.get(i);
			// The token is split at the first "=", so "a=b=c" gives a -> "b=c". A token without
			// "=" becomes an attribute with an empty value. A repeated attribute keeps its last
			// value.
			int idx = s.indexOf("=");
			if(idx < 0)
				parms.put(s, "");
			else
				parms.put(s.substring(0, idx), s.substring(idx+1));
		}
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
		// Admin access is required because the command changes and saves rule configuration.
		return true;
	}
	
	public boolean isConfigReadRequired() {
		return true;
	}
}
