// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration (not the real class).
package dev.kosmx.playerAnim.api.firstPerson;

/** Which arms and held items are shown in first person while an animation plays. */
public class FirstPersonConfiguration {
    boolean showRightArm = true;
    boolean showLeftArm = false;
    boolean showRightItem = true;
    boolean showLeftItem = true;

    public FirstPersonConfiguration() {
    }

    public FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem, boolean showLeftItem) {
        this.showRightArm = showRightArm;
        this.showLeftArm = showLeftArm;
        this.showRightItem = showRightItem;
        this.showLeftItem = showLeftItem;
    }

    public boolean isShowRightArm() {
        return showRightArm;
    }

    public boolean isShowLeftArm() {
        return showLeftArm;
    }

    public boolean isShowRightItem() {
        return showRightItem;
    }

    public boolean isShowLeftItem() {
        return showLeftItem;
    }

    public FirstPersonConfiguration setShowRightArm(boolean showRightArm) {
        this.showRightArm = showRightArm;
        return this;
    }

    public FirstPersonConfiguration setShowLeftArm(boolean showLeftArm) {
        this.showLeftArm = showLeftArm;
        return this;
    }

    public FirstPersonConfiguration setShowRightItem(boolean showRightItem) {
        this.showRightItem = showRightItem;
        return this;
    }

    public FirstPersonConfiguration setShowLeftItem(boolean showLeftItem) {
        this.showLeftItem = showLeftItem;
        return this;
    }
}
