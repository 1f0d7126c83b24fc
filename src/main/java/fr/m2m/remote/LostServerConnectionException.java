/*
 * Checked exception with a message; the test client catches it from its ask and stream calls.
 */
package fr.m2m.remote;

@SuppressWarnings("serial")
public class LostServerConnectionException extends Exception {

    public LostServerConnectionException(String message) {
        super(message);
    }

}
