package com.evribex.service;

import java.io.Serializable;

/** A host on the network that takes streamed motor values. */
public record StreamHost(String address, String name) implements Serializable {
}
