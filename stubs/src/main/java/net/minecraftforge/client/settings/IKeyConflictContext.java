// Stand-in for Forge 47's net.minecraftforge.client.settings.IKeyConflictContext (not the real class).
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
