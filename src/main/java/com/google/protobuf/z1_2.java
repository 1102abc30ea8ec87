/*
 * Declares per-message operations: int queries, a comparison, reading from a reader or a byte
 * range, creating an instance through j, and writing to f1_2.
 */
package com.google.protobuf;

import java.io.IOException;

public interface z1_2 {
    int g(j0_2 message);

    boolean d(Object message);

    boolean i(j0_2 message, j0_2 other);

    void c(Object message);

    void b(Object message, Object other);

    void e(Object message, androidx.recyclerview.widget.e0_2 input, x_2 options) throws w0_2;

    Object j();

    void f(Object message, byte[] data, int start, int end, f_2 state) throws w0_2;

    int h(j0_2 message);

    void a(Object message, f1_2 output) throws IOException;
}
