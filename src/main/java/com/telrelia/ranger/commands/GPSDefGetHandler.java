/*
 * Reports the global default GPS settings as one "gps-defaults" object. The object is built into a
 * StringBuilder through the context's append calls and then sent as a single string. The command
 * takes no parameters and needs neither admin rights nor configuration read access.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.readers.GPSDefaults;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPSDefGetHandler implements CommandHandler {

    public static final String GPSDEFGET_CMD = "gpsdefget";

    public static final String[] CMD_IDS = { GPSDEFGET_CMD };

    private static final String[] GPSDEFGET_CMD_HELP = { "Get global default GPS settings." };
    private static final String[] GPSDEFGET_CMD_SYNTAX_HELP = { GPSDEFGET_CMD };
    private static final String[] GPSDEFGET_CMD_WEB_SYNTAX_HELP = { "" };

    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
    	StringBuilder sb = new StringBuilder();
    	// The defaults are read once here, so all four values come from the same object returned
    	// at call time.
    	GPSDefaults gps = GPSDefaults.getDefault();
    	ctx.appendStartObject(sb, "gps-defaults", null, true);
    	// Only this first attribute passes true as its last argument, like the start-object call
    	// before it; the later attributes pass false.
    	ctx.appendAttrib(sb, "gpsdata", gps.getGPSDataSet(), true);
    	ctx.appendAttrib(sb, "gpsminperiod", gps.getGPSMinPeriod(), false);
    	ctx.appendAttrib(sb, "gpsminhoriz", gps.getGPSMinHoriz(), false);
    	ctx.appendAttrib(sb, "gpsminvert", gps.getGPSMinVert(), false);
		ctx.appendEndObject(sb, "gps-defaults", null);
		// Nothing is sent until the whole object is built, so an exception from any getter above
		// leaves no partial output.
		ctx.sendString(sb.toString());
    }

    /**
     * The command takes no arguments, so any tokens given are ignored rather than rejected.
     */
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        return new HashMap<String, String>();
    }

    public String[] getCommandIDs() {
        return CMD_IDS.clone();
    }

    public String[] getCommandHelp(String cmd) {
        return GPSDEFGET_CMD_HELP.clone();
    }

    public String[] getCommandSyntaxHelp(String cmd) {
        return GPSDEFGET_CMD_SYNTAX_HELP.clone();
    }

    public String[] getCommandWebSyntaxHelp(String cmd) {
        return GPSDEFGET_CMD_WEB_SYNTAX_HELP.clone();
    }

    public boolean isAdminRequired() {
        return false;
    }

    public boolean isConfigReadRequired()
    {
        return false;
    }
}
