/*
 * Adapts a headers object and an okio BufferedSource to the parent type name. The media type is
 * read from the Content-Type header and returns null when that header is absent. V() hands the
 * same headers to I.Code, and I() returns the source unchanged.
 */
package cn.bmob.v3.b.a.c;

import cn.bmob.v3.b.in_2;
import cn.bmob.v3.b.name;
import cn.bmob.v3.b.there;

import okio.BufferedSource;

public final class mine extends name {
    private final BufferedSource V;
    private final there Code;

    public mine(there headers, BufferedSource source) {
        this.Code = headers;
        this.V = source;
    }

    @Override
    public final in_2 Code() {
        String contentType = this.Code.Code("Content-Type");
        return contentType != null ? in_2.Code(contentType) : null;
    }

    @Override
    public final long V() {
        return I.Code(this.Code);
    }

    @Override
    public final BufferedSource I() {
        return this.V;
    }
}
