/*
 * Takes over the base text class's formatted-string method at its head and builds the result by
 * walking this component and then its siblings, depth first. The original body never runs.
 */
package gg.quavitia.graphite.mixins.text;

import java.util.List;

import net.minecraft.unmapped.C_34533977;
import net.minecraft.unmapped.C_49122968;
import net.minecraft.unmapped.C_95231345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(C_34533977.class)
public abstract class MixinBaseText implements C_95231345 {

    @Inject(method = "m_42269114", at = @At("HEAD"), cancellable = true)
    void asFormattedString(CallbackInfoReturnable<String> cir) {
        StringBuilder stringBuilder = new StringBuilder();
        // Starts the walk from this component, so its own style and text come before any sibling
        // output.
        this.graphite$appendFormatted(this, stringBuilder);
        cir.setReturnValue(stringBuilder.toString());
        cir.cancel();
    }

    // Appends the style codes, the text and a reset code for this component, then recurses into its siblings.
    @Unique
    void graphite$appendFormatted(C_95231345 text, StringBuilder stringBuilder) {
        stringBuilder.append(text.m_07293437().m_14407900());
        stringBuilder.append(text.m_88189027());
        stringBuilder.append(C_49122968.f_97748739);
        List<C_95231345> siblings = text.m_45452323();
        // Siblings are visited in list order and each one's own siblings are emitted before the
        // next; for example, A with siblings B and C gives style, text and reset for A, then B,
        // then C.
        for (int i = 0; i < siblings.size(); ++i) {
            graphite$appendFormatted(siblings.get(i), stringBuilder);
        }

    }
}
