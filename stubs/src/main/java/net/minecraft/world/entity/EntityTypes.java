// Stand-in for the host's net.minecraft.world.entity.EntityTypes: holds only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Wolf> WOLF = new EntityType<>("wolf", "Wolf", Wolf::new, 0.6F, 0.85F);
    public static final EntityType<Creeper> CREEPER = new EntityType<>("creeper", "Creeper", Creeper::new, 0.6F, 1.7F);
    public static final EntityType<Villager> VILLAGER = new EntityType<>("villager", "Villager", Villager::new, 0.6F, 1.95F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", "Item", ItemEntity::new, 0.25F, 0.25F);
    /**
     * MARKER and INTERACTION build plain Entity objects here, while Minecraft uses its own Marker
     * and Interaction classes.
     */
    public static final EntityType<Entity> MARKER = new EntityType<>("marker", "Marker", Entity::new, 0.0F, 0.0F);
    public static final EntityType<Entity> INTERACTION = new EntityType<>("interaction", "Interaction", Entity::new, 1.0F, 1.0F);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", "Player", null, 0.6F, 1.8F);

    private EntityTypes() {
    }
}
