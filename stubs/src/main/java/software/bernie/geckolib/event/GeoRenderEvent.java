// Stand-in for GeckoLib 4's software.bernie.geckolib.event.GeoRenderEvent (not the real class).
package software.bernie.geckolib.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Posted on Forge's game bus around each GeckoLib render. */
public abstract class GeoRenderEvent extends Event {
    public abstract GeoRenderer<?> getRenderer();

    /** Renders of GeckoLib entities. */
    public abstract static class Entity extends GeoRenderEvent {
        private final GeoEntityRenderer<?> renderer;
        private final PoseStack poseStack;
        private final BakedGeoModel model;
        private final MultiBufferSource bufferSource;
        private final float partialTick;
        private final int packedLight;

        protected Entity(GeoEntityRenderer<?> renderer, PoseStack poseStack, BakedGeoModel model,
                         MultiBufferSource bufferSource, float partialTick, int packedLight) {
            this.renderer = renderer;
            this.poseStack = poseStack;
            this.model = model;
            this.bufferSource = bufferSource;
            this.partialTick = partialTick;
            this.packedLight = packedLight;
        }

        @Override
        public GeoEntityRenderer<?> getRenderer() {
            return renderer;
        }

        public net.minecraft.world.entity.Entity getEntity() {
            return renderer.getAnimatable();
        }

        public PoseStack getPoseStack() {
            return poseStack;
        }

        public BakedGeoModel getModel() {
            return model;
        }

        public MultiBufferSource getBufferSource() {
            return bufferSource;
        }

        public float getPartialTick() {
            return partialTick;
        }

        public int getPackedLight() {
            return packedLight;
        }

        /** Before the entity is rendered; cancelling skips the render. */
        @Cancelable
        public static class Pre extends Entity {
            public Pre(GeoEntityRenderer<?> renderer, PoseStack poseStack, BakedGeoModel model,
                       MultiBufferSource bufferSource, float partialTick, int packedLight) {
                super(renderer, poseStack, model, bufferSource, partialTick, packedLight);
            }
        }

        /** After the entity has been rendered. */
        public static class Post extends Entity {
            public Post(GeoEntityRenderer<?> renderer, PoseStack poseStack, BakedGeoModel model,
                        MultiBufferSource bufferSource, float partialTick, int packedLight) {
                super(renderer, poseStack, model, bufferSource, partialTick, packedLight);
            }
        }
    }
}
