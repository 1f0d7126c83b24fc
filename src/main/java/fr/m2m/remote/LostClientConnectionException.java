/*
 * Checked exception that carries only a message text.
 */
package fr.m2m.remote;

@SuppressWarnings("serial")
public class LostClientConnectionException extends Exception {

    public LostClientConnectionException(String message) {
        super(message);
    }
}
