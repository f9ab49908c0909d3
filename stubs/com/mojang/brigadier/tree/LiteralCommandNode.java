// Stand-in for Brigadier's LiteralCommandNode (not the real library): only what this project calls, written from its callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, Map<String, Object> args) throws CommandSyntaxException {
        int start = reader.getCursor();
        // On a mismatch the cursor stays past the read token, unlike Brigadier, which resets it to
        // the start.
        if (!reader.readToken().equals(literal)) {
            throw new CommandSyntaxException("Expected literal " + literal, reader.getString(), start);
        }
    }
}
