/*
 * Stops wolves that DogManager reports as service dogs from teleporting to their owner, by hooking
 * the start of both owner-teleport methods of TamableAnimal. Other tamed animals and ordinary
 * wolves run the normal code.
 */
package de.selsarex.bencraft.dogs.mixin;

import de.selsarex.bencraft.dogs.service.DogManager;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.wolf.Wolf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ein Diensthund teleportiert sich nicht zum Besitzer.
 */
@Mixin(TamableAnimal.class)
public class TamableAnimalMixin {

    /**
     * Cancelling at HEAD skips the whole teleport body. require = 1 makes mixin application fail
     * if this injection finds no target.
     */
    @Inject(method = "tryToTeleportToOwner", at = @At("HEAD"), cancellable = true, require = 1)
    private void bencraftDogs$keinSprung(CallbackInfo ci) {
        if ((Object) this instanceof Wolf wolf && DogManager.istDiensthund(wolf)) {
            ci.cancel();
        }
    }

    @Inject(method = "shouldTryTeleportToOwner", at = @At("HEAD"), cancellable = true, require = 1)
    private void bencraftDogs$keinSpringenWollen(CallbackInfoReturnable<Boolean> cir) {
        // Returning false here also stops the game from wanting to teleport, not only the jump
        // itself.
        if ((Object) this instanceof Wolf wolf && DogManager.istDiensthund(wolf)) {
            cir.setReturnValue(false);
        }
    }
}
