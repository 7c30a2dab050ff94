/*
 * Answers m_25381068 at its head with a hover event built on the first call and cached in
 * graphite$hoverEvent. The event wraps the string form of a C_74087615 holding the entity's
 * m_90846921 as "id", a "type" from C_72103717 when one is given, and m_98997855 as "name". Every
 * call cancels the original method.
 */
package gg.quavitia.graphite.mixins.render;

import java.util.UUID;

import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_47749898;
import net.minecraft.unmapped.C_69136080;
import net.minecraft.unmapped.C_72103717;
import net.minecraft.unmapped.C_74087615;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(C_42232651.class)
public abstract class MixinEntity_HoverEvent {

    @Shadow
    public abstract UUID m_90846921();

    @Shadow
    public abstract String m_98997855();

    @Unique
    private C_47749898 graphite$hoverEvent;

    @Inject(method = "m_25381068", at = @At("HEAD"), cancellable = true)
    void getHoverEvent(CallbackInfoReturnable<C_47749898> cir) {
        // Once built, the same instance is returned on every later call for this entity.
        if (graphite$hoverEvent != null) {
            cir.setReturnValue(graphite$hoverEvent);
            cir.cancel();
            return;
        }

        C_74087615 nbt = new C_74087615();
        String entityType = C_72103717.m_81044490((C_42232651) (Object) this);
        nbt.m_91017064("id", this.m_90846921().toString());
        // A null type leaves the "type" key out instead of storing null.
        if (entityType != null) {
            nbt.m_91017064("type", entityType);
        }
        nbt.m_91017064("name", this.m_98997855());

        this.graphite$hoverEvent = new C_47749898(
            C_47749898.C_56863378.f_64512803, // SHOW_ENTITY
            new C_69136080(nbt.toString())
        );

        // The value is set before cancelling, so the caller receives the new event and not the
        // original result.
        cir.setReturnValue(this.graphite$hoverEvent);
        cir.cancel();
    }

}
