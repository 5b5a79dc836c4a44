/*
 * Gives a beast a realm number to read and set, plus a BeastRealms level label.
 */
package com.example.immortal_cultivation_mod.entity;

public interface RealmBeast {
    int beastRealm();

    void setBeastRealm(int realm);

    default String beastCultivationLevel() {
        return BeastRealms.level(beastRealm());
    }
}
