// Stand-in for brigadier's com.mojang.brigadier.exceptions.DynamicCommandExceptionType (not the real class).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import java.util.function.Function;

public class DynamicCommandExceptionType implements CommandExceptionType {
    private final Function<Object, ?> function;

    // The function may return a brigadier Message (Minecraft's Component) or any object shown by toString.
    public DynamicCommandExceptionType(Function<Object, ?> function) {
        this.function = function;
    }

    private Message message(Object arg) {
        Object result = function.apply(arg);
        return result instanceof Message message ? message : new LiteralMessage(String.valueOf(result));
    }

    public CommandSyntaxException create(Object arg) {
        return new CommandSyntaxException(this, message(arg));
    }

    public CommandSyntaxException createWithContext(ImmutableStringReader reader, Object arg) {
        return new CommandSyntaxException(this, message(arg), reader.getString(), reader.getCursor());
    }
}
