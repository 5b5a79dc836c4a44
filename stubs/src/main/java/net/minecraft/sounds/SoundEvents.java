// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents (not the real class).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * The vanilla sounds the mod names. Playing does nothing in the stand-in, so each is registered
 * under an id derived from its field (the stand-in does not carry the vanilla sound list).
 */
public class SoundEvents {
    public static final SoundEvent f_11668_ = register("standin.f_11668");
    public static final SoundEvent f_11671_ = register("standin.f_11671");
    public static final SoundEvent f_11699_ = register("standin.f_11699");
    public static final SoundEvent f_11705_ = register("standin.f_11705");
    public static final SoundEvent f_11713_ = register("standin.f_11713");
    public static final SoundEvent f_11724_ = register("standin.f_11724");
    public static final SoundEvent f_11725_ = register("standin.f_11725");
    public static final SoundEvent f_11736_ = register("standin.f_11736");
    public static final SoundEvent f_11737_ = register("standin.f_11737");
    public static final SoundEvent f_11738_ = register("standin.f_11738");
    public static final SoundEvent f_11739_ = register("standin.f_11739");
    public static final SoundEvent f_11749_ = register("standin.f_11749");
    public static final SoundEvent f_11771_ = register("standin.f_11771");
    public static final SoundEvent f_11778_ = register("standin.f_11778");
    public static final SoundEvent f_11847_ = register("standin.f_11847");
    public static final SoundEvent f_11852_ = register("standin.f_11852");
    public static final SoundEvent f_11860_ = register("standin.f_11860");
    public static final SoundEvent f_11868_ = register("standin.f_11868");
    public static final SoundEvent f_11874_ = register("standin.f_11874");
    public static final SoundEvent f_11887_ = register("standin.f_11887");
    public static final SoundEvent f_11888_ = register("standin.f_11888");
    public static final SoundEvent f_11894_ = register("standin.f_11894");
    public static final SoundEvent f_11912_ = register("standin.f_11912");
    public static final SoundEvent f_11913_ = register("standin.f_11913");
    public static final SoundEvent f_11922_ = register("standin.f_11922");
    public static final SoundEvent f_11936_ = register("standin.f_11936");
    public static final SoundEvent f_11937_ = register("standin.f_11937");
    public static final SoundEvent f_11979_ = register("standin.f_11979");
    public static final SoundEvent f_11983_ = register("standin.f_11983");
    public static final SoundEvent f_11985_ = register("standin.f_11985");
    public static final SoundEvent f_12009_ = register("standin.f_12009");
    public static final SoundEvent f_12010_ = register("standin.f_12010");
    public static final SoundEvent f_12011_ = register("standin.f_12011");
    public static final SoundEvent f_12012_ = register("standin.f_12012");
    public static final SoundEvent f_12018_ = register("standin.f_12018");
    public static final SoundEvent f_12031_ = register("standin.f_12031");
    public static final SoundEvent f_12049_ = register("standin.f_12049");
    public static final SoundEvent f_12052_ = register("standin.f_12052");
    public static final SoundEvent f_12057_ = register("standin.f_12057");
    public static final SoundEvent f_12058_ = register("standin.f_12058");
    public static final SoundEvent f_12089_ = register("standin.f_12089");
    public static final SoundEvent f_12090_ = register("standin.f_12090");
    public static final SoundEvent f_12230_ = register("standin.f_12230");
    public static final SoundEvent f_12275_ = register("standin.f_12275");
    public static final SoundEvent f_12285_ = register("standin.f_12285");
    public static final SoundEvent f_12286_ = register("standin.f_12286");
    public static final SoundEvent f_12312_ = register("standin.f_12312");
    public static final SoundEvent f_12314_ = register("standin.f_12314");
    public static final SoundEvent f_12317_ = register("standin.f_12317");
    public static final SoundEvent f_12357_ = register("standin.f_12357");
    public static final SoundEvent f_12361_ = register("standin.f_12361");
    public static final SoundEvent f_12363_ = register("standin.f_12363");
    public static final SoundEvent f_12376_ = register("standin.f_12376");
    public static final SoundEvent f_12377_ = register("standin.f_12377");
    public static final SoundEvent f_12404_ = register("standin.f_12404");
    public static final SoundEvent f_12417_ = register("standin.f_12417");
    public static final SoundEvent f_12442_ = register("standin.f_12442");
    public static final SoundEvent f_12444_ = register("standin.f_12444");
    public static final SoundEvent f_12446_ = register("standin.f_12446");
    public static final SoundEvent f_12447_ = register("standin.f_12447");
    public static final SoundEvent f_12513_ = register("standin.f_12513");
    public static final SoundEvent f_12514_ = register("standin.f_12514");
    public static final SoundEvent f_12515_ = register("standin.f_12515");
    public static final SoundEvent f_12516_ = register("standin.f_12516");
    public static final SoundEvent f_12517_ = register("standin.f_12517");
    public static final SoundEvent f_12518_ = register("standin.f_12518");
    public static final SoundEvent f_12520_ = register("standin.f_12520");
    public static final SoundEvent f_12521_ = register("standin.f_12521");
    public static final SoundEvent f_12630_ = register("standin.f_12630");
    public static final SoundEvent f_144050_ = register("standin.f_144050");
    public static final SoundEvent f_144057_ = register("standin.f_144057");
    public static final SoundEvent f_144098_ = register("standin.f_144098");
    public static final SoundEvent f_144108_ = register("standin.f_144108");
    public static final SoundEvent f_144110_ = register("standin.f_144110");
    public static final SoundEvent f_144126_ = register("standin.f_144126");
    public static final SoundEvent f_144204_ = register("standin.f_144204");
    public static final SoundEvent f_144206_ = register("standin.f_144206");
    public static final SoundEvent f_144209_ = register("standin.f_144209");
    public static final SoundEvent f_144243_ = register("standin.f_144243");
    public static final SoundEvent f_144245_ = register("standin.f_144245");
    public static final SoundEvent f_215769_ = register("standin.f_215769");
    public static final SoundEvent f_215771_ = register("standin.f_215771");
    public static final SoundEvent f_271175_ = register("standin.f_271175");
    public static final SoundEvent f_276532_ = register("standin.f_276532");
    public static final SoundEvent ARMOR_EQUIP_IRON = register("item.armor.equip_iron");

    private SoundEvents() {
    }

    /**
     * Only builds the event, while vanilla's register also adds it to the sound event registry, so
     * no registry holds these here.
     */
    private static SoundEvent register(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }
}
