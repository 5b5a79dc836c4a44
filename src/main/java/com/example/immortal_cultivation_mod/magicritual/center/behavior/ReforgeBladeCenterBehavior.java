/*
 * Every 20 ticks, asks the center to repair its reforge weapon by 1. The fuel cost is the base
 * radius cost with no multiplier.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

public final class ReforgeBladeCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        // One point per pulse, so a minute at 20 ticks per second repairs up to 60.
        if (context.center().shouldTriggerEvery(context.level().m_46467_(), 20)) {
            context.center().repairReforgeWeapon(1);
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        return CenterFuelController.baseRadiusCost(context.center().getRadius());
    }
}
