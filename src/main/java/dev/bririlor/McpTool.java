package dev.bririlor;

import com.google.gson.JsonObject;

/** One MCP tool: its name, description, JSON input schema and body. */
public interface McpTool {

    String name();

    String description();

    JsonObject inputSchema();

    /**
     * May throw; McpServer turns the exception into an isError result instead of a protocol error.
     */
    McpResult call(JsonObject args) throws Exception;
}
