/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.sun.lwuit.text;

public interface IInputMethodActionListener {
}
