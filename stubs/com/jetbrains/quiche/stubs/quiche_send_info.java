// Stand-in for the generated bindings of the native QUIC library: the quiche_send_info structure.
package com.jetbrains.quiche.stubs;

import java.util.Arrays;
import java.util.List;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * <pre>
 * typedef struct {
 *     struct sockaddr_storage from;
 *     socklen_t from_len;
 *     struct sockaddr_storage to;
 *     socklen_t to_len;
 *     struct timespec at;
 * } quiche_send_info;
 * </pre>
 * Filled in by quiche_conn_send; built over native memory the caller owns.
 */
public class quiche_send_info extends Structure {
    public sockaddr_storage from;
    public int from_len;
    public sockaddr_storage to;
    public int to_len;
    public timespec at;

    public quiche_send_info() {
        super();
    }

    public quiche_send_info(Pointer peer) {
        super(peer);
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("from", "from_len", "to", "to_len", "at");
    }

    /** glibc struct sockaddr_storage: 128 bytes, aligned like unsigned long. */
    public static class sockaddr_storage extends Structure {
        public short ss_family;
        public byte[] __ss_padding = new byte[118];
        public NativeLong __ss_align;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("ss_family", "__ss_padding", "__ss_align");
        }
    }

    /** struct timespec: time_t tv_sec; long tv_nsec. */
    public static class timespec extends Structure {
        public NativeLong tv_sec;
        public NativeLong tv_nsec;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("tv_sec", "tv_nsec");
        }
    }
}
