// Stand-in for the generated bindings of the native QUIC library: only the functions this module calls.
package com.jetbrains.quiche.stubs;

import java.nio.ByteBuffer;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA mapping of the quiche C API (quiche.h): size_t and ssize_t are {@link NativeSize}, socklen_t and uint32_t are int,
 * uint64_t is long, bool is byte, opaque pointers are {@link Pointer} / {@link PointerByReference}.
 */
public interface QuicheLibrary extends Library {

    // quiche_config *quiche_config_new(uint32_t version);
    Pointer quiche_config_new(int version);

    // int quiche_config_set_application_protos(quiche_config *config, const uint8_t *protos, size_t protos_len);
    int quiche_config_set_application_protos(Pointer config, byte[] protos, NativeSize protos_len);

    // void quiche_config_set_max_idle_timeout(quiche_config *config, uint64_t v);
    void quiche_config_set_max_idle_timeout(Pointer config, long v);

    // void quiche_config_set_initial_max_data(quiche_config *config, uint64_t v);
    void quiche_config_set_initial_max_data(Pointer config, long v);

    // void quiche_config_set_initial_max_stream_data_bidi_local(quiche_config *config, uint64_t v);
    void quiche_config_set_initial_max_stream_data_bidi_local(Pointer config, long v);

    // void quiche_config_set_initial_max_stream_data_bidi_remote(quiche_config *config, uint64_t v);
    void quiche_config_set_initial_max_stream_data_bidi_remote(Pointer config, long v);

    // void quiche_config_set_initial_max_streams_bidi(quiche_config *config, uint64_t v);
    void quiche_config_set_initial_max_streams_bidi(Pointer config, long v);

    // void quiche_config_set_initial_max_streams_uni(quiche_config *config, uint64_t v);
    void quiche_config_set_initial_max_streams_uni(Pointer config, long v);

    // quiche_conn *quiche_connect(const char *server_name, const uint8_t *scid, size_t scid_len,
    //                             const struct sockaddr *local, socklen_t local_len,
    //                             const struct sockaddr *peer, socklen_t peer_len, quiche_config *config);
    PointerByReference quiche_connect(String server_name, byte[] scid, NativeSize scid_len,
                                      Pointer local, int local_len,
                                      Pointer peer, int peer_len, Pointer config);

    // ssize_t quiche_conn_recv(quiche_conn *conn, uint8_t *buf, size_t buf_len, const quiche_recv_info *info);
    NativeSize quiche_conn_recv(PointerByReference conn, ByteBuffer buf, NativeSize buf_len, quiche_recv_info info);

    // ssize_t quiche_conn_send(quiche_conn *conn, uint8_t *out, size_t out_len, quiche_send_info *out_info);
    NativeSize quiche_conn_send(PointerByReference conn, ByteBuffer out, NativeSize out_len, quiche_send_info out_info);

    // ssize_t quiche_conn_stream_recv(quiche_conn *conn, uint64_t stream_id, uint8_t *out, size_t buf_len, bool *fin);
    NativeSize quiche_conn_stream_recv(PointerByReference conn, long stream_id, ByteBuffer out, NativeSize buf_len,
                                       ByteBuffer fin);

    // ssize_t quiche_conn_stream_send(quiche_conn *conn, uint64_t stream_id, const uint8_t *buf, size_t buf_len, bool fin);
    NativeSize quiche_conn_stream_send(PointerByReference conn, long stream_id, byte[] buf, NativeSize buf_len, byte fin);

    // uint64_t quiche_conn_timeout_as_nanos(const quiche_conn *conn);
    long quiche_conn_timeout_as_nanos(PointerByReference conn);

    // uint64_t quiche_conn_timeout_as_millis(const quiche_conn *conn);
    long quiche_conn_timeout_as_millis(PointerByReference conn);

    // void quiche_conn_on_timeout(quiche_conn *conn);
    void quiche_conn_on_timeout(PointerByReference conn);

    // bool quiche_conn_is_established(const quiche_conn *conn);
    byte quiche_conn_is_established(PointerByReference conn);

    // bool quiche_conn_is_in_early_data(const quiche_conn *conn);
    byte quiche_conn_is_in_early_data(PointerByReference conn);

    // bool quiche_conn_is_closed(const quiche_conn *conn);
    byte quiche_conn_is_closed(PointerByReference conn);

    // int quiche_conn_close(quiche_conn *conn, bool app, uint64_t err, const uint8_t *reason, size_t reason_len);
    int quiche_conn_close(PointerByReference conn, byte app, long err, Pointer reason, NativeSize reason_len);

    // quiche_stream_iter *quiche_conn_readable(const quiche_conn *conn);
    PointerByReference quiche_conn_readable(PointerByReference conn);

    // bool quiche_stream_iter_next(quiche_stream_iter *iter, uint64_t *stream_id);
    byte quiche_stream_iter_next(PointerByReference iter, LongByReference stream_id);

    // void quiche_stream_iter_free(quiche_stream_iter *iter);
    void quiche_stream_iter_free(PointerByReference iter);

    // void quiche_conn_free(quiche_conn *conn);
    void quiche_conn_free(PointerByReference conn);
}
