/*
 * Lets a Mojang MapCodec serve as a Gson loot Serializer. Writing encodes the value to JSON and
 * merges that object's entries into the JSON object supplied by the caller. Reading parses the
 * whole supplied object back through the same codec.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.storage.loot.Serializer;

public final class CodecLootSerializer<T> implements Serializer<T> {
  private final Codec<T> codec;

  /**
   * Stores the full Codec view of the MapCodec, so encodeStart produces a complete JSON object and
   * parse accepts one.
   */
  public CodecLootSerializer(MapCodec<T> codec) {
    this.codec = codec.codec();
  }

  @Override
  public void m_6170_(JsonObject json, T value, JsonSerializationContext context) {
    // The error callback throws, so an encoding failure surfaces as a JsonParseException carrying
    // the codec's message.
    JsonElement encoded = codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow(false, message -> {
      throw new JsonParseException(message);
    });
    if (!encoded.isJsonObject()) {
      throw new JsonParseException("Loot condition must encode an object");
    }
    // Copies entries one at a time, so a key already present in the target object is replaced by
    // the codec's value.
    encoded.getAsJsonObject().entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
  }

  @Override
  public T m_7561_(JsonObject json, JsonDeserializationContext context) {
    // Parses the entire object, including any keys the caller placed alongside the codec's own
    // fields.
    return codec.parse(JsonOps.INSTANCE, json).getOrThrow(false, message -> {
      throw new JsonParseException(message);
    });
  }
}
