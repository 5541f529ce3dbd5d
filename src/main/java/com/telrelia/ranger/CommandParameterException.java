/*
 * Marks a command failure caused by bad command parameters, and can be caught as a
 * CommandException.
 */
package com.telrelia.ranger;

/**
 * Exception thrown by command processor
 */
public class CommandParameterException extends CommandException {
    static final long serialVersionUID = 98613917213965090L;
    
    public CommandParameterException(String msg) {
        super(msg);
    }
}
