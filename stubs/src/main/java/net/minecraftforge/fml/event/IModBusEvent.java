// Stand-in for Forge 47's net.minecraftforge.fml.event.IModBusEvent (not the real class).
package net.minecraftforge.fml.event;

/** Marks events that are posted on a mod's own bus. */
public interface IModBusEvent {
}
