// Stand-in for the generated bindings of the native QUIC library: the quiche_recv_info structure.
package com.jetbrains.quiche.stubs;

import java.util.Arrays;
import java.util.List;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * <pre>
 * typedef struct {
 *     struct sockaddr *from;
 *     socklen_t from_len;
 *     struct sockaddr *to;
 *     socklen_t to_len;
 * } quiche_recv_info;
 * </pre>
 */
public class quiche_recv_info extends Structure {
    public Pointer from;
    public int from_len;
    public Pointer to;
    public int to_len;

    public quiche_recv_info() {
        super();
    }

    public quiche_recv_info(Pointer from, int from_len, Pointer to, int to_len) {
        super();
        this.from = from;
        this.from_len = from_len;
        this.to = to;
        this.to_len = to_len;
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("from", "from_len", "to", "to_len");
    }
}
