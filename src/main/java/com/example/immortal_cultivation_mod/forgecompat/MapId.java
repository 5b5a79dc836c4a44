/*
 * Record wrapping one int id, so equals and hashCode compare that int alone.
 */
package com.example.immortal_cultivation_mod.forgecompat;

public record MapId(int id)
{
}
