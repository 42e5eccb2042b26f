/*
 * Serializable host found by streaming discovery: its address and reply text.
 */
package com.evribex.service;

import java.io.Serializable;

public record StreamHost(String address, String name) implements Serializable {
}
