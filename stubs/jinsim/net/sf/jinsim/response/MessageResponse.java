/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

/**
 * MSO: a message from the host. The program reads none of its fields.
 */
public class MessageResponse extends InSimResponse {
}
