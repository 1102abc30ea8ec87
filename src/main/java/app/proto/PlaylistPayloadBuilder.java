/*
 * Sets fields of a PlaylistPayload message. Each setter calls copyOnWrite first and then passes
 * the value to a static setter on PlaylistPayload that acts on the builder's instance. New setters
 * need to keep that order.
 */
package app.proto;

import com.google.protobuf.e0_2;
import com.google.protobuf.j0_2;
import com.google.protobuf.o1_2;

public final class PlaylistPayloadBuilder extends e0_2 implements o1_2 {
    public PlaylistPayloadBuilder(j0_2 defaultInstance) {
        super(defaultInstance);
    }

    public final void setName(String str) {
        copyOnWrite();
        PlaylistPayload.setName((PlaylistPayload) this.instance, str);
    }

    public final void setLogo(String str) {
        copyOnWrite();
        PlaylistPayload.setLogo((PlaylistPayload) this.instance, str);
    }

    public final void setId(String str) {
        copyOnWrite();
        PlaylistPayload.setId((PlaylistPayload) this.instance, str);
    }

    public final void setHeader(String str) {
        copyOnWrite();
        PlaylistPayload.setHeader((PlaylistPayload) this.instance, str);
    }
}
