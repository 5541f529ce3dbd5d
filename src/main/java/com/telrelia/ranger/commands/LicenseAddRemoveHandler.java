/*
 * Adds or removes license keys used to enable more readers, depending on whether the command is
 * licenseadd or licenseremove. Keys travel as numbered parameters key0, key1, and so on. These
 * come either from console tokens via translateCommandLine or directly from web requests.
 * invokeCommand reads the keys in index order and ends by calling RangerServer.updateLicenses.
 */
package com.telrelia.ranger.commands;

import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.ranger.CommandContext;
import com.telrelia.ranger.CommandException;
import com.telrelia.ranger.CommandHandler;
import com.telrelia.ranger.CommandParameterException;
import com.telrelia.ranger.RangerServer;
import com.telrelia.util.keys.LicenseKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseAddRemoveHandler implements CommandHandler {
    /**
     * Prefix for the numbered key parameters. Index 0 must be present for any key to be read at
     * all.
     */
    public static final String LICENSEKEY_PREFIX = "key";
    
    public static final String LICENSEADD_CMD = "licenseadd";
    public static final String LICENSEREMOVE_CMD = "licenseremove";
    public static final String[] CMD_IDS = { LICENSEADD_CMD, LICENSEREMOVE_CMD };
    
    private static final String[] LICENSEADD_CMD_HELP = { "Install license key to enable activation of additional readers." };
    private static final String[] LICENSEREMOVE_CMD_HELP = { "Remove license key." };
    private static final String[] LICENSEADD_CMD_SYNTAX_HELP = { LICENSEADD_CMD + " <key> <key> ..." };
    private static final String[] LICENSEREMOVE_CMD_SYNTAX_HELP = { LICENSEREMOVE_CMD + " <key> <key> ..." };

    private static final String[] CMD_WEB_SYNTAX_HELP = { LICENSEKEY_PREFIX + "0=<key>&" + LICENSEKEY_PREFIX + "1=<key>&..." };

    /* Handle command */
    public void invokeCommand(String cmd, CommandContext ctx, Map<String, String> parms) throws CommandException {
        boolean do_add = false;
        // Any command other than licenseadd is treated as a removal.
        if(cmd.equals(LICENSEADD_CMD)) {
            do_add = true;
        }
        /* Get all license keys to be added or removed */
        int idx = 0;
        String keystr;
        // Reading stops at the first missing index, so a request with key0 and key2 but no key1
        // processes only key0. updateLicenses runs after the loop even when no key was found.
        while((keystr = parms.get(LICENSEKEY_PREFIX + idx)) != null) {
            idx++;
            LicenseKey lk = new LicenseKey(keystr);
            if(!do_add) { /* Remove */
                // Removal passes the text as given, without the checks that added keys go through.
                ReaderEntityDirectory.removeLicenseKey(keystr);
            }
            else {
                // Keys are checked one at a time. A failure throws after earlier keys in the same
                // request have already been added, and updateLicenses is then not reached.
                if(!lk.isKeyValid()) {
                    throw new CommandParameterException("Invalid license key - " + keystr);
                }
                if(lk.isKeyExpired()) {
                    throw new CommandParameterException("Expired license key - " + keystr);
                }
                if(lk.getProductID() != 0) {
                    throw new CommandParameterException("Key for wrong product - " + keystr);
                }
                // The string reported by the LicenseKey is stored, rather than the raw input.
                keystr = lk.getKeyString();
                ReaderEntityDirectory.addLicenseKey(keystr);
            }
        }
        /* Fire off update to licenses */
        RangerServer.updateLicenses();
    }
    
    public Map<String, String> translateCommandLine(String cmd, List<String> tokenlist) throws CommandParameterException {
        if(tokenlist.size() < 1)
            throw new CommandParameterException("Missing key");
        HashMap<String,String> parms = new HashMap<String,String>();
        /* Load parameters */
        for(int i = 0; i < tokenlist.size(); i++) {
            String s = tokenlist.get(i);
            // Each token becomes key<i>, counting from 0, which matches the order invokeCommand
            // reads them in.
            parms.put(LICENSEKEY_PREFIX + i, s);
        }
        return parms;
    }
    
    public String[] getCommandIDs() {
        return CMD_IDS.clone();
    }
    
    public String[] getCommandHelp(String cmd) {
        // Any name other than licenseadd gets the removal help; syntax help below does the same.
        if(cmd.equals(LICENSEADD_CMD))
            return LICENSEADD_CMD_HELP.clone();
        else
            return LICENSEREMOVE_CMD_HELP.clone();
    }

    public String[] getCommandSyntaxHelp(String cmd) {
        if(cmd.equals(LICENSEADD_CMD)) 
            return LICENSEADD_CMD_SYNTAX_HELP.clone();
        else
            return LICENSEREMOVE_CMD_SYNTAX_HELP.clone();
    }

    public String[] getCommandWebSyntaxHelp(String cmd) {
        return CMD_WEB_SYNTAX_HELP.clone();
    }

    public boolean isAdminRequired() {
        return true;
    }

    public boolean isConfigReadRequired() {
        return true;
    }

}
