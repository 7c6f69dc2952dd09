// Stand-in for the host's flow-analysis enterprise constants (outside code, not in this
// repository): the details of this collector server (id 0 when it is none).
package com.adventnet.nfaee.util;

public class NFAEEConstants {
    public static CollDetails collDetails = new CollDetails();

    public static class CollDetails {
        public long collID = 0;

        public long getCollID() {
            return collID;
        }
    }
}
