package com.evribex.service;

import java.io.Serializable;

/** A host on the network that takes streamed motor values. */
public class StreamHost implements Serializable {

    public final String address;
    public final String name;

    public StreamHost(String address, String name) {
        this.address = address;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + "@" + address;
    }
}
