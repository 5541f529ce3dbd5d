package com.telrelia.ranger;

/**
 * Exception thrown by command processor
 */
public class CommandException extends Exception {
    /**
     * Fixed serial version so serialized instances stay compatible; change it only when the
     * serialized form changes.
     */
    static final long serialVersionUID = 45618974457913248L;
    
    /**
     * The message is kept as the exception detail text, available through getMessage.
     */
    public CommandException(String msg) {
        super(msg);
    }
}
