/*
 * Checked exception that carries only a message, with no cause.
 */
package com.cyverel.components.book;

public class PhotosEditedException extends Exception {

	private static final long serialVersionUID = 1L;

	public PhotosEditedException(String message) {
		super(message);
	}
}
