// Stand-in for the host's net.minecraft.server.level.TicketType: holds only what this project calls.
package net.minecraft.server.level;

/** A kind of chunk ticket (timeout in ticks, 0 = none; flag bits); tickets are only kept as data. */
public class TicketType {
    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public long timeout() {
        return timeout;
    }

    public int flags() {
        return flags;
    }
}
