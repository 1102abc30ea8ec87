/*
 * List of strings that adds raw-element access, l_2 appends and an alternate view.
 */
package com.google.protobuf;

import java.util.List;

public interface z0_2 extends List {
    void r(l_2 bytes);

    Object Y(int i);

    List F();

    z0_2 U();
}
