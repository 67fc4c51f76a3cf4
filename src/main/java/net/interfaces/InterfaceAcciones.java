/*
 * Declares an interface with no members, so implementing it adds no methods or constants.
 */
package net.interfaces;

public interface InterfaceAcciones {
}
