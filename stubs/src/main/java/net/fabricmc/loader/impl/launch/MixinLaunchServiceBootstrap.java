// Stand-in for the mod loader's Mixin service bootstrap: names the service below to Mixin.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinLaunchServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return MixinLaunchService.NAME;
    }

    @Override
    public String getServiceClassName() {
        return MixinLaunchService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
