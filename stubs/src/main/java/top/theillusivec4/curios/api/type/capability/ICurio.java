// Stand-in for Curios' top.theillusivec4.curios.api.type.capability.ICurio (not the real class).
package top.theillusivec4.curios.api.type.capability;

public interface ICurio {
    /** What happens to an equipped stack when its wearer dies. */
    enum DropRule {
        DEFAULT,
        ALWAYS_DROP,
        ALWAYS_KEEP,
        DESTROY
    }
}
