/*
 * Checked exception that adds no fields, constructors or message of its own.
 */
package ru.cysavio.vird.longpoll.exception;

public class BadRequestException extends Exception {
	
}
