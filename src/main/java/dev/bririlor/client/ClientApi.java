/*
 * Client-side operations: world check, screenshot, client info, command block.
 */
package dev.bririlor.client;

import com.google.gson.JsonObject;

public interface ClientApi {

    boolean worldLoaded();

    byte[] screenshotPng() throws Exception;

    JsonObject clientInfo();

    void openCommandBlock(String command);
}
