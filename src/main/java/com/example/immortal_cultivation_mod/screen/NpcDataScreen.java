package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.NpcClientData;

/** A screen showing one NPC's data, refreshed in place when the server sends new data. */
public interface NpcDataScreen {
    /**
     * Id of the NPC shown; new data is matched to the screen by this id.
     */
    int npcEntityId();

    void updateNpcData(NpcClientData data);
}
