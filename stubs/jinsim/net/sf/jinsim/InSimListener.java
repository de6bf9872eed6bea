/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim;

import net.sf.jinsim.response.InSimResponse;

/**
 * Gets every packet that an InSimClient decodes, on the client's reader thread.
 */
public interface InSimListener {

	void packetReceived(InSimResponse response);

}
