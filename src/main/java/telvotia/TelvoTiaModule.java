/*
 * Defines a module type that inherits all its behavior from ServerMessageHandler, adding nothing.
 */
package telvotia;

import unnamed.ServerMessageHandler;

public class TelvoTiaModule extends ServerMessageHandler {}
