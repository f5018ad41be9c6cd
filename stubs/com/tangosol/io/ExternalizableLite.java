/*
 * Stand-in for the clustered cache library, which no registry serves. It is a one-member,
 * in-process cluster: enough for the code that calls it to run. Clustering itself only starts
 * with a licence, and none exists here.
 */
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that writes itself to, and reads itself from, a data stream.
 */
public interface ExternalizableLite {

    public void readExternal(DataInput in) throws IOException;

    public void writeExternal(DataOutput out) throws IOException;
}
