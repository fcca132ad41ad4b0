package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Stand-in for Minecraft's ClientGamePacketListener: one handle method per clientbound play packet.
 * Each does nothing by default; a listener overrides the ones it acts on.
 */
public interface ClientGamePacketListener extends PacketListener {
    /**
     * The game's interface declares these methods without bodies and has one for every play
     * packet, so a listener there must implement many more.
     */
    default void handleAddEntity(ClientboundAddEntityPacket packet) {}

    default void handleAddPlayer(ClientboundAddPlayerPacket packet) {}

    default void handleAnimate(ClientboundAnimatePacket packet) {}

    default void handleBlockChangedAck(ClientboundBlockChangedAckPacket packet) {}

    default void handleBlockDestruction(ClientboundBlockDestructionPacket packet) {}

    default void handleChangeDifficulty(ClientboundChangeDifficultyPacket packet) {}

    default void handleCustomPayload(ClientboundCustomPayloadPacket packet) {}

    default void handleDisconnect(ClientboundDisconnectPacket packet) {}

    default void handleGameEvent(ClientboundGameEventPacket packet) {}

    default void handleHorseScreenOpen(ClientboundHorseScreenOpenPacket packet) {}

    default void handleKeepAlive(ClientboundKeepAlivePacket packet) {}

    default void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {}

    default void handleLevelEvent(ClientboundLevelEventPacket packet) {}

    default void handleParticleEvent(ClientboundLevelParticlesPacket packet) {}

    default void handleLogin(ClientboundLoginPacket packet) {}

    default void handleOpenBook(ClientboundOpenBookPacket packet) {}

    default void handleOpenScreen(ClientboundOpenScreenPacket packet) {}

    default void handlePing(ClientboundPingPacket packet) {}

    default void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {}

    default void handlePlayerChat(ClientboundPlayerChatPacket packet) {}

    default void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {}

    default void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {}

    default void handlePlayerPosition(ClientboundPlayerPositionPacket packet) {}

    default void handleResourcePack(ClientboundResourcePackPacket packet) {}

    default void handleRespawn(ClientboundRespawnPacket packet) {}

    default void handleRotateHead(ClientboundRotateHeadPacket packet) {}

    default void handleSetCamera(ClientboundSetCameraPacket packet) {}

    default void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet) {}

    default void handleSetChunkCacheCenter(ClientboundSetChunkCacheCenterPacket packet) {}

    default void handleSetDefaultSpawnPosition(ClientboundSetDefaultSpawnPositionPacket packet) {}

    default void handleSetEntityData(ClientboundSetEntityDataPacket packet) {}

    default void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {}

    default void handleSetEquipment(ClientboundSetEquipmentPacket packet) {}

    default void handleSetTime(ClientboundSetTimePacket packet) {}

    default void handleSoundEntityEvent(ClientboundSoundEntityPacket packet) {}

    default void handleSoundEvent(ClientboundSoundPacket packet) {}

    default void handleUpdateAdvancements(ClientboundUpdateAdvancementsPacket packet) {}

    default void handleUpdateEnabledFeatures(ClientboundUpdateEnabledFeaturesPacket packet) {}

    default void handleUpdateRecipes(ClientboundUpdateRecipesPacket packet) {}

    default void handleUpdateTags(ClientboundUpdateTagsPacket packet) {}
}
