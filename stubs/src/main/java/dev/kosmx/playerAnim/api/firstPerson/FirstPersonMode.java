// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode (not the real class).
package dev.kosmx.playerAnim.api.firstPerson;

/** How an animation shows in first person. */
public enum FirstPersonMode {
    NONE,
    VANILLA,
    THIRD_PERSON_MODEL,
    DISABLED
}
