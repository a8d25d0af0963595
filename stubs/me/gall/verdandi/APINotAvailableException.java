/*
 * Stand-in for the exception of the verdandi device SDK (an outside SDK that no registry serves):
 * thrown when a device API is not available.
 */
package me.gall.verdandi;

public class APINotAvailableException extends Exception {

	public APINotAvailableException(String message) {
		super(message);
	}
}
