/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

/**
 * Not a packet: handed to the listener when the InSim connection has closed.
 */
public class ConnectionCloseResponse extends InSimResponse {
}
